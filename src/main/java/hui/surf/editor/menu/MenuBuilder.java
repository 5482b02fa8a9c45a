/*
 * Builds the editor window's Swing menu bar and wires its items to actions, most of which delegate
 * to the Host passed to the constructor. createMenuBar must run first, because it creates the bar
 * and caches the frame that the other builders and some listeners read. After that,
 * createFileMenu, addMenus and addUpdateItem fill the same bar, while createHelpMenu,
 * createSlicesMenu and the create*Menu helpers only build menus that addMenus installs. The menus
 * are built once, so conditions that can change, such as whether a board is open or the BRX
 * license, are checked again each time an item is clicked.
 */
package hui.surf.editor.menu;

import hui.surf.app.FeatureFlag;
import hui.surf.app.ShaperApp;
import hui.surf.editor.EditorConfig;
import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;
import hui.surf.editor.ShaperFrame2.Host;
import hui.surf.editor.SliceEditorPanel2;
import hui.surf.export2.PdfExportDialog;
import hui.surf.export3.ExportDialog;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.license.Plan;
import hui.surf.dialogs.AboutDialog;
import hui.surf.dialogs.UpdateDialog;
import printing.fullsize.FullSizePrinter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * Holds the bar being built and the Host it reports to; its builder methods need createMenuBar to
 * have run first, since each one adds to or registers with menuBar.
 */
public class MenuBuilder {
	
	private static final String BRX_ITEM_TEXT = "Make a BRX File";
	public static final String EXPORT_STL_OBJ_TEXT = "Export (STL or OBJ)";
	public static final String EXPORT_TEXT = "Export";
	private static final String ABOUT_TEXT = "About BoardCraft";

	private static final String HELP_MENU_TEXT = "Help";
	private static final String PROBLEM_REPORT_TEXT = "Report a Problem or Ask a Question";
	private static final String HELP_TEXT = "Help";
	private static final String TUTORIALS_TEXT = "Tutorials";
	private static final String UPDATES_TEXT = "Check for Updates";
	private static final String VIEW_LOG_TEXT = "View Log";
	private static final String TUTORIALS_URL = "http://www.youtube.com/boardcrafttutorials";
	
	public static final String IMPORT_TEXT = "Import";
	public static final String OUTLINE_TEXT = "Outline";
	public static final String PROFILE_TEXT = "Profile";
	public static final String SLICE_TEXT = "Slice";

	/**
	 * Null until createMenuBar runs; addUpdateItem, addMenus and createFileMenu all dereference
	 * it.
	 */
	ShaperMenuBar menuBar  ;
	private Host host;
	/**
	 * Cached from the host in createMenuBar and used only to place the update dialog; it stays
	 * null if that dialog is opened before the bar is created.
	 */
	protected ShaperFrame2 frame;
	
	public MenuBuilder(Host host) {
		this.host = host;
	}

