package hui.surf.gcode;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import hui.surf.bezier.Contour;
import hui.surf.bezier.ContourException;
import hui.surf.bezier.Curve;
import hui.surf.bezier.Slice;
import hui.surf.curve.CubicBezier;
import hui.surf.curve.GridPointList;
import hui.surf.curve.Outline;
import hui.surf.editor.EditorConstants.LengthUnit;
import hui.surf.gcode.bezier.BoardCoordException;
import hui.surf.gcode.bezier.StrutException;
import hui.surf.mss.MssSettings;

/**
 * The surfboard model: its three curves (the outline, the bottom rocker and the deck), its cross
 * sections, its fins, the descriptive data saved with it and the machine settings it is cut with.
 *
 * <p>Board coordinates are cm: x runs along the board from the tail (0) to the nose (the length),
 * the outline gives the half width at x and the bottom and deck curves give heights at x.
 * Angles are degrees and speeds are whole numbers. Everything that follows from the curves and
 * slices (width, thickness, rockers, lengths over the curve, volume ...) is computed from them
 * when asked for.
 */
public class Board implements Serializable, Cloneable
{
	private static final long	serialVersionUID	= 1L;

	/** Upper bound of the bottom rail angle, degrees. */
	public static final double	MAX_RAIL_ANGLE		= 140.0;

	/** The range of the top rail (shoulder) angle, degrees. */
	private static final double	MIN_TOP_RAIL_ANGLE	= 35.0, MAX_TOP_RAIL_ANGLE = 140.0;

	/** The top rail angle must exceed the rail start angle by this much, degrees. */
	private static final double	RAIL_ANGLE_GAP		= 10.0;

	/** The range of the angel wing distance, cm. */
	private static final double	MIN_WING_DISTANCE	= 3.0, MAX_WING_DISTANCE = 30.0;

	/** One foot in cm. */
	private static final double	CM_PER_FOOT			= 30.48;

	/** Litres in one can of beer. */
	private static final double	LITRES_PER_BEER		= 0.355;

	/** Stations used to sample the curves along the board. */
	private static final int	SAMPLES				= 400;

	// geometry ======================================================

	/** the board length */
	private double				length				= 183.0;

	/** the half width at x */
	private Curve				outline;

	/** the bottom height at x */
	private Curve				bottom;

	/** the deck height at x */
	private Curve				deck;

	/** the cross sections, sorted by x */
	private List<Slice>			slices				= new ArrayList<Slice>();

	/** the fins */
	private FinSet				fins				= new FinSet();

	/** the fin type name */
	private String				finType				= "";

	// placement in the blank =========================================

	/** {x, y, z} of the board's tail in the blank */
	private double[]			position			= new double[3];

	/** the pitch of the board in the blank, radians */
	private double				rotation;

	/** the blank this board is cut from */
	private Board				otherBoard;

	/** the board cut after this one from the same blank */
	private Board				tailBoard;

	/** the board shown behind this one for comparison */
	private Board				ghostBoard;

	/** the x offset of the board in the blank */
	private double				offset;

	// descriptive data ===============================================

	private String				name				= "";
	private String				author				= "";
	private String				rider				= "";
	private String				description			= "";
	private String				modelName			= "";
	private String				comments			= "";
	private String				version				= "V4.4";
	private String				machineVersion		= "";
	private String				checksum			= "";
	private String				modelKey;
	private int					securityLevel;
	private int					akuBirdBoardId;
	private int					akuBirdModelId;
	private long				akuBirdLastUpdate;
	private LengthUnit			currentUnits		= LengthUnit.FT;
	private boolean				showOriginalBoard;

	// machine settings ===============================================

	private String				blankFile			= "";
	private String				machineFolder		= "c:\\machine";
	private String				controllerName		= "";
	private int					topCuts				= 14;
	private int					bottomCuts			= 14;
	private int					railCuts;
	private int					topShoulderCuts		= 6;
	private int					botRailCuts;
	private double				cutterDiameter		= 28.0;
	private double				cutterThickness		= 0.01;
	private double				blankPivot;
	private double				boardPivot;
	private double				sinPivot;
	private double				maxAngle;
	private double				noseMargin;
	private double				tailMargin;
	private double				noseLength;
	private double				tailLength;
	private double				deltaXNose;
	private double				deltaXTail;
	private double				deltaXMiddle;
	private int					toTailSpeed			= 200;
	private int					stringerSpeed		= 20;
	private int					stringerSpeedBot	= 20;
	private int					regularSpeed		= 300;
	private int					railSpeed			= 200;
	private double				topShoulderAngle	= 90.0;
	private double				botRailAngle		= 85.0;
	private double				railStartAngle		= 25.0;
	private double				safetyAngle			= 110.0;
	private double[]			firstStrut			= { 0.0, 0.0, 40.0 };
	private double[]			secondStrut			= { 60.0, 0.0, 40.0 };
	private double[]			homePosition		= { 0.0, 0.0, 59.8 };
	private double[]			tailStop			= { 10.0, 0.0, 0.0 };
	private double[]			boardInBlank		= new double[3];
	private boolean				noseAngelWings		= true;
	private boolean				tailAngelWings		= true;
	private double				angelWingAngle		= 70.0;
	private double				angelWingDistance	= 15.0;
	private double				maxWingX;
	private double				firstActuatorX		= -1.0;
	private double				secondActuatorX		= -1.0;
	private double				thirdActuatorX		= -1.0;
	private boolean				doubleCutStringer;
	private double				dblCutTopY;
	private double				dblCutTopZ;
	private double				dblCutBotY;
	private double				dblCutBotZ;
	private double				botStringerExtraZ;
	private double				topStringerExtraZ;
	private double				machineLength		= 300.0;
	private boolean				hardRailNose;
	private boolean				noseEnabled			= true;
	private boolean				tailEnabled			= true;
	private boolean				topFirst			= true;
	private double				clearance;
	private MssSettings			settings			= new MssSettings();
	private Notch				notch				= new Notch();

	// tool path parameters: 0 leaves the writer's own default ===========

	private double				safetyGap;
	private int					feedDepth;
	private int					cutPassLimit;
	private int					fineStep;
	private int					feedSpeed;
	private double				topAngle;
	private double				bottomAngle;
	private int					slowSpeed;
	private int					fastSpeed;
	private int					plungeSpeed;
	private int					leadSpeed;
	private double				topCutOffset;
	private double				bottomCutOffset;
	private int					doubleCutReturnSpeed;
	private double				horizontalWeight	= 1.0;
	private double				verticalWeight		= 1.0;
	private double				axisOffset;
	private int					topRows;
	private int					bottomRows;
	private int					bottomCols;
	private int					topCols;
	private double				rampAngle;
	private int					sideFeed;
	private int					bottomFeed;
	private int					plungeFeed;
	private int					topFeed;
	private double				layerDepth;
	private double				spanFactor;
	private double				xOffset;
	private double				midRailAngle;
	private double				endLength;
	private double				startLength;
	private double				endStep;
	private double				startStep;
	private double				midStep;
	private int					shoulderFeed;
	private int					botFeed;
	private int					safeFeed;
	private double[]			railStart			= new double[3];
	private double[]			railEnd				= new double[3];
	private double				railTolerance;
	private double				shoulderTolerance;
	private double				topCenterAngle		= 12.0;
	private int					curveSteps			= 30;
	private double				tabThickness;
	private double				tabHeight;
	private double[]			midPoint			= new double[3];
	private double				slopeFactor;
	private double				actuatorX;
	private double				railX;
	private double				railZ;
	private int					awSpeed;
	private int					bottomRailStart;
	private int					topSpeed;
	private int					bottomSpeed;

	// values the cutting writers and importers read as fields ===========

	/** {x, y, z} of the machine base; null leaves the writer's device height */
	public double[]				machineBase;

	/** {x, y, z} of the tool; null leaves the writer's tool height */
	public double[]				toolPosition;

	/** {x, y, z} of the stock; null leaves the writer's work height */
	public double[]				stock;

	/** {x, y, z} of the board top; null leaves the writer's top height */
	public double[]				boardTop;

	/** the length of the foam block */
	public double				blockLength;

	/** the span cut past the tail */
	public double				tailSpan;

	/** the angle of the rail line, radians */
	public double				railAngle;

	/** the machine the board was set up on (Shape3d files) */
	public String				machineName;
	public double[]				machineOrigin;
	public double[]				machineSize;
	public double[]				machineMin;
	public double[]				machineMax;

	/** the grid spacing (Shape3d files) */
	public double				grid;

	/** the extra length values of a Shape3d length line */
	public double				sideA, sideB;

	/** the Shape3d header name */
	public String				shapeName;

	/** the type text of a surface file header */
	public String				TYPE;

	/** the view point set by the importers */
	public double[]				viewPoint;

	/** the mirrored and smoothed flags of the importers */
	public boolean				mirrored, smoothed;

	/** the counts and spacings a DXF import sets up */
	public int					finCount, sliceCount, gridCount, markerCount, pointCount;
	public double				railLength, tailWidth, markerSpacing;

	/** whether the machine view shows the board in 3-D */
	private transient boolean	threeDMode;

	// transient state ==================================================

	/** the model that holds this board while it is edited */
	private transient BoardModel	model;

	/** the nose and tail halves of the bottom while they are edited */
	private transient Curve		noseHalf, tailHalf;

	/** slice rebuilds in progress */
	private transient int		busyCount;

	/** slices that failed the last contour check */
	private transient List<Slice>	errorSlices;

	/** the points ({slice, {y, z}}) that failed the last contour check */
	private transient List<Object[]>	errorPoints;

