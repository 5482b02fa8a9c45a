package hui.surf.forms;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** A text field which only admits numeric input.
 *
 */
public class NumericField extends FormTextField {

    /**
     * When decimals is true, '.' is also admitted, with no limit on how many.
     */
    public NumericField(boolean decimals) {
        String toolTip = "Numbers only";
        if (decimals)
            toolTip += " (decimals ok)";
        setToolTipText(toolTip);

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Checks every typed character, so digits are the only other input allowed by
                // keyboard.
                char c = e.getKeyChar();
                // Replace rejected characters with a control character the field won't insert
                if ((c < '0' || c > '9') && (!decimals || c != '.'))
                    e.setKeyChar('\f');
            }
        });
    }

    /**
     * Text set here bypasses the key filter, so value is not checked.
     */
    public NumericField(boolean decimals, String value) {
        this(decimals);
        setText(value);
    }
}
