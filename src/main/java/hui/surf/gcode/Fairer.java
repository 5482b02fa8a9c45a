package hui.surf.gcode;

import hui.surf.bezier.ContourException;
import hui.surf.bezier.Slice;
import hui.surf.curve.CubicBezier;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.List;

/**
 * Fix a leading edge curve so the critical point is no greater than the given value.
 */
public class Fairer {

	/** Maximum turn at any angle. */
	protected double maxTurnDeg = 20.0;
	/**
	 * Derived once from maxTurnDeg at construction; changing maxTurnDeg later does not update it.
	 * 20 degrees gives about 0.349 radians.
	 */
	protected double maxTurn = Math.PI * maxTurnDeg/180.0;
	/** Relaxation factor. */
	protected double relaxation = 0.3;
	/** Maximum iterations. */
	protected int iterations = 5;
	/** Tolerance cutoff. */
	protected double tolerance = 0.01;
	/** Minimum turn before we quit. */
	protected double minTurnDeg = 1.0;
	protected double minTurn = Math.PI * minTurnDeg/180.0; 
	
	/** Curve to fair. */
	protected Slice curve;
	/** Surfboard. */
	protected Board board;
	/** Maximum curvature. */
	protected double spacing;
	/** Whether the curve has been fitted. */
	protected boolean fitted = false;
	
	/**
	 * Create a fairer for the given curve.
	 */
	public Fairer(Slice slice, Board b) {
		this.curve = slice;
		this.board = b;
		// Default curvature limit 2/length, e.g. 0.01 for a length of 200, the same bound
		// exceedsLimit tests against.
		this.spacing = 2.0/b.getLength();
	}
	
	/**
	 * Create a fairer for the given curve at a custom spacing.
	 */
	public Fairer(Slice slice, Board b, double spacing) {
		this.curve = slice;
		this.board = b;
		this.spacing = spacing;
	}
	
	/**
	 * @return the curve, fitted first if needed
	 * @throws ContourException
	 */
	public Slice getCurve() throws ContourException {
		if (! fitted) fit();
		return curve;
	}	
	
	/**
	 * Fair the curve back so the peak curvature is smaller. The critical value finds the largest convex magnitude. 
	 * 
	 * @throws ContourException
	 */
	public void fit() throws ContourException {
		fit(spacing);
	}
		
