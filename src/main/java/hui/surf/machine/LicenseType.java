/*
 * Kinds of machine a license can grant. parse needs the exact constant name, or valueOf throws.
 */
package hui.surf.machine;

public enum LicenseType {
    NONMACHINE, OLD_MACHINE, NEW_MACHINE, ADVANCED_OLD_MACHINE;

    public static LicenseType[] getValues() {
        return LicenseType.values().clone();
    }

    public static LicenseType parse(String id) {
        return Enum.valueOf(LicenseType.class, id);
    }
}
