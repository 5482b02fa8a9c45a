package hui.surf.boards.manager;

import hui.surf.app.ShaperApp;
import hui.surf.board.Options;
import hui.surf.board.reader.BoardReader;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.export.FeetInches;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Cached view of one board file; fields are filled by load and stay at defaults if it fails.
 */
public class BoardEntry {
	
	private Options board;
	private File file;
	
    private String shaper;
    private String rider;
    private String modelName;
    private double length;
    private double width;
    private double thickness;
    private Date savedDate;

    private boolean loaded = false;

    public BoardEntry () {
	}

	/**
	 * @param file Should be a board file.
	 */
	public BoardEntry (File file) {
		initialize (file);
	}
	
	public boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * Load the saved properties of the board from its file
	 * and cache them in the BoardEntry.
	 */
	public void load () {
		try {
			Board loadedBoard = board.load();
			if (loadedBoard != null) {
				loaded = true;

				// Shaper, rider and model, as the manager's columns and edit dialog label them.
				shaper = loadedBoard.getAuthor();
				rider = loadedBoard.getRider();
				modelName = loadedBoard.getModelName();
				length = loadedBoard.getLength();
				width = loadedBoard.getWidth();
				thickness = loadedBoard.getThickness();
				long lastSaved = file.lastModified();
				// A saved time of 0 means none was recorded, so the date is null.
				savedDate = lastSaved == 0 ? null : new Date (lastSaved);
			}
		} catch (BadBoardException e) {
			ShaperApp.logger.warning ("ManagedBoard BadBoard : " +
					board.getPath() + " " + e.getLocalizedMessage());
		} catch (IOException e) {
			ShaperApp.logger.warning ("ManagedBoard IOException : " +
					board.getPath() + " " + e.getLocalizedMessage());
		}
	}

	public Options getBoard() {
		return board;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return file.getName();
    }
	
	/**
	 * Throws if the argument is null.
	 */
	public boolean matchesFile (File file) {
		return file.equals (getFile());
    }

	/**
	 * Builds a name from shaper, rider, board length, model name and today's date with all
	 * whitespace removed. If the board cannot be read the length part is empty.
	 */
	public String generateFileName (String extension) {
		Calendar cal = new GregorianCalendar();
		String month = String.valueOf (cal.get (Calendar.MONTH) + 1);
		String day = String.valueOf (cal.get (Calendar.DATE));
		String year = String.valueOf(cal.get(Calendar.YEAR));
		// Month is zero-based in Calendar, hence the +1; no zero padding, e.g. "3-7-2024".
		String today = month + "-" + day + "-" + year;
		
		String lengthText = "";
		try {
			Board decodedBoard = BoardReader.load(getFile());
			lengthText = FeetInches.formatPlain (decodedBoard.getLength());
		} catch (Exception e) {
			ShaperApp.logError(e);
			e.printStackTrace();
		}
		
		return (getShaper() + "_" + getRider() + "_" + lengthText + getModelName() + "_" + today + "." + extension).replaceAll("\\s", "");
	}

	public String getFileName() {
		return getName();
	}
	
	public Date getLastModified() {
		// A missing file gives time 0, i.e. the epoch.
		return new Date(getFile().lastModified());
	}

	public String getFormattedDate() {
		return DateFormat.getDateInstance().format(getLastModified());
	}

	// Save time recorded in the board itself; null if none was recorded.
	public Date getSavedDate() {
		return savedDate;
	}

	/**
	 * The text getters return "" instead of null.
	 */
	public String getShaper() {
		return shaper == null ? "" : shaper;
	}

	public String getRider() {
		return rider == null ? "" : rider;
	}
	
	public String getModelName() {
		return modelName == null ? "" : modelName;
	}
	
	public String getFormattedLength() {
		return FeetInches.format(length);
	}
	
	public String getFormattedWidth() {
		return FeetInches.formatEighths(width);
	}
	
	public String getFormattedThickness() {
		return FeetInches.formatSixteenths(thickness);
	}
	
	public double getLength()	{
		return length;
	}
	
	public double getWidth() {
		return width;
	}

	public double getThickness() {
		return thickness;
	}

	public boolean delete() {
		return file.delete();
	}

	private void initialize (File file) {
		this.file = file;
		board = new Options (file);
		load();
	}
}
