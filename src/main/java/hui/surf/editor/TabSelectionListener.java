/*
 * Binds an action to one tab of a PanelTabs: the index is stored at construction and passed
 * unchanged to selectTab each time the action fires.
 */
package hui.surf.editor;

import hui.surf.app.ShaperApp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that selects a given tab
 */
public class TabSelectionListener implements ActionListener {

	private int tabIndex;
	PanelTabs tabs;
	public TabSelectionListener(PanelTabs panel, int tabIndex) {
		tabs = panel;
		// A bad index is only logged, not rejected, so the listener is still built and keeps that
		// index.
		if (tabIndex<0 || tabIndex>panel.getTabCount()) {
			ShaperApp.logger.severe("Invalid tab "  + tabIndex + " selected by panelKeyActionListener");
		}
		this.tabIndex = tabIndex;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		tabs.selectTab(tabIndex);
		
	}

}
