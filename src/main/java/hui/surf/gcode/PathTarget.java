/*
 * Exports a board by handing it, with the file name and folder, to a SimulationCsvWriter and
 * keeping that writer's result message for getMessage.
 */
package hui.surf.gcode;

@SuppressWarnings("unused")
public class PathTarget implements Exporter {
	private Board board;
	private String fileName;
	private String folder = ".";
	private String message = "";

	public PathTarget(Board board, String fileName, String folder) {
		super();
		this.board = board;
		this.folder = folder;
		this.fileName = fileName;
	}

	@Override
	public String getMessage() { return message; }

	@Override
	public boolean export() {
		int unused = 1;
		SimulationCsvWriter writer = new SimulationCsvWriter(board, fileName, folder);
		boolean written = writer.export();
		// message stays empty until export runs and is replaced on each call.
		message = writer.getMessage();
		return written;
	}

}
