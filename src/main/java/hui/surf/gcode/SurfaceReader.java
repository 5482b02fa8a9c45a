package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.GridPoint;
import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;
import hui.surf.util.ArrayFormatter;
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads binary surface files into a board: dimensions, curves and slices.
 */
public class SurfaceReader {
	static final int FLAG_NONE = 0;
	static final int FLAG_FIRST = 1;
	static final int FLAG_SECOND = 2;
	static final int FLAG_THIRD = 3;

	static final double CM_PER_INCH = 2.54;
	static final int POINT_PADDING = 12;

	static final int PERCENT_SCALE = 100;

	static final int MM_PER_CM = 10;
	static final int MM_PER_M = MM_PER_CM * 100;

	static final int BLOCK_SIZE = 473;

	/**
	 * Unpack the data saved in the binary surface file.
	 * 
	 * @param is save file stream
	 * @return board read from the stream, partly filled if reading failed
	 */
	public static Board readSurface(InputStream is) throws IOException {
		Board board = new Board();

		DataInputStream dis = new DataInputStream(is);
		try {
			// Only the first mebibyte of the stream is read; if the stream is shorter, the rest of
			// the array stays zero.
			long fileSize = 1024 * 1024;
			byte[] arr = new byte[(int) fileSize];
			int readTotal = 0;
			int readCount;
			while (readTotal < (int) fileSize
					&& (readCount = dis.read(arr, readTotal, (int) fileSize - readTotal)) > 0) {
				readTotal += readCount;
			}
			ByteBuffer bb = ByteBuffer.wrap(arr);
			// All floats in the file are little-endian, so this order must be set before the first
			// getFloat.
			bb.order(ByteOrder.LITTLE_ENDIAN);

			byte oneB[] = new byte[500];
			
			// skip up to the first space
			byte b;
			// The bytes up to and including the first space are discarded; oneB only serves as
			// scratch here.
			int i = 0;
			do {
				bb.get(oneB, i, 1);
				b = oneB[i++];
			} while (b != ' ');

			// type text ends two bytes before the asterisk
			int idx = 0;
			do {
				bb.get(oneB, idx, 1);
				b = oneB[idx++];
			} while (b != '*');
			
			// The two bytes before the asterisk are dropped as well, so "ab12*" gives a TYPE of
			// "ab". Fewer than two bytes before it makes the length negative and throws.
			board.TYPE = new String( oneB, 0, idx - 2);

			// version text ends before the '@'
			idx = 0;
			do {
				bb.get(oneB, idx, 1);
				b = oneB[idx++];
			} while (b != '@');

			// The '@' itself is dropped, so "3.1@" gives "3.1".
			board.setVersion(new String( oneB, 0, idx-1));

			skipBytes( bb, 11);

			// dimensions
			float length, width[] = new float[4], woodDepth, thick[] = new float[4],
				shoulder[] = new float[4], kerf[] = new float[4];

			// The field order here is fixed by the file layout: length, four widths, cut depth,
			// four thicknesses, four shoulders, four kerfs. Reordering these reads shifts every
			// value after them.
			length = bb.getFloat();

			// all widths
			for (int w = 0; w < width.length; w++) {
				width[w] = bb.getFloat();
			}

			// cut depth
			woodDepth = bb.getFloat();

			// all thicknesses
			for (int t = 0; t < thick.length; t++) {
				thick[t] = bb.getFloat();
			}

			// all shoulders
			for (int s = 0; s < shoulder.length; s++) {
				shoulder[s] = bb.getFloat();
			}

			// all kerf widths
			for (int k = 0; k < kerf.length; k++) {
				kerf[k] = bb.getFloat();
			}

			// skip to the control point blocks
			skipBytes( bb, 115);
			
			// top curve
			Point2D.Double[] cop = readControlPoints(bb);
			// Each control point block is followed by 3 bytes that are not read.
			skipBytes( bb, 3);

			// base curve
			Point2D.Double[] bop = readControlPoints(bb);
			skipBytes( bb, 3);

			// rail
			Point2D.Double[] rcp = readControlPoints(bb);
			skipBytes( bb, 3);
			
			// normal curve
			Point2D.Double[] ncp = readControlPoints(bb);
			skipBytes( bb, 3);

			// concave
			Point2D.Double[] ccp = readControlPoints(bb);
			ShaperApp.logger.info("\nconcave:");
			ShaperApp.logger.info(ArrayFormatter.format(ccp));

			// The stored length is multiplied by 100 before use; every X below is in these scaled
			// units.
			float scaledLength = length * PERCENT_SCALE;

			// Control Point lists
			List<CubicBezier> ccpl = new ArrayList<CubicBezier>();
			List<CubicBezier> rcpl = new ArrayList<CubicBezier>();
			List<CubicBezier> tcpl = new ArrayList<CubicBezier>();
			List<CubicBezier> npl = new ArrayList<CubicBezier>(); // Normal Curve points
			List<CubicBezier> bcpl = new ArrayList<CubicBezier>();

			// Grid point lists
			List<GridPoint> bgp = new ArrayList<GridPoint>();
			// Normal curve has no grid
			ArrayList<GridPoint> ngp = new ArrayList<GridPoint>();
			List<GridPoint> tgp = new ArrayList<GridPoint>();

			// five segments of three points each, taken from the last segment to the first
			for (int nn = 4; nn >= 0; nn--) {
				double f;
				switch (nn) {
				case 1:
					f = scaledLength - 30.48; // 12 inches in cm
					break;
				case 2:
					f = scaledLength - woodDepth * PERCENT_SCALE;
					break;
				case 3:
					f = 30.48; // 12 inches in cm
					break;
				case 4:
					f = 0.0;
					break;
				default:
					f = scaledLength;
					break;
				}

				// build grid coordinates
				Point2D.Double gp = new Point2D.Double();
				// Segment 0 gets width 0; segment nn otherwise uses width[nn - 1], scaled by 100.
				gp.setLocation(f, (nn == 0) ? 0.0f : width[nn - 1] * PERCENT_SCALE);

				tgp.add( new GridPoint(gp));

				// Segment 2 has no thickness. Segments 0 and 1 use thick[nn], and segments 3 and 4
				// use thick[nn - 1], so all four thickness values are used.
				float bottomOffset = (nn != 2) ? thick[(nn < 2) ? nn : nn - 1] : 0.0f;
				gp = new Point2D.Double();
				gp.setLocation(f, bottomOffset * PERCENT_SCALE);

				bgp.add( new GridPoint(gp));

				// points are scaled and mirrored in X about the scaled length
				tcpl.add(new CubicBezier(
					scaledLength - cop[nn * 3].x * PERCENT_SCALE, cop[nn * 3].y * PERCENT_SCALE,
					scaledLength - cop[(nn * 3) + 1].x * PERCENT_SCALE, cop[(nn * 3) + 1].y * PERCENT_SCALE,
					scaledLength - cop[(nn * 3) + 2].x * PERCENT_SCALE, cop[(nn * 3) + 2].y * PERCENT_SCALE,
					false, false));

				bcpl.add(new CubicBezier(
					scaledLength - bop[nn * 3].x * PERCENT_SCALE, bop[nn * 3].y * PERCENT_SCALE,
					scaledLength - bop[(nn * 3) + 1].x * PERCENT_SCALE, bop[(nn * 3) + 1].y * PERCENT_SCALE,
					scaledLength - bop[(nn * 3) + 2].x * PERCENT_SCALE, bop[(nn * 3) + 2].y * PERCENT_SCALE,
					false, false));

				rcpl.add(new CubicBezier(
					scaledLength - rcp[nn * 3].x * PERCENT_SCALE, rcp[nn * 3].y * PERCENT_SCALE,
					scaledLength - rcp[(nn * 3) + 1].x * PERCENT_SCALE, rcp[(nn * 3) + 1].y * PERCENT_SCALE,
					scaledLength - rcp[(nn * 3) + 2].x * PERCENT_SCALE, rcp[(nn * 3) + 2].y * PERCENT_SCALE,
					false, false));

				ccpl.add(new CubicBezier(
					scaledLength - ccp[nn * 3].x * PERCENT_SCALE, ccp[nn * 3].y * PERCENT_SCALE,
					scaledLength - ccp[(nn * 3) + 1].x * PERCENT_SCALE, ccp[(nn * 3) + 1].y * PERCENT_SCALE,
					scaledLength - ccp[(nn * 3) + 2].x * PERCENT_SCALE, ccp[(nn * 3) + 2].y * PERCENT_SCALE,
					false, false));

				npl.add(new CubicBezier(
					scaledLength - ncp[nn * 3].x * PERCENT_SCALE, ncp[nn * 3].y * PERCENT_SCALE,
					scaledLength - ncp[(nn * 3) + 1].x * PERCENT_SCALE, ncp[(nn * 3) + 1].y * PERCENT_SCALE,
					scaledLength - ncp[(nn * 3) + 2].x * PERCENT_SCALE, ncp[(nn * 3) + 2].y * PERCENT_SCALE,
					false, false));
			}

			// bring a raised first point of the top curve down to the base line
			CubicBezier boundaryControlPoint = tcpl.get(0);

			// Only a top end higher than 0.3 gets a new leading segment that starts at (0,0). Its
			// handle at a third of the height and the old first handle at two thirds keep the join
			// smooth.
			if (boundaryControlPoint.getAnchor().getY() > 0.3d) {
				boundaryControlPoint.setCollinear(false);
				boundaryControlPoint.setFirstHandle(new Point2D.Double(0d, boundaryControlPoint.getAnchor().getY() * 2d / 3d));
				tcpl.add(0, new CubicBezier(
					0.0, 0.0,
					0.0, 0.0,
					0.0, boundaryControlPoint.getAnchor().getY() / 3d,
					false, false));

			}

			// same for a raised last point
			boundaryControlPoint = tcpl.get(tcpl.size() - 1);
			if (boundaryControlPoint.getAnchor().getY() > 0.3d) {
				boundaryControlPoint.setCollinear(false);
				boundaryControlPoint.setSecondHandle(new Point2D.Double(
					boundaryControlPoint.getAnchor().getX(), boundaryControlPoint.getAnchor().getY() * 2 / 3));
				tcpl.add(new CubicBezier(
					boundaryControlPoint.getAnchor().getX(), 0.0,
					boundaryControlPoint.getAnchor().getX(), boundaryControlPoint.getAnchor().getY() / 3d,
					boundaryControlPoint.getAnchor().getX(), 0.0,
					false, false));
			}

			// join both ends of the normal curve to the base curve
			boundaryControlPoint = bcpl.get(0);
			CubicBezier deepCP = npl.get(0);

			// These are clones, so the segments at the ends of the normal curve do not share
			// objects with the base curve.
			CubicBezier deepCP2 = (CubicBezier) boundaryControlPoint.clone();
			double bulgeOffset = 0.3;
			// The new end points toward the normal curve's first anchor, and that anchor points
			// back to it. Both handles are extended by bulgeOffset.
			deepCP2.setSecondHandle((Point2D.Double) deepCP.getAnchor().clone());
			deepCP2.extendSecondHandle(bulgeOffset);

			npl.add(0, deepCP2);
			deepCP.setFirstHandle((Point2D.Double) deepCP2.getAnchor().clone());
			deepCP.extendFirstHandle(bulgeOffset);

			// These are taken after the insert at index 0, so npl's last entry is still the
			// original last segment.
			CubicBezier deepCP3 = bcpl.get(bcpl.size() - 1);
			CubicBezier deepCP4 = npl.get(npl.size() - 1);
			CubicBezier deepCP5 = (CubicBezier) deepCP3.clone();
			deepCP5.setFirstHandle((Point2D.Double) deepCP4.getAnchor().clone());
			deepCP5.extendFirstHandle(bulgeOffset);
			npl.add(deepCP5);
			deepCP4.setSecondHandle((Point2D.Double) deepCP5.getAnchor().clone());
			deepCP4.extendSecondHandle(bulgeOffset);

			board.setLength(scaledLength, true);

			board.setOutline(new Curve(board.getLength(), tcpl, 0, tgp));
			board.setBottom(new Curve(board.getLength(), bcpl, 1, bgp));
			board.setDeck(new Curve(board.getLength(), npl, 1, ngp));

			// The concave and rail curves are not stored on the board. buildCurves uses them only
			// to make the center slice.
			SurfaceReader.buildCurves( board, ccpl, rcpl);

			board.recalculate();
			// The board is placed at the origin.
			double[] origin = {0.0, 0.0, 0.0};
			board.setPosition(origin, board.getRotation());
			board.viewPoint = new double[]{100.0, 0.0, 20.0};
			CurveCollector processor = new CurveCollector();
			for (Slice slice : board.getSlices()) {
				processor.adjustRails(slice);
			}
			board.recalculate();

		} catch (Exception ioe) {
			ShaperApp.logError(ioe);
			ioe.printStackTrace();
		} finally { // protect I/O resources
			dis.close();
		}

		return board;
	}

