/*
 * Converts lengths held in centimeters to inches, feet and millimeters and back, and renders them
 * as imperial text, either as decimal inches rounded to hundredths or as whole inches plus a
 * fraction rounded to the nearest eighth or sixteenth. The fraction formatters find the fractional
 * inch among the cut points in EIGHTHS and SIXTEENTHS, which the static blocks fill at class load.
 * toFeetInchesSixteenths instead rounds through toSixteenths and carries into inches and feet, and
 * sixteenthsToFraction turns such a count into reduced text.
 */
package hui.surf.util;

import java.text.NumberFormat;

/**
 *<P>CLASS: ImperialUnits
 * <pre>
 * 1st refinement:
 * 1. Utility functions for conversion between metric and imperial units
 *      (default java packages don't seem to provide this functionality).
 * 2. Other utility functions for formatting and converting imperial
 *      distance values.  For example, convert distance in centimeters
 *      into feet and inches.
 * </pre>
 */

public class ImperialUnits
{
    // reusable formatters
    public static final NumberFormat THREE_DECIMALS = NumberFormat.getInstance();
    public static final NumberFormat TWO_DECIMALS = NumberFormat.getInstance();

    /**
     * Both formatters pad and cut to a fixed number of fraction digits in the default locale, so
     * THREE_DECIMALS shows 2.5 as "2.500" and TWO_DECIMALS as "2.50", with the locale's decimal
     * mark.
     */
    static
    {
        THREE_DECIMALS.setMaximumFractionDigits(3);
        THREE_DECIMALS.setMinimumFractionDigits(3);
        TWO_DECIMALS.setMaximumFractionDigits(2);
        TWO_DECIMALS.setMinimumFractionDigits(2);
    }

    /**
     * Entry i is (2i+1)/32, halfway between i/16 and (i+1)/16, so a fraction in [entry i-1, entry
     * i) rounds to i/16 and one at or above 31/32 rounds up to the next whole inch.
     */
    static final double[] SIXTEENTHS      = new double[16]; //for qyerying arrays
    /**
     * Entry i is (2i+1)/16, the midpoints between eighths, from 1/16 to 15/16.
     */
    static final double[] EIGHTHS         = new double[8];

    static {  //polulate arrays with denominators
        //SIXTEENTHS is array of numerators divided by 32 -- one less
        //than denominator so "between" test can be used. then, when
        //numerator is returned, it's converted to result of SIXTEENTHs.
        int n = 1;
        // n walks the odd numerators 1, 3, ..., 31, so SIXTEENTHS[0] is 0.03125 and SIXTEENTHS[15]
        // is 0.96875.
        for (int i = 0; i < SIXTEENTHS.length; i++, n += 2)
            SIXTEENTHS[i] = (double) n/32.0;

        //same for EIGHTHS, but over 16
        n=1;
        for(int i = 0; i<EIGHTHS.length; i++, n += 2)
            EIGHTHS[i] = (double) n/16.0;
    }

    //--------------------------------------------------------------------
    // Basic conversion functions between metric and imperial units.
    //--------------------------------------------------------------------
    public static double cmToInches(double dist)  {
        // 100 cm gives about 39.37 inches; every formatter below starts from this value.
        return dist /  2.54d;
    }   //centimeters per inch

    public static double cmToMillimetres(double dist)  {
        return dist * 10.0d;
    }

    public static double inchesToCm(double dist)  {
        return dist * 2.54d;
    }  //centimeters per inch

    public static double feetToCm(double dist) {
        return dist * 12.0d * 2.54d;
    }  //this is inches to feet to cm



    public static double mmToCm(double dist) {
        return dist / 10.0d;
    }

    //----------------------------------------------
    //----------------------------------------------
    // Values given in centimeters
    //----------------------------------------------
    //----------------------------------------------




