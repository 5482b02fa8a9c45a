package hui.surf.curve;

/**
 * An enumeration of view types.
 */
public enum ViewType
{
    OUTLINE,

    PROFILE,

    SLICE,

    BOTTOM_RAI3;

    /**
     * Gets a copy of the values of the enumeration.
     * @return The values.
     */
    public static ViewType[] allValues()
    {
        // values() already returns a new array, so the clone makes one more copy.
        return values().clone();
    }

    /**
     * Gets a value from its name.
     * @param name The name.
     *
     * @return The value.
     */
    public static ViewType fromName(String name)
    {
        // Name matching is exact and case-sensitive; an unknown name throws
        // IllegalArgumentException, and null throws NullPointerException.
        return Enum.valueOf(ViewType.class, name);
    }
}
