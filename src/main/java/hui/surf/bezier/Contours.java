package hui.surf.bezier;

import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.gcode.Board;
import hui.surf.util.ArrayFormatter;

import java.util.ArrayList;
import java.util.List;

final public class Contours {
	// Defaults, may be overridden by the board's settings
	private 	int	topCtrPts=30;
	private 	int	topShoulderPts=6;
	private 	int	numBotContourPoints=30;
	private 	int	numBotRailContourPoints=6;
	private 	int	numTopRailContourPoints=10;
	private int totalContourPoints = topCtrPts + topShoulderPts + 
			numBotContourPoints + numBotRailContourPoints + numTopRailContourPoints;
	private	int samplesPerContour = 2000;
	private int sectionCount = 24;
	
	private double radius;
	private Board wing;

	private boolean hardBotRail;
	
	/**
	 * The end angle of the top shoulder, taken from the board when it has one.
	 */
	private double topShoulderEndAngle=35;
	private static final double topShoulderStartAngle=12;
	private static final double defaultMidRailTopAngle=95;
	private static final double defaultMidRailBotAngle=85;

	private double midRailTopAngle = defaultMidRailTopAngle;
	private double midRailBotAngle = defaultMidRailBotAngle;
	
	
	// Angles and cut counts per section, for top and bottom
	private double[] topAngles;
	private int[] topCounts;
	private double[] botAngles;
	private int[] botCounts;
	
	private double[][][] topContours = null;
	private double[][][] botContours=null;
	
	
	/**
	 * This constructor leaves the angle and count arrays null. Calls that read them, such as
	 * makeContourFromAngles or makeBotContour, need the other constructor.
	 */
	public Contours(Board wing) {
		this.wing = wing;
		radius = 10.0;
		if (wing.getTopShoulderAngle() != 0) topShoulderEndAngle = wing.getTopShoulderAngle();
	}

	public Contours(Board wing, double radius) {
		this.wing = wing;
		this.radius = radius;
		
		// applyParams must run before loadParams and the log, because it sets the point counts and
		// angles they use.
		applyParams(wing);

		loadParams(wing);
		
		logContours();
	}
	
	private void loadParams(Board wing) {
		topAngles = new double[2];
		topCounts = new int[2];
		// There is no bottom rail when it has no points or its angle is 5 or less. In that case
		// the bottom gets a single section with a fixed 5 degree angle.
		boolean noBottomRail = (wing.getBotRailCuts()==0) || (wing.getBotRailAngle()<=5)?true:false;
		if ( noBottomRail ) {
			botAngles = new double[1];
			botCounts = new int[1];
		} else {
			botAngles = new double[2];
			botCounts = new int[2];
		}

		topCounts[0] = wing.getTopCuts();
		topCounts[1] = wing.getTopShoulderCuts();
		
		botCounts[0] = wing.getBottomCuts();
		if (!noBottomRail ) {
			botCounts[1] = wing.getBotRailCuts();
		};
		
		topAngles[0] =wing.getTopCenterAngle();
		topAngles[1] = wing.getTopShoulderAngle();
		if ( noBottomRail ) {
			botAngles[0] = 5.0;
		} else {
			// With a rail, the bottom centre section ends at a fixed 12.5 and the rail runs from
			// there to the board's rail angle.
			botAngles[0] = 12.5;
			botAngles[1] = wing.getBotRailAngle();
		}
	}
	
	/**
	 * Degrees per cut is the section's angle span divided by its count. Example: top angles {10,
	 * 35} with counts {20, 5} give {0.5, 5.0}. A zero count gives Infinity or NaN in the log, not
	 * an exception.
	 */
	private void logContours() {
		
		String pref="    ";
		StringBuilder sb = new StringBuilder("Contours: ");
		sb.append("\n");
		sb.append(pref+"--Angles---");
		sb.append("\n");
		sb.append(pref+"Top:" + ArrayFormatter.format(topAngles));
		sb.append( " Bot:" + ArrayFormatter.format(botAngles));
		sb.append("\n");
		sb.append(pref+"--Counts-(cuts per section)--\n");
		sb.append (pref+"Top:" + ArrayFormatter.format(topCounts));
		sb.append( " Bot:" + ArrayFormatter.format(botCounts));
		
		int n = topAngles.length;
		double[] topDegPerCut = new double[n];
		
		for (int i=0; i<n; ++i) {
			if (i==0) {
				topDegPerCut[i] = topAngles[i] / topCounts[i];
			} else {
				topDegPerCut[i] = (topAngles[i]-topAngles[i-1]) / topCounts[i];
			}
		}
		
		n = botAngles.length;
		double[] botDegPerCut = new double[n];
		
		for (int i=0; i<n; ++i) {
			if (i==0) {
				botDegPerCut[i] = botAngles[i] / botCounts[i];
			} else {
				botDegPerCut[i] = (botAngles[i]-botAngles[i-1]) / botCounts[i];
			}
		}
		
		sb.append("\n");
		sb.append(pref+"--Deg/Cut---");
		sb.append("\n");
		sb.append(pref+"Top:" + ArrayFormatter.format(topDegPerCut));
		sb.append ( " Bot:" + ArrayFormatter.format(botDegPerCut));

		ShaperApp.logger.fine(sb.toString());
	}
	

	public void setSectionCount(int num) {
		this.sectionCount = num;
	}
	
	public int getSectionCount() {
		return this.sectionCount;
	}
	
	public void setPointCounts(int topCtrPts, int topShoulderPts, int num_top_rail_ctr_pts,
			int num_bot_rail_ctr_pts, int num_bot_ctr_pts) {
		this.topCtrPts = topCtrPts; this.topShoulderPts = topShoulderPts;
		this.numTopRailContourPoints = num_top_rail_ctr_pts;
		this.numBotRailContourPoints = num_bot_rail_ctr_pts;
		this.numBotContourPoints = num_bot_ctr_pts;
		totalContourPoints = topCtrPts + topShoulderPts + numTopRailContourPoints + numBotRailContourPoints + num_bot_ctr_pts;
	}
	
	
	
	public int[] getTopCounts() {
		return topCounts;
	}
	
	public int[] getBotCounts() {
		return botCounts;
	}
	
	public double[] getTopAngles() {
		return topAngles;
	}
	
	public double[] getBotAngles() {
		return botAngles;
	}
	
