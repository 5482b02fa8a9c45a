package hui.surf.editor.menu;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A layout is a collection of boolean values on MenuId's that describe the visibility
 * or the disabled/enabled property of menu items, toolbar buttons and options.
 * There is a list of default MenuId's (defaultVisibleItems) that holds the most common
 * MenuId cases. Overriding these defaults with an explicit entry allows a panel to have 
 * custom menu configuration.
 * <p>The panel layout records the state for each MenuId as it refers to a particular panel.
 * 
 *
 */
public class PanelLayout {

	//----- Panel Layouts for Standard Boards
	//These define the menu, toolbar button, and menu item states for panels


	public static final PanelLayout OUTLINE_PANEL_LAYOUT; static {
		OUTLINE_PANEL_LAYOUT = createOutlineLayout();
	}

	public static final PanelLayout SLICE_PANEL_LAYOUT; static {
		SLICE_PANEL_LAYOUT = createSliceLayout();
	}

	public static final PanelLayout TOP_PANEL_LAYOUT; static {
		TOP_PANEL_LAYOUT = createTopLayout();
	}

	public static final PanelLayout BOTTOM_PANEL_LAYOUT; static {
		BOTTOM_PANEL_LAYOUT = createBottomLayout();
	}

	public static final PanelLayout BAY_BACKGROUND_LAYOUT; static {
		BAY_BACKGROUND_LAYOUT = createBayBackgroundLayout();
	}
	
	public static final PanelLayout BAY_LAYOUT; static {
		BAY_LAYOUT = createBayLayout();
	}

	public static final PanelLayout BAY_POPUP_LAYOUT; static {
		BAY_POPUP_LAYOUT = createBayPopupLayout();
	}

	public static final PanelLayout BOARDINFO_LAYOUT; static {
		BOARDINFO_LAYOUT = createBoardInfoLayout();
	}

	

	
	//----- Create the static PanelLayouts: ---------

	
	private static PanelLayout createOutlineLayout() {
		// Every layout starts from MenuId.defaultVisibleItems and then overrides a few ids, so the
		// order matters: overrides must come after the defaults to take effect.
		PanelLayout outlinePanelLayout = new PanelLayout( PanelKind.OUTLINE_PANEL);

		MenuId[] defaults = MenuId.defaultVisibleItems;
		for ( MenuId m : defaults) {
			outlinePanelLayout.setItemVisible(m, true);
		}
		
		// Ids listed here are hidden on the outline panel even if they are in the default list.
		MenuId[] overrides = {
				MenuId.SHOW_RAIL_THICKNESS, 
				MenuId.SHOW_RAIL_PROFILE,

				MenuId.SHOW_FILE_MADE_POPUP,
				};
		for ( MenuId m : overrides) {
			outlinePanelLayout.setItemVisible(m, false);	//Disable
		}
		
		return outlinePanelLayout;
	}

	
	/**
	 * Unlike the other factories this one is package visible, not private.
	 */
	static PanelLayout createSliceLayout() {
		PanelLayout sliceLayout = new PanelLayout( PanelKind.SLICE_PANEL);

		MenuId[] defaults = MenuId.defaultVisibleItems;
		for ( MenuId m : defaults) {
			sliceLayout.setItemVisible(m, true);
		}

		MenuId[] overrides = {
				MenuId.SLICE_AREA_MENU,
				MenuId.SHOW_FINS,
				MenuId.FOOT_MARKS_MENU,
				MenuId.SHOW_RAIL_PROFILE,
				MenuId.SHOW_IMAGE_BOARD,
				MenuId.SHOW_OUTLINE_SLICE_LINES,
				MenuId.SHOW_OUTLINE_CENTER_LINE,
				MenuId.SHOW_FILE_MADE_POPUP,
		};
		for ( MenuId m : overrides) {
			sliceLayout.setItemVisible(m, false);
		}
		
		return sliceLayout;
	}

	
	private static PanelLayout createTopLayout() {
		PanelLayout topLayout = new PanelLayout( PanelKind.TOP_PANEL);

		MenuId[] defaults = MenuId.defaultVisibleItems;
		for ( MenuId m : defaults) {
			topLayout.setItemVisible(m, true);
		}

		MenuId[] overrides = {
				MenuId.SHOW_FINS,
				MenuId.SHOW_RAIL_THICKNESS,
				MenuId.SHOW_OUTLINE_SLICE_LINES,
				MenuId.SHOW_OUTLINE_CENTER_LINE,
				MenuId.SHOW_FILE_MADE_POPUP,
		};
		for ( MenuId m : overrides) {
			topLayout.setItemVisible(m, false);
		}
		
		return topLayout;
	}

	

	private static PanelLayout createBottomLayout() {
		PanelLayout bottomLayout = new PanelLayout( PanelKind.BOTTOM_PANEL);

		MenuId[] defaults = MenuId.defaultVisibleItems;
		for ( MenuId m : defaults) {
			bottomLayout.setItemVisible(m, true);
		}

		MenuId[] overrides = {
				MenuId.SHOW_FINS,
				MenuId.SHOW_RAIL_THICKNESS,
				MenuId.SHOW_OUTLINE_SLICE_LINES,
				MenuId.SHOW_OUTLINE_CENTER_LINE,
				MenuId.SHOW_FILE_MADE_POPUP,
		};
		for ( MenuId m : overrides) {
			bottomLayout.setItemVisible(m, false);
		}
		
		return bottomLayout;
	}
	
	

