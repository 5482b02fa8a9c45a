/*
 * Swing menu that holds up to five items in fixed slots and enables or disables them in two
 * overlapping groups. Subclasses fill the slots with the protected setters. Callers then use the
 * chaining enable methods, each of which returns this. Every enable call dereferences its slot, so
 * the slots it touches must be filled first.
 */
package hui.surf.editor.menu;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ItemGroupMenu extends JMenu {

	private static final long serialVersionUID1 = 1L;

	protected JMenuItem firstItem;
	protected JMenuItem secondItem;
	protected JMenuItem thirdItem;
	protected JMenuItem fourthItem;
	protected JMenuItem fifthItem;

	public ItemGroupMenu(String name) {
		super(name);
	}

	protected void setFirstItem(JMenuItem item) {
		firstItem = item;
	}

	protected void setSecondItem(JMenuItem item) {
		secondItem = item;
	}

	protected void setThirdItem(JMenuItem item) {
		thirdItem = item;
	}

	protected void setFourthItem(JMenuItem item) {
		fourthItem = item;
	}

	protected void setFifthItem(JMenuItem item) {
		fifthItem = item;
	}

	/**
	 * Covers all five slots: the first slot, the second group (slots two to four), and the fifth
	 * slot. For example, setFirstGroupEnabled(false) greys out every item in the menu.
	 */
	public ItemGroupMenu setFirstGroupEnabled(boolean enabled) {
		setFirstItemEnabled(enabled);
		setSecondGroupEnabled(enabled);
		setFifthItemEnabled(enabled);
		return this;
	}

	/**
	 * Covers slots two, three and four only; slots one and five keep their current state.
	 */
	public ItemGroupMenu setSecondGroupEnabled(boolean enabled) {
		setSecondItemEnabled(enabled);
		setThirdItemEnabled(enabled);
		setFourthItemEnabled(enabled);
		return this;
	}

	public ItemGroupMenu setFirstItemEnabled(boolean enabled) {
		firstItem.setEnabled(enabled);
		return this;
	}

	public ItemGroupMenu setSecondItemEnabled(boolean enabled) {
		secondItem.setEnabled(enabled);
		return this;
	}

	public ItemGroupMenu setThirdItemEnabled(boolean enabled) {
		thirdItem.setEnabled(enabled);
		return this;
	}

	public ItemGroupMenu setFourthItemEnabled(boolean enabled) {
		fourthItem.setEnabled(enabled);
		return this;
	}

	public ItemGroupMenu setFifthItemEnabled(boolean enabled) {
		fifthItem.setEnabled(enabled);
		return this;
	}

}
