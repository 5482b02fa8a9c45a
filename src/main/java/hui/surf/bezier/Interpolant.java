package hui.surf.bezier;

/**
 * A double-valued function of one variable.
 */
public interface Interpolant {
    /**
     * Evaluate the function.
     * @param t argument
     * @return function value
     */
    double evaluate(double t);
}
