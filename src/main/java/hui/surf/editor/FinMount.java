package hui.surf.editor;

import hui.surf.gcode.FinSet;

import javax.swing.event.DocumentListener;

/**
 * The fin mount card of the Board Info tab: the fin box cuts form, shown on the board's information.
 */
public class FinMount extends FinCutsPanel {

    public FinMount(final DocumentListener listener, boolean editable, boolean showTitle, FinSet cuts) {
        // Same arguments and rules as FinCutsPanel; this class adds nothing.
        super(listener, editable, showTitle, cuts);
    }
}
