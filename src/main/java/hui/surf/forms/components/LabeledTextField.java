/*
 * A panel holding a fixed-width label on the left, a text field filling the middle and an optional
 * fixed-width suffix label on the right. The shorter constructors all feed the five-argument one,
 * where a null suffix means no suffix label and a font size of zero or less keeps the default
 * label font. Text, enabled state, editability and input verification are passed through to the
 * inner text field.
 */
package hui.surf.forms.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.Document;

/** Combine various elements so we build a consistent metaphor.
 */
@SuppressWarnings("serial")
public class LabeledTextField extends PaintPanel {

	// ---- State ----
	JLabel label;
	JLabel suffixLabel;
	JTextField textField;

	/**
	 * No suffix, and a font size of 0 through the four-argument constructor, so the default font
	 * is kept.
	 */
	public LabeledTextField(String labelText, int labelWidth) {
		this(labelText, labelWidth, null, -1);
	}

	public LabeledTextField(String labelText, int labelWidth, int fontSize) {
		this(labelText, labelWidth, null, -1, fontSize);
	}

	public LabeledTextField(String labelText, int labelWidth, String suffix, int suffixWidth) {
		this(labelText, labelWidth, suffix, suffixWidth, 0);
	}

	public LabeledTextField(String labelText, final int labelWidth, String suffix,
			final int suffixWidth,
			int fontSize) {
		super(new BorderLayout());
		// The default font of a fresh label is the base for resizing.
		Font font = new JLabel().getFont();
		if (fontSize > 0) {
			// Any failure while building the resized font is swallowed and the default font is
			// kept.
			try {
				String name = font.getFontName();
				int style = font.getStyle();
				font = new Font(name, style, fontSize);
			} catch (Exception e) {}
		}

		setOpaque(false);

		// Only the width is pinned to labelWidth; height stays natural, so labels line up across
		// stacked fields.
		add(label = new JLabel(labelText) {
			@Override
			public Dimension getPreferredSize() {
				Dimension ps = super.getPreferredSize();
				ps.width = labelWidth;
				return ps;
			}
		}, BorderLayout.WEST);
		if (fontSize > 0)
			label.setFont(font);
		label.setForeground(Theme.textDark);

		// The center slot, so the field takes the width the side labels leave.
		add(textField = new JTextField());
		textField.setBorder(Theme.matteBorder);
		if (fontSize > 0)
			textField.setFont(font);

		if (suffix != null) {
			// A leading space keeps the suffix text off the field's edge.
			add(suffixLabel = new JLabel(" " + suffix) {
				@Override
				public Dimension getPreferredSize() {
					Dimension ps = super.getPreferredSize();
					ps.width = suffixWidth;
					return ps;
				}
			}, BorderLayout.EAST);

			suffixLabel.setForeground(Theme.textDark);
		}

		// Adds an 8-pixel gap below each field for vertical spacing between rows.
		setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
	}

	@Override
	public void setInputVerifier(InputVerifier iv) {
		textField.setInputVerifier(iv);
	}

	@Override
	public InputVerifier getInputVerifier() { return textField.getInputVerifier(); }

	public void setText(String s) {
		textField.setText(s);
	}

	public String getText()  {
		return textField.getText();
	}

	/**
	 * Only valid when a suffix was given at construction; otherwise suffixLabel is null.
	 */
	public void setSuffix(String s) {
		suffixLabel.setText(" " + s);
	}

	/**
	 * Null when the field was built without a suffix.
	 */
	public JLabel getSuffixLabel() {
		return suffixLabel;
	}

	public JLabel getLabel() {
		return label;
	}

	public JTextField getTextField() {
		return textField;
	}

	public Document getDocument() { return textField.getDocument(); }


	/**
	 * Enabled state lives on the text field, so the label and the panel itself stay unchanged.
	 */
	@Override
	public void setEnabled(boolean en) { textField.setEnabled(en); }

	@Override
	public boolean isEnabled() { return textField.isEnabled(); }

	public void setEditable(boolean editable) {
		textField.setEditable(editable);
	}
	public boolean isEditable() { return textField.isEditable(); }
}