    //------------------------------------------------
    public static String formatInchesFraction(double centimeters)
    //------------------------------------------------
    //for images and prefs display
    {
        // Only inches past whole feet are shown: 100 cm is about 39.37 inches, inches % 12 leaves
        // 3.37, so inchPart is 3 and decimalPart about 0.37.
        double inches = cmToInches(centimeters);

        double[] fractionArray = EIGHTHS;

        int integerPart = (int) inches / 12; //foot part
        int inchPart = (int) Math.floor(inches % 12);
        double decimalPart = (inches % 12) - inchPart;
        String fractionPart = "";
        double decimalToBeReturned = 0.0;

        // The chain rounds decimalPart to the nearest eighth by finding its EIGHTHS interval; 0.37
        // lies in [5/16, 7/16), so 100 cm formats as "3 3/8".
        if (decimalPart >= 0 && decimalPart < fractionArray[0]) { //no fraction, decimal part is zero
            decimalToBeReturned = 0.0;
            fractionPart = "";
        }
        else if(decimalPart >= fractionArray[0] && decimalPart < fractionArray[1]) { //8 part
            fractionPart = "1/8";
            decimalToBeReturned = 0.5;
        }
        else if(decimalPart >= fractionArray[1] && decimalPart < fractionArray[2]) { //4 part
            fractionPart = "1/4";
            decimalToBeReturned = 0.5;
        }
        else if(decimalPart >= fractionArray[2] && decimalPart < fractionArray[3]) { //8 part
            fractionPart = "3/8";
            decimalToBeReturned = 0.5;
        }
        else if(decimalPart >= fractionArray[3] && decimalPart < fractionArray[4]) { //2 part
            fractionPart = "1/2";
            decimalToBeReturned = 0.5;
        }
        else if(decimalPart >= fractionArray[4] && decimalPart < fractionArray[5]) { //8 par
            fractionPart = "5/8";
            decimalToBeReturned = 0.5;
        }
        else if(decimalPart >= fractionArray[5] && decimalPart < fractionArray[6]) { //4
            fractionPart = "3/4";
            decimalToBeReturned = 0.5;
        }
        else if(decimalPart >= fractionArray[6] && decimalPart < fractionArray[7]) { //8 part
            fractionPart = "7/8";
            decimalToBeReturned = 0.5;
        }
        else {
            // A fraction of 15/16 or more rounds up to the next whole inch with no fraction; the
            // bump stays in inchPart, so 11.97 leftover inches give "12".
            inchPart++;
        }

        double fixed = (1.0 * inchPart) + decimalToBeReturned;

        // With no fraction only the whole inches come back, e.g. "3".
        if (fractionPart.equals("")) {
            return (Integer.toString(inchPart));
        }
        return (inchPart + " " + fractionPart);
    }


    public static String formatInchRemainder(double centimeters)
    {//beyond foot part
        // Rounds to hundredths by scaling by 100, rounding and scaling back: 100 cm gives 39.370 %
        // 12 = 3.370, shown as "3.37"; formatTotalInches does the same without the % 12, giving
        // "39.37".
        return (Double.toString(
            (double) Math.round((cmToInches(centimeters) % 12.0)*100.) /100.));
    }

    public static String formatTotalInches(double centimeters)
    {
        return (Double.toString( (double)
            Math.round((cmToInches(centimeters))*100.) / 100.));
    }

    // Returns the feet and the remaining inches as strings.
    public static String[] formatFeetAndInchesParts(double centimeters)
    {
        // Each part is derived from the centimeter value on its own, so 100 cm gives {"3",
        // "3.37"}.
        String feet = formatFeet(centimeters);
        String inches = formatInchRemainder(centimeters);
        String[] results = new String[2];
        results[0] = feet;
        results[1] = inches;
        return results;
    }

    public static double[] feetAndInches(double cm)
    {
        double totalInches = cmToInches(cm);
        // Feet round down and inches keep the decimal remainder, so 100 cm gives {3.0, about
        // 3.37}.
        double feet = Math.floor(totalInches/12);
        double inches = totalInches % 12;
        double[] result = new double[2];
        result[0] = feet;
        result[1] = inches;
        return result;
    }

