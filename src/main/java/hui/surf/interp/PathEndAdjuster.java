package hui.surf.interp;

import hui.surf.bezier.Curve;
import hui.surf.curve.CubicBezier;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Replaces the last segment of a cutter path whose last two anchors are not
 * vertically aligned with a segment ending at a minimum height. If the path
 * already ends vertically nothing is done.
 */
public class PathEndAdjuster {
	boolean adjusted;	
	double tolerance = 1.0e-3;
	double minHeight = 0.1;
	Curve path;

	public PathEndAdjuster(Curve curve) {
		// The curve is cloned so that adjusting never changes the caller's curve.
		path = (Curve) curve.clone();
		adjusted = false;		
		adjust();
	}

	private void adjust() {
		// Only a path whose last two anchors are not vertically aligned gets a new last segment;
		// otherwise adjusted stays false.
		if (path != null && !isVertical(path)) {
			CubicBezier last = path.getLastPoint();
			// Build a new last segment ending at the minimum height
			Point2D.Double anchor = new Point2D.Double(last.getAnchor().getX(), minHeight);
			Point2D.Double h1 = (Point2D.Double) last.getFirstHandle().clone();
			// The second handle sits on the new anchor, so the segment arrives at the anchor with
			// no tangent of its own.
			Point2D.Double h2 = (Point2D.Double) anchor.clone();		
			// A first handle below minHeight is raised by minHeight, e.g. a y of 0.05 becomes
			// 0.15.
			if(h1.getY() < this.minHeight) {
				h1.setLocation(h1.getX(), h1.getY() + this.minHeight);
			}
			CubicBezier newLast = new CubicBezier(anchor, h1, h2);
			path.replacePoint(path.getPoints().size() - 1, newLast);
			// Reset the handle of the replaced segment
			last.setFirstHandle((Point2D.Double) last.getAnchor().clone());
			adjusted = true;
		}
	}

	private boolean isVertical(Curve curve) {
		List<CubicBezier> segs = curve.getPoints();
		CubicBezier last = segs.get(segs.size() - 1);
		CubicBezier lastMinus = segs.get(segs.size() - 2);
		// The path counts as vertical when the last two anchor x values differ by less than
		// tolerance (1.0e-3).
		if (last != null && lastMinus != null)
			if (Math.abs(last.getAnchor().getX() - lastMinus.getAnchor().getX()) < tolerance) return true;
		return false;
	}
	
	// SIMPLE ACCESS METHODS

	public boolean isAdjusted() {
		return adjusted;
	}

	public Curve getPath() {
		return path;
	}
}
