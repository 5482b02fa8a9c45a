/*
 * Defines suffix constants shared by the board file dialogs, and also serves as a chooser filter.
 * The filter accepts directories and any file whose lowercased extension is in its list. The
 * constants come from BoardType's export suffixes when the class loads, so they have no leading
 * dot, which matches what extensionOf returns. Each instance holds a description and an extension
 * list; the no-argument form covers the Aku brx, brd and ASCII suffixes.
 */
package hui.surf.board;

import hui.surf.app.ShaperApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class FileConstants extends FileFilter {

	/**
	 * Each constant is the first export suffix of its type. For example, AKU_BRD_ASCII is "asc",
	 * not "brd".
	 */
	public final static String AKU_BRD = BoardTypeLabels.primaryExportSuffix(BoardType.AKUBRD);
	public final static String AKU_BRX = BoardTypeLabels.primaryExportSuffix(BoardType.AKUBRX);
	public final static String AKU_BRD_ASCII = BoardTypeLabels.primaryExportSuffix(BoardType.AKUBRDASCII);
	public final static String SHAPE3D = BoardTypeLabels.primaryExportSuffix(BoardType.SHAPE3D);
	public final static String SHAPE3DX = BoardTypeLabels.primaryExportSuffix(BoardType.SHAPE3DX);
	public final static String SRF = BoardTypeLabels.primaryExportSuffix(BoardType.SRF);
	public final static String DXF = BoardTypeLabels.primaryExportSuffix(BoardType.DXF);
	public final static String PLOT = BoardTypeLabels.primaryExportSuffix(BoardType.PLOT);
	public final static String OTL = BoardTypeLabels.primaryExportSuffix(BoardType.OTL);
	public final static String PROFILE = BoardTypeLabels.primaryExportSuffix(BoardType.PROFILE);
	public final static String SLICE = BoardTypeLabels.primaryExportSuffix(BoardType.SLICE);
	public final static String PDF = BoardTypeLabels.primaryExportSuffix(BoardType.PDF);
	
	/**
	 * Both lists are filled once in the static block below. They are public and mutable, so a
	 * change made by any caller is seen by all others.
	 */
	public final static List<String> IMAGE_EXTENSIONS = new ArrayList<String>();
	public final static List<String> BOARD_EXTENSIONS = new ArrayList<String>();
	static {
		IMAGE_EXTENSIONS.add(BoardTypeLabels.primaryExportSuffix(BoardType.JPG));
		IMAGE_EXTENSIONS.add(BoardTypeLabels.primaryExportSuffix(BoardType.JPEG));
		IMAGE_EXTENSIONS.add(BoardTypeLabels.primaryExportSuffix(BoardType.GIF));
		IMAGE_EXTENSIONS.add(BoardTypeLabels.primaryExportSuffix(BoardType.PNG));
		IMAGE_EXTENSIONS.add(BoardTypeLabels.primaryExportSuffix(BoardType.TIF));
		IMAGE_EXTENSIONS.add(BoardTypeLabels.primaryExportSuffix(BoardType.TIFF));
		
		BOARD_EXTENSIONS.add(AKU_BRD);
		BOARD_EXTENSIONS.add(AKU_BRX);
	}
	
	
	
	
	/**
	 * Entries are compared with extensionOf results, so they must be lowercase and have no dot to
	 * ever match.
	 */
	List<String> extensions = new ArrayList<String>();
	String description;

	public FileConstants() {
		
		description = "All AKU Board files";
		extensions.add(AKU_BRX);
		extensions.add(AKU_BRD);
		extensions.add(AKU_BRD_ASCII);
}



	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list change what this
	 * filter accepts.
	 */
	public FileConstants(String description, List<String> extensions) {
		this.extensions = extensions;
		this.description = description;
	}

	/**
	 * BoardFileFilter passes format.getExtension() here; a file matches only if that value is
	 * lowercase and has no dot.
	 */
	public FileConstants(String description, String extension) {
		extensions =  new ArrayList<String>();
		extensions.add(extension);
		this.description = description;
	}

	
	@Override
	public boolean accept(File theFile) {
		// Directories always pass, so the chooser can still open folders.
		if (theFile.isDirectory()) {
			return true;
		}
		// A file without an extension yields null, which fails the contains test unless null was
		// added to the list.
		String extension = extensionOf(theFile);
		if (extensions.contains(extension)) {
			return true;
		}
		return false;
	}

	@Override
	public String getDescription() {

		return description;
	}

	 /**
	  * Returns the lowercased text after the last dot, or null when there is no dot, the dot comes
	  * first, or the dot ends the name. For example, "Foo.BRD" gives "brd", "a.b.stl" gives "stl",
	  * and both ".brd" (i = 0) and "foo." give null.
	  */
	 public static String extensionOf(File f) {
		    String ext = null;
		    String s = f.getName();
		    int i = s.lastIndexOf('.');

		    if (i > 0 &&  i < s.length() - 1) {
		      ext = s.substring(i+1);
		    }
		    if (ext!=null) {
		    	ext = ext.toLowerCase();
		    }
		    return ext;
	 }



	/**
	 * Logs extensionOf for a fixed sample file, the system properties and several path forms. A
	 * failure to get the canonical path is logged rather than thrown.
	 */
	public static void selfTest(String[] args) {
		// file:/tmp/foo.brd -> brd
		File f = new File("/tmp/foo.brd");
		hui.surf.app.ShaperApp.logger.info(extensionOf(f));
		hui.surf.app.ShaperApp.logger.info("" + System.getProperties());
		hui.surf.app.ShaperApp.logger.info("path = " + f.getPath());
		hui.surf.app.ShaperApp.logger.info("parent = " + f.getParent());
		hui.surf.app.ShaperApp.logger.info("path = " + f.getName());
		hui.surf.app.ShaperApp.logger.info("name = " + f.getPath());
		hui.surf.app.ShaperApp.logger.info("absolute path = " + f.getAbsolutePath());
        try {
             hui.surf.app.ShaperApp.logger.info("can path = " + f.getCanonicalPath());
        } catch (Exception e) {
            ShaperApp.logError(e);
        }
        
		
	}
}
