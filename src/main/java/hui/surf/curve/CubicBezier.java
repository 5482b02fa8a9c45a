package hui.surf.curve;

import hui.surf.app.ShaperApp;
import hui.surf.bezier.Curve;
import hui.surf.util.ArrayFormatter;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * A node of an outline: an anchor with two handles. Together with an adjacent node it defines a cubic Bezier segment.
 * A cubic Bezier does not control the shape of its neighbors, it only exchanges data with them.
 * 
 * Coordinates are kept as class Point2D.Double, their maximum precision. 
 */
public class CubicBezier implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static final boolean checkEnabled = false;
	
	public static final double TOLERANCE = 0.0001;
	public static final double NEG_TOLERANCE = -0.0001;
	public static final double UPPER_TOLERANCE = 1.0 + TOLERANCE;
	public static final double ONE_MINUS_TOLERANCE = 1.0 - TOLERANCE;
	public static final double TINY = 1.0E-12;
	
	protected transient Point2D.Double anchor;
	protected transient Point2D.Double firstHandle;
	protected transient Point2D.Double secondHandle;
	protected boolean collinear = false;
	protected boolean reversed = false;
	protected boolean marked = false;
	
	/**
	 * create a new cubic Bezier 
	 * @param a the anchor
	 * @param h0 the first handle
	 * @param h1 the second handle
	 */
	public CubicBezier(Point2D.Double a, Point2D.Double h0, Point2D.Double h1) {
		anchor = a;
		firstHandle = h0;
		secondHandle = h1;
	}
	
	/**
	 * create a new cubic Bezier
	 * @param a the anchor
	 * @param h0 the first handle
	 * @param h1 the second handle
	 * @param collinear collinear or not?
	 */
	public CubicBezier(Point2D.Double a, Point2D.Double h0, Point2D.Double h1, boolean collinear) {
		this (a, h0, h1);
		this.collinear = collinear;
	}
	
	/**
	 * create a new cubic Bezier 
	 * @param x0 x-coordinate of the anchor
	 * @param y0 y-coordinate of the anchor
	 * @param x1 x-coordinate of the first handle
	 * @param y1 y-coordinate of the first handle
	 * @param x2 x-coordinate of the second handle
	 * @param y2 y-coordinate of the second handle
	 * @param co collinear or not?
	 * @param rev reversed or not?
	 */
	public CubicBezier(double x0, double y0, double x1, double y1, double x2, double y2, boolean co, boolean rev) {
		this.anchor = new Point2D.Double(x0, y0);
		this.firstHandle = new Point2D.Double(x1, y1);
		this.secondHandle = new Point2D.Double(x2, y2);
		this.collinear = co;
		this.reversed = rev;
	}
		
	public void setAnchor(Point2D.Double p) {
		anchor = p;
	}
	public Point2D.Double getAnchor() {
		return anchor;
	}
	/**
	 * On a collinear node, the second handle is placed opposite the new first handle, with its own
	 * length kept. Example: anchor (0,0), old handles at distance 1 and 2, new first (0,3) gives
	 * second (0,-2). r0 is measured to the new handle, so a zero length for either handle leaves
	 * the other handle unchanged.
	 */
	public void setFirstHandle(Point2D.Double p) {
		firstHandle = p;
		// if the curve is collinear, adjust second handle
		if (collinear) {
			double r0 = anchor.distance(firstHandle);
			double r1 = anchor.distance(secondHandle);
			if (r0 == 0.0 || r1 == 0.0) return;
			double dx = p.getX() - anchor.getX();
			double dy = p.getY() - anchor.getY();
			double r = r1 / r0;
			// The second handle is moved in place, so anyone holding that Point2D sees the change.
			secondHandle.setLocation(anchor.getX() - (r * dx), anchor.getY() - (r * dy));
		}
	}
	public Point2D.Double getFirstHandle() {
		return firstHandle;
	}
	/**
	 * The mirror of setFirstHandle: the first handle is moved opposite the new second one, keeping
	 * its length.
	 */
	public void setSecondHandle(Point2D.Double p) {
		secondHandle = p;
		// if the curve is collinear, adjust first handle
		if (collinear) {
			double r0 = anchor.distance(firstHandle);
			double r1 = anchor.distance(secondHandle);
			if (r0 == 0.0 || r1 == 0.0) return;
			double dx =  p.getX() - anchor.getX();
			double dy =  p.getY() - anchor.getY();
			double r = r0 / r1;
			firstHandle.setLocation(anchor.getX() - (r * dx), anchor.getY() - (r * dy));
		}
	}
	public Point2D.Double getSecondHandle() {
		return secondHandle;
	}
	
	/**
	 * return the cached copy of the indexth point (0=anchor, 1=firstHandle, 2=secondHandle), null for other indices.
	 */
	public Point2D.Double getPoint(int index) {
		Point2D.Double p = null;
		if (index == 0) p = getAnchorCopy();
		else if (index == 1) p = getFirstHandleCopy();
		else if (index == 2) p = getSecondHandleCopy();
		return p;
	}
	
	protected transient Point2D.Double anchorCopy;
	protected transient Point2D.Double firstHandleCopy;
	protected transient Point2D.Double secondHandleCopy;
	
	public Point2D.Double getAnchorCopy() {
		if (anchorCopy == null) anchorCopy = (Point2D.Double) anchor.clone();
		return anchorCopy;
	}
	
	public Point2D.Double getFirstHandleCopy() {
		if (firstHandleCopy == null) firstHandleCopy = (Point2D.Double) firstHandle.clone();
		return firstHandleCopy;
	}
	
	public Point2D.Double getSecondHandleCopy() {
		if (secondHandleCopy == null) secondHandleCopy = (Point2D.Double) secondHandle.clone();
		return secondHandleCopy;
	}
	
	/**
	 * move the anchor to p, moving both handles along
	 * @param p
	 */
	public void translateTo(Point2D p) {
		// Transforming in place with src == dst is allowed by AffineTransform and keeps existing
		// references valid.
		AffineTransform	at = AffineTransform.getTranslateInstance(p.getX() - anchor.getX(), p.getY() - anchor.getY() );
		at.transform(anchor, anchor);
		at.transform(firstHandle, firstHandle);
		at.transform(secondHandle, secondHandle);
	}
	
	public void translateBy(double x, double y) {
		AffineTransform	at = AffineTransform.getTranslateInstance(x, y);
		at.transform(anchor, anchor);
		at.transform(firstHandle, firstHandle);
		at.transform(secondHandle, secondHandle);
	}
	
	/**
	 * Writes the transformed points into the cached copies only. The live anchor and handles do
	 * not change.
	 */
	public void transform(AffineTransform at) {
		at.transform(getAnchor(), getAnchorCopy());
		at.transform(getFirstHandle(), getFirstHandleCopy());
		at.transform(getSecondHandle(), getSecondHandleCopy());
	}
	
	/**
	 * set whether this is collinear or not. If it is collinear, then it is straightened.
	 */
	public void setCollinear(boolean v) {
		collinear = v;
		if (collinear) {
			straighten();
		}
	}
	public boolean isCollinear() {
		return collinear;
	}
	
	public void setReversed(boolean v) {
		reversed = v;
	}
	public boolean isReversed() {
		return reversed;
	}
	
	public void setMarked(boolean f) {
		marked = f;
	}
	public boolean isMarked() {
		return marked;
	}
	
	/**
	 * Returns a version of this cubic that bulges in the expected direction. If a handle coincides with the anchor,
	 * the directions of the adjacent edges are used to pull it out before straightening.
	 * @param previous 1st adjacent cubic, used to get direction of edge, which is tangent to edge
	 * @param next 2nd adjacent cubic, used to get direction of edge, which is tangent to edge
	 */
	public CubicBezier untangle(CubicBezier previous, CubicBezier next) {
		if( anchor.equals(this.firstHandle) || anchor.equals(this.secondHandle)) {
			/*  either way we include the case when the first two control points are the same, which is normal at endpoints
			 *  this handles the tangent tip fillets as well
			 *    if the first handle is the same as the anchor, then we need the previous direction
			 *    if the second handle is the same as the anchor, then we need the next direction
			 *    if both handles are the same as the anchor, then we need to blend both directions
			 */
		} else {
			return straightenedCopy();
		}
		// direction of previous edge at this anchor
		double[] previousEdgeDirection = previous.getEndDirection(this);
		double previousAngle = Math.atan2(previousEdgeDirection[1], previousEdgeDirection[0]);
		// direction of next edge at this anchor
		double[] nextEdgeDirection = this.getStartDirection(next);
		double nextAngle = Math.atan2(nextEdgeDirection[1], nextEdgeDirection[0]);
		// Puts nextAngle at or above previousAngle, so span falls in [0, 2π).
		if (nextAngle < previousAngle) nextAngle += 2.0 * Math.PI;
		double span = nextAngle - previousAngle;
		final double EPSILON = 1.0E-2;
		// The negated comparison also treats a NaN span, from a zero-length direction, as a case
		// to adjust.
		if (!(span - Math.PI >= -EPSILON)) { // change in angle is more than 180
			CubicBezier adjustedThis = (CubicBezier) this.clone();
			if( adjustedThis.anchor.equals(adjustedThis.firstHandle) ) {
				// Only a handle that coincides with the anchor is pulled out, by 0.1 along the
				// adjacent edge direction, so that getAngle sees a proper angle.
				adjustedThis.firstHandle = new Point2D.Double( adjustedThis.anchor.getX() + 0.1 * previousEdgeDirection[0], 
															   adjustedThis.anchor.getY() + 0.1 * previousEdgeDirection[1]);
			}
			// This compares with this.secondHandle, not adjustedThis.secondHandle. The clone holds
			// equal coordinates, so the result is the same.
			if( adjustedThis.anchor.equals(secondHandle)) {
				adjustedThis.secondHandle = new Point2D.Double( adjustedThis.anchor.getX() + 0.1 * nextEdgeDirection[0], 
															    adjustedThis.anchor.getY() + 0.1 * nextEdgeDirection[1]);
			}
			// Turns off logging in unitTangentAt for the whole class from here on.
			verbose = false;
			return adjustedThis.straightenedCopy();
		}
		return this;
	}
	
	/**
	 * returns this if it is convex, otherwise a straightened copy
	 */
	public CubicBezier straightenedCopy() { 
		
		// getAngle is 0 for degenerate nodes and negative when the handles bend past a straight
		// line.
		double angle = getAngle();
		if (angle >= 0.0) {
			return this;
		} 
		
		// Each handle is rotated by half of the negative excess, in opposite directions. Example:
		// an angle of -0.2 rotates each handle by 0.1 rad, which closes the 0.2 gap to a straight
		// line.
		double theta = -angle / 2.0;
		double sinTheta = Math.sin(theta);
		double cosTheta = Math.cos(theta);
		
		double x0 = anchor.getX();
		double y0 = anchor.getY();
		double x1 = firstHandle.getX();
		double y1 = firstHandle.getY();
		double x2 = secondHandle.getX();
		double y2 = secondHandle.getY();
		
		double deltaX1 = x1 - x0;
		double deltaY1 = y1 - y0;
		// First handle rotated clockwise by theta (in y-up terms), second counter-clockwise, about
		// the anchor.
		double jiggledX1 = x0 + (cosTheta * deltaX1) + (sinTheta * deltaY1);	
		double jiggledY1 = y0 - (sinTheta * deltaX1) + (cosTheta * deltaY1);
		
		double deltaX2 = x2 - x0;
		double deltaY2 = y2 - y0;
		double jiggledX2 = x0 + (cosTheta * deltaX2) - (sinTheta * deltaY2);
		double jiggledY2 = y0 + (sinTheta * deltaX2) + (cosTheta * deltaY2);
		
		// The copy's flags are always false, whatever this node's flags are.
		return new CubicBezier(x0, y0, jiggledX1, jiggledY1, jiggledX2, jiggledY2, false, false);
	}
	
	/**
	 * If this cubic were not constrained to be collinear, would it be convex? If not, then straighten it. 
	 */
	public void straighten() { // debug ought to take params of previous and next to help with untangling
		
		double angle = getAngle();
		// Unlike straightenedCopy, a positive angle is rotated too, so both handles end up on one
		// line through the anchor. The handles are moved in place, which keeps existing references
		// valid.
		if (angle == 0.0) {
			return;
		} 
		
		double theta = -angle / 2.0;
		double sinTheta = Math.sin(theta);
		double cosTheta = Math.cos(theta);
		
		double x0 = anchor.getX();
		double y0 = anchor.getY();
		double x1 = firstHandle.getX();
		double y1 = firstHandle.getY();
		double x2 = secondHandle.getX();
		double y2 = secondHandle.getY();
		
		double deltaX1 = x1 - x0;
		double deltaY1 = y1 - y0;
		double jiggledX1 = x0 + (cosTheta * deltaX1) + (sinTheta * deltaY1);	
		double jiggledY1 = y0 - (sinTheta * deltaX1) + (cosTheta * deltaY1);
		
		double deltaX2 = x2 - x0;
		double deltaY2 = y2 - y0;
		double jiggledX2 = x0 + (cosTheta * deltaX2) - (sinTheta * deltaY2);
		double jiggledY2 = y0 + (sinTheta * deltaX2) + (cosTheta * deltaY2);
		
		firstHandle.setLocation(jiggledX1, jiggledY1);
		secondHandle.setLocation(jiggledX2, jiggledY2);
	}
	
	/**
	 * return false unless this cubic could be collinear and be convex
	 */
	public boolean isAngleValid(CubicBezier previous, CubicBezier next) {
		double span = computeAngleSpan(previous, next);
		if (span < 0.0) return false;
		return true;
	}
	
	/**
	 * If this cubic were not constrained to be collinear, would it be convex? 
	 */
	public boolean isConvex() { // debug - if the anchor and a control are coincident, then use the adjacent curve color
		
		double angle = getAngle();
		if (angle < 0.0) {
			return false;
		} 
		return true;
	}
	
	/**
	 * Get the unit vector at the anchor point
	 * @return the unit vector pointing in the direction from the anchor point to a control point
	 */
	public double[] getStartDirection(CubicBezier other) {
		double[] v = new double[2];
		double x0 = anchor.getX();
		double y0 = anchor.getY();
		double dx;
		double dy;
		if (!anchor.equals(secondHandle)) {
			dx = secondHandle.getX() - x0;
			dy = secondHandle.getY() - y0;
		} else if (!anchor.equals(other.firstHandle)) {
			dx = other.firstHandle.getX() - x0;
			dy = other.firstHandle.getY() - y0;
		} else {
			dx = other.anchor.getX() - x0;
			dy = other.anchor.getY() - y0;
		}
		double mag = Math.sqrt(dx*dx + dy*dy);
		v[0] = dx / mag;
		v[1] = dy / mag;
		return v;
	}
	
	/**
	 * Get the unit vector at the anchor point of the other cubic
	 * @return the unit vector pointing in the direction from that anchor point to a control point
	 */
	public double[] getEndDirection(CubicBezier other) {
		double[] v = new double[2];
		double x0 = other.anchor.getX();
		double y0 = other.anchor.getY();
		double dx;
		double dy;
		if (!other.anchor.equals(other.firstHandle)) {
			dx = other.firstHandle.getX() - x0;
			dy = other.firstHandle.getY() - y0;
		} else if (!other.anchor.equals(secondHandle)) {
			dx = secondHandle.getX() - x0;
			dy = secondHandle.getY() - y0;
		} else {
			dx = anchor.getX() - x0;
			dy = anchor.getY() - y0;
		}
		double mag = Math.sqrt(dx*dx + dy*dy);
		v[0] = dx / mag;
		v[1] = dy / mag;
		return v;
	}
	
	/**
	 * Returns the unit tangent: the given coefficients are those of the
	 * derivative. When the value is near zero (at most TINY), it recurses on the next derivative
	 * to take the limiting direction. The recursion ends only once the array is emptied, at which
	 * point evaluatePolynomial fails on polys[0].
	 */
	public static double[] unitTangentAt(double curveTime, double[] xCoefficient, double[] yCoefficient) {
		double[] xderiv;
		double[] yderiv;
		
		if( verbose ) {
			ShaperApp.logger.info(
				"t is " + curveTime + "\n" +
				"first is " + ArrayFormatter.format(xCoefficient) + "\n" + 
				"secon is " + ArrayFormatter.format(yCoefficient));
		}
		
		double dx = evaluatePolynomial(curveTime, xCoefficient);
		double dy = evaluatePolynomial(curveTime, yCoefficient);
		double mag = Math.sqrt(dx*dx + dy*dy);
		if( verbose && mag != 0.0) {
			double[] tangent = new double[2];
			tangent[0] = dx/mag;
			tangent[1] = dy/mag;
			ShaperApp.logger.info("tan is " + ArrayFormatter.format(tangent));
		}
		// The negated comparison also catches NaN magnitudes.
		if( !(mag > TINY) ) { // a derivative has returned close to 0, assume t at end, find limit as right
			xderiv = derivative(xCoefficient);
			yderiv = derivative(yCoefficient);
			return unitTangentAt(curveTime, xderiv, yderiv);
		}
		double[] n = new double[2];
		n[0] = dx / mag;
		n[1] = dy / mag;
		return n;
	}
	
	/**
	 * the interior angle included by the right CurvePoint, ranges from -pi to pi
	 * @return the angle spanned by this curve point and its right neighbor
	 */ // name should be most_negative_angle_span
	public double computeAngleSpan(CubicBezier previous, CubicBezier next) {
		
		double angle1;
		double angle2;
		
		double x = anchor.getX();
		double y = anchor.getY();
		
		if( anchor.equals( firstHandle ) ) { // choose atan of edge tangent
			double[] tangent = previous.getEndDirection(this);
			angle1 = Math.atan2(tangent[1], tangent[0]);
		} else {
			angle1 = Math.atan2( (firstHandle.getY() - y), (firstHandle.getX() - x) );
		}
		
		if( anchor.equals( secondHandle ) ) { // choose atan of next edge tangent
			double[] tangent = CubicBezier.unitTangentAt(0.0, derivative(getXCoefficients(next)), derivative(getYCoefficients(next)));
			angle2 = Math.atan2(tangent[1], tangent[0]);
		} else { // choose atan of handle to right
			angle2 = Math.atan2( (secondHandle.getY() - y), (secondHandle.getX() - x) );
		}

		// interior angle will be negative by our conventions if two angles could come from convex collinear segments
		if( angle2 < angle1 ) angle2 += 2.0 * Math.PI;	
		
		return angle2 - angle1 - Math.PI;
	}
	
	/**
	 * Only the first and last nodes of the outline are checked. Each must share its anchor with
	 * neighbor, and the outward handle must keep the required x side. Other nodes always pass.
	 */
	public boolean isValidInPath(CubicBezier neighbor, Outline outline) {
		List<CubicBezier> cubicList = outline.getPoints();
		if ( equals( cubicList.get(0)) ) {
			if ( !anchor.equals(neighbor.getAnchor())) {
				return false;
			} else {
				if (this.secondHandle.getX() < 0.0) {
					return false;
				} 
			}
		} else if ( equals( cubicList.get( cubicList.size()-1 ) ) ) {
			if ( !anchor.equals(neighbor.getAnchor())) {
				return false;
			} else {
				if (outline instanceof Curve) {  // debug, should be an AspectOutline or interface Floatable
					if (this.firstHandle.getX() > anchor.getX()) {
						return false;
					}
				} else {
					if (this.firstHandle.getX() < 0.0) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * polynomial is in increasing order where polys[0] is constant term, polys[1] is order 1 term, polys[i] is order i term
	 */
	public static double evaluatePolynomial(double t, double[] polys) {
		double value = polys[0];
		double tprime = t;
		int last = polys.length - 1;
		for( int index=1; index<=last; index++ ) {
			value += tprime * polys[index];
			tprime *= t;
		}
		return value;
	}
	public boolean hasNearHandle() {
		
		if (isFirstHandleNear() || isSecondHandleNear() ) {
			return true;
		}
		return false;
	}
	
	public void snapHandles() {
		snapToAnchor(firstHandle);
		snapToAnchor(secondHandle);
	}
	public static final double CLOSE_DISTANCE = 0.05;   // debug magic constant 
	/**
	 * Handles closer than CLOSE_DISTANCE snap onto the anchor exactly, so that later equals checks
	 * see them as coinciding.
	 */
	private void snapToAnchor(Point2D.Double handle) {
		if (handle.distance(anchor) < CLOSE_DISTANCE) {
			handle.x = anchor.x;
			handle.y = anchor.y;
		}
	}
	
	public void shift(double dx, double dy) {
		anchor.setLocation(anchor.getX() + dx, anchor.getY() + dy);
		firstHandle.setLocation(firstHandle.getX() + dx, firstHandle.getY() + dy);
		secondHandle.setLocation(secondHandle.getX() + dx, secondHandle.getY() + dy);
	}
	
	public void scale(double sx, double sy) {
		anchor.setLocation(anchor.getX() * sx, anchor.getY() * sy );
		firstHandle.setLocation(firstHandle.getX() * sx, firstHandle.getY() * sy );
		secondHandle.setLocation(secondHandle.getX() * sx, secondHandle.getY() * sy );
	}
	
	///////////////////// spline work ///////////////////////////
	
	// scale the first handle's offset from the anchor
	public void extendFirstHandle(double extension) {

		double deltaX = getFirstHandle().getX() - getAnchor().getX();
		double deltaY = getFirstHandle().getY() - getAnchor().getY();
		deltaX *= extension;
		deltaY *= extension;
		setFirstHandle( new Point2D.Double( getAnchor().getX() + deltaX, 
										 getAnchor().getY() + deltaY ) ); 
		
	}
	
	// scale the second handle's offset from the anchor
	public void extendSecondHandle(double extension) {

		double deltaX = getSecondHandle().getX() - getAnchor().getX();
		double deltaY = getSecondHandle().getY() - getAnchor().getY();
		deltaX *= extension;
		deltaY *= extension;
		setSecondHandle( new Point2D.Double( getAnchor().getX() + deltaX, 
										     getAnchor().getY() + deltaY ) ); 
		
	}
	
	
    /**
     * return the extremum in the x-direction for a segment starting with this cubic
     */ // debug, have not checked
    public double[] maxXExtremum(CubicBezier other) {
		
		double x0 = this.anchor.getX();
		double x1 = this.secondHandle.getX();
		double x2 = other.getFirstHandle().getX();
		double x3 = other.getAnchor().getX();
	
		// The maximum starts at the larger endpoint, t = 0 or t = 1. Interior critical points
		// replace it only when they give a larger x.
		double tmax = 0.0;
		double xmax = x0;
		if (xmax < x3 ) { 
			tmax = 1.0;
			xmax = x3;
		}
		
		// Coefficients of x'(t) in increasing power. They are passed to countCubicRoots, and the
		// loop below reads derivatives[i] as roots, so the shown code relies on that call writing
		// roots back into the array.
		double[] derivatives = new double[3];
		derivatives[0] = -3.0 * x0 + 3.0 * x1;
		derivatives[1] = 6.0 * x0 - 12.0 * x1 + 6.0 * x2;
		derivatives[2] = -3.0 * x0 + 9.0 * x1 - 9.0 * x2 + 3.0 * x3;
		
		int num = CubicSolver.countCubicRoots(derivatives);
		
		double[] curve = cubicCoefficients(x0, x1, x2, x3);
		double temp;
		for (int i = 0; i < num; i++) {
			// Critical points within TOLERANCE of either end are skipped, because the endpoints
			// are already covered.
			if (derivatives[i] < TOLERANCE || derivatives[i] > ONE_MINUS_TOLERANCE) continue;
			temp = evaluatePolynomial(derivatives[i], curve);
			if (temp > xmax) {
				xmax = temp;
				tmax = derivatives[i];
			}
		}
		
		// For an interior maximum, xmax is stepped down by 2e-11 until x(t) - xmax has more than
		// one real root. The loop keeps looping as long as the solver reports one root or none.
		if (tmax != 0.0 && tmax != 1.0 ) {
			num = 3;
			double constant = curve[0];
			double[] roots = new double[num];
			int count = 0;
			// lower xmax until the shifted cubic has more than one root
			while (true) {
				curve[0] = constant - xmax;
				count = CubicSolver.solveCubic(curve, roots);
				if (count > 1) break;
				xmax -= 2.0e-11;
			}
		}
		
		// Returns {extreme x, y at that parameter, parameter}. The min and Y variants follow the
		// same layout with the axes swapped.
		return new double[] {xmax, evaluatePolynomial(tmax, getYCoefficients(other)), tmax};
    }
    
    
    /**
     * return the extremum in the x-direction for a segment starting with this cubic
     */ 
    public double[] minXExtremum(CubicBezier other) {
		double x0 = this.anchor.getX();
		double x1 = this.secondHandle.getX();
		double x2 = other.getFirstHandle().getX();
		double x3 = other.getAnchor().getX();
	
		double tmin = 0.0;
		// the min could be at the x position of either end, check
		double xmin = x0;
		if (xmin > x3 ) { 
			tmin = 1.0;
			xmin = x3;
		}
		double[] derivatives = new double[3];
		derivatives[0] = -3.0 * x0 + 3.0 * x1;
		derivatives[1] = 6.0 * x0 - 12.0 * x1 + 6.0 * x2;
		derivatives[2] = -3.0 * x0 + 9.0 * x1 - 9.0 * x2 + 3.0 * x3;
		int num = CubicSolver.countCubicRoots(derivatives);
		double[] curve = cubicCoefficients(x0, x1, x2, x3);
		double temp = 0.0;
		
		for (int i = 0; i < num; i++) {
			if (derivatives[i] < TOLERANCE || derivatives[i] > ONE_MINUS_TOLERANCE) continue;  // debug magic constant
			temp = evaluatePolynomial(derivatives[i], curve); 
			if (temp < xmin) {
				xmin = temp;
				tmin = derivatives[i];
			}
		}
		
		return new double[] {xmin, evaluatePolynomial(tmin, getYCoefficients(other)), tmin};
    }

    public double[] minYExtremum(CubicBezier other) {
		double y0 = this.anchor.getY();
		double y1 = this.secondHandle.getY();
		double y2 = other.getFirstHandle().getY();
		double y3 = other.getAnchor().getY();
		
		double tmin = 0.0;
		double ymin = y0;
		if (ymin > y3) {
			ymin = y3;
			tmin = 1.0;
		}
		
		double[] derivatives = new double[3];
		derivatives[0] = -3.0 * y0 + 3.0 * y1;
		derivatives[1] = 6.0 * y0 - 12.0 * y1 + 6.0 * y2;
		derivatives[2] = -3.0 * y0 + 9.0 * y1 - 9.0 * y2 + 3.0 * y3;
	
		int num = CubicSolver.countCubicRoots(derivatives);
	
		double[] curve = cubicCoefficients(y0, y1, y2, y3);
		double temp = 0.0;
	
		for (int i = 0; i < num; i++) {
			if (derivatives[i] < TOLERANCE || derivatives[i] > ONE_MINUS_TOLERANCE) continue;  // debug magic constant
			temp = evaluatePolynomial(derivatives[i], curve);
			if (temp < ymin) {
				ymin = temp;
				tmin = derivatives[i];
			}
		}
		
		return new double[] {ymin, evaluatePolynomial(tmin, getXCoefficients(other)), tmin};
    }
    
    public double[] maxYExtremum(CubicBezier other) {
		double y0 = this.anchor.getY();
		double y1 = this.secondHandle.getY();
		double y2 = other.getFirstHandle().getY();
		double y3 = other.getAnchor().getY();
		
		double tmax = 0.0;
		double ymax = y0;
		if (ymax < y3) {
			ymax = y3;
			tmax = 1.0;
		}
		
		double[] derivatives = new double[3];
		derivatives[0] = -3.0 * y0 + 3.0 * y1;
		derivatives[1] = 6.0 * y0 - 12.0 * y1 + 6.0 * y2;
		derivatives[2] = -3.0 * y0 + 9.0 * y1 - 9.0 * y2 + 3.0 * y3;
		int num = CubicSolver.countCubicRoots(derivatives);
		double[] curve = cubicCoefficients(y0, y1, y2, y3);
		double temp;
	
		for (int i = 0; i < num; i++) {
			if (derivatives[i] < TOLERANCE || derivatives[i] > ONE_MINUS_TOLERANCE) continue; // debug magic constant
			temp = evaluatePolynomial(derivatives[i], curve);
			if (temp > ymax) {
				ymax = temp;
				tmax = derivatives[i];
			}
		}
		return new double[] {ymax, evaluatePolynomial(tmax, getXCoefficients(other)), tmax};
    }
    
    // debug, worry on which we want
    // take the first root if there are multiple roots?
    public double[] findPointAndNormal(double x, CubicBezier other, boolean forMax) {
    	return findPointAndNormalFromCoefficients(x, getXCoefficients(other), getYCoefficients(other), forMax);
    }
    
    /**
     * Finds, among roots of x(t) = x in [-TOLERANCE, 1+TOLERANCE], the one with the greatest y
     * (forGreater) or the least y. Returns {y, nx, ny}, where (nx, ny) is the unit tangent turned
     * a quarter turn clockwise.
     */
    public static double[] findPointAndNormalFromCoefficients(double x, double[] xCoeff, double[] yCoeff, boolean forGreater) {
    	
		double[] coordAndNormal = new double[3];
		// Shifts xCoeff in place, so the caller's array no longer holds the plain x polynomial.
		xCoeff[0] -= x;
		double[] roots = new double[3];
		int roots_found = CubicSolver.solveCubic(xCoeff, roots);
		double extremum = -1;
		double yExtremum = 0.0;
		boolean first = false;
		for (int i = 0; i < roots_found; i++) {
			if (!(NEG_TOLERANCE <= roots[i] && roots[i] <= UPPER_TOLERANCE)) {
				continue;
			}
			double value = CubicBezier.evaluatePolynomial(roots[i], yCoeff);
			
			if (!first) {
				yExtremum = value;
				extremum = roots[i];
				first = true;
			} else if (forGreater) {
				if (value > yExtremum) {
					yExtremum = value;
					extremum = roots[i];
				}
			} else if (value < yExtremum) {
				yExtremum = value;
				extremum = roots[i];
			}
		}
		// extremum stays -1 only when no root falls in range. In that case y is 0 and the tangent
		// is taken at TOLERANCE.
		if (extremum == -1) {
			ShaperApp.logger.warning("CurvePoint.coordAndNormal: unable find root");
		}
		coordAndNormal[0] = yExtremum;
		// Clamping the parameter strictly inside (0,1) keeps the derivative off an endpoint, where
		// a handle that coincides with an anchor gives a zero tangent.
		if (extremum <= 0.0) extremum = TOLERANCE;
		if (extremum >= 1.0) extremum = 1 - TOLERANCE;
		
		double dx = CubicBezier.evaluatePolynomial(extremum, CubicBezier.derivative(xCoeff));
		double dy = CubicBezier.evaluatePolynomial(extremum, CubicBezier.derivative(yCoeff));
		double magnitude = Math.sqrt(dx * dx + dy * dy);
		if (magnitude == 0.0) {
			ShaperApp.logger.warning("the time derivative was 0.");
		}
		// A zero magnitude only logs a warning. The division then yields NaN or infinity.
		coordAndNormal[1] =  dy / magnitude; // the time derivative is orthogonal to the edge normal
		coordAndNormal[2] =  -dx / magnitude;
		return coordAndNormal;
    }
    
    /**
     * the y coordinate of the segment at the first parameter in [0..1] where it reaches x
     */
    public double coordinateAt(double x, CubicBezier other) {
    	return solveCoordinate(x, other, false);
    }
    public double solveCoordinate(double x, CubicBezier other, boolean backwards) {
    	return solveCoordinateBackward(x, getXCoefficients(other), getYCoefficients(other), backwards);
    }
    public static double solveCoordinateFromCoefficients(double x, double[] xCoeff, double[] yCoeff) {
    	return solveCoordinateBackward(x, xCoeff, yCoeff, false);
    }
    /**
     * Returns y at the first root in [0,1] of x(t) = x, searching from t = 1 down when backwards.
     * Both ends are checked first with TOLERANCE, so an endpoint hit needs no root solve.
     */
    public static double solveCoordinateBackward(double x, double[] xCoeff, double[] yCoeff, boolean backwards) {
		int start = 0;
		int end = 1;
		if (backwards) {
			start = 1;
			end = 0;
		}
		double oldC = evaluatePolynomial(start, xCoeff);
		if (x - TOLERANCE < oldC && oldC < x + TOLERANCE) {	
			return evaluatePolynomial(start, yCoeff);
		} 
		
		double newC = evaluatePolynomial(end, xCoeff);
		if (x - TOLERANCE < newC && newC < x + TOLERANCE) {
			return evaluatePolynomial(end, yCoeff);
		}
	
		// The solve changes the caller's xCoeff array in place. The polynomial becomes x(t) - x,
		// whose roots are the crossing parameters.
		xCoeff[0] -= x;
			
		double[] roots = new double[3];
		int numroots = CubicSolver.solveCubic(xCoeff, roots);
		int i;
		if (backwards) {
			for (i = numroots - 1; i >= 0; i--) {
				if (0.0 <= roots[i] && roots[i] <= 1.0) break;
			}
		} else {
			for (i = 0; i < numroots; i++) {
				if (0.0 <= roots[i] && roots[i] <= 1.0) break;
			}
		}
	    // With no root in [0,1] (x lies past the section, as while a point is dragged before the
	    // bounds are recomputed), the end nearer to x stands for the crossing.
	    if (i < 0 || i >= numroots) {
	    	return evaluatePolynomial(Math.abs(oldC - x) <= Math.abs(newC - x) ? start : end, yCoeff);
	    }
		return evaluatePolynomial(roots[i], yCoeff); // find x[i] if there are multiple returns somehow
	}
	    /**
	     * the slope of the segment at the first parameter in [0..1] where it reaches x
	     */	//debug, we probably do not want the tangent here, but the tangent projected into the line
    public double slopeAt(double x, CubicBezier other) {
		double[] xCoeff = getXCoefficients(other);
		double[] yCoeff = getYCoefficients(other);
		
		double oldC = evaluatePolynomial(0, xCoeff);
		if (x -TOLERANCE < oldC && oldC < x + TOLERANCE) {	
	    	double[] direct = getStartDirection(other);
			return direct[1] / direct[0];
		} 
		
		double newC = evaluatePolynomial(1, xCoeff);
		if (x -TOLERANCE < newC && newC < x + TOLERANCE) {	
	    	double[] direct = getEndDirection(other);
			return direct[1] / direct[0];
		} 
		
		// Modifies only this method's own coefficient array. If no root lies in [0,1], the end
		// nearer to x stands for the crossing.
		xCoeff[0] -= x;
			
		double[] roots = new double[3];
		int numroots = CubicSolver.solveCubic(xCoeff, roots);
		int i = 0;
	    for (; i < numroots; i++) {
	    	if (0.0 <= roots[i] && roots[i] <= 1.0) break;
	    } 
	    
	    if (i >= numroots) {
	    	double[] direct = Math.abs(oldC - x) <= Math.abs(newC - x) ? getStartDirection(other) : getEndDirection(other);
	    	return direct[1] / direct[0];
	    }
	    double[] direct = unitTangentAt(roots[i], derivative(xCoeff), derivative(yCoeff));
		return direct[1] / direct[0];
	}
	
	/**
	 * The tangent turned a quarter turn, with the sign chosen so that the normal's y component is
	 * positive. A vertical tangent returns (1,0).
	 */
	public static double[] normalAt(double t, double[] xCoeff, double[] yCoeff) {
    	double dx = evaluatePolynomial(t, derivative(xCoeff));
    	double dy = evaluatePolynomial(t, derivative(yCoeff));
    	double mag = Math.sqrt(dx*dx + dy*dy);
    	if (dx > 0.0)  {
    		return new double[] { -dy / mag, dx / mag };		
    	}
    	if (dx < 0.0)   {
    		return new double[] { dy / mag, -dx / mag };	
    	}	
 		return new double[] { 1.0, 0.0 }; // debug
	}

    
    
    public double[] findMinCurvature(CubicBezier other) {
    	
    	double[] xCoefficient = getXCoefficients(other);
    	double[] yCoefficient = getYCoefficients(other);
    	double[] xCoefficientPrime = derivative(xCoefficient);
    	double[] yCoefficientPrime = derivative(yCoefficient);
    	
    	double curvature = 0.0;
    	double minCurvature = 0.0;
    	double tAtMin = 0.0;
    	final double increment = 0.01;  // debug
    	for (double t = increment; t < 1.0 - increment; t += increment) {
    		curvature = curvatureAt(t, xCoefficientPrime, yCoefficientPrime, derivative(xCoefficientPrime), derivative(yCoefficientPrime));
    		if (curvature < minCurvature) {  // debug -- should handle corners?
    			minCurvature = curvature;
    			tAtMin = t;
    		}
    	}
    	return new double[] {tAtMin, minCurvature};  // debug will have problems with singularity
    }
    
    // should compare to that in aspect outline, commoditise?
    public static double curvatureAt(double t, double[] xderiv, double[] yderiv, double[] xderivderiv, double[] yderivderiv) {
    	
		double dp = evaluatePolynomial(t, xderiv);
		double yp = evaluatePolynomial(t, yderiv);
    	if ( (dp*dp + yp*yp) == 0.0) {  // debug, should solve for a zero tangent or for centripetal acceleration
    		return 0.0;
    	}
    	return (dp * evaluatePolynomial(t, yderivderiv) - yp * evaluatePolynomial(t, xderivderiv)) / 
    				Math.pow(dp * dp + yp * yp, 1.5);
    }
    
 // should not be public, functions should be such that this can be private
    public double[] getXCoefficients(CubicBezier other) {
		return cubicCoefficients(this.anchor.getX(), this.secondHandle.getX(), other.getFirstHandle().getX(), other.getAnchor().getX());
    }
    
    public double[] getYCoefficients(CubicBezier other) {
		return cubicCoefficients(this.anchor.getY(), this.secondHandle.getY(), other.getFirstHandle().getY(), other.getAnchor().getY());
    }
    
	public static double[] cubicCoefficients(double x0, double x1, double x2, double x3) {    
		return new double[] { x0
							, -3.0*x0 +  3.0*x1
							,  3.0*x0 -  6.0*x1 + 3.0*x2
							, -1.0*x0 +  3.0*x1 - 3.0*x2 + x3}; 
	}
    
    /**
     * returns the derivative of the coefficient array as a new array. 
     * For t^2 input 0 * t^0 + 0 * t^1 + 1 * t^2 = [0, 0, 1]
     * For t^3 input 0 * t^0 + 0 * t^1 + 0 * t^2 + 1 * t^3 = [0, 0, 0, 1]
     * For 0 * t^0 + 1 * t^1 output is constant 1
     */
    public static double[] derivative(double[] coefficient) {
    	
    	int count = coefficient.length - 1;
    	double[] deriv = new double[count];
    	
    	for (int i = 0, degree = 1; i < count; i++, degree++) {
        	deriv[i] = degree * coefficient[i + 1];
    	}
    	
    	return deriv;
    }
    
    /**
     * Returns p0 at x=0 and p1 at x=1. Values outside [0,1] extrapolate.
     */
    public static Point2D.Double lerp(double x, Point2D p0, Point2D p1) {
    	return new Point2D.Double(
    		  (1 - x) * p0.getX() + x * p1.getX()
    		, (1 - x) * p0.getY() + x * p1.getY() );
    }
     
    /**
     * 
     * @param x parametric work at this point
     * @param right the cubic that ends the segment
     * @return the new cubic inserted at the split point; this and right are adjusted
     */
    public CubicBezier splitAt(double x, CubicBezier right) {
    	
    	// split first
    	Point2D.Double q0 = lerp(x, this.secondHandle, right.getFirstHandle());
    	// De Casteljau split: this.secondHandle becomes the lerp of the anchor and the old handle.
    	// Example: at x = 0.5 with anchor (0,0) and handle (2,0) it becomes (1,0).
    	this.secondHandle = lerp(x, this.anchor, this.secondHandle);
    	Point2D.Double q1 = lerp(x, this.secondHandle, q0);
    	// setFirstHandle on right may move its second handle too when right is collinear. The
    	// reassignment here lets q2 read the new first handle.
    	right.setFirstHandle(lerp(x, right.getFirstHandle(), right.getAnchor()));
    	Point2D.Double q2 = lerp(x, q0, right.getFirstHandle());
    	
    	// The new node's anchor is the point on the curve at parameter x, and its handles q1 and
    	// q2 are the inner de Casteljau points. Reassigning the parameter leaves the caller's
    	// right object as it was.
    	right = new CubicBezier(lerp(x, q1, q2), q1, q2);
    	right.setCollinear(true);
    	return right;
    }
    
    /**
     * Splits at the first root in [0,1] of x(t) = x. Returns null and logs when there is none.
     */
    public CubicBezier splitAtX(double x, CubicBezier right) {
    	
		double[] xCoeff = getXCoefficients(right);
		xCoeff[0] -= x;
		
		double[] roots = new double[3];
		int numroots = CubicSolver.solveCubic(xCoeff, roots);
		// debug: may need to test if not material
		// debug: may also need to chose the one closest to midpoint 
		for (int i = 0; i < numroots; i++) { 
			if (0.0 <= roots[i] && roots[i] <= 1.0) {
				return splitAt(roots[i], right);
			}
		} 
		ShaperApp.logger.warning("subdivideAtX: no solution found");
		return null;
    }
    
    /**
     * whether the cubic is positive on 0 
     */
    public boolean isPositiveOnUnitInterval(double[] coefficient) {
    	
    	double[] deriv = derivative(coefficient);
    	double[] roots = new double[2];
    	int count = CubicSolver.solveQuadratic(deriv, roots);
    	if (count == 0) {
    		if (deriv[0] > 0.0) {
    			return true;
    		} else {
    			return false;  // debug, should return true maybe if this is collinear
    		}
    	} else if (count == 1) {
    		if (deriv[0] > 0.0 || deriv[0] + deriv[1] + deriv[2] > 0.0) { 
    			// debug check, should double-check?
    			return true; // true if endpoints are positive or is concave up?
    		} else {
    			return false;
    		}
    	} else if (0.0 < roots[0] && roots[0] < 1.0) {
    			return false;
    	} else if (0.0 < roots[1] && roots[1] < 1.0) {
    		return false;
    	} else if (deriv[0] +  0.5 * deriv[1] + 0.25 * deriv[2] > 0.0) {
    		return true; // debug, should return true maybe if this is collinear
    	} else {
    		return false;  // debug, should return true maybe if this is collinear
    	}
    }
   
   /**
    * return true if the cubic region has zero or positive curvature
    */
    public boolean hasNonNegativeCurvature(double[] c) {
    	
    	double[] derivderiv = derivative(derivative(c));
    	
    	// The second derivative is linear, so its signs at t=0 and t=1 decide.
    	if (derivderiv[0] >= 0 && derivderiv[0] + derivderiv[1] >= 0 ) 
    		return true;
    	return false;
    	
    }
	
	public String toString() {
		return "(cp [" 
				+ this.anchor.getX() + "," + this.anchor.getY() + ","
				+ this.firstHandle.getX() + "," + this.firstHandle.getY() + ","
				+ this.secondHandle.getX() + "," + this.secondHandle.getY() + "] "
				+ collinear + " " + reversed
				+ ")";
	}
	
	public String toPolynomialString(CubicBezier other) {
		double[] xCoeff = getXCoefficients(other);
		double[] yCoeff = getYCoefficients(other);
		return "[" + xCoeff[0]
		+ " + " + xCoeff[1] + " t + " + xCoeff[2] + " t^2 + " + xCoeff[3] + " t^3"
		+ ", " + yCoeff[0]
				  + " + " + yCoeff[1] + " t + " + yCoeff[2] + " t^2 + " + yCoeff[3] + " t^3]";
	}
	
	// need a reflected test too
	public boolean isSameAs(CubicBezier edge) {
		if (this.getAnchor().distance(edge.getAnchor()) > TOLERANCE) {
			return false;
		} else if (this.getFirstHandle().distance(edge.getFirstHandle()) > 
						CubicBezier.TOLERANCE) {
										return false;
		} else if (this.getSecondHandle().distance(edge.getSecondHandle()) > 
						CubicBezier.TOLERANCE) {
										return false;
		}
		return true;
	}
	public boolean isFirstHandleNear() {
		if (anchor.distance(firstHandle) < CLOSE_DISTANCE ) {
			return true; // debug, magic number
		}
		return false;
	}
	public boolean isSecondHandleNear() {
		if (anchor.distance(secondHandle) < CLOSE_DISTANCE) {
			return true; // debug, magic number
		}
		return false;
	}
	
	/**
	 * return the exterior angle of the cubic
	 */
	public double getAngle() {
		if (isDegenerate()) {
			return 0.0;
		}
		double x = anchor.getX();
		double y = anchor.getY();
		// take the two directions
		// first handle first
		double angle1 = Math.atan2( (firstHandle.getY() - y), (firstHandle.getX() - x) );
		double angle2 = Math.atan2( (secondHandle.getY() - y), (secondHandle.getX() - x) );
		if (angle2 < angle1) {
			angle2 += 2.0 * Math.PI;
		}
		// The interior angle will be negative by our conventions if 
		// two angles could come from convex collinear segments.
		return angle2 - angle1 - Math.PI; 
	}
	
	/**
	 * true if a handle coincides with the anchor, or both handles lie on one line through the anchor on opposite sides of it
	 */
	public boolean isDegenerate() {

		double x = anchor.getX();
		double y = anchor.getY();
		       
		double dx1 = firstHandle.getX() - x;
		double dy1 = firstHandle.getY() - y;
		double dx2 = secondHandle.getX() - x;
		double dy2 = secondHandle.getY() - y;

		if (dx1 == 0.0) {
			if (dy1 == 0.0) { // (dx1 = 0) and (dy1 = 0)
				return true;
			}
			else {
				if (dx2 == 0.0) {
					return dy1*dy2 <= 0.0; // dx2 = 0
				}
				else {
					return false; // dx2 <> 0
				}
			}
		}
		else {
			if (dx2 == 0.0) {
				if (dy2 == 0.0) { // (dx1 <> 0) and (dx2 = 0) and (dy2 = 0)
					return true;
				}
				else {
					return false;// (dx1 <> 0) and (dx2 = 0) and (dy2 <> 0)
				}
			}
			else {
				if (dy1 == 0.0) {
					if (dx1 == 0.0) {// (dy1 = 0) and (dx1 = 0)
												return true;
					}
					else {
						if (dy2 == 0.0) {
							return dx1*dx2 < 0.0; // dy2 = 0
						}
						else {
							return false;// dy2 <> 0
						}
					}
				}
				else { //  dy1 <> 0
					if (dy2 == 0.0) {
						if (dx2 == 0.0) { // (dy1 <> 0) and (dx2 = 0) and (dy2 = 0)
													return true;
						}
						else {
							return false;// (dy1 <> 0) and (dx2 <> 0) and (dy2 = 0)
						}
					
					} 
					else { // dy2 != 0.0;  all values non-zero
						// Cross-multiplied slope equality avoids division. Same slope with x
						// deltas of opposite sign means the handles lie on opposite sides.
						if ( dx1*dy2 == dx2*dy1) { // same slope, degeneracy comes down to x's
							if (dx1*dx2  < 0.0) {
								return true; // handles on opposite sides of the anchor
							}
							else {
								return false;
							}
						}
						else {
							return false; // different slopes
						}
					}
				}
			}
		}
	}
	
	/**
	 * Exact coordinate equality, ignoring the flags and cached copies. hashCode sums the point
	 * hashes, which keeps equal objects hashing equally.
	 */
	public boolean equals(Object other) {
		if ( ! (other instanceof CubicBezier) ) return false;
		CubicBezier cb = (CubicBezier) other;
		return anchor.equals(cb.getAnchor())
			&& firstHandle.equals(cb.getFirstHandle())
			&& secondHandle.equals(cb.getSecondHandle());
	}

	public int hashCode() {
		return anchor.hashCode()
				+ firstHandle.hashCode()
				+ secondHandle.hashCode();		
	}
	
	/**
	 * Cloned points are independent. setCollinear(true) also straightens the copy's handles, and
	 * marked is not copied.
	 */
	public Object clone() {
		CubicBezier copy = new CubicBezier( (Point2D.Double) anchor.clone()
				, (Point2D.Double) firstHandle.clone()
				, (Point2D.Double) secondHandle.clone() );
		copy.setCollinear(collinear);
		copy.setReversed(reversed);
		return copy;
	}
	
	/**
	 * Point2D.Double fields are transient and written as six raw doubles, in anchor, first, second
	 * order. readObject must read them in the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeDouble(this.anchor.getX());
		out.writeDouble(this.anchor.getY());
		out.writeDouble(this.firstHandle.getX());
		out.writeDouble(this.firstHandle.getY());
		out.writeDouble(this.secondHandle.getX());
		out.writeDouble(this.secondHandle.getY());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.anchor = new Point2D.Double(in.readDouble(), in.readDouble());
		this.firstHandle = new Point2D.Double(in.readDouble(), in.readDouble());
		this.secondHandle = new Point2D.Double(in.readDouble(), in.readDouble());
	}
	
	static int counter = 0;
	
	static boolean verbose = false;
	
	public static void main(String[] args) {

		CubicBezier cp0 = new CubicBezier(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, false, false);
		cp0.toString();
		CubicBezier cp1 = new CubicBezier(5.257006618029511 , -0.00384251107131078 , 5.257006618029511 , -0.00384251107131078 , 5.257006618029511 , 0.5262040374013864, false, false);
		double[] coeff1 = cp0.getXCoefficients(cp1);
		double[] coeff0 = cp0.getYCoefficients(cp1);
		
		ShaperApp.logger.info("first cubic is " + "[" + coeff1[0] + ", " + coeff1[1] + ", " + coeff1[2] + ", " + coeff1[3] + "]");
		ShaperApp.logger.info("second cubic is " + "[" + coeff0[0] + ", " + coeff0[1] + ", " + coeff0[2] + ", " + coeff0[3] + "]");
		
		cp0.maxXExtremum(cp1);
		ShaperApp.logger.info(ArrayFormatter.format(cp0.findMinCurvature(cp1)));
		
	}
  		
}