	private void applyParams(Board wing) {
		// A shoulder past 90 degrees puts both mid-rail angles at 45.
		if (wing.getTopShoulderAngle() > 90) {
			midRailTopAngle = 45;
			midRailBotAngle = 45;
		}
		
		if (wing.getTopCuts() != 0) topCtrPts = wing.getTopCuts();
		if (wing.getBottomCuts() != 0) numBotContourPoints = wing.getBottomCuts();
		// Zero bottom rail points also sets the rail count fields below to 0, so makeContour skips
		// the rail delta changes.
		if (wing.getBotRailCuts() == 0) hardBotRail = true;			// bottom rail is 0 
		numBotRailContourPoints = wing.getBotRailCuts();
		numTopRailContourPoints = numBotRailContourPoints;	// use same as for bot rail
		if (wing.getTopShoulderCuts() != 0) topShoulderPts = wing.getTopShoulderCuts();
		if (wing.getTopShoulderAngle() != 0) topShoulderEndAngle = wing.getTopShoulderAngle();
		totalContourPoints = (numTopRailContourPoints + numBotRailContourPoints + topShoulderPts + 
				topCtrPts + numBotContourPoints );
		ShaperApp.logFine("Contours::setParams()", 
				" top_ctr_pts",topCtrPts, " top_shldr_pts",topShoulderPts, 
				" num_top_rail_ctr_pts",numTopRailContourPoints, 
				" num_bot_ctr_pts",numBotContourPoints, 
				" num_bot_rail_ctr_points",numBotRailContourPoints);
	}
	
	public double[][][] buildTopContours() {
		topContours = new double[wing.getSlices().size()][][];
		int i=0;
		for (Slice slice : wing.getSlices()) {
			topContours[i++] = makeTopContour(slice).getPoints();
		}
		return(topContours);
	}
	
	public double[][][] buildBotContours(int sectionCount) throws ContourException {
		botContours = new double[wing.getSlices().size()][][];
		int i=0;
		for (Slice slice : wing.getSlices() ) {
			botContours[i++] = makeEvenContour(slice, sectionCount).getPoints();
		}
		return(null);
	}
	
	public Contour makeTopContour(Slice slice) {
		return(makeContour(slice, totalContourPoints));
	}

	
	// Make contour from x,y curves
	public Contour makeContour (Slice slice, int numContourPoints) {
		try {
		// nested points are all in local coord system and not ref to x,y curves

		if (slice.isEmpty()) {
			return(makeArcContour(slice, numContourPoints));	// make 1/2 pipe, plain (even spaced) contour		
		}
		double currentX = slice.getX2();	// current slice position
		double xScale = wing.getOutline().valueAt(currentX);
		double yScale = wing.getThicknessAt(currentX);
		
		ArcBuilder arc = new ArcBuilder(slice, wing, xScale, yScale );


		List<double[]> contourPoints = arc.getPoints();
		

		
		int n = contourPoints.size();
		
		
		// Annotate the contour with geometry so we don't have to re-compute: figure out
		// which arc segment parts are flat bottom, top rail, top shoulder, and upper curve,
		// based on constants (angles) and a bit of geometry.
		
		// indexes of sections of the total arc
		int a=-1, b=-1, iPosition=-1, topEndIndex=-1, iTop=-1, iMid=-1;
				

		int k;
		double[] segLengths = new double[n];
		double contourLength=0.0;
		
		// NOTE:  length[0] will be meaningless, data is shifted  right
		segLengths[0] = 0.0;
		
		boolean insideRegion=false;
		boolean positive = true;
		double cutOffAng;
		
		// The ratio -y/x that ends the upper arc. A hard rail uses the steeper cutoff 10,
		// otherwise 4.5.
		if ( hardBotRail ) {
			cutOffAng = 10.0;
		} else {
			cutOffAng = 4.5;
		}
		
		// trigonometric slopes (m values in y=mx+b)   cos/sin = cot(thita)
		double cotTopShoulderEndAngle = 1.0/Math.tan(Math.PI*topShoulderEndAngle/180.0);
		double cotTopShoulderStartAngle = 1.0/Math.tan(Math.PI*topShoulderStartAngle/180.0);
		double cotMidRailBotAngle = 1.0/Math.tan(Math.PI*midRailBotAngle/180.0);
		double cotMidRailTopAngle = 1.0/Math.tan(Math.PI*midRailTopAngle/180.0);
		
		for (k=1; k<n; k++) {
			double[] prv_cntr = contourPoints.get(k-1);	// what previous point was 
			double[] cntr = contourPoints.get(k);			// what we are working on
			
			// Check for ending of upper contour and therefore start of flat region
			if ( ! insideRegion &&  -cntr[1] < cntr[0]) {	// if in flat region
				insideRegion = true;
				if ( iPosition == -1) iPosition=k;
			}

			if (!insideRegion) {
				// The positive flag gives hysteresis: iPosition moves only on a fresh downward
				// crossing of the cutoff, and y must rise back above it before it can move again.
				if (positive) {		// if y valid
					if (-cntr[1] < cutOffAng * cntr[0]) {
						iPosition = k;
						if (hardBotRail) {	// no bottom rail to worry about, mark rail here
							iTop = k;
							topEndIndex = k;
						}
						positive = false;
					}
				} else {
					if ( -cntr[1] >= cutOffAng * cntr[0]) {
						positive = true;
					}
				}

			} else {	// if inside region (outside of fish arc curve)

				
				// Inside the region the boundaries are found in a fixed order: iTop, topEndIndex,
				// a, b. Each test runs only after the previous index is set.
				if (iTop == -1 ) {
				
					if ( cotMidRailBotAngle *cntr[0] > -cntr[1]) {
						iTop = k;
					}
				} else if (topEndIndex == -1 ) {
				
					if ( cotMidRailBotAngle *cntr[0] < cntr[1]) {
						topEndIndex = k;
					}
				} else 	if (a == -1) {
					if ( cotTopShoulderEndAngle  * cntr[0] < cntr[1]) {
						a = k; 
					}
				} else 	if (b == -1) {
					if ( cotTopShoulderStartAngle * cntr[0] < cntr[1]) {
						b = k; 
					}
				}
			}
			// This is recomputed every step, so it ends up halfway between the final iTop and
			// topEndIndex. It stays -1 if neither is found.
			iMid = (topEndIndex + iTop) / 2;		// middle of the rail section
			
			double contourSegmentLength = segmentCost(prv_cntr, cntr, xScale, yScale);
			segLengths[k] = contourSegmentLength;
		}
		double oneContourTotalLength=0.0;
		
		// Get total length of inner and outer portion of contour
		
		double contourLengthUpToA=0.0;
		double contourLengthUpToB=0.0;
		double contourLengthUpToTopEnd=0.0;

		// Splits the running length into consecutive pieces at iPosition, iMid, a and b. Each
		// piece subtracts the earlier pieces, and totalLength is whatever remains after b.
		for (k=1; k<n; k++) {
			double contourSegmentLength = segLengths[k];
			oneContourTotalLength += contourSegmentLength;
			if ( k == iPosition )
				contourLengthUpToTopEnd = oneContourTotalLength;
			if ( k == iMid)
				contourLengthUpToA = oneContourTotalLength - contourLengthUpToTopEnd;
			if ( k == a)
				contourLengthUpToB = oneContourTotalLength - contourLengthUpToTopEnd - contourLengthUpToA;;
			if ( k == b)
				contourLength = oneContourTotalLength - contourLengthUpToTopEnd - contourLengthUpToA - contourLengthUpToB;
			
		}
		double totalLength = oneContourTotalLength - contourLengthUpToTopEnd - contourLengthUpToA - contourLengthUpToB - contourLength;
		
		
		// For the cycles we have below we need to make a delta for the iterations
		double deltaLength = perSegmentLength(contourLengthUpToTopEnd, numBotContourPoints, xScale);
		
		double[][] nestedContourPoints = new double[numContourPoints+1][];
		// Set up points at ends
		nestedContourPoints[0] = contourPoints.get(0);						// preserve end
		nestedContourPoints[numContourPoints] = contourPoints.get(n-1);		// preserve end
		
		double lengthFromPrev;
		double lengthToNext;
		double[] prv_h2000_i2048, h2000_i2048;				// what previous point was, what we are working on
		int i, j, j1;
		
		j = 0;
		lengthFromPrev=0.0;
		//  j   -  index of segment within contour we are working on
		//  i   -  index within even contour we are building

		
		for(i=1; i<=numContourPoints;i++) {
			// We need to regenerate new delta length based on different section lengths
			if (i == numBotContourPoints+1 && numBotRailContourPoints != 0)
		       deltaLength = perSegmentLength(contourLengthUpToA, numBotRailContourPoints, xScale);					// bottom rail points
			if (i == numBotContourPoints+numBotRailContourPoints+1 && numTopRailContourPoints != 0)	// top rail points
		       deltaLength = perSegmentLength(contourLengthUpToB, numTopRailContourPoints, xScale);
			if (i == numBotContourPoints+numBotRailContourPoints+numTopRailContourPoints+1) 			// top shoulder points
		       deltaLength = perSegmentLength(contourLength, topShoulderPts, xScale);
			if (i == numBotContourPoints+numBotRailContourPoints+numTopRailContourPoints+topShoulderPts+1)			// final top points
		       deltaLength = perSegmentLength(totalLength, topCtrPts, xScale);

			j++;
			// Walks whole segments until the next one would go past the step. lengthFromPrev
			// carries the leftover of the split segment into the next point.
			while (j<n) {
				lengthToNext = lengthFromPrev + segLengths[j];
				
				if (lengthToNext > deltaLength)
					break;
				lengthFromPrev = lengthToNext;
				j++;
			}
			// If the input arc runs out first, the remaining output slots stay null, except the
			// preserved last point.
			if (j >= n) {
				break;
			}
			double deltaLengthInSegment = deltaLength - lengthFromPrev;		// delta is position within current length segment
			double fract = deltaLengthInSegment / segLengths[j];			// fractional distance along segment
			lengthFromPrev = segLengths[j] - deltaLengthInSegment;
			
			j1 = j;
			nestedContourPoints[i] = new double[4];		// 2 values for tal coord, 2 values for h,i coord
			
			// Now interpolate between j-1 and j but putting results in i
			
			prv_h2000_i2048 = contourPoints.get(j-1);	// what previous point was 
			h2000_i2048 = contourPoints.get(j);			// what we are working on
			
			fract = deltaLengthInSegment / segLengths[j1];
			
			double theta;		// finding this requires dot product between last value and target
			// The angle between neighbouring points is scaled by fract, and the previous point is
			// rotated by it. This keeps the result on the tool circle instead of on the chord,
			// while h and i are interpolated linearly.
			theta =  fract * safeAcos((h2000_i2048[0] * prv_h2000_i2048[0] + h2000_i2048[1] * prv_h2000_i2048[1])/(radius * radius)) ;  

			double cosTheta = Math.cos(theta);
			double sinTheta = Math.sin(theta);
			
			// Now 2d rotation computation
			nestedContourPoints[i][0] = cosTheta * prv_h2000_i2048[0]  - sinTheta * prv_h2000_i2048[1];
			nestedContourPoints[i][1] = sinTheta * prv_h2000_i2048[0]  + cosTheta * prv_h2000_i2048[1];
			nestedContourPoints[i][2] = prv_h2000_i2048[2] + fract*(h2000_i2048[2]-prv_h2000_i2048[2]);
			nestedContourPoints[i][3] = prv_h2000_i2048[3] + fract*(h2000_i2048[3]-prv_h2000_i2048[3]);
			
			
			
			// After a split, the leftover must be shorter than one step, or the spacing state is
			// inconsistent.
			if (lengthFromPrev >= deltaLength ) {
				ShaperApp.logger.warning("i is "+i);
				ShaperApp.logger.warning("slice: "+slice);
				ShaperApp.logger.warning("lengthFromPrev is "+lengthFromPrev);
				ShaperApp.logger.warning("deltaLength is "+deltaLength);
				ShaperApp.logger.warning("lengths["+j+"] is "+segLengths[j]);
				System.err.println("lengthFromPrev >= deltaLength, this should not occur");
				logParams();
				throw new ContourException("makeContour: lengthFromPrev >= deltaLength");
			}
		}

		// The four indices are the cumulative ends of the bottom, bottom rail, top rail and
		// shoulder sections.
		return(new Contour(
				nestedContourPoints, 
				numBotContourPoints,
				numBotContourPoints + numBotRailContourPoints,
				numBotContourPoints + numBotRailContourPoints + numTopRailContourPoints,
				numBotContourPoints + numBotRailContourPoints + numTopRailContourPoints + topShoulderPts
				));
		} catch (Throwable ex) {
			// Every failure, including the ContourException thrown below, leaves as the original
			// Throwable type, not wrapped.
			throw rethrow(ex);
		}
	}
	