	/**
	 * Creates a board of 6'0" with a plain outline, rocker and deck and one slice at its middle.
	 */
	public Board()
	{
		// The default nodes lie at fractions of the length, so the shape follows the length. 183
		// cm is 6'0".
		double l = length;
		List<CubicBezier> o = new ArrayList<CubicBezier>();
		o.add(new CubicBezier(0.0, 0.0, 0.0, 0.0, 0.0, 10.0, false, false));
		o.add(new CubicBezier(0.45 * l, 25.0, 0.25 * l, 25.0, 0.65 * l, 25.0, true, false));
		o.add(new CubicBezier(l, 0.0, l, 14.0, l, 0.0, false, false));
		outline = new Curve(l, o, Outline.VIEW_OUTLINE);

		List<CubicBezier> b = new ArrayList<CubicBezier>();
		b.add(new CubicBezier(0.0, 6.0, 0.0, 6.0, 0.15 * l, 1.5, false, false));
		b.add(new CubicBezier(0.42 * l, 0.0, 0.25 * l, 0.0, 0.6 * l, 0.0, true, false));
		b.add(new CubicBezier(l, 13.0, 0.85 * l, 3.0, l, 13.0, false, false));
		bottom = new Curve(l, b, Outline.VIEW_PROFILE);

		List<CubicBezier> d = new ArrayList<CubicBezier>();
		d.add(new CubicBezier(0.0, 8.5, 0.0, 8.5, 0.2 * l, 6.8, false, false));
		d.add(new CubicBezier(0.45 * l, 6.4, 0.3 * l, 6.4, 0.62 * l, 6.4, true, false));
		d.add(new CubicBezier(l, 15.0, 0.85 * l, 8.5, l, 15.0, false, false));
		deck = new Curve(l, d, Outline.VIEW_PROFILE);

		// The middle slice is sized from the width and thickness at half the length, so the three
		// curves must exist first.
		double x = l / 2.0;
		double hw = getSpanAt(x);
		double t = getThicknessAt(x);
		List<CubicBezier> s = new ArrayList<CubicBezier>();
		s.add(new CubicBezier(0.0, 0.0, 0.0, 0.0, hw / 3.0, 0.0, true, false));
		s.add(new CubicBezier(hw, 0.3 * t, hw, 0.1 * t, hw, 0.5 * t, true, false));
		s.add(new CubicBezier(0.0, t, 0.6 * hw, t, 0.0, t, true, false));
		// Tip slices at the tail and at the nose bound the list; the PDF export's inner slice
		// pages skip exactly these two.
		slices.add(Slice.createInitial(0.0));
		slices.add(new Slice(x, s));
		slices.add(Slice.createInitial(l));
		// Sorts the slices and fits them to the curves before the board is used.
		recalculate();
	}

	// curves ==========================================================

	/**
	 * @return the outline: the half width at x
	 */
	public Curve getOutline()
	{
		return outline;
	}

	/**
	 * @param c the new outline
	 */
	public void setOutline(Curve c)
	{
		outline = c;
	}

	/**
	 * @return the bottom (rocker) curve: the bottom height at x
	 */
	public Curve getBottom()
	{
		return bottom;
	}

	/**
	 * @param c the new bottom curve
	 */
	public void setBottom(Curve c)
	{
		bottom = c;
		// The cached halves were cut from the old bottom. Dropping them makes getNose and getTail
		// split the new one.
		noseHalf = tailHalf = null;
	}

	/**
	 * @return the deck curve: the deck height at x
	 */
	public Curve getDeck()
	{
		return deck;
	}

	/**
	 * @param c the new deck curve
	 */
	public void setDeck(Curve c)
	{
		deck = c;
	}

	/**
	 * The nose half of the bottom, from its lowest node to the nose, for editing. Edits reach the
	 * bottom through {@link #setOutlines}.
	 * @return the live nose half
	 */
	public Curve getNose()
	{
		if (noseHalf == null)
			splitBottom();
		return noseHalf;
	}

	/**
	 * The tail half of the bottom, from the tail to its lowest node, for editing.
	 * @return the live tail half
	 */
	public Curve getTail()
	{
		if (tailHalf == null)
			splitBottom();
		return tailHalf;
	}

	/**
	 * Splits the bottom at its lowest node into the nose and tail halves.
	 */
	private void splitBottom()
	{
		List<CubicBezier> nodes = bottom.getPoints();
		// Ties keep the first lowest node, the one nearest the tail.
		int k = 0;
		for (int i = 1; i < nodes.size(); i++)
			if (nodes.get(i).getAnchor().getY() < nodes.get(k).getAnchor().getY())
				k = i;
		List<CubicBezier> tail = new ArrayList<CubicBezier>();
		List<CubicBezier> nose = new ArrayList<CubicBezier>();
		// The lowest node is copied into both halves, so each half ends or starts on the joint.
		// Copies keep edits off the bottom until setOutlines.
		for (int i = 0; i <= k; i++)
			tail.add((CubicBezier) nodes.get(i).clone());
		for (int i = k; i < nodes.size(); i++)
			nose.add((CubicBezier) nodes.get(i).clone());
		tailHalf = new Curve(length, tail, bottom.getType());
		noseHalf = new Curve(length, nose, bottom.getType());
		// The nose flag is how setOutlines later tells the halves apart.
		noseHalf.setNoseSide(true);
	}

	/**
	 * Stores the edited nose and tail halves back into the bottom. The node where they meet takes
	 * its anchor and incoming handle from the tail half and its outgoing handle from the nose half.
	 * @param active the half being edited
	 * @param inactive the other half
	 */
	public void setOutlines(Outline active, Outline inactive)
	{
		// The halves are told apart by the nose flag, so they may be passed in either order.
		Curve nose = ((Curve) active).isNoseSide() ? (Curve) active : (Curve) inactive;
		Curve tail = nose == active ? (Curve) inactive : (Curve) active;
		List<CubicBezier> nodes = new ArrayList<CubicBezier>();
		List<CubicBezier> t = tail.getPoints();
		List<CubicBezier> n = nose.getPoints();
		// The result is the tail's nodes except its last, then the joint, then the nose's nodes
		// after its first, so the shared node appears once. A tail of 3 nodes and a nose of 4 give
		// 6 nodes.
		for (int i = 0; i < t.size() - 1; i++)
			nodes.add((CubicBezier) t.get(i).clone());
		CubicBezier joint = (CubicBezier) t.get(t.size() - 1).clone();
		joint.setSecondHandle(n.get(0).getSecondHandleCopy());
		nodes.add(joint);
		for (int i = 1; i < n.size(); i++)
			nodes.add((CubicBezier) n.get(i).clone());
		// The bottom is rebuilt in place. The halves are not dropped, since they are the curves
		// being edited.
		bottom.setPoints(nodes);
		recalculate();
	}

	/**
	 * The thickness along the board as a curve through samples of deck less bottom.
	 * @return the thickness curve
	 */
	public Curve getThicknessCurve()
	{
		// 41 nodes over 40 spans.
		int n = 40;
		double step = length / n;
		List<CubicBezier> nodes = new ArrayList<CubicBezier>(n + 1);
		for (int i = 0; i <= n; i++)
		{
			double x = i * step;
			double y = getThicknessAt(x);
			// Central difference over ±0.01 cm, clamped to the board, so at the ends it is
			// one-sided: at x = 0 it spans 0 to 0.01.
			double dy = (getThicknessAt(Math.min(length, x + 0.01)) - getThicknessAt(Math.max(0.0, x - 0.01)))
					/ (Math.min(length, x + 0.01) - Math.max(0.0, x - 0.01));
			// Handles a third of a span away along the slope make each span meet the sampled value
			// and slope at both of its nodes.
			double h = step / 3.0;
			nodes.add(new CubicBezier(x, y, x - h, y - h * dy, x + h, y + h * dy, true, false));
		}
		return new Curve(length, nodes, Outline.VIEW_PROFILE);
	}

	/**
	 * The distance from the bottom up to the centre of a cutter of the board's diameter that
	 * touches the bottom at x, as a curve along the board.
	 * @return the cutter offset curve
	 */
	public Curve getOffsetCurve()
	{
		double r = cutterDiameter / 2.0;
		int n = 40;
		double step = length / n;
		List<CubicBezier> nodes = new ArrayList<CubicBezier>(n + 1);
		for (int i = 0; i <= n; i++)
		{
			double x = i * step;
			double s = bottom.getSlope(x);
			// r·√(1 + s²) is r divided by the cosine of the bottom's angle, because the vertical
			// distance to the centre of a circle touching a sloped line grows with the slope. With
			// r = 14 and slope 0.1 this gives about 14.07.
			double y = r * Math.sqrt(1.0 + s * s);
			double h = step / 3.0;
			// The handles are flat, so the curve matches the samples only at the nodes.
			nodes.add(new CubicBezier(x, y, x - h, y, x + h, y, true, false));
		}
		return new Curve(length, nodes, Outline.VIEW_PROFILE);
	}

	/**
	 * The rail line: at each station, the widest point of the cross section.
	 * @return the rail
	 */
	public Rail getRail()
	{
		double[][] points = new double[SAMPLES + 1][];
		for (int i = 0; i <= SAMPLES; i++)
		{
			// 401 stations, both ends included.
			double x = length * i / SAMPLES;
			// y is the half width at the station. z is the bottom plus the rail fraction of the
			// thickness.
			points[i] = new double[] { x, getSpanAt(x), getBottomAt(x) + getRailFraction(x) * getThicknessAt(x) };
		}
		return new Rail(points);
	}

	/**
	 * The height of the widest point of the cross section at x as a fraction of the thickness,
	 * interpolated between the slices around x.
	 */
	private double getRailFraction(double x)
	{
		Slice before = null, after = null;
		for (Slice s : slices)
		{
			// Slices with no extent are skipped, so they never pull the interpolation.
			if (railFraction(s) < 0)
				continue;
			if (s.getX2() <= x)
				before = s;
			else if (after == null)
				after = s;
		}
		// With no usable slice the rail sits at 0.3 of the thickness.
		if (before == null && after == null)
			return 0.3;
		if (before == null)
			return railFraction(after);
		if (after == null)
			return railFraction(before);
		// before lies at or behind x and after strictly past it, so the divisor is never 0.
		// Example: 0.2 at 50 cm and 0.4 at 100 cm give 0.3 at 75 cm. This relies on the list being
		// sorted, which recalculate keeps.
		double w = (x - before.getX2()) / (after.getX2() - before.getX2());
		return (1 - w) * railFraction(before) + w * railFraction(after);
	}

	/**
	 * @return the height of the slice's widest anchor over its highest one, or -1 for a slice with
	 *         no extent
	 */
	private static double railFraction(Slice s)
	{
		List<CubicBezier> pts = s.getPoints();
		// Starting at 0 means anchors at x ≤ 0 never count as the widest. Ties keep the first
		// widest anchor.
		double maxX = 0.0, yAtMax = 0.0, maxY = 0.0;
		for (CubicBezier p : pts)
		{
			if (p.getAnchor().getX() > maxX)
			{
				maxX = p.getAnchor().getX();
				yAtMax = p.getAnchor().getY();
			}
			maxY = Math.max(maxY, p.getAnchor().getY());
		}
		if (maxX <= 0.0 || maxY <= 0.0)
			return -1.0;
		// For example, a widest anchor at height 3 in a slice 8 high gives 0.375.
		return yAtMax / maxY;
	}

