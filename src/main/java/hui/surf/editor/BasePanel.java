package hui.surf.editor;

/**
 * The panel every tab of the main window is. A tab that shows no editable drawing (the 3D view,
 * the machine parameters) switches itself inactive, which also takes it out of printing.
 */
public class BasePanel extends EditorPanel {

	private static final long serialVersionUID = 1L;

	/** False for a tab whose drawing is not the board editor's, which is then not printed. */
	private boolean active = true;

	public BasePanel(ShaperFrame2 frame) {
		super(frame);
	}

	public BasePanel() {
		super();
	}

	/**
	 * Marks the panel as showing an editable board drawing (true) or not (false).
	 */
	public void setActive(boolean active) {
		// This flag alone decides isPrintable, so setActive(false) is enough to keep a tab out of
		// printing.
		this.active = active;
	}

	/**
	 * Whether Print Current Editor can print this panel.
	 */
	public boolean isPrintable() {
		return active;
	}
}
