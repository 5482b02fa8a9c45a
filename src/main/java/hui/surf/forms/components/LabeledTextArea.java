package hui.surf.forms.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

/** Combine various elements so we build a consistent metaphor.
 * TextAreas need to be wrapped in a ScrollPane, and need a label
 * on the left.
 */
@SuppressWarnings("serial")
public class LabeledTextArea extends PaintPanel {

	// ---- State ----
	JLabel label;
	JLabel hintLabel;
	JTextArea textArea;

	// ---- Construction ----

	public LabeledTextArea(String labelText, final int labelWidth) {
		// The label sits WEST at a fixed width and the scroll pane fills the centre.
		super(new BorderLayout());
		setOpaque(false);

		add(label = new JLabel(labelText) {
			@Override
			public Dimension getPreferredSize() {
				Dimension ps = super.getPreferredSize();
				// Keeps the label's preferred height but forces the caller's width, so stacked
				// fields line up.
				ps.width = labelWidth;
				return ps;
			}
		}, BorderLayout.WEST);
		// Top alignment keeps the label level with the first line of a multi-line area.
		label.setVerticalAlignment(JLabel.TOP);
		label.setForeground(Theme.textDark);

		JScrollPane scroll = new JScrollPane(textArea = new JTextArea());
		scroll.setBorder(Theme.matteBorder);
		// The matte border is on the scroll pane alone; the text area gets 2 px of padding inside
		// it.
		scroll.setViewportBorder(null);
		add(scroll);

		textArea.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
	}

	public void setText(String s) {
		textArea.setText(s);
	}

	/**
	 * Sets the height of the text box in pixels; its width follows the layout.
	 */
	public void setTextHeight(int height) {
		Component scroll = SwingUtilities.getAncestorOfClass(JScrollPane.class, textArea);
		scroll.setPreferredSize(new Dimension(scroll.getPreferredSize().width, height));
	}

	public String getText()  {
		return textArea.getText();
	}

	public JTextArea getTextArea() {
		return textArea;
	}

	public Document getDocument() { return textArea.getDocument(); }

	/**
	 * Enabled state is forwarded to the text area; the panel's own flag is never changed.
	 */
	@Override
	public void setEnabled(boolean en) { textArea.setEnabled(en); }

	@Override
	public boolean isEnabled() { return textArea.isEnabled(); }

}