	// sampling ========================================================

	/**
	 * @param x station, cm from the tail
	 * @return the half width at x
	 */
	public double getSpanAt(double x)
	{
		return outline.valueAt(x);
	}

	/**
	 * @param x station, cm from the tail
	 * @return the full width at x
	 */
	public double getWidthAt(double x)
	{
		return 2.0 * getSpanAt(x);
	}

	/**
	 * @param x station, cm from the tail
	 * @return the bottom height at x
	 */
	public double getBottomAt(double x)
	{
		return bottom.valueAt(x);
	}

	/**
	 * @param x station, cm from the tail
	 * @return the deck height at x
	 */
	public double getTopAt(double x)
	{
		return deck.valueAt(x);
	}

	/**
	 * @param x station, cm from the tail
	 * @return the deck less the bottom at x
	 */
	public double getThicknessAt(double x)
	{
		return getTopAt(x) - getBottomAt(x);
	}

	/**
	 * The station where the length measured along the bottom from the tail reaches s.
	 * @param s length over the curve, cm
	 * @return the station x
	 */
	public double getXAtCurveLength(double s)
	{
		// A length of 0 or less is the tail.
		if (s <= 0.0)
			return 0.0;
		double step = length / SAMPLES;
		double done = 0.0;
		double z0 = getBottomAt(0.0);
		for (int i = 1; i <= SAMPLES; i++)
		{
			double x = i * step;
			double z1 = getBottomAt(x);
			// Each step is measured as a straight chord; 400 of them approximate the bottom.
			double ds = Math.hypot(step, z1 - z0);
			// Interpolates inside the step where the sum passes s. With done 10, ds 2 and s 11,
			// the result is half a step back from x.
			if (done + ds >= s)
				return x - step + step * (s - done) / ds;
			done += ds;
			z0 = z1;
		}
		// A length past the whole bottom gives the nose.
		return length;
	}

	/**
	 * The x position of board station x in the blank, after the board is placed and turned.
	 * @param x station, cm from the tail
	 * @return the blank x
	 */
	public double getProjectedX(double x)
	{
		return place(x, getBottomAt(x))[0];
	}

	/**
	 * The cross section at x, interpolated between the slices around it.
	 * @param x station, cm from the tail
	 * @return a slice at x
	 */
	public Slice getSegment(double x)
	{
		Slice before = null, after = null;
		for (Slice s : slices)
		{
			// An exact station, compared as doubles, returns a copy of that slice rather than an
			// interpolation.
			if (s.getX2() == x)
				return (Slice) s.clone();
			if (s.getX2() < x)
				before = s;
			else if (after == null)
				after = s;
		}
		// Past the first or last slice, the nearest end slice is copied and moved to x. At least
		// one slice is needed.
		if (before == null || after == null)
		{
			Slice edge = (Slice) (before == null ? after : before).clone();
			edge.setX(x);
			return edge;
		}
		return Slice.interpolate(before, after, Slice.createInterpolation(before, after, this, x), this, x);
	}

	// dimensions ======================================================

	/**
	 * @return the board length, cm
	 */
	public double getLength()
	{
		return length;
	}

	/**
	 * @return the length measured along the bottom, cm
	 */
	public double getCurveLength()
	{
		// Same chords as getXAtCurveLength. A flat bottom measures exactly the length.
		double step = length / SAMPLES;
		double s = 0.0;
		double z0 = getBottomAt(0.0);
		for (int i = 1; i <= SAMPLES; i++)
		{
			double z1 = getBottomAt(i * step);
			s += Math.hypot(step, z1 - z0);
			z0 = z1;
		}
		return s;
	}

	/**
	 * Sets the length by stretching the curves along x.
	 * @param newLength the new length, cm
	 * @param moveSlices true to move the slices with the stretch, false to keep them where they
	 *        are
	 * @return false, with nothing changed, when a kept slice would lie past the new nose
	 */
	public boolean setLength(double newLength, boolean moveSlices)
	{
		// Zero and negative lengths are refused before anything changes.
		if (newLength <= 0.0)
			return false;
		// Only the slices that stay put are checked. The nose slice is left out because it moves
		// to the new length anyway.
		if (!moveSlices)
			for (int i = 0; i < slices.size() - 1; i++)
				if (slices.get(i).getX2() >= newLength)
					return false;
		// For example, going from 183 to 200 cm gives f ≈ 1.093.
		double f = newLength / length;
		scaleAlong(outline, f);
		scaleAlong(bottom, f);
		scaleAlong(deck, f);
		for (int i = 0; i < slices.size(); i++)
		{
			Slice s = slices.get(i);
			// The last slice always moves: with moveSlices it scales like the others, and without
			// it it goes exactly to the new length.
			if (moveSlices || i == slices.size() - 1)
				s.setX(i == slices.size() - 1 && !moveSlices ? newLength : s.getX2() * f);
		}
		// The length is set after the stretch and before withLength, which rebuilds a curve only
		// when its length differs from this one.
		length = newLength;
		outline = withLength(outline);
		bottom = withLength(bottom);
		deck = withLength(deck);
		// Halves cut before the stretch no longer match the bottom.
		noseHalf = tailHalf = null;
		recalculate();
		return true;
	}

	/**
	 * Sets the length over the bottom curve by stretching the curves along x.
	 * @param newCurveLength the new length over the curve, cm
	 * @param moveSlices as for {@link #setLength(double, boolean)}
	 * @return false, with nothing changed, when the length cannot be set
	 */
	public boolean setLengthOverCurve(double newCurveLength, boolean moveSlices)
	{
		double flat = length;
		// Up to 20 rounds. Rocker makes the curve length grow more slowly than the flat length, so
		// the target is approached step by step.
		for (int i = 0; i < 20; i++)
		{
			double s = getCurveLength();
			if (Math.abs(s - newCurveLength) < 1e-6)
				return true;
			// For example, 190 measured over 183 flat with a target of 200 makes the next flat
			// length 183 × 200 / 190 ≈ 192.6.
			flat = length * newCurveLength / s;
			if (!setLength(flat, moveSlices))
				return false;
		}
		// After 20 rounds the last length stands.
		return true;
	}

	/**
	 * Fits the curves to a length and a length over the bottom: they are stretched along x to the
	 * length, then the rocker is scaled until the bottom measures the length over the curve.
	 * @param newLength the length, cm
	 * @param newCurveLength the length over the bottom, cm
	 */
	public void setScaling(double newLength, double newCurveLength)
	{
		// The stretch comes first; the rocker search below measures the stretched bottom.
		if (Math.abs(newLength - length) > 1e-9)
			setLength(newLength, true);
		// A curve length below the flat length cannot be reached by scaling the rocker, so it is
		// left alone. So is one already met within 1e-6.
		if (newCurveLength < newLength || Math.abs(getCurveLength() - newCurveLength) < 1e-6)
			return;
		double lo = 0.0, hi = 1.0;
		// hi doubles until it reaches the target, stopping at 64 times the rocker.
		while (curveLengthWithRocker(hi) < newCurveLength && hi < 64.0)
			hi *= 2.0;
		// 50 halvings narrow the factor to (hi − lo) / 2^50.
		for (int i = 0; i < 50; i++)
		{
			double mid = (lo + hi) / 2.0;
			if (curveLengthWithRocker(mid) < newCurveLength)
				lo = mid;
			else
				hi = mid;
		}
		double f = (lo + hi) / 2.0;
		// The same factor is applied to both halves, about the lowest point.
		scaleRocker(f, true);
		scaleRocker(f, false);
	}

	/**
	 * @return the length over the bottom if the rocker were scaled by f at both ends
	 */
	private double curveLengthWithRocker(double f)
	{
		// f = 1 measures the bottom as it is. f = 0 gives a flat line at the lowest height, which
		// measures exactly the length.
		double low = getBottomAt(computeZero());
		double step = length / SAMPLES;
		double s = 0.0;
		double z0 = low + f * (getBottomAt(0.0) - low);
		for (int i = 1; i <= SAMPLES; i++)
		{
			double z1 = low + f * (getBottomAt(i * step) - low);
			s += Math.hypot(step, z1 - z0);
			z0 = z1;
		}
		return s;
	}

	/**
	 * @return the largest width, cm
	 */
	public double getWidth()
	{
		double w = 0.0;
		// The largest of 401 samples.
		for (int i = 0; i <= SAMPLES; i++)
			w = Math.max(w, getWidthAt(length * i / SAMPLES));
		return w;
	}

	/**
	 * Scales the outline across so that the largest width becomes w.
	 * @param w the new width, cm
	 */
	public void setWidth(double w)
	{
		double old = getWidth();
		// Refused for w ≤ 0 and for a board with no width, which would divide by 0.
		if (w <= 0.0 || old <= 0.0)
			return;
		// Only y is scaled, so stations stay put. Going from 50 to 55 cm multiplies every half
		// width by 1.1.
		for (CubicBezier p : outline.getPoints())
			p.scale(1.0, w / old);
		outline.refresh();
		recalculate();
	}

	/**
	 * @return the largest thickness, cm
	 */
	public double getThickness()
	{
		double t = 0.0;
		for (int i = 0; i <= SAMPLES; i++)
			t = Math.max(t, getThicknessAt(length * i / SAMPLES));
		return t;
	}

	/**
	 * Scales the distance from the bottom up to the deck.
	 * @param ratio the factor
	 */
	public void scaleThickness(double ratio)
	{
		for (CubicBezier p : deck.getPoints())
		{
			// Each point uses the bottom at its own x. The height above the bottom is scaled, so a
			// ratio of 1 changes nothing and 0 lays the deck on the bottom.
			p.getAnchor().y = getBottomAt(p.getAnchor().x) + ratio * (p.getAnchor().y - getBottomAt(p.getAnchor().x));
			p.getFirstHandle().y = getBottomAt(p.getFirstHandle().x) + ratio * (p.getFirstHandle().y - getBottomAt(p.getFirstHandle().x));
			p.getSecondHandle().y = getBottomAt(p.getSecondHandle().x) + ratio * (p.getSecondHandle().y - getBottomAt(p.getSecondHandle().x));
		}
		deck.refresh();
		recalculate();
	}

