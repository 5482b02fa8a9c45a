package hui.surf.editor.menu;

import hui.surf.app.ShaperApp;
import hui.surf.editor.NewsItem;
import hui.surf.print.BrowserLauncher;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main menu bar. Items are looked up by key across the registered menus;
 * it also shows a rotating news button.
 */
@SuppressWarnings("serial")
public class MainMenuBar extends JMenuBar  implements MenuItemStates, MenuHost {
	
	private static final long serialVersionUID = 1L;
	
	/** The open item. */
	private JMenuItem openItem;
	
	/** The save item. */
	private JMenuItem saveItem;
	
	/** The save as item. */
	private JMenuItem saveAsItem;
	
	/** The print item. */
	private JMenuItem printItem;
	
	/** The close item. */
	private JMenuItem closeItem;
	
	/** The help item. */
	private JMenuItem helpItem;
	
	/** The undo item. */
	private JMenuItem undoItem;
	
	/** The redo item. */
	private JMenuItem redoItem;
	
	
	/** The export item. */
	private JMenuItem exportItem;
	
	/** The theme item. */
	private JRadioButtonMenuItem themeItem;
	
	/** The view menu. */
	private JMenu viewMenu;
	
	/** The edit menu. */
	private JMenu editMenu;
	
	/** The settings menu. */
	private JMenu settingsMenu;
	
	/** The help menu. */
	private JMenu helpMenu;
	
	/** The recent files menu. */
	private JMenu recentFilesMenu = new JMenu("Recent Files");
	
	/** The mode toggle. */
	private ItemGroupMenu modeToggle;
	
	/** The menu controller. */
	private LicenseMenu menuController;

	/** The news button. */
	private JButton newsButton;
	
	/** The tool button. */
	private JButton toolButton;
	
	/** The news index. */
	protected int newsIndex = 0;
	
	/** The News items. */
	protected ArrayList<NewsItem> newsItems = null;
	
	/** The tools menu. */
	private JMenu toolsMenu;
	
	/** The menu by key. */
	private HashMap<MenuId, ShaperMenu> menuByKey = new HashMap<MenuId, ShaperMenu>();

	/**
	 * Glue pushes the tool button to the right edge. Anything added to the bar after this call
	 * also ends up on the right.
	 */
	public void setToolButton(JButton toolButton) {
		this.toolButton = toolButton;
		add(Box.createHorizontalGlue());
		add(toolButton);
	}

	public void setToolsMenu(JMenu toolsMenu) {
		this.toolsMenu = toolsMenu;
		add(toolsMenu);
	}

	public void setMenuController(LicenseMenu menuController) {
		this.menuController = menuController;
		add(this.menuController);
	}
	
	/**
	 * Registers before adding, so a duplicate key throws and the menu never reaches the bar.
	 */
	void addMenu(MenuId key, ShaperMenu menu) throws UnknownItemException {
		registerMenu(key, menu);
		add(menu);
	}
	
