package hui.surf.gcode;

public interface Exporter {
	// Stage codes shared by the exporters.
	public int TYPE_FIRST = 0, TYPE_SECOND = 1, TYPE_THIRD = 2;

	/**
	 * Returns true if the exporter is ready for use.
	 */
    public boolean isAvailable();
    
    /**
     * @return Exporter label
     */
    public String getLabel();
    
}
