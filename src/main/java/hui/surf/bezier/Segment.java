package hui.surf.bezier;

import hui.surf.util.ArrayFormatter;

import java.util.Iterator;
import java.util.List;

/**
 * A typed polyline with a length, a position and a top flag.
 */
public class Segment {

  /** Type. */
  private SegmentType type;

    /**
     * Points of the polyline.
     */
    private List<double[]> points;

    /**
     * Position of the segment; -1 until set.
     */
    private double position = -1;

    /**
     * Length of the segment.
     */
    private double length;

    /**
     * @param type segment type
     */
    public Segment(SegmentType type) {
        // Points stay null, position stays -1 and top stays false until they are set.
        this.type = type;
    }

    public Segment(SegmentType type, double length, List<double[]> points) {
        this(type);
        this.setLength(length);
        setPoints(points);
    }

    /**
     * This is the only constructor that sets the top flag; the others leave it false.
     */
    public Segment(SegmentType type, double length, double position, List<double[]> points, boolean top) {
        this(type, length, points);
        setPosition(position);
        this.top = top;
    }

    public void setPoints(List<double[]> points) {
        this.points = points;
    }

    public List<double[]> getPoints() {
        return points;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    public double getPosition() {
        return position;
    }
    
    public void setType(SegmentType type) {
    this.type = type;
	}

    public SegmentType getType() {
		return type;
	}

    public void setLength(double length) {
		this.length = length;
	}

    public double getLength() {
		return length;
	}

    /**
     * This is true only when the five-argument constructor was given true.
     */
    public boolean isTop() {
        return top;
    }

    /** True for a top segment. */
    private boolean top;

    /**
     * Shift the y value of all points in the segment.
     * @param change amount to add to y
     */
    public void shiftY(double change) {
        // Changes the point arrays in place. Any list or slice sharing these arrays sees the
        // shift. Points must have been set before this call.
        for (Iterator<double[]> i = getPoints().iterator(); i.hasNext();) {
            double[] point = i.next();
            point[1] = point[1] + change;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("(type: ");
        buffer.append(type);
        buffer.append(" len: ");
        buffer.append(getLength());
        buffer.append(" x: ");
        buffer.append(position);
        buffer.append(" top: ");
        buffer.append(top);
        buffer.append(" pts: ");
        // Points must have been set, since the iterator is taken from them directly.
        for (Iterator it = getPoints().iterator(); it.hasNext(); ) {
            double point[] = (double[]) it.next();
            buffer.append(ArrayFormatter.format(point));
            buffer.append(" ");
        }

        return buffer.toString();
    }


    /**
     * Kind of segment.
     */
    public static enum SegmentType {
        OUTLINE,
        PROFILE,
        TOP_PROFILE,
        BOTTOM_PROFILE,
        SLICE,
        SLICE_TOP,
        SLICE_BOTTOM,
        SLICE_RAIL
        ;

        /**
         * Callers get their own array and may change it without affecting the enum.
         */
        public static SegmentType[] copyValues() {
            return values().clone();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static SegmentType fromName(String name) {
            return SegmentType.valueOf(SegmentType.class, name);
        }
    }

}