	public void logParams() {
		ShaperApp.logger.info("\ntopShoulderEndAngle: "+topShoulderEndAngle);
		ShaperApp.logger.info("topShoulderStartAngle: "+topShoulderStartAngle);
		ShaperApp.logger.info("midRailBotAngle: "+midRailBotAngle);
		ShaperApp.logger.info("midRailTopAngle: "+midRailTopAngle);
		ShaperApp.logger.info("hardBotRail: "+hardBotRail);
		ShaperApp.logger.info("numBotContourPoints: "+numBotContourPoints);
		ShaperApp.logger.info("numBotRailContourPoints: "+numBotRailContourPoints);
		ShaperApp.logger.info("numTopRailContourPoints: "+numTopRailContourPoints);
		ShaperApp.logger.info("numTopShoulderPoints: "+topShoulderPts+"\n");
	}
	
	/**
	 * Like makeContour, but with a single spacing over the whole arc length, so all points are
	 * spaced evenly.
	 */
	public Contour makeEvenContour (Slice slice, int numContourPoints) throws ContourException {
		
		if (slice.isEmpty()) {
			return(makeArcContour(slice, numContourPoints));	// make 1/2 pipe, plain (even spaced) contour		
		}

		double currentX = slice.getX2();	// current slice position
		double xScale = wing.getOutline().valueAt(currentX);
		double yScale = wing.getThicknessAt(currentX);
		
		ArcBuilder arc = new ArcBuilder(slice, wing, xScale, yScale );

		List<double[]> contourPoints = arc.getPoints();

		int n = contourPoints.size();
		int k;
		double[] segLengths = new double[n];
		double contourLength=0.0;
		
		// NOTE:  length[0] will be meaningless, data is shifted  right
		segLengths[0] = 0.0;
		
		for (k=1; k<n; k++) {
			segLengths[k] = segmentCost(contourPoints.get(k-1), contourPoints.get(k), xScale, yScale);
			contourLength += segLengths[k];
		}
		
		// For the cycles we have below we need to make a delta for the iterations
		double deltaLength = perSegmentLength(contourLength, numContourPoints, xScale);
		
		double[][] nestedContourPoints = new double[numContourPoints+1][];
		// Set up points at ends
		nestedContourPoints[0] = contourPoints.get(0);						// preserve end
		nestedContourPoints[numContourPoints] = contourPoints.get(n-1);		// preserve end
		
		double lengthFromPrev;
		double lengthToNext;
		double[] prv_h2000_i2048, h2000_i2048;				// what previous point was, what we are working on
		int j, j1;
		
		j = 0;
		lengthFromPrev=0.0;
		//  j   -  index of segment within contour we are working on
		//  i   -  index within even contour we are building

		for(int i=1; i<=numContourPoints;i++) {
			j++;
			while (j<n) {
				lengthToNext = lengthFromPrev + segLengths[j];
				
				if (lengthToNext > deltaLength)
					break;
				lengthFromPrev = lengthToNext;
				j++;
			}
			if (j >= n) {
				break;
			}
			double deltaLengthInSegment = deltaLength - lengthFromPrev;		// delta is position within current length segment
			double fract = deltaLengthInSegment / segLengths[j];			// fractional distance along segment
			lengthFromPrev = segLengths[j] - deltaLengthInSegment;
			
			j1 = j;
			nestedContourPoints[i] = new double[4];		// tal 2,  h,i coord 2
			
			// Now interpolate between j-1 and j but putting results in i
			
			prv_h2000_i2048 = contourPoints.get(j-1);	// what previous point was 
			h2000_i2048 = contourPoints.get(j);			// what we are working on
			
			fract = deltaLengthInSegment / segLengths[j1];
			
			double theta;		// finding this requires dot product between last value and target
			theta =  fract * safeAcos((h2000_i2048[0] * prv_h2000_i2048[0] + h2000_i2048[1] * prv_h2000_i2048[1])/(radius * radius)) ;  

			double cosTheta = Math.cos(theta);
			double sinTheta = Math.sin(theta);
			
			// Now 2d rotation computation
			nestedContourPoints[i][0] = cosTheta * prv_h2000_i2048[0]  - sinTheta * prv_h2000_i2048[1];
			nestedContourPoints[i][1] = sinTheta * prv_h2000_i2048[0]  + cosTheta * prv_h2000_i2048[1];
			nestedContourPoints[i][2] = prv_h2000_i2048[2] + fract*(h2000_i2048[2]-prv_h2000_i2048[2]);
			nestedContourPoints[i][3] = prv_h2000_i2048[3] + fract*(h2000_i2048[3]-prv_h2000_i2048[3]);
			
			
			if (lengthFromPrev >= deltaLength ) {
				ShaperApp.logger.warning("i is "+i);
				ShaperApp.logger.warning("lengthFromPrev is "+lengthFromPrev);
				ShaperApp.logger.warning("deltaLength is "+deltaLength);
				ShaperApp.logger.warning("lengths["+j+"] is "+segLengths[j]);
				System.err.println("lengthFromPrev >= deltaLength, this should not occur");
				throw new ContourException("makeContour: lengthFromPrev >= deltaLength");
			}
		}

		return(new Contour(nestedContourPoints,this,2));
	}