    public static String formatFeet(double centimeters)
    {
        // The cast applies before the division, so 39.37 inches becomes 39, then 39 / 12 is 3.
        return Integer.toString((int)cmToInches(centimeters)/12);
    }


    //------------------------------------------------
    public static String formatSixteenthsFraction(double centimeters)
    //------------------------------------------------
    //for images and prefs display
    {
        boolean isNegative = false;
        // Rounding works on the magnitude and a "-" is prefixed at the end.
        if(centimeters < 0.0) {       //deal with negative numbers
            isNegative = true;
            centimeters = -centimeters;
        }
        double inches = cmToInches(centimeters);

        double[] fractionArray = SIXTEENTHS;

        // Whole inches are not split into feet here: 3.302 cm is 1.3 inches, giving integerPart 1
        // and decimalPart 0.3.
        int integerPart = (int) Math.floor(inches); //whole inches
        double decimalPart = inches - integerPart; //decimal part
        String fractionPart = "";
        double decimalToBeReturned = 0.0;

        // Each branch matches one SIXTEENTHS interval and names the nearest sixteenth in lowest
        // terms; 0.3 lies in [9/32, 11/32), so 3.302 cm formats as "1 5/16".
        if (decimalPart >= 0. && decimalPart < fractionArray[0]) { //no fraction, decimal part is zero
            decimalToBeReturned = 0.0;
            fractionPart = "";
        }
        else if(decimalPart >= fractionArray[0] && decimalPart < fractionArray[1]) { //16 part
            fractionPart = "1/16";
            decimalToBeReturned = 0.0625;
        }
        else if(decimalPart >= fractionArray[1] && decimalPart < fractionArray[2]) { //8 part
            fractionPart = "1/8";
            decimalToBeReturned = 0.125;
        }
        else if(decimalPart >= fractionArray[2] && decimalPart < fractionArray[3]) { //16 part
            fractionPart = "3/16";
            decimalToBeReturned = 0.1875;
        }
        else if(decimalPart >= fractionArray[3] && decimalPart < fractionArray[4]) { //4 part
            fractionPart = "1/4";
            decimalToBeReturned = 0.25;
        }
        else if(decimalPart >= fractionArray[4] && decimalPart < fractionArray[5]) { //16 par
            fractionPart = "5/16";
            decimalToBeReturned = 0.3125;
        }
        else if(decimalPart >= fractionArray[5] && decimalPart < fractionArray[6]) { //8 pa
            fractionPart = "3/8";
            decimalToBeReturned = 0.375;
        }
        else if(decimalPart >= fractionArray[6] && decimalPart < fractionArray[7]) { //16
            fractionPart = "7/16";
            decimalToBeReturned = 0.4375;
        }
        else if(decimalPart >= fractionArray[7] && decimalPart < fractionArray[8]) { //2
            fractionPart = "1/2";
            decimalToBeReturned = 0.5;
        }
        else if(decimalPart >= fractionArray[8] && decimalPart < fractionArray[9]) { //16
            fractionPart = "9/16";
            decimalToBeReturned = 0.5625;
        }
        else if(decimalPart >= fractionArray[9] && decimalPart < fractionArray[10]) { //8
            fractionPart = "5/8";
            decimalToBeReturned = 0.625;
        }
        else if(decimalPart >= fractionArray[10] && decimalPart < fractionArray[11]) { //16
            fractionPart = "11/16";
            decimalToBeReturned = 0.6875;
        }
        else if(decimalPart >= fractionArray[11] && decimalPart < fractionArray[12]) { //4
            fractionPart = "3/4";
            decimalToBeReturned = 0.75;
        }
        else if(decimalPart >= fractionArray[12] && decimalPart < fractionArray[13]) { //1
            fractionPart = "13/16";
            decimalToBeReturned = 0.8125;
        }
        else if(decimalPart >= fractionArray[13] && decimalPart < fractionArray[14]) { //8
            fractionPart = "7/8";
            decimalToBeReturned = 0.875;
        }
        else if(decimalPart >= fractionArray[14] && decimalPart < fractionArray[15]) { //16
            fractionPart = "15/16";
            decimalToBeReturned = 0.9375;
        }
        else {
            // 31/32 or more rounds up to the next whole inch with an empty fraction.
            integerPart++;
        }

        double fixed = (1.0 * integerPart) + decimalToBeReturned;

        // The space is always added, so an exact 2 inches comes out as "2 ".
        String decimalTrue = integerPart + " " + fractionPart;
        if (isNegative == true) {
            decimalTrue = "-" + decimalTrue;
        }
        return (decimalTrue);
    }





