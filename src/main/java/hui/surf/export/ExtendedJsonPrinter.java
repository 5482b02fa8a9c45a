/*
 * Subclass of JsonPrinter that adds no members of its own.
 */
package hui.surf.export;

public class ExtendedJsonPrinter extends JsonPrinter
   {
   }