	/**
	 * Return sum of elements from x[start+1] to x[stop]
	 */
	double sumRange(double[] x, int start, int stop) {
		double sum = 0.0;
		for (int i=start+1; i<=stop; i++) {
			sum += x[i];
		}
		return sum;
	}

	/**
	 * Make a top contour from the top angles and counts. An empty slice
	 * gets plain points around a circle of tool radius.
	 * @throws ContourException 
	 */
	public Contour makeContourFromAngles(Slice slice) throws ContourException {
		if (slice.isEmpty()) {
			return makeDefaultContour(slice);	// no i values, no tal values, just points around circle
		}

		return makeContourFromCounts(slice, getTopAngles(), getTopCounts());
	}


	/**
	 * Build contour from a set of angles which are the catenation of circular sections
	 * (for top half of fish), walking the arc backwards from its end.
	 * @param slice
	 * @param angles section angles
	 * @param counts cuts per section
	 * @return the contour
	 * @throws ContourException
	 */
	public Contour makeContourFromCounts(Slice slice,  double[] angles, int[] counts) throws ContourException {
		// An empty slice gives points on a circle of the tool radius, built from the angles and
		// counts alone.
		if (slice.isEmpty()) {
			return buildPlainContour(slice, angles, counts);	// no i values, no tal values, just points around circle
		}
		
		double x2 = slice.getX2();	// current slice position
		double xScale = wing.getOutline().valueAt(x2);
		
		// Gets a location around circle
		ArcBuilder arc = new ArcBuilder(slice, wing, wing.getOutline().valueAt(x2), wing.getThicknessAt(x2) );
		
		// Get I values way those defining the angles requested
		int[] iArray = arc.locateFromTop(angles);
		
		List<double[]> contourPoints = arc.getPoints();	// arc points
		
		int n = contourPoints.size();
		int j;
		
		double[] lengths = arc.getLengths();
		
		// Compute length for an angle by summing lengths from last I length to this one
		
		double[] segmentLengths = new double[angles.length];	// segment lengths
		// Lengths are summed from the arc end backwards, so each found index is mirrored: iA =
		// last - index. Example: 100 lengths with index 10 gives iA 89.
		int iPrev = lengths.length - 1;
		int totalCount = 0;
		
		for (int i=0; i<angles.length; i++) {
			int iA = lengths.length - 1 - iArray[i];
			segmentLengths[i] = sumRange(lengths, iA, iPrev);
			iPrev = iA;
			totalCount += counts[i];
		}
		
		double lengthFromPrev = 0.0;
		double lengthToNext;
		double[] prv_h2000_i2048, h2000_i2048;				// what previous point was, what we are working on
		double tempVar;

		//  j   -  index of segment within contour we are working on
		//  i   -  index within even contour we are building
		
		int totalPoints = totalCount;		// +1
		
		// Result set 2 values for tal coord, 2 values for h,i coord
		double[][] contourResult=new double[totalPoints+1][];
		
		// Set up points at ends, 0th is arc end index (bot)
		j = n - 1;
		contourResult[0] = contourPoints.get(j);						// preserve end
		int ptIx = 0;								// index into what we are putting result into
		
		for (int iAngle=0; iAngle < counts.length; iAngle++) {
			double deltaLength1 = perSegmentLength(segmentLengths[iAngle], counts[iAngle], xScale);
			for (int i=0; i<counts[iAngle]; i++) {
				ptIx++;		// points to next value in contourResult
				// j walks down from n-1, and each result point interpolates from point j+1 toward
				// point j.
				j--;	// contourPoints
				
				while (j>=0) {

					lengthToNext = lengthFromPrev + lengths[j];
					
					if (lengthToNext > deltaLength1) {
						break;
					}
					lengthFromPrev = lengthToNext;

					--j;
				}
				if (j < 0) {
					ShaperApp.logger.info("This is error 1234.001");
					break;
				}
				tempVar = deltaLength1 - lengthFromPrev;		// delta is position within current length segment
				double fract = tempVar / lengths[j];			// fractional distance along segment
				tempVar = lengths[j] - tempVar;
				lengthFromPrev = tempVar;
				
				h2000_i2048 = contourPoints.get(j+1);			// what we are working on
				prv_h2000_i2048 = contourPoints.get(j);			// what previous point was 
				
				contourResult[ptIx] = new double[4];
				
				double theta;		// finding this requires dot product between last value and target
				double contourPointInequaity;
				
				contourPointInequaity = (h2000_i2048[0] * prv_h2000_i2048[0] + h2000_i2048[1] * prv_h2000_i2048[1])/(radius * radius);		// this value would be == 1 for radius
				
				theta = fract * safeAcos(contourPointInequaity ) ;  
	
				double math_cos_theta = Math.cos(theta);
				double math_sin_theta = Math.sin(theta);
				
				// Now 2d rotation computation, walking backwards from the arc end
				contourResult[ptIx][0] =  math_cos_theta * h2000_i2048[0]  + math_sin_theta * h2000_i2048[1];
				contourResult[ptIx][1] = -math_sin_theta * h2000_i2048[0]  + math_cos_theta * h2000_i2048[1];
				
				contourResult[ptIx][2] = h2000_i2048[2] + fract*(prv_h2000_i2048[2]-h2000_i2048[2]);
				contourResult[ptIx][3] = h2000_i2048[3] + fract*(prv_h2000_i2048[3]-h2000_i2048[3]);
				
				
				if (lengthFromPrev >= deltaLength1 ) {
					ShaperApp.logger.warning("i is "+iAngle);
					ShaperApp.logger.warning("lengthFromPrev is "+lengthFromPrev);
					ShaperApp.logger.warning("deltaLength is "+deltaLength1);
					ShaperApp.logger.warning("lengths["+j+"] is "+lengths[j]);
					System.err.println("lengthFromPrev >= deltaLength, this should not occur");
					throw new ContourException("makeContour: lengthFromPrev >= deltaLength");
				}
			}
		}
		
		Contour c = new Contour(contourResult, this, 0);
		
		return c;
	}
	


	
	/**
	 * Point 0 sits at theta 0, which is (0, radius). Each section then adds angles[i] / counts[i]
	 * per point, so the output holds the sum of counts plus 1 points. Empty counts give only the
	 * start point.
	 */
	private Contour buildPlainContour(Slice slice, double[] angles, int[] counts) {
		Contour c;
		
		int totalContourPoints = 0;
		
	    for (int i = 0;  i < counts.length; i++) {
	    	totalContourPoints += counts[i];
	    }
			
		int totalOutPoints = totalContourPoints; 
		
		double contour_pts[][] = new double[totalOutPoints + 1][];

		int pnt_ix = 0;
		
		double theta = 0.0;
		
		contour_pts[pnt_ix] = new double [] { 
			radius * Math.sin(theta), 
			radius * Math.cos(theta), 0, 0};
		
	    for (int i = 0;  i < counts.length; i++) {

			double angle_inc = angles[i] / counts[i]; 
			
			for (int j=0;  j< counts[i]; j++ ) {
	
				theta += angle_inc;
	
				pnt_ix++;
				contour_pts[pnt_ix] = new double [] { 
						radius * Math.sin(theta), 
						radius * Math.cos(theta),  0,0};
						
				}						// end for loop through one
	    }
		c = new Contour(contour_pts, this, 0);
		
		return(c);
	}
	
	
	