	/**
	 * Fair the curve back so the peak curvature is smaller. The critical value finds the largest convex magnitude. 
	 * 
	 * @param upper the curvature limit
	 * @throws ContourException
	 */
	public void fit(double upper) throws ContourException {
		//check how much of the board is being faired
		//register min & max points, if any
		List points = curve.getPoints();
		List minimaList = curve.pointsBeyondLimit();
		CubicBezier end = null;
		if (minimaList.size() > 0) {
			end = (CubicBezier) minimaList.get(0);
			//find the lowest of these points
			for (Iterator it = minimaList.iterator(); it.hasNext();) {
				CubicBezier minim = (CubicBezier) it.next();
				if (minim.getAnchor().getY() < end.getAnchor().getY())
					end = minim;
			}
		}
		//index of the lowest point, or 1 if there is none
		int endIX = 1;
		if (end != null)
			endIX = points.indexOf(end);
		//take the subset to fair
		List ll = points.subList(0, endIX + 1);
		
		//put initial curvature center above anchor point
		CubicBezier startCP = (CubicBezier)ll.get(0);
		CubicBezier maxCP = (CubicBezier)ll.get(endIX);
		// The target arc starts at the first point and ends at the lowest point, with radius
		// 1/upper.
		double[] oldXYR = arcFor(upper, startCP.getAnchor(), maxCP.getAnchor());
		double[] xyr = oldXYR;
				
		//turn control points
		boolean converged = false;
		int iter = 0;
		// Stops after at most iterations passes, when nothing moved or turned, or when the
		// critical value reaches -upper.
		while (!converged && iter++ < iterations) {
			//mover diagnostic
			boolean moved = false;
			boolean turned = false;
			//loop over puppet strings from anchor point to center
			for (int i = 0; i < ll.size(); i++) {				
				CubicBezier cp = (CubicBezier) ll.get(i);
				Point2D anchor = cp.getAnchor();
				Point2D FHandle = cp.getFirstHandle();
				Point2D SHandle = cp.getSecondHandle();
				//pull towards center based on distance
				double[] pullVector = new double[2];
				pullVector[0] = xyr[0] - anchor.getX();
				pullVector[1] = xyr[1] - anchor.getY();
				double magnitude = Math.sqrt(pullVector[0] * pullVector[0]
						+ pullVector[1] * pullVector[1]);
				pullVector[0] /= magnitude;
				pullVector[1] /= magnitude;
				//distance beyond the arc radius
				double dist = magnitude - xyr[2];
				
				//max point or first point - no movement, though can rotate
				if (! (i == 0 || i == ll.size()-1) ) {
					//move along the pull vector by the relaxation proportion
					double newX = anchor.getX() + relaxation * dist * pullVector[0];
					double newY = anchor.getY() + relaxation * dist * pullVector[1];
					//compute the tolerance
					if (Math.abs(newX - anchor.getX()) >= tolerance || 
						Math.abs(newY - anchor.getY()) >= tolerance) moved = true;
					cp.setAnchor(new Point2D.Double(newX,newY));
				}
				
				//rotate tangents
				double[] tanVector = new double[2];
				//vector from first to second control handle
				tanVector[0] = SHandle.getX() - FHandle.getX();
				tanVector[1] = SHandle.getY() - FHandle.getY();
				//angle from x axis to current tangent vector
				double oldTanAngle = Math.atan2(tanVector[1],tanVector[0]);
				
				//tangent vector that we want to rotate to,
				//perpendicular to the pull vector
				double[] lineVector = new double[2];
				lineVector[0] = -1.0*pullVector[1];
				lineVector[1] = pullVector[0];
				//find angle from x axis
				double newAngle = Math.atan2(lineVector[1],lineVector[0]);
				//don't rotate more than maxTurn either way
				double turnAngle = Math.max(-1.0*maxTurn, Math.min(maxTurn,(newAngle-oldTanAngle)));
				
				//rotation about the original anchor position
				AffineTransform at = AffineTransform.getRotateInstance(turnAngle,anchor.getX(),anchor.getY());
				
				//tolerance of 0 angle
				if (Math.abs(turnAngle) >= minTurn) turned = true;
				
				//rotate the first handle unless it sits on the anchor, else the second
				if (FHandle.distance(anchor) > 0) {
					cp.setFirstHandle((Point2D.Double)at.transform(FHandle,null));
				} else {
					cp.setSecondHandle((Point2D.Double)at.transform(SHandle,null));
				}
			}
			
			//first check if we made a change
			if (!moved && !turned) {
				converged = true;
				break;
			}
			
			//compute critical slope
			double[] critical = curve.getCritical(board);
			//check convergence criterion, once they are close enough we are done
			if (critical[0] >= -1.0*upper) converged = true;
		}

		fitted = true;
	}
	
	
	/**
	 * Blindly drag the end point of this curve to the zero line.
	 */
	public void clampEnds() {
		//find curve points to fair
		List points = curve.getPoints();
		List minimaList = curve.pointsBeyondLimit();
		CubicBezier end = null;
		if (minimaList.size() > 0) {
			end = (CubicBezier) minimaList.get(0);
			for (Iterator it = minimaList.iterator(); it.hasNext();) {
				CubicBezier minim = (CubicBezier) it.next();
				if (minim.getAnchor().getY() < end.getAnchor().getY())
					end = minim;
			}
		}
		int endIX = 1;
		if (end != null)
			endIX = points.indexOf(end);
		List noseCPs = points.subList(0, endIX + 1);
		
		//see if we have blown out of the plane of the wake
		CubicBezier lastP = (CubicBezier)noseCPs.get(noseCPs.size()-1);
		// Anchors at or below y=0 are moved up onto that line.
		if (lastP.getAnchor().getY() <= 0) {
			//clamp it to the plane
			lastP.getAnchor().setLocation(lastP.getAnchor().getX(),0);
		}
		
		//straight line between the start and end anchor points
		CubicBezier startCP = (CubicBezier) noseCPs.get(0);
		double startX = startCP.getAnchor().getX();
		double startY = startCP.getAnchor().getY();
		CubicBezier endCP = (CubicBezier) noseCPs.get(noseCPs.size() - 1);
		double endX = endCP.getAnchor().getX();
		double endY = endCP.getAnchor().getY();
		// The straightening only runs when the end lies ahead of the start in x.
		double dx = endX - startX;
		if (dx > 0) {
			double dy = endY - startY;
			//re-position control points for straight line
			for (int i = 0; i < noseCPs.size(); i++) {
				CubicBezier cp = (CubicBezier) noseCPs.get(i);
				//anchor specifies control points
				double tempX = cp.getAnchor().getX();
				double tempY = cp.getAnchor().getY();
				//redo first anchor
				if (i == 0) {
					cp.getSecondHandle().setLocation(tempX, tempY);
				} else if (i == noseCPs.size() - 1) {
					cp.getFirstHandle().setLocation(tempX, tempY);
					cp.getSecondHandle().setLocation(tempX, tempY);
				} else {
					//interpolate location
					tempY = startY + ((tempX-startX)/dx)*dy;
					//all of these are anchor points
					cp.getAnchor().setLocation(tempX, tempY);
					cp.getFirstHandle().setLocation(tempX, tempY);
					cp.getSecondHandle().setLocation(tempX, tempY);
				}
			}
		}
	}
	
