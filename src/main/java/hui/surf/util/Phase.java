/*
 * Three phases; fromName needs an exact constant name and throws otherwise.
 */
package hui.surf.util;

public enum Phase {

    //--- values ---//

    ONE, TWO, MAIN;


    //--- public ---//

    public static Phase[] allValues() {
        return values().clone();
    }

    public static Phase fromName(String str) { return Enum.valueOf(Phase.class, str); }
}
