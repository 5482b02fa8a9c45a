/*
 * Names the editor panels; PanelTabs maps its tabs to these values and passes the active one on to
 * the key actions.
 */
package hui.surf.editor;

public enum PanelId {
   CURRENT_PANEL,
   OUTLINE_PANEL,
   SLICE_PANEL,
   TOP_PANEL,
   BOTTOM_PANEL,
   BOTTOM_RAIL_PANEL,
   BAY_PANEL,
   MACHINE_PANEL,
   MACHINE_PARAMETERS_PANEL,
   BOARD_INFO_PANEL,
   DIMENSIONS_PANEL;

   public static PanelId[] all() {
      return values().clone();
   }

   public static PanelId fromName(String name) {
      return Enum.valueOf(PanelId.class, name);
   }
}
