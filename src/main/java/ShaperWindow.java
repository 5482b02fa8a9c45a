import hui.surf.editor.BasePanel;

/**
 * Empty subclass; all behaviour comes from BasePanel.
 */
public class ShaperWindow extends BasePanel {

}