	/**
	 * Scales the rocker of one half of the board about the lowest point of the bottom. The deck
	 * moves with the bottom, so the thickness stays.
	 * @param factor the factor
	 * @param nose true for the nose half, false for the tail half
	 */
	public void scaleRocker(double factor, boolean nose)
	{
		// The pivot is the lowest sampled point of the bottom. Points exactly at x0 are moved by
		// neither half.
		double x0 = computeZero();
		double low = getBottomAt(x0);
		// The deck shifts are measured against the bottom before scaling, so the copy must be
		// taken first.
		Curve oldBottom = (Curve) bottom.clone();
		// low + factor × (y − low): a tail point 6 cm above a low of 0 becomes 9 cm with factor
		// 1.5.
		for (CubicBezier p : bottom.getPoints())
			for (java.awt.geom.Point2D.Double q : new java.awt.geom.Point2D.Double[] { p.getAnchor(), p.getFirstHandle(), p.getSecondHandle() })
				if (nose ? q.x > x0 : q.x < x0)
					q.y = low + factor * (q.y - low);
		// Each deck point moves up by as much as the bottom did at its x, which keeps the
		// thickness.
		for (CubicBezier p : deck.getPoints())
			for (java.awt.geom.Point2D.Double q : new java.awt.geom.Point2D.Double[] { p.getAnchor(), p.getFirstHandle(), p.getSecondHandle() })
				if (nose ? q.x > x0 : q.x < x0)
					q.y += (factor - 1.0) * (oldBottom.valueAt(q.x) - low);
		bottom.refresh();
		deck.refresh();
		noseHalf = tailHalf = null;
		recalculate();
	}

	/**
	 * Scales the rocker at both ends and the thickness by one factor.
	 * @param factor the factor
	 */
	public void scaleRockerAndThickness(double factor)
	{
		scaleRocker(factor, true);
		scaleRocker(factor, false);
		// The thickness is scaled after the rocker, about the bottom as already scaled.
		scaleThickness(factor);
	}

	/**
	 * @return the station of the lowest point of the bottom
	 */
	public double computeZero()
	{
		double best = 0.0;
		double low = Double.MAX_VALUE;
		// Ties keep the first station, the one nearest the tail. The result is always one of the
		// 401 sample stations.
		for (int i = 0; i <= SAMPLES; i++)
		{
			double x = length * i / SAMPLES;
			double z = getBottomAt(x);
			if (z < low)
			{
				low = z;
				best = x;
			}
		}
		return best;
	}

	/**
	 * @return the height of the bottom at the nose over its lowest point
	 */
	public double getNoseRocker()
	{
		return getBottomAt(length) - getBottomAt(computeZero());
	}

	/**
	 * @return the height of the bottom at the tail over its lowest point
	 */
	public double getTailRocker()
	{
		return getBottomAt(0.0) - getBottomAt(computeZero());
	}

	/**
	 * @return the rocker one foot, measured along the bottom, back from the nose
	 */
	public double getNoseRockerOneFoot()
	{
		// The curve length less one foot (30.48 cm) gives the station one foot back along the
		// bottom.
		return getBottomAt(getXAtCurveLength(getCurveLength() - CM_PER_FOOT)) - getBottomAt(computeZero());
	}

	/**
	 * @return the rocker one foot, measured along the bottom, in from the tail
	 */
	public double getTailRockerOneFoot()
	{
		return getBottomAt(getXAtCurveLength(CM_PER_FOOT)) - getBottomAt(computeZero());
	}

	/**
	 * The volume: the area of the cross section, integrated along the board. The area at x is the
	 * box of width and thickness there, times the share of it the slices around x fill.
	 * @return the volume, litres
	 */
	public Double getVolume()
	{
		// Midpoint rule over 400 strips.
		double step = length / SAMPLES;
		double v = 0.0;
		for (int i = 0; i < SAMPLES; i++)
		{
			// For example, a fill of 0.7, width 50, thickness 6 and strip 0.4575 cm add about 96
			// cm³ for that strip.
			double x = (i + 0.5) * step;
			v += getFillAt(x) * getWidthAt(x) * getThicknessAt(x) * step;
		}
		// Dividing cm³ by 1000 gives litres.
		return Double.valueOf(v / 1000.0);
	}

	/**
	 * @return the share of the width by thickness box the cross section fills at x, interpolated
	 *         between the slices around x; an ellipse's share where there are no slices
	 */
	private double getFillAt(double x)
	{
		Slice before = null, after = null;
		for (Slice s : slices)
		{
			if (fill(s) < 0)
				continue;
			if (s.getX2() <= x)
				before = s;
			else if (after == null)
				after = s;
		}
		// With no usable slice, π/4 is used, the share of its box an ellipse fills.
		if (before == null && after == null)
			return Math.PI / 4.0;
		if (before == null)
			return fill(after);
		if (after == null)
			return fill(before);
		double w = (x - before.getX2()) / (after.getX2() - before.getX2());
		return (1 - w) * fill(before) + w * fill(after);
	}

	/**
	 * @return the share of its bounding box the slice fills, or -1 for a slice with no extent
	 */
	private static double fill(Slice s)
	{
		// A slice needs at least two points to enclose any area.
		if (s.isEmpty() || s.getPoints().size() < 2)
			return -1.0;
		double maxX = 0.0, maxY = 0.0;
		for (CubicBezier p : s.getPoints())
		{
			maxX = Math.max(maxX, p.getAnchor().getX());
			maxY = Math.max(maxY, p.getAnchor().getY());
		}
		if (maxX <= 0.0 || maxY <= 0.0)
			return -1.0;
		// 50 strips across the widest anchor's x, each sampled at its midpoint.
		int n = 50;
		double area = 0.0;
		for (int i = 0; i < n; i++)
		{
			double y = maxX * (i + 0.5) / n;
			try
			{
				// A negative height counts as 0.
				area += Math.max(0.0, s.getTop(y) - s.getBottom(y));
			} catch (RuntimeException e)
			{
				// past the widest point of a slice that narrows back in
			}
		}
		// The sum of heights times the strip width is the area.
		area *= maxX / n;
		// Capped at 1, because the box comes from the anchors only while the curve can reach past
		// them.
		return Math.min(1.0, area / (maxX * maxY));
	}

	/**
	 * @return the volume in litres, to one decimal
	 */
	public String getVolumeText()
	{
		return String.format("%.1f", getVolume());
	}

	/**
	 * @return the volume in cans of beer, to one decimal
	 */
	public String getBeersText()
	{
		// For example, 30 litres / 0.355 is about 84.5 cans.
		return String.format("%.1f", getVolume() / LITRES_PER_BEER);
	}

	/**
	 * @return {width, thickness, length}, cm
	 */
	public double[] getDimensions()
	{
		return new double[] { getWidth(), getThickness(), length };
	}

	/**
	 * @return the machine coordinates {x, y, z} of the corner of the board's bounding box with the
	 *         largest values, the board's tail resting at the tail stop
	 */
	public double[] getBoardMax()
	{
		return bounds(true);
	}

	/**
	 * @return the machine coordinates {x, y, z} of the corner of the board's bounding box with the
	 *         smallest values, the board's tail resting at the tail stop
	 */
	public double[] getBoardMin()
	{
		return bounds(false);
	}

	private double[] bounds(boolean max)
	{
		double[] r = null;
		for (int i = 0; i <= SAMPLES; i++)
		{
			double x = length * i / SAMPLES;
			// Both the bottom and the deck at each of the 401 stations are placed in the blank.
			for (double z : new double[] { getBottomAt(x), getTopAt(x) })
			{
				double[] p = place(x, z);
				// The half width goes to the right for the largest corner and to the left for the
				// smallest.
				double y = getSpanAt(x) * (max ? 1 : -1) + position[1];
				if (r == null)
					r = new double[] { p[0], y, p[1] };
				else if (max)
					r = new double[] { Math.max(r[0], p[0]), Math.max(r[1], y), Math.max(r[2], p[1]) };
				else
					r = new double[] { Math.min(r[0], p[0]), Math.min(r[1], y), Math.min(r[2], p[1]) };
			}
		}
		// Moves every axis by tailStop − position, so the board's position lands on the tail stop.
		for (int k = 0; k < 3; k++)
			r[k] += tailStop[k] - position[k];
		return r;
	}

	// slices ==========================================================

	/**
	 * @return the live list of slices, sorted by x
	 */
	public List<Slice> getSlices()
	{
		return slices;
	}

	/**
	 * @param list the new slices
	 */
	public void setSlices(List<Slice> list)
	{
		slices = list;
	}

	/**
	 * @param s a slice of this board
	 * @return the next slice toward the nose, or null
	 */
	public Slice getNextSlice(Slice s)
	{
		// indexOf matches by equals. A slice that is not in the list gives null.
		int i = slices.indexOf(s);
		return i < 0 || i + 1 >= slices.size() ? null : slices.get(i + 1);
	}

	/**
	 * @param s a slice of this board
	 * @return the next slice toward the tail, or null
	 */
	public Slice getPreviousSlice(Slice s)
	{
		int i = slices.indexOf(s);
		return i <= 0 ? null : slices.get(i - 1);
	}

	/**
	 * @return the steps a slice's contour is sampled in
	 */
	public int getCurveSteps()
	{
		return curveSteps;
	}

	/**
	 * Checks the bottom contour of every slice for a bend tighter than a cutter of the given
	 * radius can follow.
	 * @param radius the cutter radius, cm
	 * @return null when every slice passes, else the first failing slice and its point {y, z}
	 */
	public List<Object> findCurvatureWarnings(double radius)
	{
		for (Slice s : slices)
		{
			if (s.isEmpty())
				continue;
			try
			{
				Contour c = s.getCurveRight(this);
				double[][] p = c.getPoints();
				// Every inner contour point is tested with its two neighbours; the end points are
				// not tested.
				for (int i = 1; i < p.length - 1; i++)
				{
					// A circle through three neighbours that is smaller than the cutter means the
					// cutter cannot follow the bend there.
					double r = circumradius(p[i - 1], p[i], p[i + 1]);
					if (r < radius)
					{
						List<Object> warning = new ArrayList<Object>(2);
						warning.add(s);
						warning.add(new double[] { p[i][0], p[i][1] });
						return warning;
					}
				}
			} catch (ContourException e)
			{
				// A contour that cannot be built is reported at {0, 0}.
				List<Object> warning = new ArrayList<Object>(2);
				warning.add(s);
				warning.add(new double[] { 0.0, 0.0 });
				return warning;
			}
		}
		return null;
	}

