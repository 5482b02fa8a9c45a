package hui.surf.editor;

import hui.surf.app.FeatureFlag;
import hui.surf.app.PreFlightCheck;
import hui.surf.app.PrefKey;
import hui.surf.app.PreferenceStore;
import hui.surf.app.ShaperApp;
import hui.surf.bezier.Slice;
import hui.surf.board.FileConstants;
import hui.surf.board.Options;
import hui.surf.board.format.BoardFormat;
import hui.surf.board.format.BrxBoardFormat;
import hui.surf.board.ui.BoardManagerFrame;
import hui.surf.bezier.Curve;
import hui.surf.curve.GridPoint;
import hui.surf.curve.Outline;
import hui.surf.curve.ViewType;
import hui.surf.editor.EditorConstants.EditMode;
import hui.surf.editor.EditorConstants.LengthUnit;
import hui.surf.editor.menu.ButtonToolBar;
import hui.surf.editor.menu.DuplicateItemException;
import hui.surf.editor.menu.MenuBuilder;
import hui.surf.editor.menu.MenuId;
import hui.surf.editor.menu.PanelLayout;
import hui.surf.editor.menu.ShaperMenuBar;
import hui.surf.editor.menu.UnitSelectListener;
import hui.surf.editor.menu.UnknownItemException;
import hui.surf.export2.PdfExportDialog;
import hui.surf.export3.ExportDialog;
import hui.surf.gcode.BadBoardException;
import hui.surf.gcode.Board;
import hui.surf.gcode.BoardChangeSupport;
import hui.surf.gcode.BoardFile;
import hui.surf.gcode.BoardModel;
import hui.surf.gcode.ExportAction;
import hui.surf.gcode.GCodeWriter2;
import hui.surf.license.Plan;
import hui.surf.logging.LogViewerDialog;
import hui.surf.machine.CsvOptions;
import hui.surf.print.ErrorMessages;
import hui.surf.print.ShapePrinter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

/**
 * The main window: the board being edited, the editor tabs, the menus and tool bars, the
 * dimensions panel with the status line, and every action the menus reach.
 * <p>
 * The menus and tool bars talk to the window through the nested interfaces; inner classes
 * implement them, since a class cannot implement its own nested interfaces.
 */
@SuppressWarnings("serial")
public class ShaperFrame2 extends JFrame implements BoardEditor {

	private static final long serialVersionUID = 1L;

	/** Preference key of the tab selected when the window last closed. */
	public static final String TAB_INDEX_KEY = "tabIndex";

	/** Preference key of the "Show File Made Popup" item. */
	private static final String FILE_MADE_POPUP_KEY = "ShowFileMadePopup";

	/** Preference key of the "High Quality Rendering" item. */
	private static final String HIGH_QUALITY_KEY = "HighQualityRendering";

	private static final String NO_BOARD_MESSAGE = "Error 96734. You need have a board open.";

	/** The name a board without a file goes by. */
	private static final String UNTITLED = "Untitled";

	// Nested interfaces ------------------------------------------------------------------

	/**
	 * What the menus need of the window: its panels, units, preferences and guide points.
	 */
	public interface Context {
		ShaperFrame2 getFrame();
		Board getBoard();
		/** CURRENT_PANEL names the panel of the selected tab. */
		EditorPanel getPanel(PanelId id);
		SliceEditorPanel2 getSliceEditor();
		UnitFormat getUnitFormat();
		Preferences getPreferences();
		ClassLoader getClassLoader();
		void showMessage(String message);
		void prepareGuidePoints();
		void editGuidePoints();
		void editAlternateGuidePoints();
		void updateViews();
		void setLengthUnit(LengthUnit unit);
	}

	/**
	 * Adds what the item listeners change: item and tool bar states, and the shown parts of the
	 * window.
	 */
	public interface Controller extends Context {
		void setItemSelected(MenuId id, boolean selected);
		/** Whether "Show Dimensions Panel" is checked. */
		boolean isDimensionsPanelShown();
		/** Shows or hides the dimensions panel. */
		void setDimensionsPanelShown(boolean dimensionsShown);
		/** Whether "Show Pan ToolBar" is checked. */
		boolean isPanToolBarShown();
		/** Shows or hides the pan tool bar. */
		void setPanToolBarShown(boolean toolBarShown);
	}

	/**
	 * Adds the colors and the 3D view of the Show/Hide menu.
	 */
	public interface FrameContext extends Controller {
		hui.surf.threed.EditorPanel getBay();
		void setBackgroundColor(Color color);
		boolean isFileMadePopupAvailable();
	}

	/**
	 * Everything the File, Slices and Help menus do.
	 */
	public interface Host extends FrameContext {
		void refreshFileMenu();
		BoardManagerFrame getBoardManager();
		void makeScanFile();
		Window getProductionWindow();
		PdfExportDialog getPdfDialog();
		ExportDialog getExportDialog();
		Plan getPlan();
		void newBoard();
		void openBoard();
		void loadBoard(File file);
		void openGhostBoard();
		boolean saveBoard();
		void saveBoardAs();
		File getCurrentFile();
		void printBoard(boolean perSlice);
		void exportPdf();
		void showError(String message);
		void setStatus(String message);
		void loadImage(int kind) throws IOException;
		void importFile(int kind) throws IOException, BadBoardException;
		void exit();
		void reportProblem();
		void viewLog();
		void checkBadPoints(List deadPoints, List convexityIssues);
		void addSlice();
		void moveCurrentSlice();
		void createBrxFile();
	}

	/**
	 * Told by the tabs which panel is active and whether the digit keys pick slices.
	 */
	public interface PanelKeys {
		void setActivePanel(PanelId id);
		void setDigitKeysEnabled(boolean enabled);
	}

	// State ------------------------------------------------------------------------------

	/** The open dialog whose fields show lengths in the display unit; closed on a unit change. */
	public JDialog measureDialog;

	private final BoardModel boardModel;
	private final Host host = new HostActions();
	private final PanelKeys keyActions = new KeyActions();

	private File currentFile;
	private UnitFormat unitFormat;
	private BoardToolBar boardToolBar;
	private ButtonToolBar buttonToolBar;
	private JPanel toolBars;
	private PanelTabs panelTabs;
	private MenuBuilder menuBuilder;
	private ShaperMenuBar menuBar;

	private Action undoAction;
	private Action redoAction;
	private Action zoomInAction;
	private Action zoomOutAction;

	private EditMode editMode = EditMode.NORMAL;
	private ButtonGroup modeGroup = new ButtonGroup();
	private JToggleButton oneToOneButton;
	private boolean handlesShown = true;
	private int errorCount = 0;
	private double lastLength = 0.0;
	private Color backgroundColor = Color.WHITE;
	private Image splashImage;
	private TexturePaint backgroundPattern;

	/** The image traced in the outline tab [0] and in the profile tabs [1]. */
	private BoardImage[] boardImages = new BoardImage[2];

	/** The curve whose guide points the guide point editors change. */
	private Outline guideOutline;

	private BoardManagerFrame boardManager;
	private ProductionWindow productionWindow;
	private PdfExportDialog pdfDialog;
	private ExportDialog exportDialog;

	// Start ------------------------------------------------------------------------------

	/**
	 * Builds the window on the Swing thread, shows it with the splash image and opens the board
	 * file named by the first argument.
	 */
	public static void main(final String[] args) throws InterruptedException, InvocationTargetException {
		String report = new PreFlightCheck().runTests();
		if (report.length() > 0) {
			ShaperApp.logger.warning("Pre-flight check:" + ShaperApp.LINE_SEPARATOR + report);
		}
		Runnable start = new Runnable() {
			public void run() {
				ShaperFrame2 frame = new ShaperFrame2();
				// The frame is shown before the splash, which draws on this frame's glass pane.
				frame.setVisible(true);
				new SplashScreen().showSplash(frame);
				// Only the first argument is used, and only when it names an existing file.
				if (args.length > 0 && new File(args[0]).isFile()) {
					frame.loadBoard(new File(args[0]));
				}
			}
		};
		// invokeAndWait throws when called on the Swing thread itself, so the start runs directly
		// there.
		if (SwingUtilities.isEventDispatchThread()) {
			start.run();
		} else {
			SwingUtilities.invokeAndWait(start);
		}
	}

	/**
	 * The first line of the log. Read during ShaperApp's own start, so it uses none of
	 * ShaperApp's fields.
	 */
	public static String getStartupMessage() {
		return "Starting " + ShaperApp.APP_NAME + " " + VersionInfo.getFullVersionWithDate()
				+ " on Java " + System.getProperty("java.version")
				+ ", " + System.getProperty("os.name") + " " + System.getProperty("os.version")
				+ " (" + System.getProperty("os.arch") + ")";
	}

