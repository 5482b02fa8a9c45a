/*
 * Formats lengths given in centimeters for display, either as whole feet and rounded inches or as
 * inches with an eighth or sixteenth fraction. Conversion to inches and fraction formatting come
 * from UnitConverter. runTests checks a few known conversions and logs any mismatch.
 */
package hui.surf.export;

import hui.surf.app.ShaperApp;
import hui.surf.util.UnitConverter;

public class FeetInches
   {
   /**
    * Feet are truncated while inches are rounded, so a remainder near a whole foot can round up to
    * 12. For example, 5.99 feet gives feet 5 and inches (0.99*12+0.5)=12.38, truncated to 12,
    * which the carry turns into 6'0".
    */
   public static String format (double centimeters)
      {
      int feet = feetPart (centimeters);
      int inches = inchesPart (centimeters);
      if (inches == 12)
         {
         feet++;
         inches = 0;
         }
      return feet + "'" +  inches + "\"";
      }   

   
   /**
    * Stripping both marks turns 6'0" into "60", as the plain check in runTests expects. Feet and
    * inches then run together.
    */
   public static String formatPlain (double centimeters)
      {
      return format (centimeters).replace ("'", "").replace ("\"", "");
      }
      
   /**
    * Formats centimeters as inches with a fraction in eighths, followed by an inch mark.
    */
   public static String formatEighths (double centimeters)
      {
      return formatFraction (centimeters, 8);
      }
   
   
   public static String formatSixteenths (double centimeters)
      {
      return formatFraction (centimeters, 16);
      }


   /**
    * Produces the same result as formatEighths.
    */
   public static String formatEighthsAlias (double centimeters)
      {
      return formatFraction(centimeters, 8);
      }
   

   private static String formatFraction(double centimeters, int denominator)
      {
      String result = UnitConverter.formatFraction (UnitConverter.cmToInches (centimeters), denominator);
      return result + '"';
      }
   
      
   /**
    * The int cast truncates toward zero, so for positive lengths this is the whole-feet floor.
    */
   private static int feetPart (double centimeters)
      {
      return (int) UnitConverter.cmToFeet (centimeters);
      }
   
   
   private static int inchesPart (double centimeters)
      {
      // Adding 0.5 before the int cast rounds the remaining fraction of a foot to the nearest
      // inch. The result ranges from 0 to 12, and format handles 12.
      int inchesPart = (int) ((UnitConverter.cmToFeet (centimeters) - feetPart (centimeters)) * 12 + 0.5);
      return inchesPart;
      }


   public static void runTests(String[] args)
      {
      // An anonymous object carries the testNumber counter, so each check reports its position in
      // order. Failures are only logged and never thrown.
      new Object()
         {
         int testNumber = 1;
   
         public void run()
            {
            check ("6'0\"", 182.0);
            // test rounding to nearest inch
            check ("6'0\"", 183.0);
            check ("5'10\"", 177.8);
      
            checkPlain ("60", 182.0);
            }
         
         public void check (String expected, double centimeters)
            {
            check (expected, FeetInches.format (centimeters));
            }
      
         public void checkPlain (String expected, double centimeters)
            {
            check (expected, FeetInches.formatPlain (centimeters));
            }
      
         public void check (String expected, String actual)
            {
            if (!expected.equals (actual))
               {
               ShaperApp.logger.info ("\nError: Test " + testNumber + "\n\t" + expected + "\t" + actual);
               }
            testNumber++;
            }
         }.run();
      }
   }
