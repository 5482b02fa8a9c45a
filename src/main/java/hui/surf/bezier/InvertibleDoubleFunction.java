package hui.surf.bezier;

/**
 * A double-valued function with an inverse.
 *
 */
public interface InvertibleDoubleFunction extends Interpolant {
    /**
     * Inverse function. Where y = f(x), inverse(y) = x.
     * @param value double
     * @return x value
     */
    double inverse(double value);
}
