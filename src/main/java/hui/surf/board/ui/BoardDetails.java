/*
 * Shows one board file's details in a panel. The constructor lays out a two-column grid of
 * captions and values above a scrolling, read-only comments area. showBoard reads the file with
 * BoardFile.readBoardQuietly and fills every field through showFields, formatting the length to
 * the inch, the width in eighths and the thickness in sixteenths with FeetInches. The fields keep
 * their text until the next showBoard call.
 */
package hui.surf.board.ui;

import hui.surf.export.FeetInches;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardFile;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the board selected in the manager's table: its name, shaper, rider, model, dimensions
 * and comments, read from the board file.
 */
public class BoardDetails extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JLabel fileLabel = new JLabel();
	private final JLabel nameLabel = new JLabel();
	private final JLabel shaperLabel = new JLabel();
	private final JLabel riderLabel = new JLabel();
	private final JLabel modelLabel = new JLabel();
	private final JLabel lengthLabel = new JLabel();
	private final JLabel widthLabel = new JLabel();
	private final JLabel thicknessLabel = new JLabel();
	private final JTextArea commentsArea = new JTextArea(4, 40);

	public BoardDetails() {
		// Zero rows lets the grid grow by one row for each addField call, with 10 px between the
		// columns and 2 px between the rows.
		JPanel fields = new JPanel(new GridLayout(0, 2, 10, 2));
		addField(fields, "File:", fileLabel);
		addField(fields, "Name:", nameLabel);
		addField(fields, "Shaper:", shaperLabel);
		addField(fields, "Rider:", riderLabel);
		addField(fields, "Model:", modelLabel);
		addField(fields, "Length:", lengthLabel);
		addField(fields, "Width:", widthLabel);
		addField(fields, "Thickness:", thicknessLabel);

		commentsArea.setEditable(false);
		commentsArea.setLineWrap(true);
		commentsArea.setWrapStyleWord(true);
		JScrollPane comments = new JScrollPane(commentsArea);
		comments.setBorder(BorderFactory.createTitledBorder("Comments"));

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(fields, BorderLayout.NORTH);
		add(comments, BorderLayout.CENTER);
	}

	/**
	 * Adds two cells, the caption and then its value, so each call fills exactly one grid row.
	 */
	private static void addField(JPanel panel, String label, JLabel value) {
		panel.add(new JLabel(label));
		panel.add(value);
	}

	/**
	 * Reads the board file and shows its details. A file that cannot be read leaves all but the
	 * file name empty and says so in the comments.
	 */
	public void showBoard(File file) {
		Board b = BoardFile.readBoardQuietly(file);
		fileLabel.setText(file.getName());
		// Blanks all seven other fields, so no text from the board shown before remains beside the
		// new file name.
		if (b == null) {
			showFields("", "", "", "", "", "", "", "Cannot read " + file.getAbsolutePath());
			return;
		}
		showFields(b.getName(), b.getAuthor(), b.getRider(), b.getModelName(),
				FeetInches.format(b.getLength()),
				FeetInches.formatEighths(b.getWidth()),
				FeetInches.formatSixteenths(b.getThickness()),
				b.getComments());
	}

	private void showFields(String name, String shaper, String rider, String model,
			String length, String width, String thickness, String comments) {
		nameLabel.setText(name);
		shaperLabel.setText(shaper);
		riderLabel.setText(rider);
		modelLabel.setText(model);
		lengthLabel.setText(length);
		widthLabel.setText(width);
		thicknessLabel.setText(thickness);
		// A null comment shows as empty; moving the caret to 0 scrolls long comments back to their
		// first line.
		commentsArea.setText(comments == null ? "" : comments);
		commentsArea.setCaretPosition(0);
	}
}