	/**
	 * Straighten the nose section: clamp the ends, then continue the slope at the
	 * bottom point up to the forward-most point.
	 */
	public void fixNose() {
		clampEnds();
		
		//find curve points to fair
		List points = curve.getPoints();				
		List bottomTerminals = curve.pointsBeyondLimit();
		CubicBezier bottom = null;
		if (bottomTerminals.size() > 0) {
			bottom = (CubicBezier)bottomTerminals.get(0);
			for (Iterator it=bottomTerminals.iterator();it.hasNext();) {
				CubicBezier nextCP = (CubicBezier)it.next();
				if (nextCP.getAnchor().getY() < bottom.getAnchor().getY())
					bottom = nextCP;
			}
		}
		int bottomIX = 1;
		if (bottom != null) bottomIX = points.indexOf(bottom);
	
		//find max, always on nose
		int maxIX = 0;
		//find max x
		CubicBezier front = (CubicBezier)points.get(0);
		//point 0 is the initial candidate
		for (int i=1;i<points.size();i++) {
			if (((CubicBezier)points.get(i)).getAnchor().getX() > front.getAnchor().getX()) {
				front = (CubicBezier)points.get(i);
				maxIX = i;
			}
		}
		
		//we have all we need to get started
		if (maxIX > bottomIX && bottomIX > 0) {
			//slope between the bottom point and the point behind it
			CubicBezier bottomCP = (CubicBezier)points.get(bottomIX);
			//point behind the bottom
			CubicBezier behindBot = (CubicBezier)points.get(bottomIX-1);
			// A zero x difference gives an infinite or NaN slope, which propagates into the
			// straightened points.
			double frontSlope = (bottomCP.getAnchor().getY() - behindBot.getAnchor().getY())/(bottomCP.getAnchor().getX() - behindBot.getAnchor().getX());

			//clamp the point behind the nose point
			CubicBezier noseCP = (CubicBezier)points.get(maxIX-1);
			//clamp it to the front point
			noseCP.getAnchor().setLocation(front.getAnchor().getX(),noseCP.getAnchor().getY());
			
			//straighten the points between the bottom and the nose
			double yVal;
			double xVal;
			for (int i = bottomIX; i < maxIX; i++) {
				CubicBezier cp = (CubicBezier)points.get(i);
				CubicBezier prevCP = (CubicBezier)points.get(i-1);
				//anchor specifies control points
				xVal = cp.getAnchor().getX();
				// Each point continues from the one already adjusted before it, so the loop must
				// run in increasing index order.
				yVal = prevCP.getAnchor().getY()+(cp.getAnchor().getX()-prevCP.getAnchor().getX())*frontSlope;
				//all of these are anchor points
				cp.getAnchor().setLocation(xVal,yVal);
				cp.getFirstHandle().setLocation(xVal,yVal);
				cp.getSecondHandle().setLocation(xVal,yVal);
			}
			
			//harden the control points around our new maximum
			//front point
			xVal = front.getAnchor().getX();
			yVal = front.getAnchor().getY();
			front.getFirstHandle().setLocation(xVal,yVal);
			// The second handle is not allowed to lie beyond the nose in x.
			front.getSecondHandle().setLocation(Math.min(xVal,front.getSecondHandle().getX()),front.getSecondHandle().getY());
		}		
	}
	
		
	/**
	 * Check for maximum curvature limit for the curve.
	 * 
	 * @return true if the curve's curvature exceeds the configured limit
	 * @throws ContourException
	 */
	public boolean checkLimit() throws ContourException {
		return exceedsLimit(board.getLength());
	}
	
	/**
	 * Check if the curve's critical curvature exceeds the limit.
	 * 
	 * @param length
	 * @return true if the curve's critical curvature exceeds the limit
	 * @throws ContourException
	 */
	public boolean exceedsLimit(double length) throws ContourException {
		double[] critical = this.curve.getCritical(board);
		// Negative critical values are convex; the curve fails when that curvature goes past
		// 2/length.
		return (critical[0] < -2.0 / length);
	}
	
	
	/**
	 * Find the center and radius of the arc with curvature upper through the two points.
	 * If the points are too far apart, the midpoint and half their distance are returned.
	 * 
	 * @return x, y and radius
	 */
	protected double[] arcFor(double upper, Point2D anchor, Point2D end) {		
		//radius corresponding to curvature limit
		double r = 1.0/upper;
		double dist = anchor.distance(end);
		double xBar = (anchor.getX() + end.getX()) / 2.0;
		double yBar = (anchor.getY() + end.getY()) / 2.0;
		Point2D mid = new Point2D.Double(xBar,yBar);
		//too broad to arrive at a center with this radius
		if (dist >= 2.0*r) {
			return new double[] {xBar,yBar,dist/2.0};
		}
		//distance from midpoint to center is m where m^2 + d^2/4 = r^2
		//or m^2 = r^2 - d^2/4
		double m = Math.sqrt(r*r - dist*dist/4.0);
		//get the two components of perpendicular vector, flipping i and j coordinates
		double[] dir = new double[] {-1.0*(end.getY()-anchor.getY()),end.getX()-anchor.getX()};
		//flip so the vector points toward negative y
		if (dir[1] > 0) {
			dir[0] = -1.0*dir[0];
			dir[1] = -1.0*dir[1];
		}
		//normalize
		double mag = Math.sqrt(dir[0]*dir[0]+dir[1]*dir[1]);
		dir[0] /= mag;
		dir[1] /= mag;
		double x = mid.getX() + m*dir[0];
		double y = mid.getY() + m*dir[1];
		return new double[]{x,y,r};
	}
}
