/*
 * Checks a length typed in the given units against the minimum and maximum held by a PrefKey. The
 * text is converted with UnitFormat.toCentimeters and compared inclusively with the key's bounds,
 * and an empty field is accepted. A rejection shows both bounds formatted back in the same units.
 */
package hui.surf.dialogs;

import hui.surf.app.PrefKey;
import hui.surf.editor.EditorConstants;
import hui.surf.editor.UnitFormat;

import java.text.NumberFormat;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class RangeInputVerifier extends InputVerifier {

	private static final String QUOTE = "\"";
	private boolean showErrors = true;
	private PrefKey bounds;
	private NumberFormat formatter = NumberFormat.getInstance();
	private EditorConstants.LengthUnit units;

	public RangeInputVerifier(PrefKey bounds, EditorConstants.LengthUnit units) {
		this.bounds = bounds;
		this.units = units;
		formatter.setMaximumFractionDigits(3);
	}

	public RangeInputVerifier(PrefKey bounds, EditorConstants.LengthUnit units, boolean showErrors) {
		this(bounds, units);
		this.showErrors = showErrors;
	}

	private void showError(String message) {
		if (showErrors) {
			JOptionPane.showMessageDialog(null, message, "Invalid Input", JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public boolean verify(JComponent input) {

		JTextField field = (JTextField) input;
		String text = field.getText().trim();
		boolean valid = false;

		// The bounds are read from the key on each call rather than stored in the verifier.
		double min = bounds.getMin();
		double max = bounds.getMax();
		
		try {
			// Only a NumberFormatException from this conversion is caught, and it leaves the input
			// invalid; a value exactly at min or max passes.
			double value = UnitFormat.toCentimeters(text, units);
			valid = (value >= min && value <= max);

		} catch (NumberFormatException e) {
		}

		if (!valid && text.length() == 0)
			valid = true;

		if (!valid) {
			String minValue = UnitFormat.formatValue(min, units);
			String maxValue = UnitFormat.formatValue(max, units);
			showError(QUOTE + text + QUOTE + " is not a number larger than or equal to " + minValue + " or less than or equal to " + maxValue);
		}

		return valid;
	}
}
