/*
 * Reads a Surfboard binary profile into a Board. The file is loaded whole into a little-endian
 * buffer, and the name and author are taken from delimited text. A set of float dimensions comes
 * next, then five 15-point control-point tables for the outline, rocker, side, deck and bottom.
 * The points are scaled by 100, mirrored along the length and turned into cubic Bézier curves, and
 * the outline and deck ends are patched. A rough center slice is then built from the width,
 * thickness, bottom and rail values at mid-length, bracketed by end slices, and the board is
 * recalculated, placed and has its rails adjusted.
 */
package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.GridPoint;
import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;
import hui.surf.util.ArrayFormatter;

import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * ProfileReader understands the Surfboard binary file format.
 * <p>The most important method to use on this class is read(String path)
 * 
 */

public class ProfileReader {

static final int INDEX_0 = 0;
static final int INDEX_1 = 1;
static final int INDEX_2 = 2;
static final int INDEX_3 = 3;
/**
 * CM_PER_INCH times INCHES_PER_FOOT gives 30.48 cm, one foot. It is used as the distance of the
 * second section from each end of the board.
 */
static final double CM_PER_INCH = 2.54;
static final int INCHES_PER_FOOT = 12;
static final int PERCENT_SCALE = 100;
static final int TEN = 10;
static final int THOUSAND = 1000;
static final int BLOCK_SIZE = 473;

/** 
 * Read the given Surfboard profile.
 * @param path  filename of the profile to read
 */
public static Board read(String path) throws IOException {
	// Wraps the path and delegates to read(File).
	File f = new File(path);
	return read(f);
}

/** 
 * Read the given Surfboard profile.
 * @param f the profile to read
 */
public static Board read(File f) throws IOException {
	Board board = new Board();
	DataInputStream is = new DataInputStream(new FileInputStream(f));
	
	try {
		// The whole file is read into memory, so its length must fit in an int.
		long len = f.length();
		byte[] bytes = new byte[(int)len];
		is.readFully(bytes,0,(int)len);

	    ByteBuffer bb = ByteBuffer.wrap(bytes);
	    // The file's floats are little-endian; without this byte order every dimension and control
	    // point would decode wrongly.
	    bb.order(ByteOrder.LITTLE_ENDIAN);

	    // skip up to the first " "
		byte[] b = new byte[500];
		// Each delimiter loop copies one byte at a time into b, and the delimiter is copied too,
		// so count ends one past it.
		int count = 0;
		do {
			bb.get(b, count, 1);
		} while (b[count++] != ' ');
		// read name until "*"
		count = 0;
		do {
			bb.get(b, count, 1);
		} while(b[count++] != '*');
		// count-2 drops the '*' and the byte just before it: for "Fish *" count reaches 6, and the
		// name is "Fish".
		board.setName(new String(b, 0, count-2));
		
		// read token until "@"
		count = 0;
		do {
			bb.get(b, count, 1);
		} while(b[count++] != '@');
		// count-1 drops only the '@', so the author text keeps everything read after the '*'.
		board.setAuthor(new String(b, 0, count-1));
		
		// read dimensions
		bb.position(bb.position()+11);
		
		// The length is still in file units here; it is multiplied by 100 further down.
		float fb_len = bb.getFloat();
		
		float fb_halfwidth[] = new float[4];
		for (int i=0; i<fb_halfwidth.length; i++)
			fb_halfwidth[i] = bb.getFloat();
	    
		float fb_drop = bb.getFloat();
		
		float fb_profile[] = new float[4];
		for (int i=0; i<fb_profile.length; i++)
			fb_profile[i] = bb.getFloat();
		
		// the remaining dimension values are read but not used
		float fb_rest1[] = new float[4];
		for (int i=0; i<fb_rest1.length; i++)
			fb_rest1[i] = bb.getFloat();
		
		float fb_rest2[] = new float[4];
		for (int i=0; i<fb_rest2.length; i++)
			fb_rest2[i] = bb.getFloat();
		
		// skip to the outline control points
		bb.position(bb.position()+115);
		ShaperApp.logger.info("pos before: "+bb.position());
		// The outline table is 5 rows of 3 points each, stored row by row at index r*3+c.
		Point2D.Double[] outline = new Point2D.Double[15];
		for (int r=0; r<5; r++) {
			for (int c=0; c<3; c++) {
				float x = bb.getFloat();
				float y = bb.getFloat();
				// z is read only to advance the buffer; each point occupies 12 bytes.
				float z = bb.getFloat();
				Point2D.Double p = new Point2D.Double();
				p.setLocation(x,y);
				outline[r*3+c] = p;
				if(c == 0) {
					// A 12-byte gap follows the first point of every row.
					bb.position(bb.position()+3*4);
				}
			}
			// With the 28-byte row tail, each row spans 3*12+12+28 = 76 bytes, so one table spans
			// 380 bytes.
			bb.position(bb.position()+28);
		}
		ShaperApp.logger.info("pos after: "+bb.position());
		ShaperApp.logger.info("\noutline:");
		ShaperApp.logger.info(ArrayFormatter.format(outline));
		
		Point2D.Double[] rocker = new Point2D.Double[15];
		// read rocker curve, which starts after 3 more bytes
		bb.position(bb.position()+3);
		// The rocker table has the same 76-byte row layout as the outline.
		for (int r=0; r<5; r++) {
			for (int c=0; c<3; c++) {
				float x = bb.getFloat();
				float y = bb.getFloat();
				float z = bb.getFloat();
				rocker[r*3+c] = new Point2D.Double(x, y);
				if(c == 0) {
					bb.position(bb.position()+3*4);
				}
			}
			bb.position(bb.position()+28);
		}
		ShaperApp.logger.info("\nrocker:");
		ShaperApp.logger.info(ArrayFormatter.format(rocker));
		
		Point2D.Double[] side = new Point2D.Double[15];
		// read side curve, which starts after 3 more bytes
		bb.position(bb.position()+3);
		for (int r=0; r<5; r++) {
			for (int c=0; c<3; c++) {
				float x = bb.getFloat();
				float y = bb.getFloat();
				float z = bb.getFloat();
				side[r*3+c] = new Point2D.Double(x, y);
				if(c == 0) {
					bb.position(bb.position()+3*4);
				}
			}
			bb.position(bb.position()+28);
		}
		
		Point2D.Double[] deck = new Point2D.Double[15];
		// read deck curve, which starts after 3 more bytes
		bb.position(bb.position()+3);
		for (int r=0; r<5; r++) {
			for (int c=0; c<3; c++) {
				float x = bb.getFloat();
				float y = bb.getFloat();
				float z = bb.getFloat();
				deck[r*3+c] = new Point2D.Double(x, y);
				if(c == 0) {
					bb.position(bb.position()+3*4);
				}
			}
			bb.position(bb.position()+28);
		}
		
		Point2D.Double[] bottom = new Point2D.Double[15];
		// read bottom curve, which starts after 3 more bytes
		bb.position(bb.position()+3);
		for (int r=0; r<5; r++) {
			for (int c=0; c<3; c++) {
				float x = bb.getFloat();
				float y = bb.getFloat();
				float z = bb.getFloat();
				bottom[r*3+c] = new Point2D.Double(x, y);
				if(c == 0) {
					bb.position(bb.position()+3*4);
				}
			}
			bb.position(bb.position()+28);
		}
		// convert meters to centimeters
		final float mUnit = PERCENT_SCALE * 1f;		
		fb_len *= mUnit;
		List<CubicBezier> curves;
		curves = new ArrayList<CubicBezier>(); // bottom
		List<CubicBezier> sideCurves = new ArrayList<CubicBezier>();
		List<CubicBezier> outlineCurves = new ArrayList<CubicBezier>();
		List<CubicBezier> deckCurves = new ArrayList<CubicBezier>();
		List<CubicBezier> rockerCurves = new ArrayList<CubicBezier>();
		List<GridPoint> outlineRails = new ArrayList<GridPoint>();
		List<GridPoint> deckRails = new ArrayList<GridPoint>();
		// The sections are visited from i=4 down to 0, so list entries run from y 0 toward fb_len.
		for (int i=4; i>=0; i--) {
			// position of this section along the board
			double yActual;
			switch(i) {
			case 4:
				yActual = 0.0;
				break;
			case 3:
				yActual = 30.48;
				break;
			case 2:
				// Example: with fb_len 180 after scaling and fb_drop 0.5, this section sits at
				// 180-50 = 130.
				yActual = fb_len - fb_drop * PERCENT_SCALE;
				break;
			case 1:
				yActual = fb_len - INCHES_PER_FOOT * CM_PER_INCH;
				break;
			default:
				yActual = fb_len;
					
			}
			// half width at this section
			Point2D.Double gridPoint0 = new Point2D.Double();			
			// Section i takes half width fb_halfwidth[i-1], and the i=0 section is pinned to 0.
			gridPoint0.setLocation(yActual,(i==0 ? 0 : fb_halfwidth[i-1]*mUnit));
			outlineRails.add(new GridPoint(gridPoint0));
			// profile value at this section
			Point2D.Double gridPoint1 = new Point2D.Double();			
			// The profile index skips i=2: i=4→[3], 3→[2], 1→[1], 0→[0]. The i=2 section is set to
			// 0.
			gridPoint1.setLocation(yActual,(i==2 ? 0 : fb_profile[i<2 ? i : i-1]*mUnit));
			deckRails.add(new GridPoint(gridPoint1));
			
			// control points are mirrored along the length: newX = fb_len - x
			outlineCurves.add( new CubicBezier(fb_len-outline[3 * i + 0].x * mUnit,outline[3 * i + 0].y * mUnit, 
					fb_len-outline[3 * i + 1].x * mUnit,outline[3 * i + 1].y * mUnit, 
					fb_len-outline[3 * i + 2].x * mUnit,outline[3 * i + 2].y * mUnit, 
					false, false ));
			// Every curve's x is mirrored as fb_len - x*100; with fb_len 180, x 0.5 becomes 130.
			rockerCurves.add( new CubicBezier(fb_len-rocker[3 * i + 0].x * mUnit,rocker[3 * i + 0].y * mUnit, 
					fb_len-rocker[3 * i + 1].x * mUnit,rocker[3 * i + 1].y * mUnit, 
					fb_len-rocker[3 * i + 2].x * mUnit,rocker[3 * i + 2].y * mUnit, 
					false, false ));
			curves.add( new CubicBezier(fb_len-bottom[3 * i + 0].x * mUnit,bottom[3 * i + 0].y * mUnit, 
					fb_len-bottom[3 * i + 1].x * mUnit,bottom[3 * i + 1].y * mUnit, 
					fb_len-bottom[3 * i + 2].x * mUnit,bottom[3 * i + 2].y * mUnit, 
					false, false ));
			deckCurves.add( new CubicBezier(fb_len-deck[3 * i + 0].x * mUnit,deck[3 * i + 0].y * mUnit, 
					fb_len-deck[3 * i + 1].x * mUnit,deck[3 * i + 1].y * mUnit, 
					fb_len-deck[3 * i + 2].x * mUnit,deck[3 * i + 2].y * mUnit, 
					false, false ));
			sideCurves.add( new CubicBezier(fb_len-side[3 * i + 0].x * mUnit,side[3 * i + 0].y * mUnit, 
					fb_len-side[3 * i + 1].x * mUnit,side[3 * i + 1].y * mUnit, 
					fb_len-side[3 * i + 2].x * mUnit,side[3 * i + 2].y * mUnit, 
					false, false ));
			

		}
		// HACK FIX: modify outline to give sharp tips on tail and nose
		CubicBezier cp = outlineCurves.get(0);
		// If the first outline anchor sits above y 0.3, its first handle is moved to (0, two
		// thirds of the anchor's y). A curve built at x 0 with a value of one third of that y is
		// prepended, so the outline reaches y 0. Example: anchor y 6 gives a handle at (0,4) and a
		// new curve value of 2.
		if (cp.getAnchor().getY() > 0.3) {
			cp.setCollinear(false);
			cp.setFirstHandle(new Point2D.Double(0, cp.getAnchor().getY()*2.0/3.0));
			outlineCurves.add(0,new CubicBezier(0, 0, 0, 0,0, cp.getAnchor().getY()/3.0, false, false));
		}
		// The same patch runs at the last outline anchor, using that anchor's x for the appended
		// curve.
		cp = outlineCurves.get(outlineCurves.size()-1);
		if (cp.getAnchor().getY() > 0.3) {
			cp.setCollinear(false);
			cp.setSecondHandle(new Point2D.Double(cp.getAnchor().getX(), cp.getAnchor().getY()*2.0/3.0));
			outlineCurves.add(new CubicBezier(cp.getAnchor().getX(), 0,
					cp.getAnchor().getX(), cp.getAnchor().getY()/3.0,
					cp.getAnchor().getX(), 0,false, false));
		}
		// HACK: close both ends of the deck with copies of the rocker end points
		{
			// The first rocker curve is cloned and put before the deck curves. Its second handle
			// and the old first deck curve's first handle point at each other's anchors, then both
			// are extended by 0.30.
			CubicBezier r = rockerCurves.get(0);
			CubicBezier deckEnd = deckCurves.get(0);
			CubicBezier newCP = (CubicBezier)r.clone();
			newCP.setSecondHandle((Point2D.Double)deckEnd.getAnchor().clone());
			newCP.extendSecondHandle(0.30);
			deckCurves.add(0, newCP);
			deckEnd.setFirstHandle((Point2D.Double)newCP.getAnchor().clone());
			deckEnd.extendFirstHandle(0.30);
			
		}
		{
			// The far end is mirrored: the last rocker curve is cloned and appended, and the two
			// facing handles are linked.
			CubicBezier r = rockerCurves.get(rockerCurves.size()-1);
			CubicBezier deckEnd = deckCurves.get(deckCurves.size()-1);
			CubicBezier newCP = (CubicBezier)r.clone();
			newCP.setFirstHandle((Point2D.Double)deckEnd.getAnchor().clone());
			newCP.extendFirstHandle(0.30);
			deckCurves.add(newCP);
			deckEnd.setSecondHandle((Point2D.Double)newCP.getAnchor().clone());
			deckEnd.extendSecondHandle(0.30);
		}
		// The length must be set before the Curves are built, because each is constructed with
		// board.getLength().
		board.setLength(fb_len, true);
		board.setOutline(new Curve(board.getLength(), outlineCurves, 0, outlineRails));
		// The bottom is built from the rocker curves together with the profile grid points; the
		// bottom-table curves only feed the slice heights below.
		board.setBottom(new Curve(board.getLength(), rockerCurves, 1, deckRails));
		board.setDeck(new Curve(board.getLength(), deckCurves, 1, new ArrayList<GridPoint>()));
		Curve bottomCurve = new Curve(board.getLength(), curves);
		Curve railCurve = new Curve(board.getLength(), sideCurves);
		for (CubicBezier c : railCurve.getPoints()) {
			ShaperApp.logger.info("cp "+c);
		}
		ShaperApp.logger.info("railcurve = " +railCurve);
		double posZ = board.getLength()/2.0;
		// Thickness at mid-length is sampled before recalculate(), so it comes from the newly set
		// curves.
		double centerThickness = board.getThicknessAt(posZ);
		board.recalculate();
		ShaperApp.logger.info("thick at  "+ posZ +" = "+centerThickness);
		ShaperApp.logger.info("real thickness = "+board.getThickness());

		// generate a slice
		double centerWidth = board.getWidthAt(posZ);
		// mirrored is set before the center slice is built and added.
		board.mirrored = true;
		double centerHeight = bottomCurve.valueAt(posZ);
		ShaperApp.logger.info("centerPos = "+posZ);
		double railHeight = railCurve.valueAt(posZ);
		// Example: a bottom height of 1 and a rail height of 3 give an elevation of 4.
		double centerElevation = centerHeight+railHeight;
		List<CubicBezier> centerCurves = new ArrayList<CubicBezier>();
		// bottom center
		centerCurves.add( new CubicBezier(0, 0, 0, 0, centerWidth/6.0, 0,true, false ));
		// bottom to rail transition, part 1 preceding center point
		centerCurves.add( new CubicBezier(centerWidth/2.0, centerHeight, centerWidth*2.0/6.0, 0, centerWidth/2.0, (centerHeight+railHeight)/3.0, false, false ));
		// rail
		centerCurves.add( new CubicBezier(centerWidth/2.0, railHeight, centerWidth/2.0, (centerHeight+railHeight)*2.0/3.0, centerWidth/2.0-(centerThickness-railHeight), centerThickness, false, false));
		// deck
		centerCurves.add( new CubicBezier(0, centerThickness, centerWidth/4.0, centerThickness, 0, centerThickness, true, false ));
		// The slice is placed at posZ, mid-length.
		Slice centerSlice = new Slice(posZ, centerCurves);
		
		List<Slice> fakeSlices = new ArrayList<Slice>();
		fakeSlices.add(centerSlice);
		// Initial slices at 0 and at the board length bracket the center slice, giving the order
		// start, center, end.
		fakeSlices.add(0,Slice.createInitial(0));
		fakeSlices.add(Slice.createInitial(board.getLength()));
		board.setSlices(fakeSlices);
		board.recalculate();

		// The board is re-set to its current position and rotation and recalculated before it is
		// moved to the origin.
		board.setPosition(board.getPosition(), board.getRotation());
		board.recalculate();

		// The board is placed at the origin, level.
		double[] xyz = { 0, 0, 0 };
		// xyz[1] is 0, so the rotation passed is 0.
		board.setPosition(xyz, xyz[1]);
		// The view point is set after the board is placed.
		board.viewPoint = new double[] { 100, 0, 20 };
		// adjustRails runs on every slice the board holds after setSlices, and the board is then
		// recalculated once more.
		CurveCollector cc = new CurveCollector();
		for (Slice slice : board.getSlices()) {
			cc.adjustRails(slice);
		}
		board.recalculate();
		for (Slice s : fakeSlices) {
			ShaperApp.logger.info("slice : "+s);
		}
		
	} catch(Exception e) {
		// Any exception is logged and printed, not rethrown, so the caller gets whatever parts of
		// the board were already set.
		ShaperApp.logError(e);
		e.printStackTrace();
	} finally {
		// The stream is closed whether or not parsing succeeded.
		is.close();
	}
	return board; 
}


}