	/**
	 * The board model comes first, because every panel registers on it while it is built.
	 */
	public ShaperFrame2() {
		super(ShaperApp.APP_NAME);
		boardModel = new BoardModel(this);
		boardModel.addPropertyChangeListener(new BoardListener());

		unitFormat = new UnitFormat(this);
		boardModel.setUnitFormat(unitFormat);
		// The actions must exist before the tool bars, whose buttons are built from them; they
		// read panelTabs only when triggered.
		createActions();
		boardToolBar = new BoardToolBar(this);
		buttonToolBar = createButtonToolBar();

		int tab = ShaperApp.preferences.getInt(TAB_INDEX_KEY, 0);
		panelTabs = new PanelTabs(this, tab, keyActions);

		ShaperApp.init(this);

		menuBuilder = new MenuBuilder(host);
		// The menu bar must exist before createEditMenu, which registers the Edit menu and its
		// items on it.
		menuBar = menuBuilder.createMenuBar();
		setJMenuBar(menuBar);
		menuBuilder.createFileMenu();
		// Added between createFileMenu and addMenus, so Edit follows whatever the first adds.
		menuBar.add(createEditMenu());
		menuBuilder.addMenus();
		menuBuilder.addUpdateItem();

		toolBars = new JPanel();
		toolBars.setLayout(new BoxLayout(toolBars, BoxLayout.Y_AXIS));
		buttonToolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		boardToolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		toolBars.add(buttonToolBar);
		toolBars.add(boardToolBar);
		toolBars.add(new BezierPointPanel(this));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBars, BorderLayout.NORTH);
		getContentPane().add(panelTabs, BorderLayout.CENTER);
		getContentPane().add(unitFormat, BorderLayout.SOUTH);
		setGlassPane(new SplashPane());

		// After the menus: the unit and the shown parts are read from and written to menu items,
		// and isItemShown gives false while there is no menu bar.
		restorePreferences();
		// The first tab change is announced by hand, so the menus match the restored tab; index -1
		// means no tab.
		if (panelTabs.getSelectedIndex() >= 0) {
			panelTabs.notifyTabChanged();
		}
		host.refreshFileMenu();
		updateTitle();

