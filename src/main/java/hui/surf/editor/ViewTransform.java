package hui.surf.editor;

import hui.surf.app.ShaperApp;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * Maps a range of model coordinates onto the screen.
 */
public class ViewTransform {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final boolean DEBUG = false;

    int orientation;
    double[] range;
    double value;
    boolean verticalUp;
    double offset = 0;
    boolean mirrored = true;
    AffineTransform extraTransform;

    private AffineTransform transform;
    private AffineTransform inverseTransform;
    private Dimension viewSize;

    /**
     * Rules for all constructors: configure() sorts range so that range[0] <= range[1], swapping
     * the two entries in the caller's own array. The transform stays null until updateTransform
     * runs, so mapping a point before that throws NullPointerException.
     */
    public ViewTransform(int orientation, double[] range, double value) {
        configure(orientation, range, value);
    }

    public ViewTransform(int orientation, double[] range, double value, boolean verticalUp, boolean mirrored) {
        this.mirrored = mirrored;
        this.verticalUp = verticalUp;
        configure(orientation, range, value);
    }

    /**
     * This form keeps mirrored at its default of true. Offset is assigned after configure, which
     * never reads it.
     */
    public ViewTransform(int orientation, double[] range, double value, boolean verticalUp, double offset) {
        this.verticalUp = verticalUp;
        configure(orientation, range, value);
        this.offset = offset;
    }


    public ViewTransform(int orientation, double[] range, double value, boolean verticalUp, double offset, boolean mirrored) {
        this.mirrored = mirrored;
        this.verticalUp = verticalUp;
        configure(orientation, range, value);
        this.offset = offset;
    }

    /**
     * When extraTransform is given, updateTransform replaces the mirroring step with it, so
     * mirrored has no effect here.
     */
    public ViewTransform(int orientation, double[] range, double value, boolean verticalUp, double offset, AffineTransform extraTransform) {
        this.verticalUp = verticalUp;
        configure(orientation, range, value);
        this.offset = offset;
        // The caller's AffineTransform is kept by reference, so later changes to it take effect at
        // the next updateTransform.
        this.extraTransform = extraTransform;
    }

    /**
     * The cast fails for a different class, giving false. A null argument passes the cast and then
     * throws NullPointerException on the first field access. Offset, mirrored and extraTransform
     * are not compared, and hashCode is not overridden.
     */
    @Override
    public boolean equals(Object o){
        ViewTransform that = null;

        try {
            that = (ViewTransform) o;
         } catch (ClassCastException e){
            return false;
        }

        if (that.orientation != orientation) return false;
        if (that.verticalUp != verticalUp) return false;
        if (that.value != value) return false;
        // The doubles are compared with !=, so a NaN bound never matches and 0.0 matches -0.0.
        if (that.range[0] != range[0]) return false;
        if (that.range[1] != range[1]) return false;

        return true;

    }

    /**
     * Returns the live array: scrollRange, zoomRange and configure change it in place, and callers
     * see those changes.
     */
    public double[] getRange() {
        return range;
    }


    private void configure(int orientation, double[] range, double value) {
        this.orientation = orientation;
        if (range[0] > range[1]) {
            // reverse the range.
            double temp = range[1];
            range[1] = range[0]; 
            range[0] = temp;
        }
        // The caller's array is stored as is, so the caller and this view share and change the
        // same range.
        this.range = range;
        this.value = value;

    }

    public boolean isMirrored() {
        return mirrored;
    }

    public void setMirrored(boolean b) {
        // Dropping both cached matrices makes getTransform return null until updateTransform runs
        // again.
        mirrored = b;
        transform = null;
        inverseTransform = null;
    }

