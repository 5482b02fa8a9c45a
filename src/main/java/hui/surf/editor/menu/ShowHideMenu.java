/*
 * Builds the Show/Hide menu: check box and plain items are registered under MenuId keys with
 * addItem, two submenus go in with addSubMenu, and listeners are then attached to the items.
 * Initial check states are either fixed in the code or read from preferences. The listeners either
 * repaint or refresh the editor, or write the new state back to preferences, so the next menu
 * built starts from it. The nested listener classes act only on what is passed to their
 * constructors, plus ShaperApp.preferences.
 */
package hui.surf.editor.menu;

import hui.surf.app.FeatureFlag;
import hui.surf.app.PrefKey;
import hui.surf.app.PreferenceStore;
import hui.surf.app.ShaperApp;
import hui.surf.editor.PanelId;
import hui.surf.editor.ShaperFrame2;
import hui.surf.editor.ShaperFrame2.FrameContext;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class ShowHideMenu extends ShaperMenu {

	private static final long serialVersionUID = 1L;

	/**
	 * Each item is registered under its MenuId, so other code can reach it by key, as
	 * isPointsShown does with SHOW_POINTS.
	 */
	public ShowHideMenu(ShaperFrame2.FrameContext frame, MainMenuBar menuHost) throws	UnknownItemException {
		super("Show/Hide", frame, menuHost);
		this.frame  = frame;
		// One instance of each listener is shared by several items below; all of them act on the
		// same frame context.
		RepaintItemListener repainter = new RepaintItemListener(frame);
		EditorRefreshListener editorRefresh = new EditorRefreshListener(frame);
		
		// View Settings Menu
		JCheckBoxMenuItem showPoints = new JCheckBoxMenuItem("Show Points", true);
		addItem(MenuId.SHOW_POINTS, showPoints);
		
		JCheckBoxMenuItem showGuidePoints = new JCheckBoxMenuItem("Show Guide Points", true);
		addItem(MenuId.SHOW_GUIDE_POINTS, showGuidePoints);
		
		// Starts from the saved showOriginalBoardKey value (true when unset); the
		// PreferenceToggleListener added below writes changes back under the same key.
		JCheckBoxMenuItem showGhostLine = new JCheckBoxMenuItem("Show Original Board", 
			ShaperApp.preferences.getBoolean(PreferenceStore.showOriginalBoardKey, true));
		addItem(MenuId.GHOST_LINE, showGhostLine);
		
		JCheckBoxMenuItem showGhostBoard = new JCheckBoxMenuItem("Show Ghost Board", true);
		addItem(MenuId.GHOST_BOARD, showGhostBoard);
		
		JCheckBoxMenuItem showFins = new JCheckBoxMenuItem("Show Fins", true);
		addItem(MenuId.SHOW_FINS, showFins);
		
		JCheckBoxMenuItem showRailProfile = new JCheckBoxMenuItem("Show Rail Profile", false);
		addItem(MenuId.SHOW_RAIL_PROFILE, showRailProfile);
		
		// Slice Area show/hide menus
		SliceAreaProfileMenu sliceAreaProfile = new SliceAreaProfileMenu(frame);
		addSubMenu(MenuId.SLICE_AREA_MENU, sliceAreaProfile);
		
		JCheckBoxMenuItem showHorizontalLine = new JCheckBoxMenuItem("Show Horizontal Line", false);
		addItem(MenuId.SHOW_HORIZONTAL_LINE, showHorizontalLine);
		
		JCheckBoxMenuItem showCOM = new JCheckBoxMenuItem("Show Center of Mass", false);
		addItem(MenuId.SHOW_CENTER_OF_MASS, showCOM);
		
		JCheckBoxMenuItem showSlidingInfo = new JCheckBoxMenuItem("Show Sliding Info", true);
		addItem(MenuId.SHOW_SLIDING_INFO, showSlidingInfo);
		
		// Foot marks menu
		FootMarksMenu footMarks = new FootMarksMenu(frame);
		addSubMenu(MenuId.FOOT_MARKS_MENU, footMarks);
		
		JCheckBoxMenuItem showRailThickness = 
				new JCheckBoxMenuItem("Show Rail Thickness", 
						ShaperApp.isLicensed(FeatureFlag.RAIL_THICKNESS));
		// The license check sets both the starting selection and the visibility, so an unlicensed
		// user gets an item that is hidden and unselected.
		showRailThickness.setVisible(ShaperApp.isLicensed(FeatureFlag.RAIL_THICKNESS));
		addItem(MenuId.SHOW_RAIL_THICKNESS, showRailThickness);
		
		JCheckBoxMenuItem showImage = new JCheckBoxMenuItem("Show Image Board", true);
		addItem(MenuId.SHOW_IMAGE_BOARD, showImage);

		JCheckBoxMenuItem showDimensions = new JCheckBoxMenuItem("Show Dimensions Panel", true);
		addItem(MenuId.SHOW_DIMENSIONS_PANEL, showDimensions);
		
		JCheckBoxMenuItem showPanToolbar = new JCheckBoxMenuItem("Show Pan ToolBar", true);
		addItem(MenuId.SHOW_PAN_TOOLBAR, showPanToolbar);
		
		JCheckBoxMenuItem showOutlineSliceLines = new JCheckBoxMenuItem("Show Slice Lines (Outline)", true);
		addItem(MenuId.SHOW_OUTLINE_SLICE_LINES, showOutlineSliceLines);
		JCheckBoxMenuItem showCenterLine = new JCheckBoxMenuItem("Show Center Line (Outline)", true);
		addItem(MenuId.SHOW_OUTLINE_CENTER_LINE, showCenterLine);
		
		JCheckBoxMenuItem showFileMadePopup = new JCheckBoxMenuItem("Show File Made Popup", 
				frame.getPreferences().getBoolean("ShowFileMadePopup", true));
		// The item and its listener are added only when the frame reports the popup as available.
		// The keys() result is discarded; the call only probes the preference backing store. On a
		// BackingStoreException the failure is logged and the item is still added.
		if (frame.isFileMadePopupAvailable()) {
			try {
				frame.getPreferences().keys();
			} catch (BackingStoreException e) {
				ShaperApp.logger.severe("Error creating ShowFileMade Popup" + 
						e.getLocalizedMessage());
			}
			addItem(MenuId.SHOW_FILE_MADE_POPUP, showFileMadePopup);
		}
		
		add(new JSeparator());

		// Read once and used as the starting state of both High Quality Rendering and Show Board
		// Filled. Show Background Pattern still starts unselected, even though HighQualityListener
		// later keeps all three in step.
		boolean highQuality = frame.getPreferences().getBoolean("HighQualityRendering", true);

		JCheckBoxMenuItem highQualityRendering = new JCheckBoxMenuItem("High Quality Rendering", highQuality);
		addItem(MenuId.HIGH_QUALITY_RENDERING, highQualityRendering);
		
		JCheckBoxMenuItem backgroundPattern = new JCheckBoxMenuItem("Show Background Pattern", false);
		addItem(MenuId.SHOW_BACKGROUND_PATTERN, backgroundPattern);
		
		JCheckBoxMenuItem showBoardFilled = new JCheckBoxMenuItem("Show Board Filled", highQuality);
		addItem(MenuId.SHOW_BOARD_FILLED, showBoardFilled);
		
		JMenuItem backgroundColor = new JMenuItem("Background Color");
		addItem(MenuId.BACKGROUND_COLOR, backgroundColor);
		
		JMenuItem bayBackgroundColor = new JMenuItem("Background Color of Bay");
		addItem(MenuId.BAY_BACKGROUND_COLOR, bayBackgroundColor);
		
		// Not added to the menu; only its listener is set up below
		JMenuItem boardColor = new JMenuItem("Board Color");
		
		// Read through PrefKey, the same key FilenameValidityListener writes.
		boolean filenameValidity = 
				PrefKey.WARN_IF_INVALID_FILEPATH.readBoolean(ShaperApp.preferences);
		final JCheckBoxMenuItem filenameValidityItem = new JCheckBoxMenuItem("Validate File Names", 
				filenameValidity);
		addItem(MenuId.FILENAME_VALIDITY_CHECK, filenameValidityItem);
		
		boolean startMaximized = PrefKey.START_MAXIMIZED.readBoolean(ShaperApp.preferences);
		JCheckBoxMenuItem startMaximizedItem = new JCheckBoxMenuItem("Start Maximized", startMaximized);
		addItem(MenuId.MAXIMIZE_ON_STARTUP, startMaximizedItem);

		// Accelerators -----------------------------------------------------
		showPoints.    setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.SHIFT_MASK + ShaperApp.menuShortcutMask));
		// The modifier masks are added. This equals OR-ing them only while menuShortcutMask has no
		// Shift bit of its own. For example, where the shortcut key is Ctrl, this gives
		// Ctrl+Shift+G.
		showGuidePoints.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.SHIFT_MASK + ShaperApp.menuShortcutMask));
		showRailProfile. setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.SHIFT_MASK + ShaperApp.menuShortcutMask));
		
		// Listeners
		showPoints.           addItemListener(editorRefresh);
		showGuidePoints.      addItemListener(editorRefresh);
		// Writes each toggle to showOriginalBoardKey, the same key that supplied the item's
		// starting state.
		showGhostLine.        addItemListener(new PreferenceToggleListener(frame, PreferenceStore.showOriginalBoardKey, showGhostLine));
		showGhostBoard.       addItemListener(repainter);
		showFins.             addItemListener(repainter);
		showRailProfile.      addItemListener(repainter);
		
		// A second repaint/refresh pair, used the same way as repainter and editorRefresh.
		RepaintItemListener repaintListener = new RepaintItemListener(frame);
		EditorRefreshListener refreshListener = new EditorRefreshListener(frame);
		
		showHorizontalLine.   addItemListener(repaintListener);
		showCOM.              addItemListener(refreshListener);
		showSlidingInfo.      addItemListener(refreshListener);
		showRailThickness.	  addItemListener(editorRefresh);
		showImage.            addItemListener(repaintListener);
		showDimensions.       addItemListener(new StateRefreshListener(frame));;
		showPanToolbar.       addItemListener(new ValueRefreshListener(frame));;
		
		// A single instance serves both outline items.
		ConditionalRefreshListener crl = new ConditionalRefreshListener(frame);
		showOutlineSliceLines.addItemListener(crl);
		showCenterLine.       addItemListener(crl);
		
		// Uses the same availability check as when the item was added, so a listener is attached
		// only to an item that is in the menu.
		if (frame.isFileMadePopupAvailable()) {
			showFileMadePopup. addItemListener(new FileMadePopupListener(frame, showFileMadePopup));
		}
		
		// Both listeners run on a toggle. HighQualityListener then calls setSelected on Show Board
		// Filled and Show Background Pattern. Each of those whose state actually changes fires its
		// own repainter, so one click can lead to up to three repaints.
		highQualityRendering. addItemListener(repainter);
		highQualityRendering. addItemListener(new HighQualityListener(
				frame, showBoardFilled, backgroundPattern));	
		backgroundPattern.    addItemListener(repainter);
		showBoardFilled.      addItemListener(repainter);
		
		backgroundColor.      addActionListener(new BackgroundColorAction(frame));
		bayBackgroundColor.   addActionListener(new BayColorAction(frame));

		boardColor.           addActionListener(new BoardColorAction(frame));
		filenameValidityItem. addItemListener(new FilenameValidityListener());
		startMaximizedItem.   addItemListener(new StartMaximizedListener());
	}
	
	// Methods --------------------------------------------------------------

	public boolean isPointsShown() {
		// Reads the current check state of the Show Points item through its key.
		return isItemSelected(MenuId.SHOW_POINTS);
	}
	
	// Nested classes

	public class BoardColorAction implements ActionListener {		
		FrameContext frame;
		
		public BoardColorAction(FrameContext frame) {
			this.frame      = frame;
		}

		/**
		 * The chooser always opens on black, not on a saved color. A null result means the dialog
		 * was cancelled, and nothing is saved. Otherwise the one chosen color is saved under every
		 * key that PrefKey.getColorItems returns, and only the current panel is repainted.
		 */
		public void actionPerformed(ActionEvent ev) {
			Preferences prefs    = ShaperApp.preferences;
			Color       current  = Color.BLACK;
			
			Color color = JColorChooser.showDialog( frame.getFrame(), 
													"Choose Board Color", 
													current);
			
			if (color == null) return; // canceled
			
			for (PrefKey key : PrefKey.getColorItems()) {	
				key.save(prefs, color);
			}
			frame.getPanel(PanelId.CURRENT_PANEL).repaint();
		}
	}
	
	public class BayColorAction implements ActionListener {
		
		FrameContext frame;
		
		public BayColorAction(FrameContext frame) {
			this.frame = frame;
		}

		/**
		 * The chooser opens on white. On OK the color is both saved under bayBackgroundColorKey
		 * and applied to the bay at once. On cancel both stay unchanged.
		 */
		public void actionPerformed(ActionEvent ev) {
			Color color = JColorChooser.showDialog(frame.getFrame(), 
					"Bay Background Color", Color.white);
			if (color != null) {
				PreferenceStore.setColor(PreferenceStore.bayBackgroundColorKey, color);
				frame.getBay().setColor(color);
			}
		}
	}	
	
	public class BackgroundColorAction implements ActionListener {
		FrameContext frame;
		
		public BackgroundColorAction(FrameContext frame) {
			this.frame = frame;
		}

		/**
		 * Same flow as BayColorAction: the chosen color is saved under backgroundColorKey and set
		 * on the frame, and a cancel changes nothing.
		 */
		public void actionPerformed(ActionEvent ev) {
			Color color = JColorChooser.showDialog(frame.getFrame(), 
					"Background Color", Color.white);
			if (color != null) {
				PreferenceStore.setColor(PreferenceStore.backgroundColorKey, color);
				frame.setBackgroundColor(color);
			}
		}
		
	}
	
	public class StartMaximizedListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// Only persists the new state; nothing in the running frame is changed here.
			boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
			PrefKey.START_MAXIMIZED.save(ShaperApp.preferences, Boolean.valueOf(selected));
		}		
	}
	
	public class FilenameValidityListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			// SELECTED maps to true and DESELECTED to false, and the result is saved under
			// WARN_IF_INVALID_FILEPATH.
			Boolean warnIfInvalid = new Boolean(e.getStateChange() == ItemEvent.SELECTED);
			PrefKey.WARN_IF_INVALID_FILEPATH.save(ShaperApp.preferences, warnIfInvalid);
		}
	}
	
	public class HighQualityListener implements ItemListener {
		
		ShaperFrame2.FrameContext frame;
		JCheckBoxMenuItem boardFilledItem;
		JCheckBoxMenuItem backgroundPatternItem;
		
		public HighQualityListener(ShaperFrame2.FrameContext frame, 
				JCheckBoxMenuItem boardItem, JCheckBoxMenuItem patternItem) {
			this.frame               = frame;
			boardFilledItem     = boardItem;
			backgroundPatternItem = patternItem;
		}
		
		/**
		 * Saves under "HighQualityRendering", the key the constructor reads for the starting
		 * state. It then forces Show Board Filled and Show Background Pattern to match. For
		 * example, turning it off clears both items, and each change fires that item's repaint
		 * listener.
		 */
		public void itemStateChanged(ItemEvent ev) {
			boolean selected = (ev.getStateChange() == ItemEvent.SELECTED);
			frame.getPreferences()
			     .putBoolean("HighQualityRendering", selected);
			boardFilledItem.         setSelected(selected);
			backgroundPatternItem.   setSelected(selected);
		}
		
	}
	
	public class FileMadePopupListener implements ItemListener {
		
		ShaperFrame2.FrameContext frame;
		JCheckBoxMenuItem fileMadePopupItem;
		
		public FileMadePopupListener(ShaperFrame2.FrameContext frame, JCheckBoxMenuItem fileMadePopupItem) {
			this.frame           = frame;
			this.fileMadePopupItem = fileMadePopupItem;
		}
		
		/**
		 * Writes "ShowFileMadePopup", the key the constructor reads. The setSelected call passes
		 * the state the item already has. Swing fires no event when the selection does not change,
		 * so this listener does not call itself again.
		 */
		public void itemStateChanged(ItemEvent ev) {
			boolean selected = (ev.getStateChange() == ItemEvent.SELECTED);
			frame.getPreferences()
			     .putBoolean("ShowFileMadePopup", selected);
			
			fileMadePopupItem.setSelected(selected);
			
		}
	}
	
}