	/**
	 * @return the radius of the circle through three points, infinite for points on a line
	 */
	private static double circumradius(double[] a, double[] b, double[] c)
	{
		double ab = Math.hypot(b[0] - a[0], b[1] - a[1]);
		double bc = Math.hypot(c[0] - b[0], c[1] - b[1]);
		double ca = Math.hypot(a[0] - c[0], a[1] - c[1]);
		double cross = Math.abs((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]));
		// abc / (4 × area), where cross is twice the area. Example: (0, 0), (1, 1), (2, 0) gives
		// √2 × √2 × 2 / (2 × 2) = 1.
		return cross == 0.0 ? Double.POSITIVE_INFINITY : ab * bc * ca / (2.0 * cross);
	}

	/**
	 * Checks the contour of every slice and keeps the slices and points that fail, for
	 * {@link #getErrorSlices()} and {@link #getErrorPoints()}.
	 */
	private void checkContours()
	{
		List<Slice> bad = new ArrayList<Slice>();
		List<Object[]> points = new ArrayList<Object[]>();
		for (Slice s : slices)
		{
			if (s.isEmpty())
				continue;
			try
			{
				s.getCurveRight(this);
				s.getCurveLeft(this);
			} catch (ContourException e)
			{
				bad.add(s);
				points.add(new Object[] { s, new double[] { s.getTrueMaxY(), s.getTrueMaxX() } });
			}
		}
		// The lists are replaced only after the full pass.
		errorSlices = bad;
		errorPoints = points;
	}

	/**
	 * @return the slices whose contours failed the last check
	 */
	public List<Slice> getErrorSlices()
	{
		// Computed lazily: the first call after invalidateCurves runs the check.
		if (errorSlices == null)
			checkContours();
		return errorSlices;
	}

	/**
	 * @return the failing points of the last contour check, each {slice, {y, z}}
	 */
	public List<Object[]> getErrorPoints()
	{
		if (errorPoints == null)
			checkContours();
		return errorPoints;
	}

	/**
	 * Drops the cached contours of the slices, so they are made again from the current shape.
	 */
	public void invalidateCurves()
	{
		for (Slice s : slices)
			s.clearCurves();
		errorSlices = null;
		errorPoints = null;
	}

	/**
	 * @return the number of slice rebuilds ({@link #recalculate()}) running on this board
	 */
	public synchronized int getBusyCount()
	{
		return busyCount;
	}

	/**
	 * Synchronized, so counts from different threads add up.
	 */
	private synchronized void addBusy(int n)
	{
		busyCount += n;
	}

	// fins ============================================================

	/**
	 * @return the fins
	 */
	public FinSet getFins()
	{
		return fins;
	}

	/**
	 * @param f the new fins
	 */
	public void setFins(FinSet f)
	{
		fins = f;
	}

	/**
	 * @return the fin type name
	 */
	public String getFinType()
	{
		return finType;
	}

	/**
	 * @param type the fin type name
	 */
	public void setFinType(String type)
	{
		finType = type;
	}

	// placement =======================================================

	/**
	 * Maps a point of the board, station x and height z, into the blank.
	 * @return {x, z} in the blank
	 */
	private double[] place(double x, double z)
	{
		// A rotation by the pitch about the tail, then a shift by the position. With rotation 0,
		// station 100 at height 5 goes to {position[0] + 100, position[2] + 5}.
		double c = Math.cos(rotation), s = Math.sin(rotation);
		return new double[] { position[0] + x * c - z * s, position[2] + x * s + z * c };
	}

	/**
	 * @return the live {x, y, z} of the board's tail in the blank
	 */
	public double[] getPosition()
	{
		return position;
	}

	/**
	 * Places the board.
	 * @param origin {x, y, z} of the tail in the blank
	 * @param angle the pitch, radians
	 */
	public void setPosition(double[] origin, double angle)
	{
		position = origin;
		rotation = angle;
	}

	/**
	 * @return the pitch of the board in the blank, radians
	 */
	public double getRotation()
	{
		return rotation;
	}

	/**
	 * @param angle the pitch, radians
	 */
	public void setRotation(double angle)
	{
		rotation = angle;
	}

	/**
	 * @return the pitch relative to the blank's, radians
	 */
	public double getRelativeRotation()
	{
		return otherBoard == null ? rotation : rotation - otherBoard.getRotation();
	}

	/**
	 * @return the blank coordinates {x, y, z} of the board pivot on the bottom
	 */
	public double[] getReference()
	{
		double[] p = place(boardPivot, getBottomAt(boardPivot));
		return new double[] { p[0], position[1], p[1] };
	}

	/**
	 * @return the blank coordinates {x, y, z} of the tail end of the bottom
	 */
	public double[] getLeftEnd()
	{
		double[] p = place(0.0, getBottomAt(0.0));
		return new double[] { p[0], position[1], p[1] };
	}

	/**
	 * @return the blank coordinates {x, y, z} of the nose end of the bottom
	 */
	public double[] getRightEnd()
	{
		double[] p = place(length, getBottomAt(length));
		return new double[] { p[0], position[1], p[1] };
	}

	/**
	 * @param on whether the machine view shows the board in 3-D
	 */
	public void set3DMode(boolean on)
	{
		threeDMode = on;
	}

	/**
	 * @return the x offset of the board in the blank
	 */
	public double getOffset()
	{
		return offset;
	}

	/**
	 * @return the blank this board is cut from, or null
	 */
	public Board getOtherBoard()
	{
		return otherBoard;
	}

	/**
	 * @return the board cut after this one from the same blank, or null
	 */
	public Board getTailBoard()
	{
		return tailBoard;
	}

	/**
	 * @return the board shown with this one for comparison, or null
	 */
	public Board getGhostBoard()
	{
		return ghostBoard;
	}

	/**
	 * @param ghost the board shown with this one for comparison
	 */
	public void setGhostBoard(Board ghost)
	{
		ghostBoard = ghost;
	}

	/**
	 * @return the length of the blank, 0 without one
	 */
	public double getBlankLength()
	{
		return otherBoard == null ? 0.0 : otherBoard.getLength();
	}

	/**
	 * @return {x, y, z} of the blank's tail, the board's own without a blank
	 */
	public double[] getBlankOrigin()
	{
		return otherBoard == null ? position : otherBoard.getPosition();
	}

	/**
	 * Reads a blank and places this board in it: the blank's tail rests on the tail stop and the
	 * board lies with its tail at its board-in-blank position.
	 * @param path the blank's board file
	 * @param first true to cut the top first
	 * @throws IOException the file cannot be read
	 * @throws BadBoardException the file is no board
	 * @throws BoardCoordException the board does not fit in the blank
	 * @throws StrutException the struts cannot hold the board; the board is left as it was
	 */
	public void loadBlank(String path, boolean first) throws IOException, BadBoardException
	{
		Board blank = BoardFile.readBoardFile(new File(path));
		// The blank gets its own copy of the tail stop, its tail sits on it and it is not pitched.
		blank.setPosition(new double[] { tailStop[0], tailStop[1], tailStop[2] }, 0.0);
		// The board must lie within the blank along x. 183 cm at 10 cm fits a 200 cm blank; at 20
		// cm it does not.
		if (boardInBlank[0] < 0.0 || boardInBlank[0] + length > blank.getLength())
			throw new BoardCoordException("The board (" + length + " cm at " + boardInBlank[0]
					+ " cm) does not fit in the blank (" + blank.getLength() + " cm)");
		// setTopFirst checks the struts before any field of this board changes, so a
		// StrutException leaves the board as it was.
		setTopFirst(first);
		double[] at = { tailStop[0] + boardInBlank[0], tailStop[1] + boardInBlank[1], tailStop[2] + boardInBlank[2] };
		// Keeps the current pitch.
		setPosition(at, rotation);
		otherBoard = blank;
		blankFile = path;
		offset = boardInBlank[0];
	}

	// recalculation ===================================================

	/**
	 * Brings what is kept with the curves up to date after they changed: the curves take the board
	 * length, the slices are sorted and fitted to the width and thickness at their stations, and
	 * the cached contours are dropped.
	 */
	public void recalculate()
	{
		// The finally keeps the busy count right even when the rebuild throws.
		addBusy(1);
		try
		{
			outline = withLength(outline);
			bottom = withLength(bottom);
			deck = withLength(deck);
			// Sorted before fitting, because getSegment and the fill and rail interpolations take
			// the slices around x in list order.
			slices.sort((a, b) -> Double.compare(a.getX2(), b.getX2()));
			for (Slice s : slices)
			{
				// Slices with fewer than two points are left as they are.
				if (s.isEmpty() || s.getPoints().size() < 2)
					continue;
				s.setTrueMaxBounds(getThicknessAt(s.getX2()), getSpanAt(s.getX2()));
			}
			// Contours built from the old shape are dropped last.
			invalidateCurves();
		} finally
		{
			addBusy(-1);
		}
	}

	/**
	 * Completes a board just read: values the file did not hold take their defaults and the
	 * derived state is brought up to date. Running it again changes nothing.
	 */
	public void finishLoading()
	{
		// Each default applies only to a null field, which is why a second run changes nothing.
		if (fins == null)
			fins = new FinSet();
		if (settings == null)
			settings = new MssSettings();
		if (notch == null)
			notch = new Notch();
		if (currentUnits == null)
			currentUnits = LengthUnit.FT;
		if (finType == null)
			finType = "";
		if (checksum == null)
			checksum = "";
		if (firstStrut == null)
			firstStrut = new double[3];
		if (secondStrut == null)
			secondStrut = new double[3];
		if (homePosition == null)
			homePosition = new double[3];
		if (tailStop == null)
			tailStop = new double[3];
		if (boardInBlank == null)
			boardInBlank = new double[3];
		if (position == null)
			position = new double[3];
		recalculate();
	}

	/**
	 * @return true when the board has a length, its three curves and its slices
	 */
	public boolean isValid()
	{
		return length > 0.0 && outline != null && bottom != null && deck != null && slices != null
				&& !outline.getPoints().isEmpty() && !bottom.getPoints().isEmpty() && !deck.getPoints().isEmpty();
	}

	/**
	 * @return true when there is no checksum, or it has the fixed digits
	 *         {@link BoardFile#makeChecksum} writes at 11, 22, 33, 44 and 55
	 */
	public boolean isChecksumValid()
	{
		if (checksum == null || checksum.isEmpty())
			return true;
		return checksum.length() == 70 && checksum.charAt(11) == '3' && checksum.charAt(22) == '2'
				&& checksum.charAt(33) == '4' && checksum.charAt(44) == '1' && checksum.charAt(55) == '9';
	}

	/**
	 * @param holder the model that holds this board while it is edited, or null
	 */
	void setModel(BoardModel holder)
	{
		model = holder;
	}

	/**
	 * Marks the board modified in its model, which tells the listeners.
	 */
	public void notifyChanged()
	{
		// Without a model nothing happens.
		if (model != null)
			model.setModified(true);
	}

	/**
	 * A deep copy: the curves, slices, fins and settings are copied; the boards it refers to are
	 * shared.
	 */
	@Override
	public Object clone()
	{
		try
		{
			// super.clone copies fields shallowly. Each mutable part is then replaced by a copy,
			// so edits to the clone do not reach this board.
			Board b = (Board) super.clone();
			b.outline = (Curve) outline.clone();
			b.bottom = (Curve) bottom.clone();
			b.deck = (Curve) deck.clone();
			b.slices = new ArrayList<Slice>(slices.size());
			for (Slice s : slices)
				b.slices.add((Slice) s.clone());
			b.fins = (FinSet) fins.clone();
			b.settings = (MssSettings) settings.clone();
			b.notch = (Notch) notch.clone();
			b.position = position.clone();
			b.firstStrut = firstStrut.clone();
			b.secondStrut = secondStrut.clone();
			b.homePosition = homePosition.clone();
			b.tailStop = tailStop.clone();
			b.boardInBlank = boardInBlank.clone();
			b.railStart = railStart.clone();
			b.railEnd = railEnd.clone();
			b.midPoint = midPoint.clone();
			// Transient state is reset: the halves, the model, the error lists and the busy count
			// belong to the original.
			b.noseHalf = b.tailHalf = null;
			b.model = null;
			b.errorSlices = null;
			b.errorPoints = null;
			b.busyCount = 0;
			return b;
		} catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}

	/**
	 * @return a curve on the same nodes and grid that carries the board's length
	 */
	private Curve withLength(Curve c)
	{
		// Compared exactly. A curve already at the length is returned unchanged.
		if (c == null || c.getLength() == length)
			return c;
		GridPointList g = c.getProfile();
		// The grid points, when present, carry over to the new curve.
		Curve n = g == null ? new Curve(length, c.getPoints(), c.getType())
				: new Curve(length, c.getPoints(), c.getType(), g.getPoints());
		// The new curve keeps the nose flag.
		n.setNoseSide(c.isNoseSide());
		return n;
	}

	/**
	 * Stretches a curve's nodes along x.
	 */
	private static void scaleAlong(Curve c, double f)
	{
		for (CubicBezier p : c.getPoints())
			p.scale(f, 1.0);
		// Only x is scaled; the curve's own length stays until withLength.
		c.refresh();
	}

	// descriptive data ================================================

	/**
	 * @return the board's name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param value the board's name
	 */
	public void setName(String value)
	{
		name = value;
	}

	/**
	 * @return the designer
	 */
	public String getAuthor()
	{
		return author;
	}

	/**
	 * @param value the designer
	 */
	public void setAuthor(String value)
	{
		author = value;
	}

	/**
	 * @return the rider
	 */
	public String getRider()
	{
		return rider;
	}

	/**
	 * @param value the rider
	 */
	public void setRider(String value)
	{
		rider = value;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param value the description
	 */
	public void setDescription(String value)
	{
		description = value;
	}

	/**
	 * @return the model name
	 */
	public String getModelName()
	{
		return modelName;
	}

	/**
	 * @param value the model name
	 */
	public void setModelName(String value)
	{
		modelName = value;
	}

	/**
	 * @return the comments
	 */
	public String getComments()
	{
		return comments;
	}

	/**
	 * @param value the comments
	 */
	public void setComments(String value)
	{
		comments = value;
	}

	/**
	 * @return the file format version
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * @param value the file format version
	 */
	public void setVersion(String value)
	{
		version = value;
	}

	/**
	 * @return the version of the machine settings
	 */
	public String getMachineVersion()
	{
		return machineVersion;
	}

	/**
	 * @param value the version of the machine settings
	 */
	public void setMachineVersion(String value)
	{
		machineVersion = value;
	}

	/**
	 * @return the checksum saved with the board
	 */
	public String getChecksum()
	{
		return checksum;
	}

	/**
	 * @param value the checksum saved with the board
	 */
	public void setChecksum(String value)
	{
		checksum = value;
	}

	/**
	 * @return the header or model name the board was decrypted with, or null
	 */
	public String getModelKey()
	{
		return modelKey;
	}

	/**
	 * @param key the header or model name the board was decrypted with
	 */
	public void setModelKey(String key)
	{
		modelKey = key;
	}

	/**
	 * @return the security level
	 */
	public int getSecurityLevel()
	{
		return securityLevel;
	}

	/**
	 * @param value the security level
	 */
	public void setSecurityLevel(int value)
	{
		securityLevel = value;
	}

	/**
	 * @return the AkuBird board id
	 */
	public int getAkuBirdBoardId()
	{
		return akuBirdBoardId;
	}

	/**
	 * @param value the AkuBird board id
	 */
	public void setAkuBirdBoardId(int value)
	{
		akuBirdBoardId = value;
	}

	/**
	 * @return the AkuBird model id
	 */
	public int getAkuBirdModelId()
	{
		return akuBirdModelId;
	}

	/**
	 * @param value the AkuBird model id
	 */
	public void setAkuBirdModelId(int value)
	{
		akuBirdModelId = value;
	}

	/**
	 * @return the time of the last AkuBird update, ms
	 */
	public long getAkuBirdLastUpdate()
	{
		return akuBirdLastUpdate;
	}

	/**
	 * @param value the time of the last AkuBird update, ms
	 */
	public void setAkuBirdLastUpdate(long value)
	{
		akuBirdLastUpdate = value;
	}

	/**
	 * @return the units the board is shown in
	 */
	public LengthUnit getCurrentUnits()
	{
		return currentUnits;
	}

	/**
	 * @param value the units the board is shown in
	 */
	public void setCurrentUnits(LengthUnit value)
	{
		currentUnits = value;
	}

	/**
	 * @return whether the original board is shown
	 */
	public boolean getShowOriginalBoard()
	{
		return showOriginalBoard;
	}

	/**
	 * @param value whether the original board is shown
	 */
	public void setShowOriginalBoard(boolean value)
	{
		showOriginalBoard = value;
	}

	/**
	 * @return true for a secured (.brx) board, the security level {@link BoardFile#convertStream}
	 *         gives
	 */
	public boolean isBrx()
	{
		// A security level of 4 or more counts as secured.
		return securityLevel >= 4;
	}

	// machine settings ================================================

	/**
	 * @return the blank's board file
	 */
	public String getBlankFile()
	{
		return blankFile;
	}

	/**
	 * @param value the blank's board file
	 */
	public void setBlankFile(String value)
	{
		blankFile = value;
	}

	/**
	 * @return the folder cutting files are written to
	 */
	public String getMachineFolder()
	{
		return machineFolder;
	}

	/**
	 * @param value the folder cutting files are written to
	 */
	public void setMachineFolder(String value)
	{
		machineFolder = value;
	}

	/**
	 * @return the name of the CNC controller
	 */
	public String getControllerName()
	{
		return controllerName;
	}

	/**
	 * @param value the name of the CNC controller
	 */
	public void setControllerName(String value)
	{
		controllerName = value;
	}

	/**
	 * @return the top passes of one side
	 */
	public int getTopCuts()
	{
		return topCuts;
	}

	/**
	 * @param value the top passes of one side
	 */
	public void setTopCuts(int value)
	{
		topCuts = value;
	}

	/**
	 * @return the bottom passes of one side
	 */
	public int getBottomCuts()
	{
		return bottomCuts;
	}

	/**
	 * @param value the bottom passes of one side
	 */
	public void setBottomCuts(int value)
	{
		bottomCuts = value;
	}

	/**
	 * @return the rail passes
	 */
	public int getRailCuts()
	{
		return railCuts;
	}

	/**
	 * @param value the rail passes
	 */
	public void setRailCuts(int value)
	{
		railCuts = value;
	}

	/**
	 * @return the top shoulder passes
	 */
	public int getTopShoulderCuts()
	{
		return topShoulderCuts;
	}

	/**
	 * @param value the top shoulder passes
	 */
	public void setTopShoulderCuts(int value)
	{
		topShoulderCuts = value;
	}

	/**
	 * @return the bottom rail passes
	 */
	public int getBotRailCuts()
	{
		return botRailCuts;
	}

	/**
	 * @param value the bottom rail passes
	 */
	public void setBotRailCuts(int value)
	{
		botRailCuts = value;
	}

	/**
	 * @return the cutter diameter, cm
	 */
	public double getCutterDiameter()
	{
		return cutterDiameter;
	}

	/**
	 * @param value the cutter diameter, cm
	 */
	public void setCutterDiameter(double value)
	{
		cutterDiameter = value;
	}

	/**
	 * @return the cutter thickness, cm
	 */
	public double getCutterThickness()
	{
		return cutterThickness;
	}

	/**
	 * @param value the cutter thickness, cm
	 */
	public void setCutterThickness(double value)
	{
		cutterThickness = value;
	}

	/**
	 * @return the pivot of the blank, cm
	 */
	public double getBlankPivot()
	{
		return blankPivot;
	}

	/**
	 * @param value the pivot of the blank, cm
	 */
	public void setBlankPivot(double value)
	{
		blankPivot = value;
	}

	/**
	 * @return the pivot of the board, cm
	 */
	public double getBoardPivot()
	{
		return boardPivot;
	}

	/**
	 * @param value the pivot of the board, cm
	 */
	public void setBoardPivot(double value)
	{
		boardPivot = value;
	}

	/**
	 * @return the pivot given on the command line, cm
	 */
	public double getSinPivot()
	{
		return sinPivot;
	}

	/**
	 * @param value the pivot given on the command line, cm
	 */
	public void setSinPivot(double value)
	{
		sinPivot = value;
	}

	/**
	 * @return the largest cutting angle, degrees
	 */
	public double getMaxAngle()
	{
		return maxAngle;
	}

	/**
	 * @param value the largest cutting angle, degrees
	 */
	public void setMaxAngle(double value)
	{
		maxAngle = value;
	}

	/**
	 * @return the margin at the nose, cm
	 */
	public double getNoseMargin()
	{
		return noseMargin;
	}

	/**
	 * @param value the margin at the nose, cm
	 */
	public void setNoseMargin(double value)
	{
		noseMargin = value;
	}

	/**
	 * @return the margin at the tail, cm
	 */
	public double getTailMargin()
	{
		return tailMargin;
	}

	/**
	 * @param value the margin at the tail, cm
	 */
	public void setTailMargin(double value)
	{
		tailMargin = value;
	}

	/**
	 * @return the nose length, cm
	 */
	public double getNoseLength()
	{
		return noseLength;
	}

	/**
	 * @param value the nose length, cm
	 */
	public void setNoseLength(double value)
	{
		noseLength = value;
	}

	/**
	 * @return the tail length, cm
	 */
	public double getTailLength()
	{
		return tailLength;
	}

	/**
	 * @param value the tail length, cm
	 */
	public void setTailLength(double value)
	{
		tailLength = value;
	}

	/**
	 * @return the x step at the nose, cm
	 */
	public double getDeltaXNose()
	{
		return deltaXNose;
	}

	/**
	 * @param value the x step at the nose, cm
	 */
	public void setDeltaXNose(double value)
	{
		deltaXNose = value;
	}

	/**
	 * @return the x step at the tail, cm
	 */
	public double getDeltaXTail()
	{
		return deltaXTail;
	}

	/**
	 * @param value the x step at the tail, cm
	 */
	public void setDeltaXTail(double value)
	{
		deltaXTail = value;
	}

	/**
	 * @return the x step in the middle, cm
	 */
	public double getDeltaXMiddle()
	{
		return deltaXMiddle;
	}

	/**
	 * @param value the x step in the middle, cm
	 */
	public void setDeltaXMiddle(double value)
	{
		deltaXMiddle = value;
	}

	/**
	 * @return the speed back to the tail
	 */
	public int getToTailSpeed()
	{
		return toTailSpeed;
	}

	/**
	 * @param value the speed back to the tail
	 */
	public void setToTailSpeed(int value)
	{
		toTailSpeed = value;
	}

	/**
	 * @return the top stringer speed
	 */
	public int getStringerSpeed()
	{
		return stringerSpeed;
	}

	/**
	 * @param value the top stringer speed
	 */
	public void setStringerSpeed(int value)
	{
		stringerSpeed = value;
	}

	/**
	 * @return the bottom stringer speed
	 */
	public int getStringerSpeedBot()
	{
		return stringerSpeedBot;
	}

	/**
	 * @param value the bottom stringer speed
	 */
	public void setStringerSpeedBot(int value)
	{
		stringerSpeedBot = value;
	}

	/**
	 * @return the general board speed
	 */
	public int getRegularSpeed()
	{
		return regularSpeed;
	}

	/**
	 * @param value the general board speed
	 */
	public void setRegularSpeed(int value)
	{
		regularSpeed = value;
	}

	/**
	 * @return the rail speed
	 */
	public int getRailSpeed()
	{
		return railSpeed;
	}

	/**
	 * @param value the rail speed
	 */
	public void setRailSpeed(int value)
	{
		railSpeed = value;
	}

	/**
	 * @return the safety angle, degrees
	 */
	public double getSafetyAngle()
	{
		return safetyAngle;
	}

	/**
	 * @param value the safety angle, degrees
	 */
	public void setSafetyAngle(double value)
	{
		safetyAngle = value;
	}

	/**
	 * @return {x, y, z} of the first strut
	 */
	public double[] getFirstStrut()
	{
		return firstStrut;
	}

	/**
	 * @param value {x, y, z} of the first strut
	 */
	public void setFirstStrut(double[] value)
	{
		firstStrut = value;
	}

	/**
	 * @return {x, y, z} of the second strut
	 */
	public double[] getSecondStrut()
	{
		return secondStrut;
	}

	/**
	 * @param value {x, y, z} of the second strut
	 */
	public void setSecondStrut(double[] value)
	{
		secondStrut = value;
	}

	/**
	 * @return {x, y, z} the cutters start from
	 */
	public double[] getHomePosition()
	{
		return homePosition;
	}

	/**
	 * @param value {x, y, z} the cutters start from
	 */
	public void setHomePosition(double[] value)
	{
		homePosition = value;
	}

	/**
	 * @return {x, y, z} of the blank's tail stop
	 */
	public double[] getTailStop()
	{
		return tailStop;
	}

	/**
	 * @param value {x, y, z} of the blank's tail stop
	 */
	public void setTailStop(double[] value)
	{
		tailStop = value;
	}

	/**
	 * @return {x, y, z} of the board's tail relative to the tail stop
	 */
	public double[] getBoardInBlank()
	{
		return boardInBlank;
	}

	/**
	 * @param value {x, y, z} of the board's tail relative to the tail stop
	 */
	public void setBoardInBlank(double[] value)
	{
		boardInBlank = value;
	}

	/**
	 * @return whether angel wings are cut at the nose
	 */
	public boolean isNoseAngelWings()
	{
		return noseAngelWings;
	}

	/**
	 * @param value whether angel wings are cut at the nose
	 */
	public void setNoseAngelWings(boolean value)
	{
		noseAngelWings = value;
	}

	/**
	 * @return whether angel wings are cut at the tail
	 */
	public boolean isTailAngelWings()
	{
		return tailAngelWings;
	}

	/**
	 * @param value whether angel wings are cut at the tail
	 */
	public void setTailAngelWings(boolean value)
	{
		tailAngelWings = value;
	}

	/**
	 * @return the angel wing angle, degrees
	 */
	public double getAngelWingAngle()
	{
		return angelWingAngle;
	}

	/**
	 * @param value the angel wing angle, degrees
	 */
	public void setAngelWingAngle(double value)
	{
		angelWingAngle = value;
	}

	/**
	 * @return the largest x of the angel wings, cm
	 */
	public double getMaxWingX()
	{
		return maxWingX;
	}

	/**
	 * @param value the largest x of the angel wings, cm
	 */
	public void setMaxWingX(double value)
	{
		maxWingX = value;
	}

	/**
	 * @return x of the first actuator, cm
	 */
	public double getFirstActuatorX()
	{
		return firstActuatorX;
	}

	/**
	 * @param value x of the first actuator, cm
	 */
	public void setFirstActuatorX(double value)
	{
		firstActuatorX = value;
	}

	/**
	 * @return x of the second actuator, cm
	 */
	public double getSecondActuatorX()
	{
		return secondActuatorX;
	}

	/**
	 * @param value x of the second actuator, cm
	 */
	public void setSecondActuatorX(double value)
	{
		secondActuatorX = value;
	}

	/**
	 * @return x of the third actuator, cm
	 */
	public double getThirdActuatorX()
	{
		return thirdActuatorX;
	}

	/**
	 * @param value x of the third actuator, cm
	 */
	public void setThirdActuatorX(double value)
	{
		thirdActuatorX = value;
	}

	/**
	 * @return whether the stringer is cut twice
	 */
	public boolean isDoubleCutStringer()
	{
		return doubleCutStringer;
	}

	/**
	 * @param value whether the stringer is cut twice
	 */
	public void setDoubleCutStringer(boolean value)
	{
		doubleCutStringer = value;
	}

	/**
	 * @return the y shift of the second top stringer cut
	 */
	public double getDblCutTopY()
	{
		return dblCutTopY;
	}

	/**
	 * @param value the y shift of the second top stringer cut
	 */
	public void setDblCutTopY(double value)
	{
		dblCutTopY = value;
	}

	/**
	 * @return the z shift of the second top stringer cut
	 */
	public double getDblCutTopZ()
	{
		return dblCutTopZ;
	}

	/**
	 * @param value the z shift of the second top stringer cut
	 */
	public void setDblCutTopZ(double value)
	{
		dblCutTopZ = value;
	}

	/**
	 * @return the y shift of the second bottom stringer cut
	 */
	public double getDblCutBotY()
	{
		return dblCutBotY;
	}

	/**
	 * @param value the y shift of the second bottom stringer cut
	 */
	public void setDblCutBotY(double value)
	{
		dblCutBotY = value;
	}

	/**
	 * @return the z shift of the second bottom stringer cut
	 */
	public double getDblCutBotZ()
	{
		return dblCutBotZ;
	}

	/**
	 * @param value the z shift of the second bottom stringer cut
	 */
	public void setDblCutBotZ(double value)
	{
		dblCutBotZ = value;
	}

	/**
	 * @return the extra stringer depth of the bottom cut
	 */
	public double getBotStringerExtraZ()
	{
		return botStringerExtraZ;
	}

	/**
	 * @param value the extra stringer depth of the bottom cut
	 */
	public void setBotStringerExtraZ(double value)
	{
		botStringerExtraZ = value;
	}

	/**
	 * @return the extra stringer depth of the top cut
	 */
	public double getTopStringerExtraZ()
	{
		return topStringerExtraZ;
	}

	/**
	 * @param value the extra stringer depth of the top cut
	 */
	public void setTopStringerExtraZ(double value)
	{
		topStringerExtraZ = value;
	}

	/**
	 * @return the usable length of the machine, cm
	 */
	public double getMachineLength()
	{
		return machineLength;
	}

	/**
	 * @param value the usable length of the machine, cm
	 */
	public void setMachineLength(double value)
	{
		machineLength = value;
	}

	/**
	 * @return whether the nose has a hard rail
	 */
	public boolean isHardRailNose()
	{
		return hardRailNose;
	}

	/**
	 * @param value whether the nose has a hard rail
	 */
	public void setHardRailNose(boolean value)
	{
		hardRailNose = value;
	}

	/**
	 * @return whether the nose is cut
	 */
	public boolean isNoseEnabled()
	{
		return noseEnabled;
	}

	/**
	 * @param value whether the nose is cut
	 */
	public void setNoseEnabled(boolean value)
	{
		noseEnabled = value;
	}

	/**
	 * @return whether the tail is cut
	 */
	public boolean isTailEnabled()
	{
		return tailEnabled;
	}

	/**
	 * @param value whether the tail is cut
	 */
	public void setTailEnabled(boolean value)
	{
		tailEnabled = value;
	}

	/**
	 * @return the clearance above the board, cm
	 */
	public double getClearance()
	{
		return clearance;
	}

	/**
	 * @return the top rail (shoulder) end angle, degrees
	 */
	public double getTopShoulderAngle()
	{
		return topShoulderAngle;
	}

	/**
	 * @param value the top rail end angle, degrees
	 * @return false, with nothing changed, when it is out of range or not far enough past the
	 *         rail start angle
	 */
	public boolean setTopShoulderAngle(double value)
	{
		// Allowed from 35 to 140 and at least 10 past the rail start. With a rail start of 30, 38
		// is refused even though it is in range.
		if (value < MIN_TOP_RAIL_ANGLE || value > MAX_TOP_RAIL_ANGLE || value < railStartAngle + RAIL_ANGLE_GAP)
			return false;
		topShoulderAngle = value;
		return true;
	}

	/**
	 * @return the bottom rail end angle, degrees
	 */
	public double getBotRailAngle()
	{
		return botRailAngle;
	}

	/**
	 * @param value the bottom rail end angle, degrees
	 * @return false, with nothing changed, when it is not between 0 and {@link #MAX_RAIL_ANGLE}
	 */
	public boolean setBotRailAngle(double value)
	{
		if (value < 0.0 || value > MAX_RAIL_ANGLE)
			return false;
		botRailAngle = value;
		return true;
	}

	/**
	 * @return the angle from vertical where the rail starts, degrees
	 */
	public double getRailStartAngle()
	{
		return railStartAngle;
	}

	/**
	 * @param value the angle from vertical where the rail starts, degrees
	 */
	public void setRailStartAngle(double value)
	{
		railStartAngle = value;
	}

	/**
	 * @return the distance of the angel wings, cm
	 */
	public double getAngelWingDistance()
	{
		return angelWingDistance;
	}

	/**
	 * @param value the distance of the angel wings, cm
	 * @return false, with nothing changed, when it is out of range
	 */
	public boolean setAngelWingDistance(double value)
	{
		if (value < MIN_WING_DISTANCE || value > MAX_WING_DISTANCE)
			return false;
		angelWingDistance = value;
		return true;
	}

	/**
	 * @param first true to cut the top first
	 * @throws StrutException the struts cannot hold the board: the second is not past the first
	 */
	public void setTopFirst(boolean first)
	{
		// Checked on every call, even when only the order changes. Equal x counts as failing.
		if (secondStrut[0] <= firstStrut[0])
			throw new StrutException("The second strut (x = " + secondStrut[0]
					+ " cm) must lie past the first (x = " + firstStrut[0] + " cm)");
		topFirst = first;
	}

	/**
	 * @return true when the top is cut first
	 */
	public boolean isTopFirst()
	{
		return topFirst;
	}

	/**
	 * @return the board's MSS settings
	 */
	public MssSettings getSettings()
	{
		return settings;
	}

	/**
	 * @return the notch cut for the flip assist foam
	 */
	public Notch getNotch()
	{
		return notch;
	}

	// tool path parameters: 0 leaves the writer's own default ===========

	/**
	 * @return the tool path parameter safetyGap
	 */
	public double getSafetyGap()
	{
		return safetyGap;
	}

	/**
	 * @return the tool path parameter feedDepth
	 */
	public int getFeedDepth()
	{
		return feedDepth;
	}

	/**
	 * @return the tool path parameter cutPassLimit
	 */
	public int getCutPassLimit()
	{
		return cutPassLimit;
	}

	/**
	 * @return the tool path parameter fineStep
	 */
	public int getFineStep()
	{
		return fineStep;
	}

	/**
	 * @return the tool path parameter feedSpeed
	 */
	public int getFeedSpeed()
	{
		return feedSpeed;
	}

	/**
	 * @return the tool path parameter topAngle
	 */
	public double getTopAngle()
	{
		return topAngle;
	}

	/**
	 * @return the tool path parameter bottomAngle
	 */
	public double getBottomAngle()
	{
		return bottomAngle;
	}

	/**
	 * @return the tool path parameter slowSpeed
	 */
	public int getSlowSpeed()
	{
		return slowSpeed;
	}

	/**
	 * @return the tool path parameter fastSpeed
	 */
	public int getFastSpeed()
	{
		return fastSpeed;
	}

	/**
	 * @return the tool path parameter plungeSpeed
	 */
	public int getPlungeSpeed()
	{
		return plungeSpeed;
	}

	/**
	 * @return the tool path parameter leadSpeed
	 */
	public int getLeadSpeed()
	{
		return leadSpeed;
	}

	/**
	 * @return the tool path parameter topCutOffset
	 */
	public double getTopCutOffset()
	{
		return topCutOffset;
	}

	/**
	 * @return the tool path parameter bottomCutOffset
	 */
	public double getBottomCutOffset()
	{
		return bottomCutOffset;
	}

	/**
	 * @return the tool path parameter doubleCutReturnSpeed
	 */
	public int getDoubleCutReturnSpeed()
	{
		return doubleCutReturnSpeed;
	}

	/**
	 * @return the tool path parameter horizontalWeight
	 */
	public double getHorizontalWeight()
	{
		return horizontalWeight;
	}

	/**
	 * @return the tool path parameter verticalWeight
	 */
	public double getVerticalWeight()
	{
		return verticalWeight;
	}

	/**
	 * @return the tool path parameter axisOffset
	 */
	public double getAxisOffset()
	{
		return axisOffset;
	}

	/**
	 * @return the tool path parameter topRows
	 */
	public int getTopRows()
	{
		return topRows;
	}

	/**
	 * @return the tool path parameter bottomRows
	 */
	public int getBottomRows()
	{
		return bottomRows;
	}

	/**
	 * @return the tool path parameter bottomCols
	 */
	public int getBottomCols()
	{
		return bottomCols;
	}

	/**
	 * @return the tool path parameter topCols
	 */
	public int getTopCols()
	{
		return topCols;
	}

	/**
	 * @return the tool path parameter rampAngle
	 */
	public double getRampAngle()
	{
		return rampAngle;
	}

	/**
	 * @return the tool path parameter sideFeed
	 */
	public int getSideFeed()
	{
		return sideFeed;
	}

	/**
	 * @return the tool path parameter bottomFeed
	 */
	public int getBottomFeed()
	{
		return bottomFeed;
	}

	/**
	 * @return the tool path parameter plungeFeed
	 */
	public int getPlungeFeed()
	{
		return plungeFeed;
	}

	/**
	 * @return the tool path parameter topFeed
	 */
	public int getTopFeed()
	{
		return topFeed;
	}

	/**
	 * @return the tool path parameter layerDepth
	 */
	public double getLayerDepth()
	{
		return layerDepth;
	}

	/**
	 * @return the tool path parameter spanFactor
	 */
	public double getSpanFactor()
	{
		return spanFactor;
	}

	/**
	 * @return the tool path parameter xOffset
	 */
	public double getXOffset()
	{
		return xOffset;
	}




	/**
	 * @return the tool path parameter midRailAngle
	 */
	public double getMidRailAngle()
	{
		return midRailAngle;
	}

	/**
	 * @return the tool path parameter endLength
	 */
	public double getEndLength()
	{
		return endLength;
	}

	/**
	 * @return the tool path parameter startLength
	 */
	public double getStartLength()
	{
		return startLength;
	}

	/**
	 * @return the tool path parameter endStep
	 */
	public double getEndStep()
	{
		return endStep;
	}

	/**
	 * @return the tool path parameter startStep
	 */
	public double getStartStep()
	{
		return startStep;
	}

	/**
	 * @return the tool path parameter midStep
	 */
	public double getMidStep()
	{
		return midStep;
	}

	/**
	 * @return the tool path parameter shoulderFeed
	 */
	public int getShoulderFeed()
	{
		return shoulderFeed;
	}

	/**
	 * @return the tool path parameter botFeed
	 */
	public int getBotFeed()
	{
		return botFeed;
	}

	/**
	 * @return the tool path parameter safeFeed
	 */
	public int getSafeFeed()
	{
		return safeFeed;
	}

	/**
	 * @return the tool path parameter railStart
	 */
	public double[] getRailStart()
	{
		return railStart;
	}

	/**
	 * @return the tool path parameter railEnd
	 */
	public double[] getRailEnd()
	{
		return railEnd;
	}

	/**
	 * @return the tool path parameter railTolerance
	 */
	public double getRailTolerance()
	{
		return railTolerance;
	}

	/**
	 * @return the tool path parameter shoulderTolerance
	 */
	public double getShoulderTolerance()
	{
		return shoulderTolerance;
	}





	/**
	 * @return the tool path parameter topCenterAngle
	 */
	public double getTopCenterAngle()
	{
		return topCenterAngle;
	}

	/**
	 * @return the tool path parameter tabThickness
	 */
	public double getTabThickness()
	{
		return tabThickness;
	}

	/**
	 * @return the tool path parameter tabHeight
	 */
	public double getTabHeight()
	{
		return tabHeight;
	}

	/**
	 * @return the tool path parameter midPoint
	 */
	public double[] getMidPoint()
	{
		return midPoint;
	}









	/**
	 * @return the tool path parameter slopeFactor
	 */
	public double getSlopeFactor()
	{
		return slopeFactor;
	}

	/**
	 * @return the tool path parameter actuatorX
	 */
	public double getActuatorX()
	{
		return actuatorX;
	}

	/**
	 * @return the tool path parameter railX
	 */
	public double getRailX()
	{
		return railX;
	}

	/**
	 * @return the tool path parameter railZ
	 */
	public double getRailZ()
	{
		return railZ;
	}

	/**
	 * @return the tool path parameter awSpeed
	 */
	public int getAwSpeed()
	{
		return awSpeed;
	}

	/**
	 * @return the tool path parameter bottomRailStart
	 */
	public int getBottomRailStart()
	{
		return bottomRailStart;
	}

	/**
	 * @return the tool path parameter topSpeed
	 */
	public int getTopSpeed()
	{
		return topSpeed;
	}

	/**
	 * @return the tool path parameter bottomSpeed
	 */
	public int getBottomSpeed()
	{
		return bottomSpeed;
	}

	/**
	 * The rail line of a board: rows {x, y, z} from tail to nose.
	 */
	public static class Rail implements Serializable
	{
		private static final long	serialVersionUID	= 1L;

		private final double[][]	points;

		public Rail(double[][] points)
		{
			// Keeps the array it is given, not a copy.
			this.points = points;
		}

		/**
		 * @return the rows {x, y, z}
		 */
		public double[][] getPoints()
		{
			return points;
		}
	}

	/**
	 * The notch cut into the blank for the flip assist foam.
	 */
	public static class Notch implements Serializable, Cloneable
	{
		private static final long	serialVersionUID	= 1L;

		private boolean				enabled;

		private double				depth;

		/**
		 * @return whether the notch is cut
		 */
		public boolean isEnabled()
		{
			return enabled;
		}

		/**
		 * @return the depth of the notch, cm
		 */
		public double getDepth()
		{
			return depth;
		}

		@Override
		public Object clone()
		{
			try
			{
				// Only primitive fields, so the shallow copy is a full one.
				return super.clone();
			} catch (CloneNotSupportedException e)
			{
				throw new InternalError(e);
			}
		}
	}
}
