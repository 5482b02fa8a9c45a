/*
 * Lists the file types the board code knows, each with a display name, import suffixes and export
 * suffixes. Export suffixes never carry a leading dot, while most import suffixes do (the three
 * Aku brd/brx types are the exceptions), so callers that match names must use the right list. The
 * getters return clones of the stored arrays, so callers cannot alter them. toString adds the
 * optional detail text to the display name.
 */
package hui.surf.board;

public enum  BoardType { 
	
    AKUBRD("Aku Shaper", new String[] { "brd" }, new String[] { "brd" }),
    AKUBRDASCII(
			"Aku Shaper ASCII", new String[] { ".brd" }, new String[] { "asc" }),
	AKUBRX("Aku Shaper BRX", new String[] { "brx" }, new String[] { "brx" }),
	AKUBRDXML("Aku Shaper XML", new String[] { "brd" }, new String[] { "brd" }),
    DSD("DSD", new String[] { ".srf" }, new String[] { "dsd" }),
    SHAPE3D("Shape3D", new String[] { ".s3d" }, new String[] { "s3d" }),
    SHAPE3DX("Shape3D X", new String[] { ".s3dx" }, new String[] { "s3dx" }),
    SRF("SRF", new String[] { ".srf" }, new String[] { "srf" }),
    DXF("Max Surf 3d", new String[] { ".dxf" }, new String[] { "dxf" }),
    PLOT("PLOT", new String[] { ".plt" }, new String[] { "plt" }),
    OTL("OTL",  new String[] { ".otl" }, new String[] { "otl" }),
    PROFILE("PROFILE", new String[] { ".pro" }, new String[] { "pro" }),
    SLICE("SLICE", new String[] { ".slc" }, new String[] { "slc" }),
	PDF("An Adobe PDF file.", new String[] { ".pdf" }, new String[] { "pdf" }),
	STL("A Stero Lithography file.", new String[] { ".stl" }, new String[] { "stl" }), 
	WAVEFRONT_OBJ("A WAVEFRONT Obj file.", new String[] { ".obj" }, new String[] { "obj" }), 
	STEP("A STEP ISO 103013-21 file.", new String[] { ".stp", ".step" }, new String[] { "stp" }),
	TIF("A TIF Image file.", new String[] { ".tif" }, new String[] { "tif" }),
	TIFF("A TIF Image file.", new String[] { ".tiff" }, new String[] { "tiff"}),
	JPG("A JPG Image file.", new String[] { ".jpg" }, new String[] { "jpg"}),
	JPEG("A JEPG Image file.", new String[] { ".jpeg" }, new String[] { "jpeg"}),
	PNG("A PNG Image file.", new String[] { ".png" }, new String[] { "png"}),
	GIF("A GIF Image file.", new String[] { ".gif" }, new String[] { "gif"});
	
 	private String displayName;
	private String detail;
	private String[] suffixes;
	private String[] exportSuffixes;

	public static BoardType[] allFormats() {
		return BoardType.values().clone();
	}




	/**
	 * valueOf matches the constant name, such as "AKUBRD", not the display name. It throws
	 * IllegalArgumentException for an unknown name and NullPointerException for null.
	 */
	public static BoardType fromName(String theFormatName) {
		// Use my name to create format
		return Enum.valueOf(BoardType.class, theFormatName);
	}

	BoardType(String name, String detail) {
		this.displayName = name;
		this.detail = detail;
	}

	/**
	 * An empty suffix list is replaced by a one-element array, so index 0 always exists for the
	 * primary-suffix lookups in BoardTypeLabels. detail stays null with this constructor.
	 */
	BoardType(String name, String[] extLst, String[] exportExtLst) {
		this.displayName = name;
		if (extLst.length > 0) {
			this.suffixes = extLst;
		} else {
			this.suffixes = new String[] {""};
		}
		if (exportExtLst.length > 0) {
			this.exportSuffixes = exportExtLst;
		} else {
			this.exportSuffixes = new String[] {""};
		}

	}


	public String[] getExportSuffixes() {
		return exportSuffixes.clone();
	}

	public String[] getSuffixes() {
		return suffixes.clone();
	}

	
	@Override
	public String toString() {
		// Every constant here is built with the three-argument constructor, so each prints just
		// its display name, for example "Aku Shaper".
		return detail == null ? displayName : displayName + " " + detail;
	}

}