		ShaperApp.getLicenseManager().addObserver(new Observer() {
			public void update(Observable observable, Object arg) {
				// Observable calls back on the thread that changed the licence, so the menu is
				// refreshed on the Swing thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						host.refreshFileMenu();
					}
				});
			}
		});

		// Closing goes through exit, which can be cancelled in canQuit; any other close operation
		// would hide the window even when the user cancels.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				host.exit();
			}
		});
	}

	/**
	 * Units, colors, the shown parts and the window size as the user left them.
	 */
	private void restorePreferences() {
		setLengthUnit(PreferenceStore.getEnum(PreferenceStore.unitsKey, LengthUnit.FT_IN));
		setBackgroundColor(PreferenceStore.getColor(PreferenceStore.backgroundColorKey, Color.WHITE));
		if (getBay() != null) {
			getBay().setColor(PreferenceStore.getColor(PreferenceStore.bayBackgroundColorKey, Color.WHITE));
		}
		// Applies each Show/Hide item's restored check state to the part it shows.
		host.setDimensionsPanelShown(host.isDimensionsPanelShown());
		host.setPanToolBarShown(host.isPanToolBarShown());

		// The starting size is fixed and centred on the screen (null); START_MAXIMIZED then
		// maximizes it.
		setSize(new Dimension(1200, 850));
		setLocationRelativeTo(null);
		if (PrefKey.START_MAXIMIZED.readBoolean(ShaperApp.preferences)) {
			setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
		}
	}

	private void createActions() {
		undoAction = new AbstractAction("Undo") {
			public void actionPerformed(ActionEvent e) {
				panelTabs.getSelectedPanel().undo();
			}
		};
		redoAction = new AbstractAction("Redo") {
			public void actionPerformed(ActionEvent e) {
				panelTabs.getSelectedPanel().redo();
			}
		};
		zoomInAction = new AbstractAction("Zoom In") {
			public void actionPerformed(ActionEvent e) {
				BoardToolBar.applyAction(BoardToolBar.BoardAction.IN, panelTabs.getSelectedPanel());
			}
		};
		zoomOutAction = new AbstractAction("Zoom Out") {
			public void actionPerformed(ActionEvent e) {
				BoardToolBar.applyAction(BoardToolBar.BoardAction.OUT, panelTabs.getSelectedPanel());
			}
		};
	}

	/**
	 * Undo and redo start disabled; the undo histories enable them.
	 */
	private JMenu createEditMenu() {
		JMenu editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		JMenuItem undoItem = editMenu.add(new JMenuItem(undoAction));
		undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ShaperApp.MENU_SHORTCUT_MODIFIER));
		JMenuItem redoItem = editMenu.add(new JMenuItem(redoAction));
		redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, ShaperApp.MENU_SHORTCUT_MODIFIER));
		// Only the menu items are disabled; the actions, shared with the tool bar buttons, keep
		// their own enabled state.
		undoItem.setEnabled(false);
		redoItem.setEnabled(false);
		editMenu.addSeparator();
		editMenu.add(new JMenuItem(zoomInAction))
				.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, ShaperApp.MENU_SHORTCUT_MODIFIER));
		editMenu.add(new JMenuItem(zoomOutAction))
				.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, ShaperApp.MENU_SHORTCUT_MODIFIER));
		menuBar.setEditMenu(editMenu);
		menuBar.setUndoItem(undoItem);
		menuBar.setRedoItem(redoItem);
		return editMenu;
	}

	/**
	 * The mode buttons (pressing the active one again returns to normal editing), undo and redo,
	 * the 1:1 view and the unit buttons.
	 */
	private ButtonToolBar createButtonToolBar() {
		ButtonToolBar bar = new ButtonToolBar(host);
		bar.setFloatable(false);
		try {
			bar.addItem(MenuId.ZOOM_TOOLBAR_BUTTON, createModeButton("Zoom", EditMode.ZOOM,
					"Drag a rectangle to zoom in"));
			JButton unzoom = new JButton(zoomOutAction);
			bar.addItem(MenuId.UNZOOM_TOOLBAR_BUTTON, unzoom);
			bar.addItem(MenuId.ADD_POINT_TOOLBAR_BUTTON, createModeButton("Add Point", EditMode.ADD_POINT,
					"Click on the curve to add a point"));
			bar.addItem(MenuId.ADD_GUIDEPOINT_TOOLBAR_BUTTON, createModeButton("Add Guide Point",
					EditMode.ADD_GUIDE_POINT, "Click to add a guide point"));
			bar.addItem(MenuId.NOSE_ROCKER_TOOLBAR_BUTTON, createModeButton("Nose Rocker",
					EditMode.NOSE_ROCKER, "Up and down arrows scale the nose rocker"));
			bar.addItem(MenuId.TAIL_ROCKER_TOOLBAR_BUTTON, createModeButton("Tail Rocker",
					EditMode.TAIL_ROCKER, "Up and down arrows scale the tail rocker"));
			bar.addSeparator();
			bar.addItem(MenuId.UNDOW_MOVE_TOOLBAR_BUTTON, new JButton(undoAction));
			bar.addItem(MenuId.REDO_MOVE_TOOLBAR_BUTTON, new JButton(redoAction));
			oneToOneButton = new JToggleButton("1:1");
			oneToOneButton.setToolTipText("Fixed scale view with the templates");
			oneToOneButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					for (int i = 0; i < panelTabs.getTabCount(); i++) {
						// Every tab is cast to EditorPanel here; a tab of another type would throw
						// ClassCastException.
						EditorPanel panel = (EditorPanel) panelTabs.getComponentAt(i);
						if (panel.getEditorType() >= 0) {
							panel.resetState();
						}
					}
					updateViews();
				}
			});
			bar.addItem(MenuId.ONE_TO_ONE_TOOLBAR_BUTTON, oneToOneButton);
			bar.addSeparator();
			ButtonGroup units = new ButtonGroup();
			bar.addItem(MenuId.FEET_INCHES_TOOLBAR_BUTTON, createUnitButton(units, "ft in", LengthUnit.FT_IN));
			bar.addItem(MenuId.CENTIMETERS_TOOLBAR_BUTTON, createUnitButton(units, "cm", LengthUnit.CM));
			bar.addItem(MenuId.MILIMETERS_TOOLBAR_BUTTON, createUnitButton(units, "mm", LengthUnit.MM));
			bar.addItem(MenuId.FEET_IN_DECIMAL_TOOLBAR_BUTTON, createUnitButton(units, "ft in.dec", LengthUnit.FT_IN_DEC));
			bar.addItem(MenuId.FEET_IN_MM_TOOLBAR_BUTTON, createUnitButton(units, "ft mm", LengthUnit.FT_MM));
		} catch (DuplicateItemException e) {
			ShaperApp.logger.severe("Tool bar not complete: " + e.getLocalizedMessage());
		}
		return bar;
	}

	private JToggleButton createModeButton(String text, final EditMode mode, String tip) {
		JToggleButton button = new JToggleButton(text);
		button.setToolTipText(tip);
		modeGroup.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A ButtonGroup cannot unselect a button by clicking it again, so pressing the
				// active mode clears the group.
				if (editMode == mode) {
					resetEditMode();
				} else {
					editMode = mode;
				}
			}
		});
		return button;
	}

	private JToggleButton createUnitButton(ButtonGroup group, String text, LengthUnit unit) {
		JToggleButton button = new JToggleButton(text);
		group.add(button);
		button.addActionListener(new UnitSelectListener(host, unit));
		return button;
	}

	// Board and model --------------------------------------------------------------------

	/**
	 * @return the board being edited, or null
	 */
	public Board getBoard() {
		return boardModel.getBoard();
	}

	/**
	 * The source of the board events every panel listens to.
	 */
	public BoardModel getBoardModel() {
		return boardModel;
	}

	/**
	 * Replaces the board; the panels hear of it through the model's "newBoardSet".
	 */
	private void setBoard(Board board, File file) {
		// The file is set before the model fires "newBoardSet", so the title and the production
		// window read the new name.
		currentFile = file;
		boardModel.setBoard(board);
	}

	/**
	 * Marks the board changed (or saved); a change tells the panels through "boardModified".
	 */
	public void setModified(boolean modified) {
		boardModel.setModified(modified);
		updateTitle();
	}

	public boolean isModified() {
		return boardModel.isModified();
	}

	/**
	 * @return the file the board was read from or last saved to, or null
	 */
	public File getCurrentFile() {
		return currentFile;
	}

	/**
	 * @return the name of the board file, or null when the board has none
	 */
	public String getCurrentFileName() {
		return currentFile == null ? null : currentFile.getName();
	}

	/**
	 * The current date and time, as reported with written machine files.
	 */
	public String getTimestamp() {
		// A new formatter each call, since SimpleDateFormat instances are not safe to share
		// between threads. Local time, 24-hour clock.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Options for a cutting job of the current board and the board paired with it in the machine.
	 */
	public CsvOptions newCsvOptions() {
		Board board = getBoard();
		// The front machine is set even to null; the back machine is set only with a board. The
		// file name is null for a board without a file.
		CsvOptions options = new CsvOptions().setFrontMachine(board);
		if (board != null) {
			options.setBackMachine(board.getOtherBoard());
		}
		options.setFileName(getCurrentFileName());
		return options;
	}

	/**
	 * The slices of the last check whose contours could not be made.
	 */
	public int getErrorCount() {
		return errorCount;
	}

	/**
	 * The number of slice rebuilds still running on the board.
	 */
	public int getPendingCount() {
		return getBoard() == null ? 0 : getBoard().getBusyCount();
	}

	/**
	 * Reports the slices whose contours fail and where. With null lists the board is checked
	 * afresh. Nothing bad is reported in the status line only.
	 */
	public void checkBadPoints(List deadPoints, List convexityIssues) {
		Board board = getBoard();
		if (board == null) {
			return;
		}
		// If either list is null, both are fetched again from the board after the curves are
		// invalidated.
		if (deadPoints == null || convexityIssues == null) {
			board.invalidateCurves();
			deadPoints = board.getErrorSlices();
			convexityIssues = board.getErrorPoints();
		}
		// Only the failing slices are counted; convexity issues are not.
		errorCount = deadPoints.size();
		if (deadPoints.isEmpty() && convexityIssues.isEmpty()) {
			setStatus("No bad points found.");
			return;
		}
		LengthUnit unit = getLengthUnit();
		StringBuilder msg = new StringBuilder("Check slices for convexity and dead points.");
		for (Object o : deadPoints) {
			msg.append(ShaperApp.LINE_SEPARATOR).append("  Slice at x = ")
					.append(UnitFormat.formatWithUnit(((Slice) o).getX2(), unit));
		}
		for (Object o : convexityIssues) {
			// Each issue is {Slice, double[] {y, z}}; any other shape throws ClassCastException.
			Object[] issue = (Object[]) o;
			double[] yz = (double[]) issue[1];
			msg.append(ShaperApp.LINE_SEPARATOR).append("  Point y = ")
					.append(UnitFormat.formatWithUnit(yz[0], unit)).append(", z = ")
					.append(UnitFormat.formatWithUnit(yz[1], unit))
					.append(" of slice at x = ").append(UnitFormat.formatWithUnit(((Slice) issue[0]).getX2(), unit));
		}
		showError(msg.toString());
	}

	/**
	 * True when the window can be closed or the board replaced: the board has no unsaved changes,
	 * or the user saved them or chose to drop them.
	 */
	public boolean canQuit() {
		// Nothing is asked when there is no board or nothing to save.
		if (getBoard() == null || !isModified()) {
			return true;
		}
		int answer = JOptionPane.showConfirmDialog(this,
				"The board has unsaved changes. Save them?", "Unsaved Changes",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		// A save that fails or is cancelled returns false, so nothing closes.
		if (answer == JOptionPane.YES_OPTION) {
			return saveBoard();
		}
		// Cancel, or closing the box, keeps the board.
		return answer == JOptionPane.NO_OPTION;
	}

	// Files ------------------------------------------------------------------------------

	/**
	 * Opens a board file, in the format its name gives.
	 */
	public void loadBoard(File file) {
		openOptions(new Options(file));
	}

	private void openOptions(Options options) {
		// A null options means the chooser was cancelled. canQuit runs before loading, so a file
		// that then fails to load leaves the old board open.
		if (options == null || !canQuit()) {
			return;
		}
		try {
			Board board = options.load();
			// A null board is reported like a damaged file.
			if (board == null) {
				showError("Error opening " + options.getFile().getName() + ". There is something wrong with your file.");
				return;
			}
			setBoard(board, options.getFile());
			setStatus("Opened " + options.getFile().getName());
		} catch (IOException e) {
			ShaperApp.logger.warning("IO error opening board: " + e.getMessage());
			showError("Error opening " + options.getFile().getName() + ". " + e.getLocalizedMessage());
		} catch (BadBoardException e) {
			ShaperApp.logger.warning("Bad board opening " + options.getFile() + ": " + e.getMessage());
			showError("Error opening " + options.getFile().getName() + ". There is something wrong with your file.");
		}
	}

	/**
	 * Saves to the board's file in its format, or asks for a file when the board has none.
	 *
	 * @return true when the board was written
	 */
	public boolean saveBoard() {
		if (getBoard() == null) {
			showError(NO_BOARD_MESSAGE);
			return false;
		}
		if (currentFile == null) {
			return saveBoardAs();
		}
		return writeBoard(new Options(currentFile));
	}

	/**
	 * Asks for a file and format and saves the board there.
	 *
	 * @return true when the board was written
	 */
	public boolean saveBoardAs() {
		if (getBoard() == null) {
			showError(NO_BOARD_MESSAGE);
			return false;
		}
		Options options = ShaperApp.boardChooser.saveBoard(currentFile);
		return options != null && writeBoard(options);
	}

	private boolean writeBoard(Options options) {
		try {
			// The Board Info form's edits are copied into the board first; otherwise typed values
			// that were not applied would be missing from the file.
			panelTabs.getBoardInfoPanel().applyFields();
			options.save(getBoard());
			// currentFile changes only after the write succeeded; a failed save keeps the old file
			// and the modified mark.
			currentFile = options.getFile();
			PreferenceStore.setLastSaveDir(options.getParentDir().getPath());
			setModified(false);
			// Refreshed because Save As can change the file name it shows.
			if (productionWindow != null) {
				productionWindow.refresh();
			}
			setStatus("Saved " + currentFile.getName());
			return true;
		} catch (IOException e) {
			ShaperApp.logger.warning("IO error in saving: " + e.getMessage());
			showError(ErrorMessages.getErrorMessageFor(ErrorMessages.IO_SAVE_ERROR, e.getMessage()));
			return false;
		}
	}

	/**
	 * Writes the outline, the profiles or the active slice to their own file type.
	 */
	public void exportView(ViewType type) throws IOException {
		Slice slice = getSliceEditor().activeSlice();
		new ExportAction(getBoard(), slice, PreferenceStore.getLastSaveDir().getPath(),
				ShaperApp.preferences, this).export(type);
	}

	/**
	 * Opens a board file from the board library; the status line names it as the library does.
	 *
	 * @return false when the user kept the open board or the file could not be read
	 */
	public boolean openBoardAs(File file, String name) {
		if (!canQuit()) {
			return false;
		}
		try {
			Board board = new Options(file).load();
			if (board == null) {
				return false;
			}
			setBoard(board, file);
			setStatus("Opened " + name);
			return true;
		} catch (IOException | BadBoardException e) {
			ShaperApp.logger.warning("Error opening " + file + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Writes the information pages of a board to a PDF file beside its board file.
	 */
	public void saveShaper(Board board, File file) {
		// Strips only the last extension: "fish.s3d" becomes "fish.pdf", "a.b.c" becomes
		// "a.b.pdf", and a name with no dot just gets ".pdf". A file with no parent ends up
		// relative to the working directory.
		File pdf = new File(file.getParentFile(), file.getName().replaceFirst("[.][^.]+$", "") + ".pdf");
		new ShapePrinter(this, board, file.getName()).writePdf(board, pdf);
	}

	/**
	 * Forgets the undo histories, the selections and the modified mark, for a board just opened.
	 */
	public void clearBoard() {
		for (int i = 0; i < panelTabs.getTabCount(); i++) {
			Component c = panelTabs.getComponentAt(i);
			if (c instanceof EditorPanel) {
				EditorPanel panel = (EditorPanel) c;
				if (panel.getUndoManager() != null) {
					panel.getUndoManager().clearHistory();
				}
				panel.clearSelection();
			}
		}
		setModified(false);
	}

	/**
	 * Prints the information page of each board file, after one print dialog.
	 */
	public void printBoards(List<File> files) {
		PrinterJob job = PrinterJob.getPrinterJob();
		if (!job.printDialog()) {
			return;
		}
		// One print dialog for all files; a file that fails is skipped, and the status line keeps
		// only the last failure.
		for (File file : files) {
			try {
				Board board = new Options(file).load();
				job.setPrintable(new ShapePrinter(this, board, file.getName()));
				job.print();
			} catch (IOException | BadBoardException | PrinterException e) {
				ShaperApp.logger.warning("Couldn't print " + file + ": " + e.getMessage());
				setStatus("Couldn't print " + file.getName());
			}
		}
	}

	// Panels and views -------------------------------------------------------------------

	public PanelTabs getPanelTabs() {
		return panelTabs;
	}

	/**
	 * The dimensions panel, whose message field is the window's status line.
	 */
	public UnitFormat getUnitFormat() {
		return unitFormat;
	}

	public SliceEditorPanel2 getSliceEditor() {
		return panelTabs.getSlicePanel();
	}

	/**
	 * The panel of a tab; CURRENT_PANEL is the selected tab's. The 3D panel is null when no 3D
	 * view could be built.
	 */
	public EditorPanel getPanel(PanelId id) {
		// A null id throws NullPointerException in the switch.
		switch (id) {
		case CURRENT_PANEL:
			return panelTabs.getSelectedPanel();
		case OUTLINE_PANEL:
			return panelTabs.getOutlinePanel();
		case SLICE_PANEL:
			return panelTabs.getSlicePanel();
		case TOP_PANEL:
			return panelTabs.getTopPanel();
		case BOTTOM_PANEL:
			return panelTabs.getBottomPanel();
		case BOTTOM_RAIL_PANEL:
			return panelTabs.getBottomRailPanel();
		case BAY_PANEL:
			// The 3D panel must also be an EditorPanel of this package, or the cast throws; null
			// passes through.
			return (EditorPanel) panelTabs.getBayPanel();
		case MACHINE_PANEL:
			return panelTabs.getMachinePanel();
		case MACHINE_PARAMETERS_PANEL:
			return panelTabs.getMachineParametersPanel();
		case BOARD_INFO_PANEL:
			return panelTabs.getBoardInfoPanel();
		default:
			throw new IllegalArgumentException("Not an editor panel: " + id);
		}
	}

	/**
	 * Refreshes every tab and the dimensions, after a change that shows in all of them.
	 */
	public void updateViews() {
		for (int i = 0; i < panelTabs.getTabCount(); i++) {
			Component c = panelTabs.getComponentAt(i);
			if (c instanceof EditorPanel) {
				((EditorPanel) c).refresh();
			}
		}
		unitFormat.refreshLabels();
		repaint();
	}

	/**
	 * Title of the window: the board file's name, starred while it has unsaved changes.
	 */
	public void updateTitle() {
		String name = currentFile == null ? UNTITLED : currentFile.getName();
		if (getBoard() == null) {
			setTitle(ShaperApp.APP_NAME);
		} else {
			// E.g. "fish.s3d * - " and then the application name.
			setTitle(name + (isModified() ? " *" : "") + " - " + ShaperApp.APP_NAME);
		}
	}

	/**
	 * A guide point was added, moved or removed in a panel: the open guide point editor shows
	 * the new values.
	 */
	public void guidePointsChanged() {
		// Only the table dialog is kept in measureDialog; the text dialog is modal and reads the
		// points when it opens.
		if (measureDialog instanceof GuidePointsDialog) {
			((GuidePointsDialog) measureDialog).reload();
		}
		panelTabs.getSelectedPanel().repaint();
	}

	/**
	 * The image traced by the selected tab: the outline image in the outline tab, the profile
	 * image in the others; null when none is loaded.
	 */
	public BoardImage getBoardImage() {
		// Index 0 only for the outline tab; every other tab shares image 1.
		return boardImages[panelTabs.getSelectedPanel() == panelTabs.getOutlinePanel() ? 0 : 1];
	}

	// Modes ------------------------------------------------------------------------------

	/**
	 * The mode chosen on the tool bar: what a click in an editor does.
	 */
	public EditMode getEditMode() {
		return editMode;
	}

	/**
	 * Back to normal editing, with no mode button pressed.
	 */
	public void resetEditMode() {
		editMode = EditMode.NORMAL;
		// Leaves no button pressed, which a click alone cannot do in a ButtonGroup.
		modeGroup.clearSelection();
	}

	public LengthUnit getLengthUnit() {
		return unitFormat.getUnitType();
	}

	/**
	 * Shows every length in the unit, marks it in the Dimensions menu and on the tool bar and
	 * keeps it for the next start.
	 */
	public void setLengthUnit(LengthUnit unit) {
		unitFormat.setUnitType(unit);
		// Saved on every call, including the one made while starting.
		PreferenceStore.setEnum(PreferenceStore.unitsKey, unit);
		MenuId[] ids = unitItems(unit);
		// For a unit with no item or button, such as FT, the previously checked ones stay checked.
		if (ids != null) {
			menuBar.setItemSelected(ids[0], true);
			buttonToolBar.setItemSelected(ids[1], true);
		}
		if (productionWindow != null) {
			productionWindow.refresh();
		}
		updateViews();
	}

	/**
	 * The Dimensions menu item and the tool bar button of a unit; null for the units neither
	 * offers.
	 */
	private static MenuId[] unitItems(LengthUnit unit) {
		switch (unit) {
		case FT_IN:
			return new MenuId[] { MenuId.FEET_INCHES, MenuId.FEET_INCHES_TOOLBAR_BUTTON };
		case CM:
			return new MenuId[] { MenuId.CENTIMETERS, MenuId.CENTIMETERS_TOOLBAR_BUTTON };
		case MM:
			return new MenuId[] { MenuId.MILLIMETERS, MenuId.MILIMETERS_TOOLBAR_BUTTON };
		case FT_IN_DEC:
			return new MenuId[] { MenuId.FEET_DECIMAL, MenuId.FEET_IN_DECIMAL_TOOLBAR_BUTTON };
		case FT_MM:
			return new MenuId[] { MenuId.FEET_INCHES_MILIMETERS, MenuId.FEET_IN_MM_TOOLBAR_BUTTON };
		default:
			return null;
		}
	}

	/**
	 * A length in the display unit, with the unit's name when withUnit is set.
	 */
	public String formatLength(double length, boolean withUnit) {
		LengthUnit unit = getLengthUnit();
		String value = UnitFormat.formatWithUnit(length, unit);
		return withUnit ? value + " " + unitName(unit) : value;
	}

	private static String unitName(LengthUnit unit) {
		// FT_MM shows "mm"; FT_IN, FT_IN_DEC and any other unit fall through to inches.
		if (unit == LengthUnit.MM || unit == LengthUnit.FT_MM) {
			return UnitFormat.MM_UNIT;
		} else if (unit == LengthUnit.CM) {
			return UnitFormat.CM_UNIT;
		} else if (unit == LengthUnit.FT) {
			return UnitFormat.FT_UNIT;
		}
		return UnitFormat.IN_UNIT;
	}

	/**
	 * True while the tool bar's "Nose Right" is checked.
	 */
	public boolean getNoseDirection() {
		return boardToolBar.isNoseRight();
	}

	public BoardToolBar.MoveStep getStepSize() {
		return boardToolBar.getStepSize();
	}

	/**
	 * True while the 1:1 button is down: the editors show a fixed 300 cm span with the
	 * templates.
	 */
	public boolean isFixedScale() {
		return oneToOneButton.isSelected();
	}

	/**
	 * Whether the machine view shows the boards as placed in the 3D bay; without a 3D view they
	 * are shown flat.
	 */
	public boolean is3DMode() {
		return getBay() != null;
	}

	public boolean isPrintAllowed() {
		return getBoard() != null;
	}

	/**
	 * Enables File &gt; Print &gt; Print Current Editor.
	 */
	public void setPrintEnabled(boolean enabled) {
		if (menuBar != null && menuBar.getPrintItem() != null) {
			menuBar.getPrintItem().setEnabled(enabled);
		}
	}

	// Display flags: the Show/Hide items -------------------------------------------------

	/**
	 * The check state of a Show/Hide item.
	 */
	private boolean isItemShown(MenuId id) {
		try {
			// False before the menu bar exists and for ids the menus lack.
			return menuBar != null && menuBar.isItemSelected(id);
		} catch (UnknownItemException e) {
			ShaperApp.logger.fine("No menu item " + id);
			return false;
		}
	}

	/** Show Points: anchors and handles of the curves. */
	public boolean isPointsShown() {
		return isItemShown(MenuId.SHOW_POINTS);
	}

	public void setPointsShown(boolean shown) {
		host.setItemSelected(MenuId.SHOW_POINTS, shown);
	}

	/** The handles, hidden while the tool bar's Spot Check is held. */
	public boolean isHandlesShown() {
		return handlesShown;
	}

	public void setHandlesShown(boolean shown) {
		handlesShown = shown;
		panelTabs.getSelectedPanel().repaint();
	}

	/** Show Original Board: the curves as they were before this edit. */
	public boolean isBaselineShown() {
		return isItemShown(MenuId.GHOST_LINE);
	}

	/** Show Ghost Board. */
	public boolean isGhostShown() {
		return isItemShown(MenuId.GHOST_BOARD);
	}

	/** Show Fins. */
	public boolean isFinsShown() {
		return isItemShown(MenuId.SHOW_FINS);
	}

	/** Show Horizontal Line: the line under the mouse. */
	public boolean isMouseLineShown() {
		return isItemShown(MenuId.SHOW_HORIZONTAL_LINE);
	}

	/** Show Center of Mass. */
	public boolean isBalancePointShown() {
		return isItemShown(MenuId.SHOW_CENTER_OF_MASS);
	}

	/** Show Image Board. */
	public boolean isImageShown() {
		return isItemShown(MenuId.SHOW_IMAGE_BOARD);
	}

	/** Show Slice Lines (Outline). */
	public boolean isSlicesShown() {
		return isItemShown(MenuId.SHOW_OUTLINE_SLICE_LINES);
	}

	public void setSlicesShown(boolean shown) {
		host.setItemSelected(MenuId.SHOW_OUTLINE_SLICE_LINES, shown);
	}

	/** Show Center Line (Outline). */
	public boolean isStringerShown() {
		return isItemShown(MenuId.SHOW_OUTLINE_CENTER_LINE);
	}

	/** Show Board Filled. */
	public boolean isOutlineShapeShown() {
		return isItemShown(MenuId.SHOW_BOARD_FILLED);
	}

	/**
	 * Show File Made Popup: a message box after machine files are written.
	 */
	public boolean isShowingDialogs() {
		return getPreferences().getBoolean(FILE_MADE_POPUP_KEY, true);
	}

	/**
	 * The developer's debug drawing, turned on by "ShowDebug" in the enabler file.
	 */
	public boolean isShowDebug() {
		return ShaperApp.getFlag("ShowDebug", false);
	}

	// Painting ---------------------------------------------------------------------------

	/**
	 * Antialiased drawing while High Quality Rendering is checked.
	 */
	public void prepareGraphics(Graphics2D g2) {
		boolean quality = isItemShown(MenuId.HIGH_QUALITY_RENDERING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				quality ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				quality ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				quality ? RenderingHints.VALUE_STROKE_PURE : RenderingHints.VALUE_STROKE_DEFAULT);
	}

	/**
	 * Fills the editor with the background color, or the background pattern while Show
	 * Background Pattern is checked.
	 */
	public void paintBackground(Graphics2D g2) {
		Rectangle r = g2.getClipBounds();
		// With no clip set there is no area to fill, so nothing is painted.
		if (r == null) {
			return;
		}
		if (isItemShown(MenuId.SHOW_BACKGROUND_PATTERN) && getBackgroundPattern() != null) {
			g2.setPaint(getBackgroundPattern());
		} else {
			g2.setColor(backgroundColor);
		}
		g2.fill(r);
	}

	private TexturePaint getBackgroundPattern() {
		if (backgroundPattern == null) {
			try {
				// A missing resource gives a null URL, which makes ImageIO.read throw
				// IllegalArgumentException. A failed read leaves the field null, so the next paint
				// tries again.
				BufferedImage tile = ImageIO.read(getClass().getClassLoader().getResource("images/brushed_metal.png"));
				backgroundPattern = new TexturePaint(tile, new Rectangle(0, 0, tile.getWidth(), tile.getHeight()));
			} catch (IOException | IllegalArgumentException e) {
				ShaperApp.logger.warning("No background pattern: " + e.getMessage());
			}
		}
		return backgroundPattern;
	}

	public void setBackgroundColor(Color color) {
		backgroundColor = color;
		panelTabs.setBackground(color);
		repaint();
	}

	/**
	 * The image drawn over the window while the splash shows; null clears it. Safe from any
	 * thread.
	 */
	public void setSplashImage(final Image image) {
		// The call posts itself again on the Swing thread, so splashImage and the glass pane are
		// only touched there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setSplashImage(image);
				}
			});
			return;
		}
		splashImage = image;
		// The glass pane shows only while there is an image to draw.
		getGlassPane().setVisible(image != null);
	}

	/**
	 * The glass pane: draws the splash image in the middle of the window.
	 */
	private class SplashPane extends JComponent {
		private static final long serialVersionUID = 1L;

		protected void paintComponent(Graphics g) {
			Image image = splashImage;
			if (image != null) {
				// Centred: a 400 pixel image in a 1200 pixel wide pane starts at x = 400. getWidth
				// returns -1 until the image's size is known, and this component, as the observer,
				// is repainted once it is.
				int x = (getWidth() - image.getWidth(this)) / 2;
				int y = (getHeight() - image.getHeight(this)) / 2;
				g.drawImage(image, x, y, this);
			}
		}
	}

	// Undo and actions -------------------------------------------------------------------

	public JMenuItem getUndoItem() {
		return menuBar.getUndoItem();
	}

	public JMenuItem getRedoItem() {
		return menuBar.getRedoItem();
	}

	public Action getUndoAction() {
		return undoAction;
	}

	public Action getRedoAction() {
		return redoAction;
	}

	public Action getZoomInAction() {
		return zoomInAction;
	}

	public Action getZoomOutAction() {
		return zoomOutAction;
	}

	// Messages ---------------------------------------------------------------------------

	/**
	 * Shows a message in the status line.
	 */
	public void setStatus(String message) {
		unitFormat.showMessage(message);
	}

	/**
	 * A message box.
	 */
	public void showMessage(String message) {
		JOptionPane.showMessageDialog(this, message, ShaperApp.APP_NAME, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * An error box.
	 */
	public void showError(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The system beep, for a key or click that cannot do anything here.
	 */
	public void signalInvalidAction() {
		getToolkit().beep();
	}

	/**
	 * The preview in the open dialog read its file: any earlier failure is cleared.
	 */
	public void onPreviewLoaded() {
		setStatus("");
	}

	/**
	 * The preview in the open dialog could not read its file: the status line turns red.
	 */
	public void onPreviewFailed() {
		unitFormat.setMessageColor(Color.RED);
	}

	/**
	 * The file previewed holds a board the reader rejected.
	 */
	public void reportBoardError() {
		ShaperApp.logger.warning("The previewed board file is not valid.");
	}

	// Preferences ------------------------------------------------------------------------

	/**
	 * The preferences of the window, which are the application's.
	 */
	public Preferences getPreferences() {
		return ShaperApp.preferences;
	}

	/**
	 * The 3D view, or null when none could be built.
	 */
	public hui.surf.threed.EditorPanel getBay() {
		return panelTabs.getBayPanel();
	}

	// Board events -----------------------------------------------------------------------

	/**
	 * Keeps the title, the menus and the dimensions in step with the board, and tells the panels
	 * when the board's length changed.
	 */
	private class BoardListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			String name = evt.getPropertyName();
			Board board = getBoard();
			if (BoardChangeSupport.NEW_BOARD_SET.equals(name)) {
				// A new board resets the length, so opening a board of another length does not
				// fire BOARD_LENGTH_MODIFIED.
				lastLength = board == null ? 0.0 : board.getLength();
				errorCount = 0;
				// Board events can arrive while the constructor runs, before the menu bar exists.
				if (menuBar != null) {
					host.refreshFileMenu();
				}
				if (board == null) {
					unitFormat.clearLabels();
				} else {
					unitFormat.refreshLabels();
				}
				updateTitle();
				repaint();
			} else if (BoardChangeSupport.BOARD_MODIFIED.equals(name)) {
				updateTitle();
				unitFormat.refreshLabels();
				// Exact comparison: any change in length, however small, is passed on.
				if (board != null && board.getLength() != lastLength) {
					double old = lastLength;
					// lastLength is updated before firing, so a listener that modifies the board
					// again does not see the same change twice.
					lastLength = board.getLength();
					boardModel.firePropertyChange(BoardChangeSupport.BOARD_LENGTH_MODIFIED, old, lastLength);
				}
			}
		}
	}

	// Inner classes ----------------------------------------------------------------------

	/**
	 * The image a board is traced from, with the points of the image where the nose and the tail
	 * are.
	 */
	public static class BoardImage {

		private final Image image;
		private Point2D nosePoint;
		private Point2D tailPoint;

		/**
		 * The nose starts at the middle of the right edge and the tail at the middle of the left.
		 */
		public BoardImage(BufferedImage image) {
			this.image = image;
			nosePoint = new Point2D.Double(image.getWidth(), image.getHeight() / 2.0);
			tailPoint = new Point2D.Double(0, image.getHeight() / 2.0);
		}

		public Image getImage() {
			return image;
		}

		/**
		 * @param p the nose in image pixels
		 */
		public void setNosePoint(Point2D p) {
			// Kept as a copy, so later changes to the caller's point do not move the nose.
			nosePoint = (Point2D) p.clone();
		}

		/**
		 * @param p the tail in image pixels
		 */
		public void setTailPoint(Point2D p) {
			tailPoint = (Point2D) p.clone();
		}

		/**
		 * Maps image pixels to board coordinates: the tail point to (0, 0) and the nose point to
		 * (length, 0), keeping the image's proportions.
		 *
		 * @param ySign 1 when the board's y axis points up the image, -1 when it points down
		 */
		public AffineTransform getTransform(Board board, int ySign) {
			double dx = nosePoint.getX() - tailPoint.getX();
			double dy = nosePoint.getY() - tailPoint.getY();
			double distance = Math.hypot(dx, dy);
			// Nose and tail on the same pixel would divide by zero; scale 1 is used instead, and
			// atan2(0, 0) gives no turn.
			double scale = distance == 0.0 ? 1.0 : board.getLength() / distance;
			AffineTransform t = new AffineTransform();
			t.scale(scale, -scale * ySign);
			t.rotate(-Math.atan2(dy, dx));
			// The steps apply to a point in reverse order: move the tail to the origin, turn the
			// tail-to-nose line onto +x, then scale to the board's length and flip y by ySign.
			// E.g. tail (0, 100), nose (800, 100) and length 200 give scale 0.25, and the nose
			// lands on (200, 0).
			t.translate(-tailPoint.getX(), -tailPoint.getY());
			return t;
		}
	}

	/**
	 * Edits the guide points of one curve as a table in the display unit.
	 */
	private class GuidePointsDialog extends JDialog {
		private static final long serialVersionUID = 1L;

		private final Outline outline;
		private final AbstractTableModel model;
		private final JTable table;

		GuidePointsDialog(Outline curve) {
			// Not modal, so the panels stay usable; guidePointsChanged reloads it.
			super(ShaperFrame2.this, "Guide Points (" + unitName(getLengthUnit()) + ")", false);
			outline = curve;
			model = new AbstractTableModel() {
				private static final long serialVersionUID = 1L;

				public int getRowCount() {
					return outline.getProfile().getPoints().size();
				}

				public int getColumnCount() {
					return 2;
				}

				public String getColumnName(int column) {
					return column == 0 ? "x" : "y";
				}

				public boolean isCellEditable(int row, int column) {
					return true;
				}

				public Object getValueAt(int row, int column) {
					Point2D p = outline.getProfile().getPoints().get(row).getPoint();
					return UnitFormat.formatWithUnit(column == 0 ? p.getX() : p.getY(), getLengthUnit());
				}

				public void setValueAt(Object value, int row, int column) {
					GridPoint gp = outline.getProfile().getPoints().get(row);
					Point2D p = gp.getPoint();
					try {
						// Points are kept in centimeters; the text is read in the unit shown. Text
						// that is not a length beeps and leaves the point as it was.
						double v = UnitFormat.toCentimeters(value.toString(), getLengthUnit());
						gp.setPoint(column == 0 ? new Point2D.Double(v, p.getY()) : new Point2D.Double(p.getX(), v));
						setModified(true);
						panelTabs.getSelectedPanel().repaint();
					} catch (NumberFormatException e) {
						signalInvalidAction();
					}
				}
			};
			table = new JTable(model);
			JButton remove = new JButton("Remove");
			remove.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Selected row and model row are the same, since the table has no sorter.
					int row = table.getSelectedRow();
					if (row >= 0) {
						outline.getProfile().removePoint(outline.getProfile().getPoints().get(row));
						setModified(true);
						guidePointsChanged();
					}
				}
			});
			JButton close = new JButton("Close");
			close.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			JPanel buttons = new JPanel();
			buttons.add(remove);
			buttons.add(close);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			setSize(320, 300);
		}

		void reload() {
			// A cell editor open on a row that has just gone would write into the wrong point, so
			// it is dropped first.
			if (table.isEditing()) {
				table.getCellEditor().cancelCellEditing();
			}
			model.fireTableDataChanged();
		}
	}

	/**
	 * Edits the guide points of one curve as text, one "x, y" pair a line in the display unit.
	 */
	private class GuidePointsTextDialog extends JDialog {
		private static final long serialVersionUID = 1L;

		GuidePointsTextDialog(final Outline outline) {
			super(ShaperFrame2.this, "Guide Points as Text (" + unitName(getLengthUnit()) + ")", true);
			// The unit is taken once; the text is read back in the unit it was written in.
			final LengthUnit unit = getLengthUnit();
			StringBuilder text = new StringBuilder();
			for (GridPoint gp : outline.getProfile().getPoints()) {
				text.append(UnitFormat.formatWithUnit(gp.getPoint().getX(), unit)).append(", ")
						.append(UnitFormat.formatWithUnit(gp.getPoint().getY(), unit)).append('\n');
			}
			final JTextArea area = new JTextArea(text.toString(), 12, 24);
			JButton apply = new JButton("Apply");
			apply.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					List<GridPoint> points = new java.util.ArrayList<GridPoint>();
					// Every line is parsed before any point changes: one bad line shows an error
					// and leaves all points as they were. A trailing "\r" goes with trim.
					for (String line : area.getText().split("\n")) {
						if (line.trim().isEmpty()) {
							continue;
						}
						// A line with one value throws on xy[1] and is caught below; values after
						// the second are ignored, so "1, 2, 3" gives (1, 2).
						String[] xy = line.split(",");
						try {
							points.add(new GridPoint(new Point2D.Double(
									UnitFormat.toCentimeters(xy[0].trim(), unit),
									UnitFormat.toCentimeters(xy[1].trim(), unit))));
						} catch (RuntimeException ex) {
							showError("Not a point: \"" + line + "\". Type x, y on each line.");
							return;
						}
					}
					// The point list is refilled in place; an empty text removes every point.
					outline.getProfile().getPoints().clear();
					outline.getProfile().getPoints().addAll(points);
					setModified(true);
					guidePointsChanged();
					dispose();
				}
			});
			JButton cancel = new JButton("Cancel");
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			JPanel buttons = new JPanel();
			buttons.add(apply);
			buttons.add(cancel);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			pack();
		}
	}

	/**
	 * The window for the shop floor: the open board's name and main dimensions in large type,
	 * kept up to date while it shows.
	 */
	private class ProductionWindow extends JFrame implements PropertyChangeListener {
		private static final long serialVersionUID = 1L;

		private final JTextArea text = new JTextArea();

		ProductionWindow() {
			super("Production Window");
			text.setEditable(false);
			text.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
			text.setMargin(new java.awt.Insets(20, 20, 20, 20));
			getContentPane().add(new JScrollPane(text));
			setSize(700, 500);
			setLocationRelativeTo(ShaperFrame2.this);
			// The window listens for as long as it lives and redraws on every board event.
			boardModel.addPropertyChangeListener(this);
			refresh();
		}

		public void propertyChange(PropertyChangeEvent evt) {
			refresh();
		}

		void refresh() {
			Board board = getBoard();
			if (board == null) {
				text.setText("No board open.");
				return;
			}
			String nl = ShaperApp.LINE_SEPARATOR;
			StringBuilder sb = new StringBuilder();
			sb.append(currentFile == null ? UNTITLED : currentFile.getName()).append(nl).append(nl);
			sb.append("Length: ").append(formatLength(board.getLength(), true)).append(nl);
			sb.append("Length over curve: ").append(formatLength(board.getCurveLength(), true)).append(nl);
			sb.append("Width: ").append(formatLength(board.getWidth(), true)).append(nl);
			sb.append("Thickness: ").append(formatLength(board.getThickness(), true)).append(nl);
			sb.append("Nose rocker: ").append(formatLength(board.getNoseRocker(), true)).append(nl);
			sb.append("Tail rocker: ").append(formatLength(board.getTailRocker(), true)).append(nl);
			sb.append("Volume: ").append(board.getVolumeText()).append(" liters").append(nl);
			text.setText(sb.toString());
		}
	}

	/**
	 * The menus' and tool bars' way into the window.
	 */
	private class HostActions implements Host {

		public ShaperFrame2 getFrame() {
			return ShaperFrame2.this;
		}

		public Board getBoard() {
			return ShaperFrame2.this.getBoard();
		}

		public EditorPanel getPanel(PanelId id) {
			return ShaperFrame2.this.getPanel(id);
		}

		public SliceEditorPanel2 getSliceEditor() {
			return ShaperFrame2.this.getSliceEditor();
		}

		public UnitFormat getUnitFormat() {
			return unitFormat;
		}

		public Preferences getPreferences() {
			return ShaperFrame2.this.getPreferences();
		}

		public ClassLoader getClassLoader() {
			return ShaperFrame2.class.getClassLoader();
		}

		public void showMessage(String message) {
			ShaperFrame2.this.showMessage(message);
		}

		/**
		 * Picks the curve of the selected tab, whose guide points the editors then change.
		 */
		public void prepareGuidePoints() {
			guideOutline = panelTabs.getCurrentShaper();
			// The guide point editors do nothing while guideOutline is null.
			if (guideOutline == null) {
				showMessage("This tab has no curve with guide points.");
			}
		}

		public void editGuidePoints() {
			if (guideOutline != null) {
				// At most one table dialog is open; the old one is closed first.
				if (measureDialog != null) {
					measureDialog.dispose();
				}
				measureDialog = new GuidePointsDialog(guideOutline);
				measureDialog.setLocationRelativeTo(ShaperFrame2.this);
				measureDialog.setVisible(true);
			}
		}

		public void editAlternateGuidePoints() {
			if (guideOutline != null) {
				ShaperApp.centerDialog(new GuidePointsTextDialog(guideOutline));
			}
		}

		public void updateViews() {
			ShaperFrame2.this.updateViews();
		}

		public void setLengthUnit(LengthUnit unit) {
			ShaperFrame2.this.setLengthUnit(unit);
		}

		/**
		 * The tool bar's buttons, or else the menus' items.
		 */
		public void setItemSelected(MenuId id, boolean selected) {
			// An id on both goes only to the tool bar.
			if (buttonToolBar.hasItem(id)) {
				buttonToolBar.setItemSelected(id, selected);
			} else {
				menuBar.setItemSelected(id, selected);
			}
		}

		public boolean isDimensionsPanelShown() {
			return isItemShown(MenuId.SHOW_DIMENSIONS_PANEL);
		}

		public void setDimensionsPanelShown(boolean dimensionsShown) {
			unitFormat.setVisible(dimensionsShown);
			// Revalidated so the layout gives the space to the other parts or takes it back.
			getContentPane().revalidate();
		}

		public boolean isPanToolBarShown() {
			return isItemShown(MenuId.SHOW_PAN_TOOLBAR);
		}

		public void setPanToolBarShown(boolean toolBarShown) {
			boardToolBar.setVisible(toolBarShown);
			toolBars.revalidate();
		}

		public hui.surf.threed.EditorPanel getBay() {
			return ShaperFrame2.this.getBay();
		}

		public void setBackgroundColor(Color color) {
			ShaperFrame2.this.setBackgroundColor(color);
		}

		/**
		 * The popup follows machine files, which only a machine installation writes.
		 */
		public boolean isFileMadePopupAvailable() {
			return ShaperApp.registry.isMachineEnabled();
		}

		/**
		 * The items that need a board follow whether one is open; the log-in item follows the
		 * licence.
		 */
		public void refreshFileMenu() {
			boolean hasBoard = getBoard() != null;
			menuBar.setBoardItemsEnabled(hasBoard);
			// The selected panel must not be null here.
			setPrintEnabled(isPrintAllowed() && panelTabs.getSelectedPanel().isPrintable());
			menuBar.setSlicesMenuEnabled(hasBoard);
			menuBar.refreshLicenseItem();
		}

		/**
		 * The board library, built on first use over the boards folder.
		 */
		public BoardManagerFrame getBoardManager() {
			// Built once; the licence is read only then, and a later licence change does not
			// rebuild it.
			if (boardManager == null) {
				boolean cutting = ShaperApp.isLicensed(FeatureFlag.MULTIPLE_CUTTING_FILES);
				boardManager = new BoardManagerFrame(ShaperFrame2.this, ShaperApp.logger, cutting,
						ShaperApp.isLicensed(FeatureFlag.BOARD_MANAGER), cutting,
						PreferenceStore.getBoardsDir().getPath());
			}
			return boardManager;
		}

		/**
		 * Writes the scan program of the board: strokes across its width, one a scan step apart
		 * along its length from the tail stop, at the board's general speed.
		 */
		public void makeScanFile() {
			if (getBoard() == null) {
				showError(NO_BOARD_MESSAGE);
				return;
			}
			JFileChooser chooser = new JFileChooser(PreferenceStore.getLastSaveDir());
			chooser.setFileFilter(new FileNameExtensionFilter("Scan file (*.dnc)", "dnc"));
			if (chooser.showSaveDialog(ShaperFrame2.this) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				// Case is ignored, so "scan.DNC" keeps its name.
				if (!file.getName().toLowerCase().endsWith(".dnc")) {
					file = new File(file.getPath() + ".dnc");
				}
				// E.g. a regular speed of 50 mm/s is written as a feed of 3000 mm/min.
				try {
					Board board = getBoard();
					// Speeds are mm/s and feeds mm/min, as the cutting files write them.
					GCodeWriter2.writeProgram(file, board.getLength(), board.getWidth(),
							board.getTailStop()[0], board.getFirstStrut(), board.getSecondStrut(),
							board.getRegularSpeed() * 60, GCodeWriter2.SCAN_STEP);
					setStatus("Scan file written to " + file.getPath());
				} catch (IOException e) {
					ShaperApp.logger.warning("IO error writing scan file: " + e.getMessage());
					showError(ErrorMessages.getErrorMessageFor(ErrorMessages.IO_SAVE_ERROR, e.getMessage()));
				}
			}
		}

		public Window getProductionWindow() {
			if (productionWindow == null) {
				productionWindow = new ProductionWindow();
			}
			return productionWindow;
		}

		public PdfExportDialog getPdfDialog() {
			if (pdfDialog == null) {
				pdfDialog = new PdfExportDialog();
			}
			return pdfDialog;
		}

		/**
		 * The STL, OBJ and STEP export, reading the board open when it runs. It offers only the
		 * licensed formats, so without any there is none and the menu shows the plan instead.
		 */
		public ExportDialog getExportDialog() {
			boolean licensed = ShaperApp.isLicensed(FeatureFlag.STL_EXPORTS)
					|| ShaperApp.isLicensed(FeatureFlag.OBJ_EXPORTS)
					|| ShaperApp.isLicensed(FeatureFlag.STEP_EXPORTS);
			// Built once while any export is licensed; after that it is returned even if the
			// licence lapses. Until then the result is null.
			if (exportDialog == null && licensed) {
				exportDialog = new ExportDialog(new hui.surf.app.ApiProvider() {
					public Board getBoard() {
						return ShaperFrame2.this.getBoard();
					}
				});
			}
			return exportDialog;
		}

		public Plan getPlan() {
			return ShaperApp.getEffectivePlan();
		}

		/**
		 * Starts a fresh default board with no file.
		 */
		public void newBoard() {
			if (canQuit()) {
				setBoard(new Board(), null);
				setStatus("New board.");
			}
		}

		/**
		 * Asks for a board file and opens it.
		 */
		public void openBoard() {
			openOptions(ShaperApp.chooseBoard());
		}

		public void loadBoard(File file) {
			ShaperFrame2.this.loadBoard(file);
		}

		/**
		 * Asks for a board file and shows it as the ghost of the open board.
		 */
		public void openGhostBoard() {
			Board board = getBoard();
			if (board == null) {
				showError(NO_BOARD_MESSAGE);
				return;
			}
			Options options = ShaperApp.chooseBoard();
			if (options == null) {
				return;
			}
			try {
				// A null from load clears the ghost; the open board stays, so canQuit is not
				// asked.
				Board ghost = options.load();
				Board old = board.getGhostBoard();
				board.setGhostBoard(ghost);
				boardModel.firePropertyChange(BoardChangeSupport.GHOST_BOARD_CHANGED, old, ghost);
				setStatus("Ghost board " + options.getFile().getName());
				panelTabs.getSelectedPanel().repaint();
			} catch (IOException | BadBoardException e) {
				ShaperApp.logger.warning("Ghost board not loaded: " + e.getMessage());
				showError("Error opening " + options.getFile().getName() + ". There is something wrong with your file.");
			}
		}

		public boolean saveBoard() {
			return ShaperFrame2.this.saveBoard();
		}

		public void saveBoardAs() {
			ShaperFrame2.this.saveBoardAs();
		}

		public File getCurrentFile() {
			return currentFile;
		}

		/**
		 * Prints the board info page, or one full sized slice a page.
		 */
		public void printBoard(boolean perSlice) {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintable(new ShapePrinter(ShaperFrame2.this, perSlice));
			if (job.printDialog()) {
				try {
					job.print();
				} catch (PrinterException e) {
					ShaperApp.logger.warning("Couldn't print: " + e.getMessage());
					showError("Couldn't print: " + e.getLocalizedMessage());
				}
			}
		}

		/**
		 * Writes the board info page to a PDF file.
		 */
		public void exportPdf() {
			JFileChooser chooser = new JFileChooser(PreferenceStore.getLastSaveDir());
			chooser.setFileFilter(new FileNameExtensionFilter("Adobe PDF", FileConstants.PDF.replace(".", "")));
			String name = currentFile == null ? UNTITLED : currentFile.getName().replaceFirst("[.][^.]+$", "");
			chooser.setSelectedFile(new File(name + ".pdf"));
			if (chooser.showSaveDialog(ShaperFrame2.this) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				if (!file.getName().toLowerCase().endsWith(".pdf")) {
					file = new File(file.getPath() + ".pdf");
				}
				new ShapePrinter(ShaperFrame2.this).writePdf(getBoard(), file);
				setStatus("PDF written to " + file.getPath());
			}
		}

		public void showError(String message) {
			ShaperFrame2.this.showError(message);
		}

		public void setStatus(String message) {
			ShaperFrame2.this.setStatus(message);
		}

		/**
		 * Loads the image traced in the outline tab (0) or in the profile tabs (1).
		 */
		public void loadImage(int kind) throws IOException {
			if (getBoard() == null) {
				showError(NO_BOARD_MESSAGE);
				return;
			}
			JFileChooser chooser = new JFileChooser(PreferenceStore.getLastOpenDir());
			chooser.setFileFilter(new FileNameExtensionFilter("Images", ImageIO.getReaderFileSuffixes()));
			if (chooser.showOpenDialog(ShaperFrame2.this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			// ImageIO.read returns null for a format it cannot read; that is reported as an
			// IOException to the caller.
			BufferedImage image = ImageIO.read(chooser.getSelectedFile());
			if (image == null) {
				throw new IOException("Not an image: " + chooser.getSelectedFile());
			}
			// kind indexes boardImages, so only 0 and 1 are valid.
			BoardImage old = boardImages[kind];
			boardImages[kind] = new BoardImage(image);
			boardModel.firePropertyChange(BoardChangeSupport.IMAGE_BOARD_CHANGED, old, boardImages[kind]);
			panelTabs.getSelectedPanel().repaint();
		}

		/**
		 * Reads an outline (0), the profiles (1) or a slice (2) into the open board. A slice is
		 * placed with the add slice dialog.
		 */
		public void importFile(int kind) throws IOException, BadBoardException {
			Board board = getBoard();
			if (board == null) {
				showError(NO_BOARD_MESSAGE);
				return;
			}
			// kind indexes this array: 0, 1 or 2.
			String[] types = { FileConstants.OTL, FileConstants.PROFILE, FileConstants.SLICE };
			JFileChooser chooser = new JFileChooser(PreferenceStore.getLastOpenDir());
			chooser.setFileFilter(new FileNameExtensionFilter("*" + types[kind], types[kind].replace(".", "")));
			chooser.setAccessory(new BoardPreview(ShaperFrame2.this, chooser, kind));
			if (chooser.showOpenDialog(ShaperFrame2.this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = chooser.getSelectedFile();
			if (kind == 0) {
				Curve outline = BoardFile.readOutline(file, board.getLength());
				if (outline == null) {
					throw new BadBoardException("No outline in " + file.getName());
				}
				board.setOutline(outline);
			} else if (kind == 1) {
				Curve[] profiles = BoardFile.readProfiles(file, board.getLength());
				// Element 0 is the deck and element 1 the bottom; the board is left unchanged when
				// either is missing.
				if (profiles[0] == null || profiles[1] == null) {
					throw new BadBoardException("No profiles in " + file.getName());
				}
				board.setDeck(profiles[0]);
				board.setBottom(profiles[1]);
			} else {
				Slice slice = BoardFile.readSlice(file);
				ShaperApp.centerDialog(new AddSliceDialog(ShaperFrame2.this, getSliceEditor(), slice, getLengthUnit(), true));
				// The slice dialog places the slice itself, so the recalculation below is skipped.
				return;
			}
			// Recalculated before the views refresh, so they show the new derived values.
			board.recalculate();
			setModified(true);
			updateViews();
			setStatus("Imported " + file.getName());
		}

		/**
		 * Ends the program once the board is saved or given up; the update and splash timers
		 * would keep it running otherwise.
		 */
		public void exit() {
			if (!canQuit()) {
				return;
			}
			try {
				// Flushed before System.exit so the preferences reach the backing store; a failure
				// is only logged and the program still ends.
				ShaperApp.preferences.flush();
			} catch (BackingStoreException e) {
				ShaperApp.logger.warning("Preferences not saved: " + e.getMessage());
			}
			dispose();
			System.exit(0);
		}

		/**
		 * Sends a problem report; the dialog adds the log and the preferences itself, and offers
		 * the board file, its blank's file and the machine standard settings.
		 */
		public void reportProblem() {
			Board board = getBoard();
			File blank = board == null || board.getBlankFile() == null ? null : new File(board.getBlankFile());
			String mss = panelTabs.getMachineParametersPanel().getStandardSettingsText();
			// The blank is passed only when its file exists.
			ShaperApp.centerDialog(new ProblemReportDialog(currentFile, blank != null && blank.isFile() ? blank : null, mss));
		}

		public void viewLog() {
			LogViewerDialog dialog = new LogViewerDialog();
			dialog.loadLog();
			ShaperApp.centerDialog(dialog);
		}

		public void checkBadPoints(List deadPoints, List convexityIssues) {
			ShaperFrame2.this.checkBadPoints(deadPoints, convexityIssues);
		}

		/**
		 * Asks where the new slice goes; it is a copy of the nearest slice.
		 */
		public void addSlice() {
			ShaperApp.centerDialog(new AddSliceDialog(ShaperFrame2.this, getSliceEditor(), null, getLengthUnit(), false));
		}

		/**
		 * Asks for the new position of the current slice, in the display unit.
		 */
		public void moveCurrentSlice() {
			SliceEditorPanel2 editor = getSliceEditor();
			Slice slice = editor.currentSlice();
			String answer = (String) JOptionPane.showInputDialog(ShaperFrame2.this,
					"Move the slice to x (" + unitName(getLengthUnit()) + "):", "Move Current Slice",
					JOptionPane.QUESTION_MESSAGE, null, null,
					UnitFormat.formatWithUnit(slice.getX2(), getLengthUnit()));
			// Null means the user cancelled.
			if (answer == null) {
				return;
			}
			try {
				// The answer is converted to centimeters; moveSlice returning false leaves the
				// slice where it was.
				if (editor.moveSlice(UnitFormat.toCentimeters(answer, getLengthUnit()))) {
					setModified(true);
					setStatus("Slice Moved.");
					editor.repaint();
				} else {
					showError("The slice cannot be moved there. It must stay between its neighbours.");
				}
			} catch (NumberFormatException e) {
				showError("Not a length: " + answer);
			}
		}

		/**
		 * Writes the board as a BRX file, which can be cut but not changed.
		 */
		public void createBrxFile() {
			if (getBoard() == null) {
				showError(NO_BOARD_MESSAGE);
				return;
			}
			BoardFormat brx = new BrxBoardFormat();
			JFileChooser chooser = new JFileChooser(PreferenceStore.getLastSaveDir());
			chooser.setFileFilter(brx.getFileFilter());
			if (currentFile != null) {
				chooser.setSelectedFile(brx.withBoardExtension(new File(currentFile.getName())));
			}
			if (chooser.showSaveDialog(ShaperFrame2.this) == JFileChooser.APPROVE_OPTION) {
				// The board extension is ensured on the chosen name too.
				File file = brx.withBoardExtension(chooser.getSelectedFile());
				try {
					// Same as in writeBoard: form edits go into the board before it is written.
					panelTabs.getBoardInfoPanel().applyFields();
					// Writing a BRX file leaves currentFile and the modified mark alone; the board
					// still belongs to its own file.
					new Options(file, brx).save(getBoard());
					setStatus("BRX file written to " + file.getPath());
				} catch (IOException e) {
					ShaperApp.logger.warning("IO error writing BRX file: " + e.getMessage());
					showError(ErrorMessages.getErrorMessageFor(ErrorMessages.IO_SAVE_ERROR, e.getMessage()));
				}
			}
		}
	}

	/**
	 * Applies the menu layout of the active panel and binds the digit keys to the slices.
	 */
	private class KeyActions implements PanelKeys {

		private static final String DIGIT_ACTION = "selectSlice";

		/**
		 * Enables the Show/Hide items that apply to the panel and disables the rest; a panel
		 * with no layout of its own gets them all.
		 */
		public void setActivePanel(PanelId id) {
			PanelLayout layout = layoutFor(id);
			if (menuBar == null) {
				return;
			}
			for (MenuId item : MenuId.defaultVisibleItems) {
				try {
					// A panel with no layout, or a menu bar not built yet, leaves every item as it
					// is or enabled; only defaultVisibleItems are touched.
					boolean enabled = layout == null || layout.isItemVisible(item);
					menuBar.setItemEnabled(item, enabled);
				} catch (UnknownItemException e) {
					ShaperApp.logger.fine("Layout item not in the menus: " + item);
				}
			}
		}

		private PanelLayout layoutFor(PanelId id) {
			switch (id) {
			case OUTLINE_PANEL:
				return PanelLayout.OUTLINE_PANEL_LAYOUT;
			case SLICE_PANEL:
				return PanelLayout.SLICE_PANEL_LAYOUT;
			case TOP_PANEL:
				return PanelLayout.TOP_PANEL_LAYOUT;
			case BOTTOM_PANEL:
				return PanelLayout.BOTTOM_PANEL_LAYOUT;
			case BAY_PANEL:
				return PanelLayout.BAY_BACKGROUND_LAYOUT;
			case BOARD_INFO_PANEL:
				return PanelLayout.BOARDINFO_LAYOUT;
			default:
				return null;
			}
		}

		/**
		 * Keys 1 to 9 pick the interior slice of that number wherever the focus is in the
		 * window; the slice editor handles them itself while it has the focus.
		 */
		public void setDigitKeysEnabled(boolean enabled) {
			// WHEN_IN_FOCUSED_WINDOW makes the digits work whichever component of the window has
			// the focus.
			InputMap keys = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			for (int i = 1; i <= 9; i++) {
				// VK_1 to VK_9 follow VK_0 one by one, so VK_0 + i is the key of digit i.
				KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_0 + i, 0);
				if (enabled) {
					keys.put(stroke, DIGIT_ACTION + i);
					getRootPane().getActionMap().put(DIGIT_ACTION + i, new SelectSliceAction(i));
				} else {
					// Only the key binding is removed; the action stays in the action map and is
					// replaced the next time the keys are enabled.
					keys.remove(stroke);
				}
			}
		}
	}

	private class SelectSliceAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		private final int index;

		SelectSliceAction(int index) {
			this.index = index;
		}

		public void actionPerformed(ActionEvent e) {
			SliceEditorPanel2 editor = getSliceEditor();
			Board board = getBoard();
			// Only interior slices are picked: with 6 slices, keys 1 to 4 work and 0 and 5, the
			// ends, are never chosen.
			if (board != null && !editor.isFocusOwner() && index <= board.getSlices().size() - 2) {
				editor.selectSlice(index);
				setStatus(editor.describeSlice(editor.getSliceIndex()));
				editor.repaint();
			}
		}
	}
}