	/**
	 * The button stays disabled until news loads. The background thread loads once, then advances
	 * to the next item every 10 seconds for the life of the application; it is a daemon, so it
	 * never keeps the program running. Exceptions are logged and the loop keeps running.
	 */
	void setupNews() {
		newsButton = new JButton("[Loading latest news...]");
		newsButton.setEnabled(false);
		newsButton.setBorder(null);
		newsButton.setFont(new Font("Georgia", Font.ITALIC, 12));
		newsItems = new ArrayList<NewsItem>();

		newsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the item that is shown right now; newsIndex is advanced only by
				// showNextNews.
				BrowserLauncher.openInBrowser(newsItems.get(newsIndex).getUrl());
			}
		});				

		Thread news = new Thread("news") {
			public void run() {
				loadNews(newsButton);

				while (true) {
					try {
						Thread.sleep(10000);
						showNextNews();
					} catch (Exception ex) {
						ShaperApp.logError(ex);
						ex.printStackTrace();
					}
				}
			}
		};
		news.setDaemon(true);
		news.start();

		add(newsButton);
	}
	
	public void setHelpMenu(JMenu helpMenu) {
		this.helpMenu = helpMenu;
		add(this.helpMenu);
	}

	
	@Override
	public boolean isItemEnabled(MenuId key) throws UnknownItemException {
		ShaperMenu menu = findMenu(key);
		if (menu == null) {
			throw new UnknownItemException("No menu found containing key: " + key);
		} 
		return menu.isItemEnabled(key);
	}
	
	public ItemGroupMenu getModeToggle() {
		return modeToggle;
	}

	public JMenu getViewMenu() {
		return viewMenu;
	}

	public JMenuItem getHelpItem() {
		return helpItem;
	}

	public JMenu getEditMenu() {
		return editMenu;
	}

	public JMenu getSettingsMenu() {
		return settingsMenu;
	}

	public JMenuItem getOpenItem() {
		return openItem;
	}

	/**
	 * Gets the menu by key.
	 * 
	 * @param key the key
	 * @return the menu by key
	 */
	private ShaperMenu getMenuByKey(MenuId key) {
		ShaperMenu menu = null;
		if (menuByKey.containsKey(key)) {
			menu = menuByKey.get(key);
		}
		return menu;
	}
	
	/**
	 * Find menu.
	 * 
	 * @param key the key
	 * @return the shaper menu
	 */
	private ShaperMenu findMenu(MenuId key) {
		ShaperMenu menu = null;
		Set<MenuId> keySet = menuByKey.keySet();
		for (MenuId k : keySet) {
			ShaperMenu m = menuByKey.get(k);
			if (m.hasItem(key)) {
				menu = m;
				break;
			}
		}		
		return menu;
	}
	
	public JMenuItem getSaveItem() {
		return saveItem;
	}

	public JMenuItem getSaveAsItem() {
		return saveAsItem;
	}

	public JMenuItem getPrintItem() {
		return printItem;
	}

	public JMenuItem getCloseItem() {
		return closeItem;
	}

	public JMenu getRecentFilesMenu() {
		return recentFilesMenu;
	}

	public JMenuItem getUndoItem() {
		return undoItem;
	}
	
	public JMenuItem getRedoItem() {
		return redoItem;
	}
	
	public JMenuItem getExportItem() {
		return exportItem;
	}


	@Override
	public boolean hasItem(MenuId key) {
		boolean found = false;
		Set<MenuId> keySet = menuByKey.keySet();
		for (MenuId k : keySet) {
			ShaperMenu m = menuByKey.get(k);
			if (m.hasItem(key)) {
				found = true;
				break;
			}
		}		
		return found;
	}
	
	@Override
	public boolean isItemSelected(MenuId key) throws UnknownItemException {
		ShaperMenu menu = findMenu(key);
		if (menu == null) {
			throw new UnknownItemException("No menu found containing key: " + key);
		} 
		return menu.isItemSelected(key);
	}

	/**
	 * Load news.
	 * 
	 * @param button the button
	 */
	private void loadNews(JButton button) {
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// The feed comes from the network: do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// Keeps at most six items: with i <= 5, indices 0 through 5 are read.
			Document doc = docBuilder.parse(new URL(ShaperApp.settings.getNewsUrl()).openStream());

			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("news-item");
			// Each news-item needs a title and an id element with a text child. If one is missing,
			// the exception lands in the catch: items read so far stay in the list, and the button
			// is left disabled with empty text.
			for (int i = 0; i < nodeList.getLength()  && i <= 5; i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element)node;

					Element title = (Element)e.getElementsByTagName("title").item(0);
					String  titleStr = title.getChildNodes().item(0).getNodeValue();
					Element id = (Element)e.getElementsByTagName("id").item(0);
					String  idStr    = id.   getChildNodes().item(0).getNodeValue();

					newsItems.add(new NewsItem(titleStr, idStr));					
				}
			}			
			// Starts at -1 so the showNextNews call below shows index 0 first.
			newsIndex = -1;
			button.setEnabled(true);
			showNextNews();			
		} catch (Exception e) {
			ShaperApp.logError(e);
			e.printStackTrace();
			button.setText("");
		}
	}
	
	/**
	 * Show next news.
	 */
	private void showNextNews() {
		// Wraps around: with six items, index 5 is followed by 0. With no news loaded there is
		// nothing to show.
		if (newsItems.isEmpty()) {
			return;
		}
		newsIndex += 1;
		if (newsIndex >= newsItems.size()) {
			newsIndex = 0;
		}
		NewsItem n = newsItems.get(newsIndex);
		newsButton.setText("Latest News: " + n.title);
		// Fixes the width at 400 and keeps the current height.
		newsButton.setPreferredSize(new Dimension(400, newsButton.getHeight()));
	}
	
	/**
	 * Register menu.
	 * 
	 * @param key the key
	 * @param menu the menu
	 * @throws UnknownItemException if a menu is already registered for the key
	 */
	@Override
	public void registerMenu(MenuId key, ShaperMenu menu) throws UnknownItemException {
		// A key may be registered only once; the earlier mapping is kept and this call throws.
		if (menuByKey.containsKey(key)) {
			throw new UnknownItemException("duplicate menu " + menu);
		} 
		menuByKey.put(key, menu);
	}

	public void removeMenu(MenuId key) {
	}
	
	/**
	 * An id found in no menu is ignored.
	 */
	@Override
	public void setItemSelected(MenuId key, boolean selected) {
		ShaperMenu menu = findMenu(key);
		if (menu != null) {
			menu.setItemSelected(key, selected);
		}
	}
	
	public void setModeToggle(ItemGroupMenu modeToggle) {
		this.modeToggle = modeToggle;
	}

	/**
	 * setModeToggle must be called first; otherwise modeToggle is null.
	 */
	public MainMenuBar setModeEnabled(boolean flag) {
		modeToggle.setEnabled(flag);
		return this;
	}

	public void setViewMenu(JMenu viewMenu) {
		this.viewMenu = viewMenu;
	}

	public void setHelpItem(JMenuItem helpItem) {
		this.helpItem = helpItem;
	}

	public void setEditMenu(JMenu editMenu) {
		this.editMenu = editMenu;
	}

	public void setSettingsMenu(JMenu settingsMenu) {
		this.settingsMenu = settingsMenu;
	}

	/**
	 * setSettingsMenu must be called first; otherwise settingsMenu is null.
	 */
	public MainMenuBar setSettingsEnabled(boolean flag) {
		settingsMenu.setEnabled(flag);
		return this;
	}

	/**
	 * setMenuController must be called first; otherwise menuController is null.
	 */
	public void refreshMenuController() {
		menuController.reload();
	}

	public void setOpenItem(JMenuItem openItem) {
		this.openItem = openItem;
	}
	
	public void setSaveItem(JMenuItem saveItem) {
		this.saveItem = saveItem;
	}
	
	public void setSaveAsItem(JMenuItem saveAsItem) {
		this.saveAsItem = saveAsItem;
	}
	
	public void setPrintItem(JMenuItem printItem) {
		this.printItem = printItem;
	}
	
	public void setCloseItem(JMenuItem closeItem) {
		this.closeItem = closeItem;
	}
	
	public void setUndoItem(JMenuItem undoItem) {
		this.undoItem = undoItem;
	}
	
	public void setRedoItem(JMenuItem redoItem) {
		this.redoItem = redoItem;
	}
	
	public void setExportItem(JMenuItem exportItem) {
		this.exportItem = exportItem;
	}

	/**
	 * The key may name an item or a registered menu; a menu is enabled or disabled as a whole.
	 */
	@Override
	public void setItemEnabled(MenuId key, boolean enabled) throws UnknownItemException {
		ShaperMenu menu = findMenu(key);
		if (menu != null) {
			menu.setItemEnabled(key, enabled);
		} else {
			menu = getMenuByKey(key);
			if (menu == null) {
				throw new UnknownItemException("No menu found containing key: " + key);
			}
			menu.setEnabled(enabled);
		}
	}
	
	public void setSlicesMenuEnabled(boolean enabled) {
		ShaperMenu menu = getMenuByKey(MenuId.SLICES_MENU);
		if (menu != null) {
			menu.setEnabled(enabled);
		}
	}

}
