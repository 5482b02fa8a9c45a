/*
 * A file chooser whose UI is always the date-sorting chooser UI; setUI ignores the UI passed to
 * it, including one from a look-and-feel change.
 */
package hui.surf.print;

import javax.swing.JFileChooser;
import javax.swing.plaf.ComponentUI;

public class SortByDateFileChooser extends JFileChooser {

	public SortByDateFileChooser() {
		super();
	}

	public SortByDateFileChooser(String inString) {
		super(inString);
	}

	@Override
	protected void setUI(ComponentUI ui) {
		super.setUI(new SortByDateFileChooserUI(this));
	}

}