	/**
	 * Same as buildPlainContour with the bottom angles, but with y negated so the points run on
	 * the lower half of the circle.
	 */
	private Contour buildMirrorContour(Slice slice) {
		Contour c;
		
		double angles[] = getBotAngles();
		int counts[] = getBotCounts();
		int totalContourPoints = 0;
		
	    for (int i = 0;  i < counts.length; i++) {
	    	totalContourPoints += counts[i];
	    }
			
		int totalOutPoints = totalContourPoints; 
		
		double contour_pts[][] = new double[totalOutPoints + 1][];

		int pnt_ix = 0;
		
		double theta = 0.0;
		contour_pts[pnt_ix] = new double [] { 
			radius * Math.sin(theta), 
			-radius * Math.cos(theta),
			0, 0};
		
	    for (int pass = 0;  pass < counts.length; pass++) {

			double angle_inc = angles[pass] / counts[pass]; 
			
			for(int i=0;  i < counts[pass]; i++ ) {

				theta += angle_inc;
				pnt_ix++;
				contour_pts[pnt_ix] = new double[] {  
						radius * Math.sin(theta), 
						-radius * Math.cos(theta), 0, 0};						
			}						// end for loop through one
	    }
		c = new Contour(contour_pts, this, 1);
		
		return(c);
	}

	/**
	 * numContourPoints + 1 evenly spaced points over the right half circle, from -PI/2 to PI/2.
	 */
	private Contour makeArcContour(Slice slice, int numContourPoints) {
		
		double theta_dist =Math.PI / numContourPoints;
		double theta = -Math.PI/2;
		double[][] contour_pts = new double[numContourPoints + 1][];
		
		for (int i=0;  i<=numContourPoints; i++) {

			contour_pts[i] = new double[] {  
					radius * Math.cos(theta), 
					radius * Math.sin(theta), 0, 0};
	
			theta += theta_dist;
		}
		
		return(new Contour(
				contour_pts,
				numBotContourPoints,
				numBotContourPoints + numBotRailContourPoints,
				numBotContourPoints + numBotRailContourPoints + numTopRailContourPoints,
				numBotContourPoints + numBotRailContourPoints + numTopRailContourPoints + topShoulderPts
				));
	}

	
	/**
	 * Clamps the acos input instead of returning NaN. A dot product of two radius-length vectors
	 * divided by radius squared can drift just past ±1 from rounding. Above 1 gives angle 0, below
	 * -1 gives PI.
	 */
	public static double safeAcos(double d) {
		if (d > 1.0) d = 0.0;
		else if  (d < -1.0) d = Math.PI;
		else {
			d = Math.acos(d);
		}
		return(d);
	}	

	/**
	 * Built once and cached. clearCache does not reset this cache.
	 */
	public double[][][] getBotContours() throws ContourException {
		if (botContours == null) buildBotContours(sectionCount);
		return botContours;
	}

	public void clearCache() {
		topContours=null;
	}
	
