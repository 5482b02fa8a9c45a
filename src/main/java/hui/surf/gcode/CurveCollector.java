/*
 * Reshapes the rail end of board slices. For each slice it finds the pair of Bezier points on
 * either side of the slice's true maximum Y, inserts a short vertical Bezier point between them,
 * and pulls both points inward in X to make a small toe. adjustRails and adjustRailsAlt both use
 * the two fraction fields, which scale the inserted segment and the toe offset by the rail height.
 * Both edit the list returned by getPoints, and return early when the shape does not fit. main
 * runs adjustRails over every slice of a board file, then recalculates the board before writing it
 * out.
 */
package hui.surf.gcode;

import hui.surf.app.ShaperApp;
import hui.surf.curve.CubicBezier;
import hui.surf.bezier.Slice;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Collects a single from an array/collection of {@link Slice} objects
 * which satisfy a particular criterion.  Users of this class
 * may adjust the filter or collector by providing their own
 * subclass and implementing {@link #accepts}.  The default accepts
 * all values.
 */
public class CurveCollector {
    
    /**
     * Length of the final vertical rail segment as a fraction of the rail height.
     */
    private double verticalLengthFraction = 1.0 / 6;
    
    /**
     * Your chance to make the trailing edge just a little 
     * aggressive if you like.
     */
    private double toeOffsetFraction = .03125;
    
    public double getToeOffsetFraction() {
        return toeOffsetFraction;
    }
    
    public void setToeOffsetFraction(double toeOffsetFraction) {
        this.toeOffsetFraction = toeOffsetFraction;
    }

    public double getVerticalLengthFraction() {
        return verticalLengthFraction;
    }

    public void setVerticalLengthFraction(double verticalLengthFraction) {
        this.verticalLengthFraction = verticalLengthFraction;
    }

    public boolean accepts(Slice slice) {
        return true;
    }
    
    /**
     * Adjusts the slice to avoid surface problems encountered in retaining
     * the trailmg edge with the side.
     */
    public void adjustRails(Slice slice) {
        if (slice.isTrivial()) {
            return;
        }
        final double ROOT_2 = Math.sqrt(2);
        double maxY = slice.getTrueMaxY();
    
        int k = 0;
        List<CubicBezier> pts = slice.getPoints();
    
        // k ends as the index of the first point whose anchor X exceeds maxY - 0.2, or as the list
        // size if no point does.
        for (CubicBezier p : pts) {
            if (p.getAnchor().getX() > maxY - .2) break;
            k++;
        }
        ShaperApp.logger.info("x pts.size() = " + pts.size() + 
                ", maxY = " + maxY + ", k = " + k);
        // k and k+1 must both be valid indexes, with at least one point after them (k at most
        // size-3). k of 0 means the first point already reaches the top, so no point lies before
        // it.
        if (k == 0 || k > pts.size() - 3) {
            return;
        }
        CubicBezier before = pts.get(k);
        CubicBezier after = pts.get(k + 1);
        // The point after must sit at or beyond maxY, so that the pair really spans the maximum.
        if (after.getAnchor().getX() < maxY - 0) {
            return;
        }
        // the curves immediately before and after should be colinear
        if (after.getAnchor().distance(after.getFirstHandle()) > .05) {
            return;
        }
        if (before.getAnchor().distance(before.getSecondHandle()) > .05) {
            return;
        }
    
        double railHt = after.getAnchor().getY() - before.getAnchor().getY();
        ShaperApp.logger.info("railHt = " + railHt);
        ShaperApp.logger.info("verticalLengthFraction * railHt/2 = " + 
            verticalLengthFraction * railHt/2);
        
        // insert something into the vertical range
        Double midPt = before.getAnchor().getY() + railHt/2;
        // With before at Y 1 and after at Y 4, railHt is 3 and midPt is 2.5. With the default
        // fraction of 1/6, the new point's handles sit at Y 2.25 and 2.75, all at X = maxY.
        CubicBezier extra = new CubicBezier(maxY,
                midPt, maxY, midPt - verticalLengthFraction * railHt/2,
                maxY, midPt + verticalLengthFraction * railHt/2, true, false);
        // Inserting at k+1 puts the vertical point between before and after, and after moves to
        // index k+2. The before and after references taken above still refer to the same objects.
        pts.add(k+1, extra);
        
        before.setCollinear(false);
        after.setCollinear(false);
        
        // Both neighbours move inward by toeOffsetFraction * railHt, which is 0.09375 for railHt
        // 3, so the new vertical point becomes the outermost.
        before.translateBy(-toeOffsetFraction * railHt, 0);
        after.translateBy(-toeOffsetFraction * railHt, 0);
        
        Point2D anchor = before.getAnchor();
        // d is the per-axis step of a 45-degree handle whose length is toeOffsetFraction * railHt.
        Double d = toeOffsetFraction * railHt/ROOT_2;
        before.setSecondHandle(new Point2D.Double(anchor.getX() + d, anchor.getY() + d));
    
        
        anchor = after.getAnchor();
        double len = anchor.distance(after.getSecondHandle());
        // When after's second handle coincides with its anchor there is no direction to follow, so
        // the first handle gets a fixed diagonal. Otherwise it points directly away from the
        // second handle, with length toeOffsetFraction * railHt.
        if (len == 0) {
            after.setFirstHandle(new Point2D.Double(anchor.getX() + d, anchor.getY() - d));
        } else {
            d = (toeOffsetFraction * railHt/len);
            double dx = d * (after.getSecondHandle().getX() - anchor.getX());
            double dy = d * (after.getSecondHandle().getY() - anchor.getY());
            after.setFirstHandle(new Point2D.Double(anchor.getX() - dx, 
                    anchor.getY() - dy));
        }
    }
    
    /**
     * Alternative rail adjustment that inserts the extra vertical segment
     * at half the rail height.
     */
    public void adjustRailsAlt(Slice slice) {
        if (slice.isTrivial()) {
            return;
        }
        final double ROOT_2 = Math.sqrt(2);
        double maxY = slice.getTrueMaxY();

        int k = 0;
        List<CubicBezier> pts = slice.getPoints();
        ShaperApp.logger.info("x pts.size() = " + pts.size());

        for (CubicBezier p : pts) {
            if (p.getAnchor().getX() > maxY - .2) break;
            k++;
        }
        if (k == 0 || k > pts.size() - 3) {
            return;
        }
        CubicBezier before = pts.get(k);
        CubicBezier after = pts.get(k + 1);
        if (after.getAnchor().getX() < maxY - 0) {
            return;
        }
        // the curves immediately before and after should be colinear
        if (after.getAnchor().distance(after.getFirstHandle()) > .05) {
            return;
        }
        if (before.getAnchor().distance(before.getSecondHandle()) > .05) {
            return;
        }

        double railHt = after.getAnchor().getY() - before.getAnchor().getY();
        ShaperApp.logger.info("railHt = " + railHt);
        ShaperApp.logger.info("verticalLengthFraction * railHt/2 = " + 
                verticalLengthFraction * railHt/2);
        // Unlike adjustRails, the inserted point is centred on railHt/2 itself, not on before's Y
        // plus half the rail height, so the two methods agree only when before sits at Y 0.
        CubicBezier extra = new CubicBezier(maxY,
                railHt/2, maxY, railHt/2 - verticalLengthFraction * railHt/2,
                maxY, railHt/2 + verticalLengthFraction * railHt/2, true, false);
        pts.add(k + 1, extra);

        before.setCollinear(false);

        before.translateBy(-toeOffsetFraction * railHt, 0);
        after.translateBy(-toeOffsetFraction * railHt, 0);

        Point2D anchor = before.getAnchor();
        // Here the handle length is verticalLengthFraction * railHt rather than the toe fraction.
        Double d = verticalLengthFraction * railHt/ROOT_2;
        before.setSecondHandle(new Point2D.Double(anchor.getX() + d, anchor.getY() + d));


        anchor = after.getAnchor();
        double len = after.getAnchor().distance(after.getSecondHandle());
        if (len == 0) {
            after.setFirstHandle(new Point2D.Double(anchor.getX() + d, anchor.getY() - d));
        } else {
            // Only after, and only in this branch, is marked collinear again; before stays
            // non-collinear.
            after.setCollinear(true);
            d = (verticalLengthFraction * railHt/len);
            double dx = d * (after.getSecondHandle().getX() - anchor.getX());
            double dy = d * (after.getSecondHandle().getY() - anchor.getY());
            after.setFirstHandle(new Point2D.Double(anchor.getX() - dx, 
                    anchor.getY() - dy));
        }
        ShaperApp.logger.info("y pts.size() = " + pts.size());
    }
    
    public static void main(String[] args) throws BadBoardException, IOException {
        Board board = BoardFile.readBoardFile(new File(args[0]));
        // Logs the point count of the second slice before and after adjustment, so the board must
        // have at least two slices.
        ShaperApp.logger.info("" + board.getSlices().get(1).getPoints().size());
        List<Slice> slices = board.getSlices();
        CurveCollector c = new CurveCollector();
        for (Slice s: slices) {
            c.adjustRails(s);
        }
        // Recalculating after all slices are edited lets the board rebuild anything derived from
        // the changed points before it is written.
        board.recalculate();
        ShaperApp.logger.info("" + board.getSlices().get(1).getPoints().size());
        BoardFile.writeBoard2(board, new File("/tmp/foo-rails.brd"));
    }
}