    /**
     * Updates the Affine Transform based on: orientation, range, value, verticalUp,
     * mirrored, offset and the extra transform.
     *
     * @param screenWidth The width of the canvas in pixels
     * @param screenHeight The height of the canvas in pixels
     */
    public void updateTransform(double screenWidth, double screenHeight) {
        // The range spans the screen width (HORIZONTAL) or height (VERTICAL). For example, range
        // 0..200 on an 800 pixel wide canvas gives scale 4 pixels per unit. An empty range
        // (bbWidth 0) makes the scale infinite.
        boolean horizontal = orientation == HORIZONTAL; // else vertical
        double bbWidth = range[1] - range[0]; // Bounding Box Width

        double scale;
        // translate is half the cross-axis screen extent in model units. Range 0..200 on an 800 by
        // 600 canvas gives scale 4 and translate 600 / (2 * 4) = 75.
        double translate;
        if (horizontal)
            scale = screenWidth / bbWidth; // pix/stl
        else
            scale = screenHeight / bbWidth; // pix/stl

        /* translate back to values in the middle of the window */
        if (horizontal)
            translate = bbWidth * screenHeight / (2 * screenWidth);
        else
            translate = bbWidth * screenWidth / (2 * screenHeight);

        // Order matters: each later call is concatenated onto the right of this one, so the flip
        // and offset are applied to points after scaling and centring.
        AffineTransform newTransform = new AffineTransform();

        if (!mirrored) {
            // Translating by the width and then negating x maps screen x to screenWidth - x, a
            // left-right flip. This flip is applied when mirrored is false, not when it is true.
            newTransform.translate(screenWidth, 0.0);
            newTransform.scale(-1, 1);
        }

        // setTransform overwrites the mirroring flip set just above, rather than composing with
        // it.
        if (extraTransform != null)
            newTransform.setTransform(extraTransform);

        /* shift the view vertically by a fraction of the screen height */
        if (offset != 0)
            newTransform.translate(0, offset * screenHeight);

        // if verticalUp translation, range, value and translation must be negated.

        if (horizontal) {
            // Scaling y by -scale makes y increase upward. Adding value + translate puts model
            // coordinate value half a screen below the top, at the vertical centre.
            if (verticalUp) {
                newTransform.translate(-scale * range[0], scale * (value + translate));
                newTransform.scale(scale, -scale);
            } else {
                // With the numbers above and value 10, model y 10 maps to pixel 4 * (10 - (10 -
                // 75)) = 300, the middle of a 600 pixel tall canvas.
                newTransform.translate(-scale * range[0], -scale * (value - translate));
                newTransform.scale(scale, scale);
            }
        } else {
            if (verticalUp) {
                // For a vertical view the range runs along screen y. When y points up, range[1] is
                // anchored at the top edge instead of range[0].
                newTransform.translate(-scale * (value - translate), scale * range[1]);
                newTransform.scale(scale, -scale);
            } else {
                // Here range[0] lands on the top edge and y grows downward, and value is centred
                // across the width.
                newTransform.translate(-scale * (value - translate), -scale * range[0]);
                newTransform.scale(scale, scale);
            }
        }

        transform = newTransform;
        // The casts truncate toward zero, so a width of 800.7 is stored as 800.
        viewSize = new Dimension((int) screenWidth, (int) screenHeight);
        // The cached inverse no longer matches, so it is dropped and rebuilt lazily by
        // getInverseTransform.
        inverseTransform = null;

    }


    /** Raises or lowers the range by 2 percent */
    public void nudgeRange(boolean raise){
        // A nudge always uses the small 2 percent step.
        scrollRange(raise, true);
    }

    /** Raises or lowers the range by 2 percent (small) or 25 percent */
    public void scrollRange(boolean raise, boolean small){
        // When the view is flipped, the screen direction is reversed, so raise is inverted to keep
        // the scroll direction consistent on screen.
        if (!mirrored) raise = !raise;

        // The width is read once before either end moves, so both ends shift by the same amount.
        double bbWidth = range[1] - range[0];
        // Range 0..200 moves 4 units for a small step and 50 units for a large one.
        double increment = small ? .02 : .25 ;

        // The width is unchanged and the whole window shifts. For example, range 0..100 with a
        // small step becomes -2..98 when raised. The cached transform is not updated until
        // updateTransform runs.
        if (raise){
            range[0] -= bbWidth * increment;
            range[1] -= bbWidth * increment;
        } else {
            range[0] += bbWidth * increment;
            range[1] += bbWidth * increment;
        }
    }

    /** Lowers or raises the value by 1 percent of the range width */
    public void nudgeValue(boolean lower){
        // When y points down on screen, lower is inverted so the view still moves the way the user
        // expects.
        if (!verticalUp)
            lower = !lower;
        // The step is 1 percent of the current width, so it stays the same fraction of the view at
        // any zoom. Range 0..200 moves value by 2.
        double bbWidth = range[1] - range[0];

        if (lower){
            value -= bbWidth * .01;
        }
        else {
            value += bbWidth * .01;
        }
    }

