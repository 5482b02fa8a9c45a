package hui.surf.bay;

/**
  * This enum is used to indicate the triangle mesh type
  */
public enum MeshType {
    /**
     * Order sets the values and ordinals that callers may rely on.
     */
    SQUARES, TRIANGLES;
    public static MeshType[] getValues() {
        return values().clone();
    }
    /**
     * Name must match a constant exactly, or valueOf throws.
     */
    public static MeshType fromName(String name) {
        return valueOf(MeshType.class, name);
    }
}
