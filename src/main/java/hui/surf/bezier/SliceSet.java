package hui.surf.bezier;

import hui.surf.bezier.Segment.SegmentType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of profile segments (bottom, rail and top) together with the slices built from them.
 */
public class SliceSet {

    /** Bottom profile. */
    private Segment bottomSegment;

    /** Rail profile. */
    private Segment railSegment;
    /** Top profile. */
    private Segment topSegment;

    /**
     * Slices. Every slice has 3 parts: a top, a rail, and a bottom.
     */
    private List<SliceResult> slices;

    private double length;

    /** Default configuration. */
    public SliceSet() {
    }

    /**
     * Initialize the set with bottom, rail and top; the length is taken from the bottom.
     * @param bottom profile
     * @param rail profile
     * @param top profile
     * @param slices slices
     */
    public SliceSet(Segment bottom, Segment rail, Segment top, List<SliceResult> slices) {
        // The bottom profile must be non-null; its length becomes the set length that buildSlice
        // subtracts from.
        this.length = bottom.getLength();
        setBottom(bottom);
        setRail(rail);
        setTop(top);
        setSlices(slices);
    }

    /**
     * Set the bottom curve.
     * @param bottom part
     */
    public void setBottom(Segment bottom) {
        this.bottomSegment = bottom;
    }

    public Segment getBottom() {
        return bottomSegment;
    }

    /**
     * Set the rail curve.
     * @param rail part
     */
    public void setRail(Segment rail) {
        this.railSegment = rail;
    }

    public Segment getRail() {
        return railSegment;
    }


    /**
     * Set the top curve.
     * @param top part
     */
    public void setTop(Segment top) {
        this.topSegment = top;
    }

    public Segment getTop() {
        return topSegment;
    }

    public void setSlices(List<SliceResult> slices) {
        this.slices = slices;
    }

    /**
     * @return slices
     */
    public List<SliceResult> getSlices() {
        return slices;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public double getLength() {
        return length;
    }

    /**
     * Build a slice from bottom, rail and top point lists. The points are projected onto
     * their second and third coordinates and shifted so that the first bottom point lies at y = 0.
     * @param bottom part of curve
     * @param rail profile
     * @param top part of curve
     * @return slice
     */
    public SliceResult buildSlice(List<double[]> bottom, List<double[]> rail, List<double[]> top) {
        List<double[]> listB = bottom;
        List<double[]> listR = rail;
        List<double[]> listT = top;
        // The slice height is the second coordinate of the first top point, so the top list must
        // not be empty.
        double height = top.get(0)[1];
        // Example: a set length of 200 and a first bottom point at 50 give a slice start of 150.
        double sliceStart = getLength() - bottom.get(0)[0];

        // Project onto coordinates 1 and 2.
        List<double[]> projectOneB = SliceSet.projectAxes(listB, 1, 2);
        // Each projection builds new 2-element arrays, so the shifts below leave the caller's
        // point lists unchanged.
        List<double[]> projectOneR = SliceSet.projectAxes(listR, 1, 2);
        List<double[]> projectOneT = SliceSet.projectAxes(listT, 1, 2);

        // Shift the slice to the zero axis.
        double interceptB = projectOneB.get(0)[1]; //y axis.
        // The offset is read once from the first bottom point, and all three lists move by it.
        // Example: a bottom start at y = 3.2 becomes 0, and a top point at 10 becomes 6.8.
        shiftY(projectOneB, -interceptB);
        shiftY(projectOneR, -interceptB);
        shiftY(projectOneT, -interceptB);

        Segment bottomSeg = new Segment(SegmentType.SLICE_BOTTOM, height, sliceStart, projectOneB, false);
        Segment railSeg = new Segment(SegmentType.SLICE_RAIL, height, sliceStart, projectOneR, false);
        // Only the top segment carries the top flag.
        Segment topSeg = new Segment(SegmentType.SLICE_TOP, height, sliceStart, projectOneT, true);
        return new SliceResult(sliceStart, height, bottomSeg, railSeg, topSeg);
    }

    public static class SliceResult {
        private double start;
        double height;

        /** Projected bottom. */
        Segment bottom;

        /** Projected rail. */
        Segment rail;

        /** Projected top. */
        Segment top;

        public SliceResult(double start, double height, Segment bottom, Segment rail, Segment top) {
            this.start = start;
            this.height = height;
            this.bottom = bottom;
            this.rail = rail;
            this.top = top;
        }

        public double getStart() {
            return start;
        }

        public void setStart(double start) {
            this.start = start;
        }

        public double getHeight() {
            return height;
        }

        public Segment getBottom() {
            return bottom;
        }

        public Segment getRail() {
            return rail;
        }

        public Segment getTop() {
            return top;
        }
    }

    /**
     * Adds the shift to index 1 of every array in place, so each array needs at least two entries.
     * Other holders of the same arrays see the change.
     */
    public static final void shiftY(List<double[]> points, double shift) {
        for (Iterator<double[]> i = points.iterator(); i.hasNext(); ) {
            double[] p = i.next();
            p[1] = p[1] + shift;
        }
    }

    /**
     * Project 3D points onto two of their axes.
     * @param points points to project
     * @param one index of the axis that becomes x
     * @param two index of the axis that becomes y
     * @return projected 2D points
     */
    public static List<double[]> projectAxes(List<double[]> points, int one, int two) {
        // Every input array needs at least three entries. An axis index outside 0..2 leaves that
        // output coordinate at 0. Equal indexes copy the same value into both coordinates.
        List<double[]> flipped = new ArrayList<>(points.size());
        for (Iterator<double[]> i = points.iterator(); i.hasNext(); ) {
            double[] p = i.next();

            double[] flip = new double[2];
            for (int o = 0; o < 3; o++) {
                if (o == one) {
                    flip[0] = p[o];
                }
                if (o == two) {
                    flip[1] = p[o];
                }
            }
            flipped.add(flip);
        }
        return flipped;
    }
}