    /** Zooms in or out by 1 percent */
    public void zoomRange(boolean in){
        // Read once so both ends use the same step. Zooming in keeps 98 percent each time and so
        // never reaches zero width.
        double bbWidth = range[1] - range[0];

        // Each step trims or grows both ends by 1% of the current width, so repeated zooms
        // compound. 100 wide becomes 98 after one step in.
        if (in){
            range[0] += bbWidth * .01;
            range[1] -= bbWidth * .01;
        } else {
            range[0] -= bbWidth * .01;
            range[1] += bbWidth * .01;
        }
    }


    /** Creates a new ViewTransform from a bounding box given in the local coordinates.
     * A bounding box is a rectangle expressed as two Points. */
    public static ViewTransform fromPoints(Point2D corner1, Point2D corner2,
                                           double screenWidth, double screenHeight){
        ViewTransform transform;
        double x1 = corner1.getX();
        double y1 = corner1.getY();
        double x2 = corner2.getX();
        double y2 = corner2.getY();

        // The ratios use the absolute extents, so either corner may hold the larger coordinate,
        // and the comparison picks the axis that needs the most room.
        double widthRatio = Math.abs(x1 - x2) / screenWidth;
        double heightRatio = Math.abs(y1 - y2) / screenHeight;

        double[] range;
        double value;
        // Ties pick horizontal. A 400 by 100 box on an 800 by 600 canvas gives ratios 0.5 and
        // about 0.17, so the range is the x extent and value is the y midpoint.
        boolean horizontal = widthRatio >= heightRatio;
        int orientation = horizontal ? HORIZONTAL : VERTICAL;

        if (horizontal) {
            // This array is new, so the sort done by the constructor never touches the caller's
            // points.
            range = new double[]{x1, x2};
            // This is the midpoint of y1 and y2, the centre of the box on the cross axis.
            value = (y1 + y2) / 2;
        } else {
            range = new double[]{y1, y2};
            value = (x1 + x2) / 2;
        }

        transform = new ViewTransform(orientation, range, value);
        // The result is built for this screen size, so points can be mapped without another
        // updateTransform call.
        transform.updateTransform(screenWidth, screenHeight);

        return transform;
    }

    public Point2D transformCoords(double dx, double dy){
        return transformPoint(new Point2D.Double(dx,dy));
    }

    public Point2D mapCoords(double dx, double dy){
        return transformPointCopy(new Point2D.Double(dx,dy));
    }

    /**
     * Both methods allocate a new destination, so the argument is never modified; the two behave
     * identically.
     */
    public Point2D transformPoint(Point2D point){
        Point2D.Double destPt = new Point2D.Double();
        transform.transform(point, destPt);
        return destPt;
    }

    public Point2D transformPointCopy(Point2D point){
        Point2D.Double newPoint = new Point2D.Double();
        transform.transform(point, newPoint);
        return newPoint;
    }

    public AffineTransform getTransform(){
        return transform;
    }

    /**
     * Updates the transform for the screen size and returns a copy of it, so callers may
     * concatenate onto the result without changing the cached transform.
     */
    public AffineTransform getTransformFor(double screenWidth, double screenHeight){
        this.updateTransform(screenWidth, screenHeight);
        return new AffineTransform(transform);
    }

    /**
     * @return the screen size of the last updateTransform, or null if there was none
     */
    public Dimension getViewSize(){
        return viewSize;
    }

    public double getScale(){
        // The x scale is read only as a magnitude because verticalUp and the flip make entries
        // negative. If an extraTransform rotates or shears, scaleX is not the zoom factor.
        return Math.abs(transform.getScaleX()); // only the magnitude is retained
    }

    public AffineTransform getInverseTransform() {

        // The inverse is computed once per transform. On a singular matrix (for example a zero
        // scale) the error is logged and null is returned, and the computation is retried on the
        // next call.
        if (inverseTransform == null) {
            try {
                inverseTransform = transform.createInverse();
            } catch (NoninvertibleTransformException e) {
                ShaperApp.logError(e);
                e.printStackTrace();
            }

        }
        return inverseTransform;
    }

    public AffineTransform getInverseTransformFor(double screenWidth, double screenHeight){
        this.updateTransform(screenWidth, screenHeight);
        // Returns null when the freshly built transform cannot be inverted.
        return this.getInverseTransform();
    }

    @Override
    public String toString(){
        return "View: orientientation = " + orientation + ", verticalUp =  " + verticalUp +
               ", value = " + value  + ", range = " + range[0] +
               " to " + range[1];
    }

}