	/*
	 * Sample the bottom contours at one section index, interpolated
	 * between the slices along the wing. Each sample is {x, h, i}.
	 */
	public List<double[]> sampleContourPoints(int section) throws ContourException { 
		double epsilon1 = .0001;
		double epsilon = .0001;
		double end = wing.getLength();
		List<double[]> squarePointList = new ArrayList<double[]>(200);
		
		Interpolant hCurve;
		Interpolant iCurve;
		
		// Build new coords so our i values align with y, and h values align with x
		
		int n = wing.getSlices().size();
		double[] xNew = new double[n];
		double[] hValues = new double[n];
		double[] iValues = new double[n];
		double y;

		double currentX, scaleX, scaleY;
		double h, iii;
		
			
		// The loop starts at 1, so xNew[0] stays 0.0. Slices with zero width or thickness repeat
		// the previous slice's ratios, to avoid dividing by zero.
		for (int j=1; j<n; j++) {
			currentX = wing.getSlices().get(j).getX2();		// 2 == Z
			xNew[j] = currentX;
			scaleX = wing.getOutline().valueAt(currentX);
			scaleY = wing.getThicknessAt(currentX);
			if ( scaleX!=0 && scaleY!=0 ) {
				
				double[][][] conBot = getBotContours();
				h = conBot[j][section][2]/scaleX;
				y = conBot[j][section][3];
				iii = y/scaleY; 
				hValues[j] = h;
				iValues[j] = iii;
			}
			else {
				hValues[j] = hValues[j-1];
				iValues[j] = iValues[j-1];
			}
		}
		currentX = xNew[0];
		scaleX = wing.getOutline().valueAt(currentX);
		scaleY = wing.getThicknessAt(currentX);
		if (scaleX != 0 && scaleY != 0) {
			hValues[0] = getBotContours()  [0] [section] [2] / scaleX;
			iValues[0] = getBotContours()  [0] [section] [3] / scaleY;
		} else {
			hValues[0] = hValues[1];
			iValues[0] = iValues[1];
		}
		// Both end values are copied from their neighbours whatever was computed above, so this
		// needs at least two slices.
		hValues[0] = hValues[1];
		iValues[0] = iValues[1];
		hValues[n-1] = hValues[n-2];
		iValues[n-1] = iValues[n-2];
		hCurve = new PolySpline(xNew, hValues);
		iCurve = new PolySpline(xNew, iValues);

		double topI, x, y1;
		
		// Samples run from just past xNew[0] toward the wing length in steps of 1.0. Each sample
		// is {x, h, i}, with i added to the base curve.
		x = xNew[0] + epsilon1;
		do {
			topI = wing.getBottom().valueAt(x);			// base of body
			
			y = topI + iCurve.evaluate(x) * wing.getThicknessAt(x);
			y1 = hCurve.evaluate(x) * wing.getOutline().valueAt(x);
			
			squarePointList.add( new double[] { x, y1, y} );
			x += 1.0;
		} while (!(x > end - epsilon));

		return(squarePointList);
	}

	/**
	 * Same sampling as sampleContourPoints, but it takes the h and i ratios from each curve's
	 * anchor instead of from the contours. bezierCurves must be indexed like the slices.
	 */
	public static List<double[]> samplePointsFrom(List<CubicBezier> bezierCurves, Board wing) {
			double epsilon1 = .0001;
			double epsilon = .0001;
			double end = wing.getLength();
			List<double[]> squarePointList = new ArrayList<double[]>(200);
			
			Interpolant hCurve;
			Interpolant iCurve;
			
			// Build new coords so our i values align with y, and h values align with x
			
			int n = wing.getSlices().size();
			double[] xNew = new double[n];
			double[] hValues = new double[n];
			double[] iValues = new double[n];
			double y;

			double currentX, scaleX, scaleY;
			double h;
			
				
			for (int j=1; j<n; j++) {
				currentX = wing.getSlices().get(j).getX2();		// 2 == Z
				xNew[j] = currentX;
				scaleX = wing.getOutline().valueAt(currentX);
				scaleY = wing.getThicknessAt(currentX);
				if ( scaleX!=0 && scaleY!=0 ) {
					
					
					h = bezierCurves.get(j).getAnchor().getX() / scaleX;
					y = bezierCurves.get(j).getAnchor().getY() / scaleY;
					hValues[j] = h;
					iValues[j] = y;
				}
				else {
					hValues[j] = hValues[j-1];
					iValues[j] = iValues[j-1];
				}
			}
			currentX = xNew[0];
			scaleX = wing.getOutline().valueAt(currentX);
			scaleY = wing.getThicknessAt(currentX);
			if (scaleX != 0 && scaleY != 0) {
				hValues[0] = bezierCurves.get(0).getAnchor().getX() / scaleX;
				iValues[0] = bezierCurves.get(0).getAnchor().getY() / scaleY;
			} else {
				hValues[0] = hValues[1];
				iValues[0] = iValues[1];
			}
			hValues[0] = hValues[1];
			iValues[0] = iValues[1];
			hValues[n-1] = hValues[n-2];
			iValues[n-1] = iValues[n-2];
			hCurve = new PolySpline(xNew, hValues);
			iCurve = new PolySpline(xNew, iValues);

			double x1,x2,y1;

			x1 = xNew[0] + epsilon1;
			do {
				x2 = wing.getBottom().valueAt(x1);			// base of body
				
				y = x2 + iCurve.evaluate(x1) * wing.getThicknessAt(x1);
				y1 = hCurve.evaluate(x1) * wing.getOutline().valueAt(x1);
				
				squarePointList.add( new double[] { x1, y1, y} );
				x1 += 1.0;
			} while (!(x1 > end - epsilon));

			return(squarePointList);
		}

	

	
		/**
		 * Step cost between two arc points: 30% the distance with the rotated-offset terms added
		 * in, 70% the pure surface distance. The h change is halved and scaled by width, and the i
		 * change is scaled by thickness, so the same step counts equally on wide and narrow
		 * slices.
		 */
		private double segmentCost(double[] p1, double[] p2, double xScale, double yScale) {
			double zp1 = p1[2];
			double zp2 = p2[2];
			double yp1 = p1[3];
			double yp2 = p2[3];
			
			double dz = (zp2 - zp1) / xScale * .5 * wing.getHorizontalWeight();
			double dy = (yp2 - yp1) / yScale * wing.getVerticalWeight();
			double dx = dz + p2[0] - p1[0];
			double dw = dy + p2[1] - p1[1];
			return 0.3 * Math.sqrt(dx * dx + dw * dw) + 0.7 * Math.sqrt(dz*dz + dy*dy);
		}
		
