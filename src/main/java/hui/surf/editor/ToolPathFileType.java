package hui.surf.editor;

/**
 * The kinds of output Make File can write, in the order the output type combo box lists them.
 * GCODE_FILE comes first: it is the default and the combo box starts on it.
 */
public enum ToolPathFileType {
   GCODE_FILE("G-code"),
   GCODE_AND_CUTTING_SIMULATION("G-code & cutting simulation"),
   CUTTER_CENTERS("Cutter centers"),
   CUTTING_SIMULATION("Cutting simulation"),
   GCODE_FROM_HULL_FILE("G-code from hull"),
   HULL_SAGE_FILE("Hull Sage file");

   private final String label;

   private ToolPathFileType(String label) {
      this.label = label;
   }

   /**
    * @return the labels of all types, in declaration order
    */
   public static String[] all() {
      ToolPathFileType[] types = values();
      String[] labels = new String[types.length];
      for (int i = 0; i < types.length; i++) {
         labels[i] = types[i].label;
      }
      return labels;
   }

   /**
    * Looks a type up by its label.
    * @throws IllegalArgumentException for a label no type has
    */
   public static ToolPathFileType byName(String label) {
      for (ToolPathFileType type : values()) {
         // Matching is exact and case-sensitive on the label, not on the constant name, so
         // byName(type.toString()) returns type for every constant.
         if (type.label.equals(label)) {
            return type;
         }
      }
      throw new IllegalArgumentException("Unknown tool path file type: " + label);
   }

   @Override
   public String toString() {
      // Returning the label lets a combo box holding the constants show the same text that all()
      // lists.
      return label;
   }
}