	/**
	 * Adds a button to the bar that opens the download page; it starts visible only if the update
	 * checker already knows of an update.
	 */
	public void addUpdateItem() {
		final JButton updateItem = new JButton("Update Available");
		// This covers the case where the update check finished before the bar was built, so no
		// observer notification will arrive later.
		updateItem.setVisible(ShaperApp.updateChecker.isUpdateAvailable());
		updateItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						ShaperApp.updateChecker.openDownloadPage();
					}
				}
		);

		menuBar.add(updateItem);

		// Any notification from the checker shows the button, whatever the argument; nothing here
		// ever hides it again.
		ShaperApp.updateChecker.addObserver(
				new Observer() {
					public void update(Observable observable, Object obj) {
						updateItem.setVisible(true);
					}
				}
		);
	}

	
	/**
	 * Installs the dimensions, guide points, show/hide and slices menus, the license menu
	 * controller and the help menu, in that order, then starts the news display.
	 */
	public void addMenus() {
		// All steps share one try, so if one menu constructor throws UnknownItemException, the
		// menus after it are never added. The failure is only logged, and the bar keeps whatever
		// was added before it.
		try {
			DimensionsMenu dimensionsMenu = createDimensionsMenu();
			menuBar.addMenu(MenuId.DIMENSIONS_MENU, dimensionsMenu);

			GuidePointsMenu guidePointsMenu = createGuidePointsMenu();
			menuBar.addMenu(MenuId.GUIDE_POINTS_MENU, guidePointsMenu);
			
			ShowHideMenu showHideMenu = createShowHideMenu();
			menuBar.addMenu(MenuId.SHOW_HIDE_MENU, showHideMenu);
			
			ShaperMenu slicesMenu = createSlicesMenu();
			menuBar.addMenu(MenuId.SLICES_MENU, slicesMenu);
			
			// The license menu goes in through setMenuController, not addMenu, so the bar handles
			// it separately from the MenuId-keyed menus.
			LicenseMenu licenseMenu = new LicenseMenu(host);
			menuBar.setMenuController( licenseMenu);

			// The help menu is built here but not added by createHelpMenu itself; setHelpMenu
			// hands it to the bar.
			JMenu menu = createHelpMenu();
			menuBar.setHelpMenu( menu);

			// The news button follows the menus and rotates the latest news for as long as the
			// bar lives.
			menuBar.setupNews();
			
		} catch (UnknownItemException e1) {
			ShaperApp.logger.info("Unable to addUnusedMenus: " + e1.getLocalizedMessage());
		}
	}
	
	/**
	 * Each of these three factories only constructs the menu against the host and the current bar;
	 * the menu constructors can throw UnknownItemException, and addMenus catches it.
	 */
	public ShowHideMenu createShowHideMenu()
			throws UnknownItemException {
		ShowHideMenu menu = new ShowHideMenu( host, menuBar);
		return menu;
	}	
	
	public DimensionsMenu createDimensionsMenu() throws UnknownItemException {
		DimensionsMenu menu = new DimensionsMenu( host, menuBar);
		return menu;
	}

	public GuidePointsMenu createGuidePointsMenu() throws UnknownItemException {
		GuidePointsMenu menu = new GuidePointsMenu(host, menuBar);
		return menu;
	}

	
	/**
	 * Builds the File menu, adds it to the bar right away, and returns it. The listeners are
	 * attached at the end, after every item exists, and the board-dependent items are passed to
	 * menuBar.trackBoardItem.
	 */
	public JMenu createFileMenu() {
		// File MENU
		JMenu fileMenu = menuBar.add(new JMenu("File"));
		fileMenu.setMnemonic(KeyEvent.VK_F);

		// Icons are loaded as resources through the host's class loader, so the image paths are
		// relative to its classpath.
		ClassLoader loader = host.getClassLoader();

		// New Board
		ImageIcon img = new ImageIcon(loader.getResource("images/New16.gif"));
		JMenuItem newItem = fileMenu.add(new JMenuItem("New", img));
		newItem.setMnemonic(KeyEvent.VK_N);
		newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ShaperApp.MENU_SHORTCUT_MODIFIER));

		// Open Board...
		img = new ImageIcon(loader.getResource("images/Open16.gif"));
		JMenuItem openItem = fileMenu.add(new JMenuItem("Open", img));
		openItem.setMnemonic(KeyEvent.VK_O);
		openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ShaperApp.MENU_SHORTCUT_MODIFIER));

		fileMenu.add(menuBar.createLicenseItem());
		
		// Called once the New, Open and license items are in place and before the optional and
		// board items are appended.
		host.refreshFileMenu();
		
		// The Board Manager item is added only when this feature check passes at build time; if it
		// fails, the item is never created, even if the feature becomes available later.
		if ( ShaperApp.hasFeature("5")) {
			// Board Manager
			JMenuItem boardItem = fileMenu.add(new JMenuItem("Board Manager"));
			boardItem.setMnemonic(KeyEvent.VK_M);
			boardItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, ShaperApp.MENU_SHORTCUT_MODIFIER));
			boardItem.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							host.getBoardManager().display();
						}
					}
			);
		}
		
		// A static editor setting decides at build time whether the scan-file item and its
		// separator appear.
		if ( EditorConfig.scanFileEnabled) {
			fileMenu.add(new JSeparator());

			JMenuItem scanItem = fileMenu.add(new JMenuItem("Make Scan File", img));
			scanItem.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							host.makeScanFile();
						}
					}
			);
		}
		
		
		fileMenu.add(new JSeparator());

		// Ghost Board...
		JMenuItem ghostItem = fileMenu.add(new JMenuItem("Ghost Board", img));
		// Registered with the bar because this item, like the others tracked below, concerns the
		// open board.
		menuBar.trackBoardItem( ghostItem);
		
		// Image Board Menu
		JMenu menu = (JMenu) fileMenu.add(new JMenu("Image Board"));
		menuBar.trackBoardItem(menu);

		// Outline...
		JMenuItem outlineItem = menu.add(new JMenuItem("Outline", img));

		// Profile...
		JMenuItem profileItem = menu.add(new JMenuItem("Profile", img));
		
		fileMenu.add(new JSeparator());

		// Save
		ImageIcon img2 = new ImageIcon(loader.getResource("images/Save16.gif"));
		JMenuItem saveItem = fileMenu.add(new JMenuItem("Save", img2));
		saveItem.setMnemonic(KeyEvent.VK_S);
		saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ShaperApp.MENU_SHORTCUT_MODIFIER));
		menuBar.trackBoardItem(saveItem);

		// Save and Reload
		JMenuItem saveAndReloadItem = fileMenu.add(new JMenuItem("Save and Reload", img2));
		saveAndReloadItem.setMnemonic(KeyEvent.VK_R);
		saveAndReloadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ShaperApp.MENU_SHORTCUT_MODIFIER));
		menuBar.trackBoardItem(saveAndReloadItem);

		// Save As
		ImageIcon img3 = new ImageIcon(loader.getResource("images/SaveAs16.gif"));
		JMenuItem saveAsItem = fileMenu.add(new JMenuItem("Save As", img3));
		saveAsItem.setMnemonic(KeyEvent.VK_A);
		saveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ShaperApp.MENU_SHORTCUT_MODIFIER));
		menuBar.trackBoardItem(saveAsItem);

		fileMenu.add(new JSeparator());
		
		// BRX makes a secure file....
		JMenuItem brxItem = new JMenuItem(BRX_ITEM_TEXT);
		fileMenu.add(brxItem);
		fileMenu.add(new JSeparator());
		menuBar.trackBoardItem(brxItem);

		// Print Board...
		ImageIcon img4 = new ImageIcon(loader.getResource("images/Print16.gif"));
		// The Print submenu is tracked as a whole, and each full-size print item is also tracked
		// on its own.
		JMenu printMenu = (JMenu) fileMenu.add(new JMenu("Print"));
		JMenuItem printBoardInfoItem = printMenu.add(new JMenuItem("Print Board Info Page", img4));
		ImageIcon img9 = new ImageIcon(loader.getResource("images/acrobat.gif"));
		JMenuItem exportPdfItem = printMenu.add(new JMenuItem(
				"Make a PDF file to send to friends/customers", img9));
		menuBar.trackBoardItem(printMenu);

		// Print Board Slices..
		ImageIcon img5 = new ImageIcon(loader.getResource("images/Print16.gif"));
		JMenuItem printBoardSlicesItem = printMenu.add(new JMenuItem(
				"Print full sized slices, one per page", img5));
		menuBar.trackBoardItem(printBoardSlicesItem);
		
		// Print Outline Item
		JMenuItem printOutlineItem = printMenu.add(new JMenuItem(
				"Print outline full sized", img5));
		menuBar.trackBoardItem(printOutlineItem);
		
		// Print Profile Item
		JMenuItem printProfileItem = printMenu.add(new JMenuItem(
				"Print profile full sized", img5));
		menuBar.trackBoardItem(printProfileItem);

		// Print Current Editor: the drawing of the selected tab; the tabs enable it for the
		// panels that can be printed.
		JMenuItem printEditorItem = printMenu.add(new JMenuItem(
				"Print Current Editor", img4));
		menuBar.setPrintItem(printEditorItem);
		printEditorItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						host.getFrame().getPanelTabs().print();
					}
				}
		);
		
		
		fileMenu.add(new JSeparator());

		// The license is checked only while the menu is built, unlike the BRX item, which checks
		// again on each click.
		if ( ShaperApp.isLicensed(FeatureFlag.PRODUCTION_WINDOW) ) {
			// Production Window Item
			JMenuItem setUpVideosItem = fileMenu.add(new JMenuItem("Production Window"));
			setUpVideosItem.setMnemonic(KeyEvent.VK_P);
			setUpVideosItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ShaperApp.MENU_SHORTCUT_MODIFIER));
			setUpVideosItem.addActionListener(
					new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							host.getProductionWindow().setVisible(true);
							host.getProductionWindow().requestFocus();
						}
					}
			);		
			fileMenu.add(new JSeparator());	
		}
		// Import Board Menu
		JMenu importMenu = (JMenu) fileMenu.add(new JMenu(IMPORT_TEXT));
		
		// Outline...
		JMenuItem outlineImportItem = importMenu.add(new JMenuItem(OUTLINE_TEXT, img));

		// Profile...
		JMenuItem profileImportItem = importMenu.add(new JMenuItem(PROFILE_TEXT, img));

		// Slice...
		JMenuItem sliceImportItem = importMenu.add(new JMenuItem(SLICE_TEXT, img));
		
		menuBar.trackBoardItem(importMenu);
		
		
		// The plan and the open-board state are read once here and passed to the export menu
		// factory, so the export menu is shaped by the state at build time.
		Plan plan = ShaperApp.getEffectivePlan();
		
		PdfExportDialog pdfDialog = host.getPdfDialog();
		boolean hasBoard = host.getBoard() != null;
		ExportDialog exportDialog = host.getExportDialog();
		ExportMenuFactory factory = new ExportMenuFactory(host.getFrame(), pdfDialog, exportDialog);

		ItemGroupMenu exportMenu = factory.createExportMenu(img, hasBoard, plan);
		// The export menu is tracked by the menu bar and also nested in the file menu.
		menuBar.trackBoardItem(exportMenu);
		fileMenu.add(exportMenu);
		
		
		
		fileMenu.add(new JSeparator());

		// Exit Item
		JMenuItem exitItem = fileMenu.add(new JMenuItem("Exit"));
		exitItem.setMnemonic(KeyEvent.VK_X);
		// Exit has mnemonic X, but its shortcut is the platform menu modifier plus Q.
		exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ShaperApp.MENU_SHORTCUT_MODIFIER));

		// hook up to actions		
		newItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						host.newBoard();
					}
				}
		);

		openItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						host.openBoard();
					}
				}
		);

		ghostItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						host.openGhostBoard();
					}
				}
		);
		
		saveItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						host.saveBoard();
					}
				}
		);

		// Uses a named inner class so the save, slice-position and reload sequence sits in one
		// place.
		saveAndReloadItem.addActionListener( new SaveAndReloadListener()
		);
		
		saveAsItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						host.saveBoardAs();
					}
				}
		);

		if ( brxItem != null) {
			brxItem.addActionListener(
					brxListener(host.getPlan()));
		}
		
		// Each print and PDF listener checks for an open board when clicked, because the menu was
		// built once and a board may have been closed since. With no board, it shows an error and
		// prints nothing.
		printBoardInfoItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						if (host.getBoard() == null) {
							host.showError("Error 96734. You need have a board open.");
						} else {
							host.printBoard(false);
						}
					}
				}
		);

		exportPdfItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						if (host.getBoard() == null) {
							host.showError("Error 96734. You need have a board open.");
						} else {
							host.exportPdf();
						}
					}
				}
		);

		printBoardSlicesItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						if (host.getBoard() == null) {
							host.showError("Error 96734. You need have a board open.");
						} else {
							host.printBoard(true);
						}
					}
				}
		);
				
		printOutlineItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						if (host.getBoard() == null) {
							host.showError("Error 96734. You need have a board open.");
						} else {
							new FullSizePrinter(host.getBoard()).printOutline();
						}
					}
				}
		);

		printProfileItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						if (host.getBoard() == null) {
							host.showError("Error 96734. You need have a board open.");
						} else {
							new FullSizePrinter(host.getBoard()).printProfile();
						}
					}
				}
		);
		
		
		// Outline image loading passes index 0 and the profile item passes 1; an IOException is
		// logged and shown to the user instead of propagating out of the Swing event handler.
		outlineItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						try {
							host.loadImage(0);
						} catch (IOException e) {
							ShaperApp.logger.warning("IO error loading image: " + e.getMessage());
							host.showError("Error 187. Image Not Loaded. There is something wrong with your file.");
						}
					}
				}
		);

		profileItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						try {
							host.loadImage(1);
						} catch (IOException e) {
							ShaperApp.logger.warning("IO error loading image: " + e.getMessage());
							host.showError("Error 187. Image Not Loaded. There is something wrong with your file.");
						}
					}
				}
		);

		// The three import items pass 0, 1 and 2 to importFile for outline, profile and slice.
		// Both IOException and BadBoardException end in a user error dialog, so a bad file never
		// leaves the board half-handled without notice.
		outlineImportItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						try {
							host.importFile(0);
						} catch (IOException e) {
							ShaperApp.logger.warning("IO error in importing: " + e.getMessage());
							host.showError("Error 187. There is something wrong with your file.");
						} catch (BadBoardException e) {
							System.err.println("Invalid outline on importing: " + e.getMessage());
							host.showError("Error 187. There is something wrong with your file.");
						}
					}
				}
		);
		

		profileImportItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						try {
							host.importFile(1);
						} catch (IOException e) {
							ShaperApp.logger.warning("IO error in saving: " + e.getMessage());
							host.showError("Error 187. There is something wrong with your file.");
						} catch (BadBoardException e) {
							System.err.println("Invalid profile on importing: " + e.getMessage());
							host.showError("Error 187. There is something wrong with your file.");
						}
					}
				}
		);


		sliceImportItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						try {
							host.importFile(2);
						} catch (IOException e) {
							ShaperApp.logger.warning("IO error in saving: " + e.getMessage());
							host.showError("Error 187. File Not Saved. There is something wrong with your file.");
						} catch (BadBoardException e) {
							ShaperApp.logger.warning("Invalid slice on importing: " + e.getMessage());
							host.showError("Error 187. There is something wrong with your file.");
						}
					}
				}
		);

		
		exitItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						host.exit();
					}
				}
		);

		return fileMenu;
	}
	
	/**
	 * Builds a standalone help menu; addMenus installs it with setHelpMenu. Most items open a
	 * dialog or a link, or call the host.
	 */
	public JMenu createHelpMenu() {
		JMenu helpMenu;
		JMenuItem problemItem;
		
		// Help MENU
		helpMenu = new JMenu( HELP_MENU_TEXT);
		problemItem = helpMenu.add(new JMenuItem( PROBLEM_REPORT_TEXT));
		problemItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						host.reportProblem();
					}
				}
		);

		helpMenu.add(new JSeparator());
		
		JMenuItem item = helpMenu.add(new JMenuItem( UPDATES_TEXT));
		// A new update dialog is built on each click and placed relative to the cached frame; if
		// the frame is null, Swing centers it on the screen.
		item.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						UpdateDialog d = new UpdateDialog();
						d.setLocationRelativeTo( frame);
						d.setVisible( true);
					}
				}
		);
		
		helpMenu.add(new JMenuItem( HELP_TEXT))
				.addActionListener(
						new ActionListener() {
							public void actionPerformed(ActionEvent actionEvent) {
								// The help address is built from the application settings with the
								// "/help" path, so it follows whatever base those settings hold.
								String helpUrl = ShaperApp.settings.buildUrl( "/help");
								ShaperApp.openLink( helpUrl);
							}
						}
				);

		helpMenu.add(new JMenuItem( TUTORIALS_TEXT))
				.addActionListener(
						new ActionListener() {
							public void actionPerformed(ActionEvent actionEvent) {
								ShaperApp.openLink( TUTORIALS_URL);
							}
						}
				);

		helpMenu.add(new JMenuItem( VIEW_LOG_TEXT))
				.addActionListener(
						new ActionListener() {
							public void actionPerformed(ActionEvent actionEvent) {
								host.viewLog();
							}
						}
				);

		
		helpMenu.add(new JSeparator());
		
		

		JMenuItem aboutItem = helpMenu.add(new JMenuItem( ABOUT_TEXT));				
		aboutItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						AboutDialog d =  new AboutDialog();
						ShaperApp.centerDialog(d);
					}
				}	
		);
		
		
		return helpMenu;
		
	}


	/**
	 * Must run before the other builders: it creates the bar they fill and caches the host's frame
	 * for later dialogs.
	 */
	public ShaperMenuBar createMenuBar( ) {
		// Calling this again replaces the bar, and later builder calls target the new one, while
		// menus added earlier stay on the old bar.
		menuBar = new ShaperMenuBar();
		frame = host.getFrame();

		// A one-pixel light gray line along the bottom edge only, since the top, left and right
		// widths are 0.
		menuBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color( 225, 225, 225)));
		return menuBar;
	}

	/**
	 * Saves the board and reloads it from the current file, keeping the slice the user was
	 * viewing.
	 */
	protected class SaveAndReloadListener implements ActionListener {
		public void actionPerformed(ActionEvent actionEvent) {
			// Only a successful save leads to a reload, so a failed or cancelled save never throws
			// away unsaved edits by reloading the old file.
			if (host.saveBoard()) {
				SliceEditorPanel2 slicePanel1 = host.getSliceEditor();
				// The slice index is read before loadBoard and set back on the same panel
				// afterwards; for example, viewing slice 3 before the reload puts the editor back
				// on slice 3.
				int currSliceIndex = slicePanel1.getSliceIndex();
				host.loadBoard(host.getCurrentFile());
				slicePanel1.setSliceIndex(currSliceIndex,false);
			}
		}
	}
	/**
	 * The Slices menu starts disabled; nothing in this method enables it.
	 */
	protected ShaperMenu createSlicesMenu() {
		ShaperMenu slicesMenu = new ShaperMenu(
				"Slices",
				host);
		
		// Disabled at creation, so the items below need something outside this method to enable
		// the menu before they can be reached.
		slicesMenu.setEnabled(false);

		JMenuItem addSliceItem = slicesMenu.add(new JMenuItem("Add a New Slice"));
		JMenuItem moveCurrentSliceItem = slicesMenu.add(new JMenuItem("Move Current Slice"));
		JMenuItem deleteCurrentSliceItem = slicesMenu.add(new JMenuItem("Delete Current Slice"));

		JMenuItem checkBadPoints = slicesMenu.add(new JMenuItem("Bad Points Check"));
		checkBadPoints.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						// Each slice action needs a board and needs the current panel to be the
						// slice editor, compared by identity. Otherwise it shows the same error,
						// whichever of the two conditions failed.
						if ((host.getBoard() != null) && (host.getPanel(PanelId.CURRENT_PANEL) == host.getSliceEditor())) {
							host.checkBadPoints(null,null);
							host.getPanel(PanelId.CURRENT_PANEL).repaint();
						} else {
							host.showError("You must be looking at a slice or have a board open.");
						}
					}
				}
		);

		addSliceItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						if ((host.getBoard() != null) && (host.getPanel(PanelId.CURRENT_PANEL) == host.getSliceEditor())) {
							host.addSlice();
							host.getPanel(PanelId.CURRENT_PANEL).repaint();
						} else {
							host.showError("You must be looking at a slice or have a board open.");
						}
					}
				}
		);

		moveCurrentSliceItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						if ((host.getBoard() != null) && (host.getPanel(PanelId.CURRENT_PANEL) == host.getSliceEditor())) {
							host.moveCurrentSlice();
							// Unlike the other slice actions, moving a slice logs the current
							// panel and does not repaint it.
							ShaperApp.logger.info("" + host.getPanel(PanelId.CURRENT_PANEL));
						} else {
						    host.showError("You must be looking at a slice or have a board open.");						}
					}
				}
		);

		deleteCurrentSliceItem.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						// The board is read into a local once so that the null check and the rest
						// of the action see the same value.
						Board board = host.getBoard();
						if ((board != null) && (host.getPanel(PanelId.CURRENT_PANEL) == host.getSliceEditor())) {
							// The editor refuses to remove the last inner slice; that reports an
							// error instead of the status message and skips the repaint.
							if (!host.getSliceEditor().removeSlice()) {
								host.showError("You cannot remove the last slice.");
							} else {
								host.setStatus("Slice Deleted.");
								host.getPanel(PanelId.CURRENT_PANEL).repaint();
							}
						} else {
							host.showError("You must be looking at a slice or have a board open.");
						}
					}
				}
		);
		
		return slicesMenu;
	}

	/**
	 * Returns a listener bound to the host's frame; the license is checked later, when the
	 * listener runs, not when it is created.
	 */
	public ActionListener brxListener(final Plan plan) {
		return new BrxLicenseListener( host.getFrame());
			
	}

	/**
	 * On click, creates the BRX file through the host if the BRX feature is licensed; otherwise
	 * shows an explanation dialog and stops.
	 */
	private class BrxLicenseListener implements ActionListener {
		
		JFrame frame;
		
		private BrxLicenseListener( JFrame frame) {
			this.frame = frame;
		}
		

		@Override
		public void actionPerformed(ActionEvent e) {
			// Reads the effective plan again on each click and passes it to the message method.
			Plan plan = ShaperApp.getEffectivePlan();
			// Checked on every click, so a license change takes effect without rebuilding the
			// menu; the early return stops an unlicensed user from reaching createBrxFile.
			if ( ! ShaperApp.isLicensed( FeatureFlag.BRX) ) {
				showBrxMessage( plan );
				return;
			}
			host.createBrxFile();
		}
		
		/**
		 * Builds a multi-line information message and shows it as a modal dialog over the stored
		 * frame.
		 */
		private void showBrxMessage( Plan plan) {
			String in = "    ";
			// The platform line separator is taken once and appended to each line.
			String newLine = System.getProperty("line.separator");
			StringBuilder msg = new StringBuilder();
			msg.append("BRX are secure files which the recipient of the file " + newLine );
			msg.append("can cut on his BoardCraft machine but is not able to " + newLine );
			msg.append("change or use the file for his personal use. He is in " + newLine );
			msg.append("a sense locked out of the file. For more information" + newLine );
			msg.append("see the BRX video on: " + newLine);
			msg.append( in +   "http://www.youtube.com/boardcrafttutorials" + newLine );
			msg.append( newLine);
			msg.append( "To use this feature, visit " + newLine );
			msg.append( in +  "www.boardcraft.example "  + newLine + " to upgrade your license." );
			JOptionPane.showMessageDialog(frame,
					msg.toString(),
					"License Upgrade Required",
					JOptionPane.INFORMATION_MESSAGE
			);
		}
	}
}
