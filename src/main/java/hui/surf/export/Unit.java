package hui.surf.export;

/**
 * The length units offered by the export dialogs, with their combo box labels and the factors
 * that convert between them. This is not the editor's display unit (LengthUnit): each constant is
 * one plain unit of length.
 */
public enum Unit
   {
   /**
    * Order matters. getIndex and fromIndex use the ordinal, and LABELS must list the same labels
    * in the same order, so reordering changes which unit an index names.
    */
   MM ("mm", 0.1),
   CM ("cm", 1.0),
   M ("m", 100.0),
   IN ("in", 2.54),
   FT ("ft", 30.48);

   /**
    * The combo box items, index-aligned with the constants' order.
    */
   public static final String[] LABELS = { "mm", "cm", "m", "in", "ft" };

   private final String label;

   /**
    * The length of one of this unit in centimetres.
    */
   private final double centimeters;

   private Unit (String label, double centimeters)
      {
      this.label = label;
      this.centimeters = centimeters;
      }

   /**
    * @return the position of this unit in LABELS.
    */
   public int getIndex ()
      {
      return ordinal ();
      }

   /**
    * @return the unit at the given position of LABELS.
    */
   public static Unit fromIndex (int index)
      {
      // An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
      return values ()[index];
      }

   /**
    * The multiplier that turns a length in this unit into the target unit, for example
    * CM.factorTo(MM) is 10 and CM.factorTo(IN) is 1/2.54.
    */
   public double factorTo (Unit target)
      {
      // For example, FT.factorTo(IN) is 30.48 / 2.54 = 12.
      return centimeters / target.centimeters;
      }

   /**
    * @return the label, as shown in the combo boxes.
    */
   @Override
   public String toString ()
      {
      return label;
      }
   }