    //------------------------------------------------
    public static int[] toFeetInchesSixteenths(double centimeters)
    //------------------------------------------------
    //for images and prefs display
    {
        boolean negative = false;
        if(centimeters < 0.0) {      //deal with negative numbers
            negative = true;
            centimeters = -centimeters;
        }

        double inches = cmToInches(centimeters);
        int whole = (int) Math.floor(inches);
        double fraction = inches - whole;
        // whole/12 is already integer division, so 100 cm (39 whole inches, fraction about 0.37)
        // gives feet 3, wholeInches 3 and 6 sixteenths.
        int feet = (int) Math.floor(whole/12);
        int wholeInches = whole - 12 * feet;
        // toSixteenths is handed the fractional inch here.
        int sixteenths = toSixteenths(fraction);

        // A fraction of 31/32 or more rounds to 16, which carries into inches and, at 12 inches,
        // into feet: 11.98 inches gives 15.68, rounded to 16, and the result is {1, 0, 0}.
        if (sixteenths == 16) {
            sixteenths = 0;
            if(++wholeInches == 12) {
                wholeInches = 0;
                feet++;
            }
        }

        if (negative) {       //deal with negative numbers
            // The minus goes on the largest nonzero field: -1.3 inches gives {0, -1, 5} and -4
            // feet 2 inches gives {-4, 2, 0}.
            if (feet == 0) {  //negative sign goes with inches
                // With no feet or inches the sign moves to the sixteenths; a value that rounds to
                // zero stays {0, 0, 0} since -0 is 0.
                if (wholeInches == 0) {
                    return(new int[] { feet, wholeInches, -sixteenths });
                }

                return(new int[] { feet, -wholeInches, sixteenths });
            }
            return(new int[] { -feet, wholeInches, sixteenths });
        }
        return(new int[] { feet, wholeInches, sixteenths });
    }


    //----------------------------------------------
    public static int toSixteenths(double inches)
    //----------------------------------------------
    {
        // Rounds half up to whole sixteenths, e.g. 0.37 gives 5.92 and so 6; a fraction near 1
        // gives 16, which the caller must carry.
        return (int) Math.round(16 * inches);
    }


    //------------------------------------------------
    public static String sixteenthsToFraction(int arg)
    //------------------------------------------------
    {
        String fraction;
        // Even counts reduce to eighths, quarters or a half, and 0 gives an empty string.
        switch (arg) {
            case 0:   fraction = "";     break;
            case 2:   fraction = "1/8";  break;
            case 4:   fraction = "1/4";  break;
            case 6:   fraction = "3/8";  break;
            case 8:   fraction = "1/2";  break;
            case 10:  fraction = "5/8";  break;
            case 12:  fraction = "3/4";  break;
            case 14:  fraction = "7/8";  break;
            // Odd counts print over 16, e.g. 5 gives "5/16"; values outside 0 to 15, such as 16 or
            // -6, also land here as "16/16" or "-6/16".
            default:  fraction = "" + arg + "/16";
        }
        return(fraction);
    }


}
