package hui.surf.solver.spline;

/**
 * Empty marker interface.
 */
interface SplineMarker {

}