	/**
	 * Bay layouts invert the pattern: all defaults start hidden and only the listed ids are shown.
	 */
	private static PanelLayout createBayBackgroundLayout() {
		// Bay background, bay and bay popup layouts all report PanelKind.BAY_PANEL, so the kind
		// alone cannot tell them apart.
		PanelLayout bayBackgroundLayout = new PanelLayout( PanelKind.BAY_PANEL);

		MenuId[] defaults = MenuId.defaultVisibleItems;
		for ( MenuId m : defaults) {
			bayBackgroundLayout.setItemVisible(m, false);
		}

		MenuId[] overrides = {
				MenuId.BAY_BACKGROUND_COLOR,
				MenuId.FILENAME_VALIDITY_CHECK,
		};
		for ( MenuId m : overrides) {
			bayBackgroundLayout.setItemVisible(m, true);
		}
				
		return bayBackgroundLayout;
	}
	
	private static PanelLayout createBayLayout() {
		PanelLayout bayLayout = new PanelLayout( PanelKind.BAY_PANEL);

		// First reset all values to false.
		// Then go through the list below item by item, updating as desired.
		MenuId[] defaults = MenuId.defaultVisibleItems;
		for ( MenuId m : defaults) {
			bayLayout.setItemVisible(m, false);
		}

		//Now the overrides:
		MenuId[] overrides = {
				MenuId.SHOW_RAIL_PROFILE, 
				MenuId.SHOW_SLIDING_INFO, 
				MenuId.SHOW_DIMENSIONS_PANEL,
				
				MenuId.SHOW_PAN_TOOLBAR,
				
				MenuId.HIGH_QUALITY_RENDERING,
				
				MenuId.SHOW_BACKGROUND_PATTERN,
				MenuId.SHOW_BOARD_FILLED,
				MenuId.BACKGROUND_COLOR,
				MenuId.FILENAME_VALIDITY_CHECK,

			};
			for ( MenuId m : overrides) {
				bayLayout.setItemVisible(m, true);
			}
		
		return bayLayout;
	}


	private static PanelLayout createBayPopupLayout() {
		PanelLayout popupLayout = new PanelLayout( PanelKind.BAY_PANEL);

		// First reset all values to false.
		// Then go through the list below item by item, updating as desired.
		MenuId[] defaults = MenuId.defaultVisibleItems;
		for ( MenuId m : defaults) {
			popupLayout.setItemVisible(m, false);
		}

		//Now the overrides:
		MenuId[] overrides = {
			MenuId.SHOW_RAIL_PROFILE, 
			MenuId.SHOW_SLIDING_INFO, 
			MenuId.SHOW_DIMENSIONS_PANEL,
			MenuId.SHOW_PAN_TOOLBAR,
			MenuId.HIGH_QUALITY_RENDERING,
			
			MenuId.SHOW_BACKGROUND_PATTERN,
			MenuId.SHOW_BOARD_FILLED,
			MenuId.BACKGROUND_COLOR,
			
			MenuId.SHOW_FILE_MADE_POPUP,
			MenuId.FILENAME_VALIDITY_CHECK,
		};
		for ( MenuId m : overrides) {
			popupLayout.setItemVisible(m, true);
		}
		
		return popupLayout;	
	}
	
	
	/**
	 * With no overrides, every default item is hidden on the board info panel.
	 */
	private static PanelLayout createBoardInfoLayout() {
		PanelLayout layout = new PanelLayout( PanelKind.BOARDINFO_PANEL);

		// Reset all default values to false.
		MenuId[] defaults = MenuId.defaultVisibleItems;
		for ( MenuId m : defaults) {
			layout.setItemVisible(m, false);
		}
		

		return layout;	
	}	
	

	
	//----- PanelLayout Instance Code -----
	
	private HashMap<MenuId, Boolean> itemStates = new HashMap<MenuId, Boolean>();
	
	/**
	 * Recorded for identification only; it does not change how visibility is stored.
	 */
	private PanelKind panel;	//trace back id
	
	public PanelLayout( PanelKind panel) {
		this.panel = panel;
	}
	
	/**
	 * An id that has never been set throws rather than defaulting to hidden, so callers must set
	 * every id they query.
	 */
	public boolean isItemVisible(MenuId s) throws UnknownItemException {
		Boolean b = itemStates.get(s);
		if ( b == null) {
			throw new UnknownItemException("MenuItem not found: " + s);
		}
		return b.booleanValue();
	}
	
	/**
	 * Iterates over the live key set of this layout.
	 */
	public Iterator<MenuId> itemKeys() {
		return itemStates.keySet().iterator();
	}
	
	public PanelKind getPanel() {
		return this.panel;
	}
	
	/**
	 * The last call for an id wins; a layout holds at most one state per id.
	 */
	public void setItemVisible( MenuId menuId, boolean isVisible) {
		if ( itemStates.containsKey(menuId)) {
			itemStates.remove( menuId);
		}
		itemStates.put(menuId, isVisible);
	}
	
	public int itemCount() {
		return itemStates.size();
	}

	
}