		private List sampleSlice(Slice slice, double xScale, double yScale) {

			
			double maxSegmentLength = slice.getHeight() / 1000.0;
			double upperSegmentLength = 2.0 * maxSegmentLength;
			
			ArrayList squarePointList = new ArrayList<double[]>();
				int n = slice.getPoints().size();
				double[] prvPnt = null;
				slice.update();
				
				for (int i=0; i<n-1; i++) {
					double[] zCurve = slice.getHCurve(i);
					double[] yCurve = slice.getICurve(i);
					double[] zCurvature = slice.getHCurvature(i);
					double[] yCurvature = slice.getICurvature(i);
					double[] nv;
					
					// Between two curve pieces, the jump in normal direction is filled with
					// rotated copies of the last point, about 20 steps per PI/samplesPerContour of
					// turn. h and i are held fixed across the fill.
					if (i>0) {
						
						// start of a new segment: fill the turn from the last point with arc points
						nv = normalAt(0.0, zCurvature, yCurvature);
						
						double[] lastPoint = (double[])squarePointList.get(squarePointList.size()-1);
						double theta = safeAcos( (nv[0] * lastPoint[0] + nv[1] * lastPoint[1])/radius );  
						
						if (theta != 0) {
							int numSteps = (int)(theta * samplesPerContour / Math.PI) * 20;			
							
							double inc = theta / numSteps;
							double nv2_i = lastPoint[0];
							double nv2_j = lastPoint[1];
							double cos = Math.cos(inc);
							double sin = Math.sin(inc);
						
							
							for (int j=1; j<numSteps; j++) {
								double ti =cos*nv2_i - sin*nv2_j;			
								double tj = sin*nv2_i + cos*nv2_j;
								nv2_i = ti;
								nv2_j = tj;
								squarePointList.add( new double [] { nv2_i, nv2_j, lastPoint[2], lastPoint[3] } );
							}
						}
						
					}
					
					
					
					nv = normalAt(0.0, zCurvature, yCurvature);
					squarePointList.add( new double[] {  
							radius * nv[0], 
							radius * nv[1],
							CubicBezier.evaluatePolynomial(0.0, zCurve),
							CubicBezier.evaluatePolynomial(0.0, yCurve)} );
					
					// bisection between test_left and rightEnd for the next point
					double leftEnd = 0.0;
					double test_left = 0.0;
					double rightEnd = 1.0;
					while (leftEnd < 0.999999999999) {
						
						// Once the right end reaches 1, the curve end is appended as soon as it is
						// within maxSegmentLength, which closes the piece.
						if (rightEnd > 0.999999999999) {
							
							nv = normalAt(1.0, zCurvature, yCurvature);
							
							double[] trialEndPoint1 = new double[] {  
									radius * nv[0], 
									radius * nv[1],
									CubicBezier.evaluatePolynomial(1.0, zCurve),
									CubicBezier.evaluatePolynomial(1.0, yCurve)};

							if (segmentCost( trialEndPoint1, (double[])squarePointList.get(squarePointList.size()-1), xScale, yScale) < maxSegmentLength) {
								squarePointList.add(trialEndPoint1);
								break;
							} 
							
						}
						
						double test_right = test_left + (rightEnd - test_left) / 2.0;
						
						nv = normalAt(test_right, zCurvature, yCurvature);
						
						double[] tryArcEndPoint = new double[] {  
								radius * nv[0], 
								radius * nv[1],
								CubicBezier.evaluatePolynomial(test_right, zCurve),
								CubicBezier.evaluatePolynomial(test_right, yCurve)};
						
						double trialEndPointCost = segmentCost( tryArcEndPoint, (double[])squarePointList.get(squarePointList.size()-1), xScale, yScale );
						
						if (trialEndPointCost < maxSegmentLength) {
							test_left = test_right;
							leftEnd = test_right;
							continue;
						}
						
						if (trialEndPointCost > upperSegmentLength) {
							rightEnd = test_right;
							continue;
						}
						
						squarePointList.add(tryArcEndPoint);
						leftEnd = test_right;
						test_left = test_right;
						rightEnd = 1.0;
					}
					
				}

			return squarePointList;
		}
	
		/**
		 * The unit normal is the curvature vector (z, y) turned to (y, -z). Where the curvature is
		 * zero, the derivative is tried instead.
		 */
		private double[] normalAt(double x, double[] zCurvature, double[] yCurvature) {
			double nz = CubicBezier.evaluatePolynomial(x, zCurvature);
			double ny =  CubicBezier.evaluatePolynomial(x, yCurvature);
			double magnitude = Math.sqrt(nz*nz + ny*ny);
			if (magnitude != 0) {
				double nor_i = ny/magnitude;
				double nor_j = -nz/magnitude;
				return new double[]{nor_i, nor_j};
			} else if (ArcBuilder.isZero(zCurvature) && ArcBuilder.isZero(yCurvature)) {
				// both polynomials are zero everywhere: no normal can be found
				return new double[]{0, 0};
			} else {
				return(normalAt(x, CubicBezier.derivative(zCurvature),  CubicBezier.derivative(yCurvature)));
			}
			
		}


	
	private Contour makeDefaultContour(Slice slice) {
		return buildPlainContour(slice, getTopAngles(), getTopCounts());
	}

	/*
	 * Produce the bottom surface contour from the bottom angles and counts,
	 * walking the arc from its start.
	 */
	public Contour makeBotContour(Slice slice)
			throws ContourException {
		Contour c;
		if (slice.isEmpty()) {
			c =  buildMirrorContour(slice);
			return c;
		}
		
		double[] angles = getBotAngles();
		int[] counts = getBotCounts();

		ShaperApp.logFine("bottom angles=",angles,"counts=",counts);
		
		double x2 = slice.getX2();	// current slice position
		double xScale = wing.getOutline().valueAt(x2);
		
		// Gets a location around circle
		ArcBuilder arc = new ArcBuilder(slice, wing, wing.getOutline().valueAt(x2), wing.getThicknessAt(x2) );
		
		// Get I values way those defining the angles requested
		int[] iArray;
		// With no rail points the arc's own section indexes are used, not the indexes searched by
		// angle.
		if (wing.getBotRailCuts() == 0) {
			iArray  = arc.findTrimIndex();
		} else {
			iArray = arc.locateFromBottom(angles);
		}
		
		List<double[]> contourPoints = arc.getPoints();	// arc points
		
		int n = contourPoints.size();
		int j;
		
		double[] lengths = arc.getLengths();
		double[] length2 = arc.getWeightedLengths();
		
		// Compute length for an angle by summing lengths from last I length to this one
		
		double[] segmentLengths = new double[angles.length];	// segment lengths
		double[] segmentLengths2 = new double[angles.length];	// segment lengths
		double[] deltaLength2 = new double[angles.length];
		int iPrev=0;
		int totalCount = 0;
		
		// Sections are taken forward from index 0. Each length sums the arc lengths after the
		// previous boundary up to and including this one.
		for (int i=0; i<angles.length; i++) {
			int iA = iArray[i];
			segmentLengths[i] = sumRange(lengths, iPrev, iA);
			segmentLengths2[i] = sumRange(length2, iPrev, iA);
			iPrev = iA;
			totalCount += counts[i];
		}
		
		double lengthFromPrev = 0.0;
		double lengthToNext;
		double tempVar;

		//  j   -  index of segment within contour we are working on
		//  i   -  index within even contour we are building
		
		int totalPoints = totalCount;		// +1
		
		// Result set 2 values for tal coord, 2 values for h,i coord
		double[][] contourResult=new double[totalPoints+1][];
		
		// Set up points at ends, zeroth is arc start index (bot)
		j = 0;
		contourResult[0] = contourPoints.get(j);						// preserve end
		int ptIx = 0;								// index into what we are putting result into
		
		for (int iAngle=0; iAngle < counts.length; iAngle++) {
			double deltaLength1 = perSegmentLength(segmentLengths[iAngle], counts[iAngle], xScale);
			// The alternate-length spacing per section is kept and passed on to the Contour. It
			// does not drive the point placement.
			deltaLength2[iAngle] = perSegmentLength(segmentLengths2[iAngle], counts[iAngle], xScale);
			
			for (int i=0; i<counts[iAngle]; i++) {
				ptIx++;		// points to next value in contourResult
				j++;	// contourPoints
				
				while (j<n) {

					lengthToNext = lengthFromPrev + lengths[j];
					
					if (lengthToNext > deltaLength1)
						break;
					lengthFromPrev = lengthToNext;
					j++;
				}
				if (j >= n) {
					ShaperApp.logger.info("This is error 1234.002");
					break;
				}
				tempVar = deltaLength1 - lengthFromPrev;		// delta is position within current length segment
				double fract = tempVar / lengths[j];			// fractional distance along segment
				tempVar = lengths[j] - tempVar;
				lengthFromPrev = tempVar;
				
				t_i_to_h_i_coord(contourResult, contourPoints, ptIx, iAngle, radius, fract, lengthFromPrev, deltaLength1, j,
						lengths);
				
			}
		}
		
		c = new Contour(contourResult, this, 1, deltaLength2, arc);
		
		return c;
	}