	private static void skipBytes( ByteBuffer bb, int howMany) {
		// This only moves the position forward. Going past the limit throws
		// IllegalArgumentException.
		bb.position( bb.position() + howMany);
	}

	/**
	 * Read five segments of three control points each.
	 * 
	 * @param bb buffer positioned at the first segment
	 * @return the unscaled points
	 */
	private static Point2D.Double[] readControlPoints(ByteBuffer bb) {
		Point2D.Double p;
		Point2D.Double[] pp = new Point2D.Double[15];

		for (int pps = 0; pps < 5; pps++) {
			for (int i = 0; i < 3; i++) {
				float x = bb.getFloat();
				float y = bb.getFloat();
				// third value is not used
				bb.getFloat();

				p = new Point2D.Double();
				p.setLocation(x, y);
				pp[(pps * 3) + i] = p;

				if (i == 0) {
					skipBytes( bb, POINT_PADDING);
				}
			}

			skipBytes( bb, 28);
		}
		return pp;
	}

	/**
	 * Build the concave and rail curves and from them the board's slices.
	 */
	public static void buildCurves(Board board, List<CubicBezier> ccpl, List<CubicBezier> rcpl) {
		Curve concaveCurve = new Curve(board.getLength(), ccpl);
		Curve railCurve = new Curve(board.getLength(), rcpl);
		for (CubicBezier one : railCurve.getPoints()) {
			ShaperApp.logger.info("cp " + one);
		}
		ShaperApp.logger.info("railcurve = " + railCurve);

		double centerPos = board.getLength() / 2;
		// The thickness is read before recalculate, so it reflects the board state before that
		// call.
		double centerThick = board.getThicknessAt(centerPos);
		board.recalculate();
		ShaperApp.logger.info("thick at  " + centerPos + " = " + centerThick);
		ShaperApp.logger.info("real thickness = " + board.getThickness());

		double centerWidth = board.getWidthAt(centerPos);
		board.smoothed = true;
		double deepU = concaveCurve.valueAt(centerPos);
		ShaperApp.logger.info("centerPos = " + centerPos);
		double railU = railCurve.valueAt(centerPos);

		// cross section at the center of the board
		List<CubicBezier> cpl = new ArrayList<CubicBezier>();
		// The center section is half a profile. It goes from the bottom center at X 0 out to half
		// the width at the rail, and up to the deck at X 0 and height centerThick.
		cpl.add(new CubicBezier(0.0, 0.0, 0.0, 0.0, (centerWidth / 6), 0.0, true, false));
		cpl.add(new CubicBezier(centerWidth / 2, deepU, ((centerWidth * 2) / 6), 0.0, centerWidth / 2, (deepU + railU) / 3, false,
				false));
		cpl.add(new CubicBezier(centerWidth / 2, railU, centerWidth / 2,
				(deepU + railU) * 2 / 3, (centerWidth / 2) - (centerThick - railU), centerThick, false,
				false));
		cpl.add(new CubicBezier(0, centerThick, centerWidth / 4, centerThick, 0, centerThick, true, false));

		Slice s = new Slice(centerPos, cpl);

		List<Slice> slices = new ArrayList<Slice>();
		slices.add(s);
		// Inserting at index 0 keeps the slices sorted by position: 0, center, then length.
		slices.add(0, Slice.createInitial(0.0));
		slices.add(Slice.createInitial(board.getLength()));

		board.setSlices(slices);

	}

}
