package hui.surf.editor;

/**
 * Constants used in the editor.
 */
public class EditorConstants 
{
	/**
	 * Editing mode.
	 */
	public static enum EditMode
	{
		NORMAL(),
		ZOOM(),
		UNZOOM(),
		ADD_POINT(),
		REMOVE_POINT(),
		ADD_SLICE(),
		ADD_GUIDE_POINT(),
		TAIL_ROCKER(),
		NOSE_ROCKER();
		
	    public static EditMode[] getAll()
	    {
	        // Returns a copy, so a caller may modify the array without affecting other callers.
	        return EditMode.class.getEnumConstants().clone();
	    }
	    
	    public static EditMode byName(String name)
	    {
	    	// Takes the constant name such as "ADD_POINT"; an unknown name throws
	    	// IllegalArgumentException and null throws NullPointerException.
	    	return EditMode.valueOf(EditMode.class, name);
	    }

	}

	/**
	 * Enumerated type corresponding to various possibilities for length units.
	 */
	public static enum LengthUnit 
	{
		CM("cm"),
		MM("mm"),
		FT_IN("ft_in"),
		FT("ft"),
		IN("in"),
		FT_IN_DEC("ft_in_dec."),
		IN_DEC("in in dec."),
		FT_MM("ft_mm");
		
		/**
		 * Get all the length units as an array.
		 * 
		 * @return the units array
		 */
	    public static LengthUnit[] getAll()
	    {
	        return LengthUnit.class.getEnumConstants().clone();
	    }
	    
	    public static LengthUnit byName(String name)
	    {
	    	// Expects the constant name such as "FT_IN", not the label "ft_in"; the text from
	    	// toString cannot always be parsed back here.
	    	return LengthUnit.valueOf(LengthUnit.class, name);
	    }
	    
		LengthUnit(String label)
		{
			this.label = label;
		}
		
		/**
		 * Whether length measured as a string is in feet. Eg, "12'6.5\"".
		 * 
		 * @return true if in feet | false otherwise
		 */
		public boolean isFeet()
		{
			// FT_MM counts as feet here and also as metric in isMetric, so a unit can pass more
			// than one of these tests.
			return this == FT_IN || this == FT || this == FT_IN_DEC || this == FT_MM;
		}
		
		/**
		 * Whether length measured as a string is in inches. Eg, "246.46".
		 * 
		 * @return true if in inches | false otherwise
		 */
		public boolean isInches()
		{
			return this == IN || this == IN_DEC;
		}
		
		/**
		 * Whether length measured as a string is in millimeters. Eg, "125.4".
		 * 
		 * @return true if in millimeters | false otherwise
		 */
		public boolean isMillimeters()
		{
			return this == MM;
		}
		
		/**
		 * Whether length measured as a string is in centimeters. Eg, "125.4".
		 * 
		 * @return true if in centimeters | false otherwise
		 */
		public boolean isCentimeters()
		{
			return this == CM;
		}
		
		/**
		 * Whether length measured as a string is in metric. Eg, "125.4".
		 * 
		 * @return true if in metric | false otherwise
		 */
		public boolean isMetric()
		{
			// Metric covers FT_MM as well as CM and MM, while isMillimeters is true only for MM.
			return this == CM || this == MM || this == FT_MM;
		}
		
		/**
		 * Get the label for this option
		 * 
		 * @return the label
		 */
		public String getLabel() 
		{
			return new String( label);
		}
		
		/**
		 * Get the label for this option
		 * 
		 * @return the label
		 */
		public String toString() 
		{
			// Lists and combo boxes that call toString show this label rather than the constant
			// name.
			return label;
		}
		
		/**
		 * Label of this length unit.
		 */
		private String label;
	}
	
}