	/**
	 * Same as makeBotContour, but on a given arc, with X as the spacing floor in place of the
	 * slice width.
	 */
	public Contour makeBotContourFromSampler(ArcBuilder arc, double X)
			throws ContourException {
		Contour c;
		
		double[] angles = getBotAngles();
		int[] counts = getBotCounts();

		ShaperApp.logFine("bottom angles=",angles,"counts=",counts);
		
		// Get I values way those defining the angles requested
		int[] iArray;
		if (wing.getBotRailCuts() == 0) {
			iArray  = arc.findTrimIndex();
		} else {
			iArray = arc.locateFromBottom(angles);
		}
		
		List<double[]> contourPoints = arc.getPoints();	// arc points
		
		int n = contourPoints.size();
		int j;
		
		double[] lengths = arc.getLengths();
		double[] length2 = arc.getWeightedLengths();
		
		// Compute length for an angle by summing lengths from last I length to this one
		
		double[] segmentLengths = new double[angles.length];	// segment lengths
		double[] segmentLengths2 = new double[angles.length];	// segment lengths
		double[] deltaLength2 = new double[angles.length];
		int iPrev=0;
		int totalCount = 0;
		
		for (int i=0; i<angles.length; i++) {
			int iA = iArray[i];
			segmentLengths[i] = sumRange(lengths, iPrev, iA);
			segmentLengths2[i] = sumRange(length2, iPrev, iA);
			iPrev = iA;
			totalCount += counts[i];
		}
		
		double lengthFromPrev = 0.0;
		double lengthToNext;
		double tempVar;

		//  j   -  index of segment within contour we are working on
		//  i   -  index within even contour we are building
		
		int totalPoints = totalCount;		// +1
		
		// Result set 2 values for tal coord, 2 values for h,i coord
		double[][] contourResult=new double[totalPoints+1][];
		
		// Set up points at ends, zeroth is arc start index (bot)
		j = 0;
		contourResult[0] = contourPoints.get(j);						// preserve end
		int ptIx = 0;								// index into what we are putting result into
		
		for (int iAngle=0; iAngle < counts.length; iAngle++) {
			double deltaLength1 = perSegmentLength(segmentLengths[iAngle], counts[iAngle], X);
			deltaLength2[iAngle] = perSegmentLength(segmentLengths2[iAngle], counts[iAngle], X);
			
			for (int i=0; i<counts[iAngle]; i++) {
				ptIx++;		// points to next value in contourResult
				j++;	// contourPoints
				
				while (j<n) {

					lengthToNext = lengthFromPrev + lengths[j];
					
					if (lengthToNext > deltaLength1)
						break;
					lengthFromPrev = lengthToNext;
					j++;
				}
				if (j >= n) {
					ShaperApp.logger.info("This is error 1234.002");
					break;
				}
				
				tempVar = deltaLength1 - lengthFromPrev;		// delta is position within current length segment
				double fract = tempVar / lengths[j];			// fractional distance along segment
				tempVar = lengths[j] - tempVar;
				lengthFromPrev = tempVar;
				
				t_i_to_h_i_coord(contourResult, contourPoints, ptIx, iAngle, radius, fract, lengthFromPrev, deltaLength1, j,
						lengths);
				
			}
		}
		
		c = new Contour(contourResult, this, 1, deltaLength2, arc);
		
		return c;
	}

	private void t_i_to_h_i_coord(double[][] contourResult, List<double[]> contourPoints, int ptIx, int iAngle, double radius,
			double fract, double lengthFromPrev, double deltaLength1, int j, double[] lengths) throws ContourException {
		double[] h2000_i2048;
		double[] prv_h2000_i2048;
		prv_h2000_i2048 = contourPoints.get(j-1);			// what previous point was 
		h2000_i2048 = contourPoints.get(j);			// what we are working on
		
		contourResult[ptIx] = new double[4];
		
		double theta;		// finding this requires dot product between last value and target
		theta = fract * Contours.safeAcos((h2000_i2048[0] * prv_h2000_i2048[0] + h2000_i2048[1] * prv_h2000_i2048[1])/(radius * radius)) ;  

		double math_cos_theta = Math.cos(theta);
		double math_sin_theta = Math.sin(theta);
		
		// Now 2d rotation computation
		contourResult[ptIx][0] = math_cos_theta * prv_h2000_i2048[0]  + math_sin_theta * prv_h2000_i2048[1];
		contourResult[ptIx][1] = -math_sin_theta * prv_h2000_i2048[0]  + math_cos_theta * prv_h2000_i2048[1];
		contourResult[ptIx][2] = prv_h2000_i2048[2] + fract*(h2000_i2048[2]-prv_h2000_i2048[2]);
		contourResult[ptIx][3] = prv_h2000_i2048[3] + fract*(h2000_i2048[3]-prv_h2000_i2048[3]);
		
		if (lengthFromPrev >= deltaLength1 ) {
			ShaperApp.logger.warning("i is "+iAngle);
			ShaperApp.logger.warning("lengthFromPrev is "+lengthFromPrev);
			ShaperApp.logger.warning("deltaLength is "+deltaLength1);
			ShaperApp.logger.warning("lengths["+j+"] is "+lengths[j]);
			System.err.println("lengthFromPrev >= deltaLength, this should not occur");
			throw new ContourException("makeContour: lengthFromPrev >= deltaLength");
		}
	}


	/**
	 * Spacing between output points for one section. The section length is floored at xScale/100
	 * so a near-zero section never gives a zero step. Example: length 0.5, xScale 20, count 5
	 * gives max(0.5, 0.2) / 5 = 0.1.
	 */
	private double perSegmentLength(double segmentLength1, int count, double xScale) {
		return( Math.max(segmentLength1, xScale/100) / count);
	}
	
	public static void main(String[] args) {
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
