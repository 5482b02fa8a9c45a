package hui.surf.gcode;

public interface Exporter {
	// Stage codes shared by the exporters.
	public int TYPE_FIRST = 0, TYPE_SECOND = 1, TYPE_THIRD = 2;

	/**
	 * Returns true if the exporter is ready for use. An exporter is ready once it is made.
	 */
    public default boolean isAvailable() {
    	return true;
    }
    
    /**
     * @return Exporter label, the simple name of its class
     */
    public default String getLabel() {
    	return getClass().getSimpleName();
    }

    /**
     * Writes the files.
     * 
     * @return true if every file was written
     */
    public boolean export();

    /**
     * @return the report of the last export, for the user
     */
    public String getMessage();
    
}
