package hui.surf.bezier;

/**
 * Transform of points.
 *
 */
public abstract class PointTransform {
    /**
     * Map a source point into a transformed value.
     * @param source
     * @return new point
     */
    public abstract double[] transform(double[] source);
}
