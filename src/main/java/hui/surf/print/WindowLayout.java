/*
 * Supplies window placement helpers, PDF export naming constants and sizes derived from the
 * screen. The screen-based sizes take a fraction of the screen and then reshape it in
 * toGoldenDimension, where the height follows from the width alone.
 */
package hui.surf.print;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class WindowLayout {

	public static int defaultWidth = 800;
	public static int defaultHeight = 400;
	
	
	public static final String PDF_FORMAT_NAME = "Adobe PDF";
	public static final String EXPORT_PDF_TITLE = "Export PDF";
	public static final String PDF_EXTENSION = ".pdf";
	public static final String PDF_SUFFIX = "_pdf";
	public static final double GOLDEN_RATIO = 1.61803;
	/**
	 * Fraction of the screen used by the two default-size methods.
	 */
	private static double screenFraction = .75;

	/**
	 * Also shows the dialog; for a modal dialog, setVisible blocks until the dialog closes.
	 */
	public static void centerDialog(JDialog inDialog, Component inParent) {
		inDialog.setLocationRelativeTo(inParent);
		inDialog.setVisible(true);
	}

	/**
	 * Centers the window on the screen without showing it; its owner shows it when needed.
	 */
	public static void centerDialog(Window inWindow) {
		inWindow.setLocationRelativeTo(null);
	}
	
	public static double getGoldenRatio() {
		return GOLDEN_RATIO;
	}

	public static String getPdfFormatName() {
		return PDF_FORMAT_NAME;
	}

	public static String getPdfExtension() {
		return PDF_EXTENSION;
	}
	
	public static String getPdfSuffix() {
		return PDF_SUFFIX;
	}

	public static Dimension toGoldenDimension(Dimension inDim) {
		double width = inDim.width;
		// The height is the width divided by the golden ratio, rounded down: width 1000 gives
		// 618.03 and so height 618. The input height is ignored.
		double height = width / GOLDEN_RATIO;
		height = Math.floor(height);
		int iWidth = (int) Math.round(width);
		int iHeight = (int) Math.round(height);
		return new Dimension(iWidth, iHeight);
	}

	public static Dimension getDefaultGoldenSize() {
		return getGoldenScreenSize(screenFraction);
	}
	
	public static Dimension getGoldenScreenSize(double inFraction) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// On a 1920x1080 screen at 0.75 this gives 1440x810, reshaped to 1440x889; the screen
		// height plays no part in the result.
		int width = (int) (inFraction * screen.width);
		int height = (int) (inFraction * screen.height);
		Dimension screenSize = new Dimension(width, height);		
		return toGoldenDimension(screenSize);
	}
	
	public static void centerFrameAtMinSize(JFrame inFrame) {
		inFrame.setMinimumSize(new Dimension(inFrame.getWidth(), inFrame.getHeight()));
		inFrame.setLocationRelativeTo(null);  
	}	
	
	/**
	 * Same computation as getGoldenScreenSize.
	 */
	public static Dimension getScreenFractionSize(double inFraction) {
		Dimension screen =  Toolkit.getDefaultToolkit().getScreenSize();
		int width = (int) (inFraction * screen.width);
		int height = (int) (inFraction * screen.height);
		Dimension screenSize = new Dimension(width , height);
		return toGoldenDimension(screenSize);
	}
	
	public static Dimension expandToScreenFraction(Dimension inDim, double inFraction) {
		Dimension d = getScreenFractionSize(inFraction);
		// Grows each side to at least inDim's, so the result is never smaller than inDim.
		if (d.width < inDim.width)
			d.width = inDim.width;
		if (d.height < inDim.height)
			d.height = inDim.height;
		return d;
	}
	
	
	public static Dimension getDefaultScreenSize() {
		return  getScreenFractionSize(screenFraction);
	}
	
	public static String getExportPdfTitle() {
		return EXPORT_PDF_TITLE;
	}
	
	public static Rectangle getExportDialogBounds() {
		return new Rectangle(6, 274, 344, 78);
	}


}
