package hui.surf.solver.spline;

import hui.surf.bezier.Interpolant;
import hui.surf.bezier.PolySpline;
import hui.surf.util.ArrayOps;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.exception.NonMonotonicSequenceException;
import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.stat.StatUtils;

/**
 * Spline sampling helpers for arrays of grid points.
 */
public class SplineSampler {
    
    /**
     * From input a, construct a 2D array in which each row holds the value from a and its square
     * <p>
     * 
     * @param a one dimensional array
     * @return two dimensional array extra column
     */
    public static double[][] expandPowers(double[] a) {
        // For example, {-2, 3} becomes {{-2, 4}, {3, 9}}. An empty input gives an empty array.
        int nrows = a.length;
        double out[][] = new double[nrows][];
        for (int j = 0; j < nrows; j++) {
            double v = a[j];
            out[j] = new double[]{v, v * v};
        }
        return out;
    }

    /**
     * The main method for debugging SplineSampler.
     * 
     * @param args ignored
     */
    public static void main(String[] args) {

        double[][] maxposs = new double[][] { { 0, 0, 0 }, { (float) 0.5, (float) 0.5, (float) 0.5 },
                { 1, 1, 1 }, };
        
        try {
            double[] sample1 = new double[] { -5.0, -4.0, -3.0, -2.0, -1.0, 0.0, 1.0, 2.0, 3.0, 4.0, 5.0 };
            double[][] samples = expandPowers(sample1);
            
            double[] interpPts = new double[] { 0.0, 0.25, 0.5, 0.75, 1.0 } ;
            interpolateSplinePoints(samples, interpPts);
            
            // now try a different low order one
            double[][] samples2 = new double[][] { samples[0], samples[1], samples[4], samples[8], samples[9] };
            interpolateSplinePoints(samples2, interpPts);

            // and one even lower order
            double[][] samples3 = new double[][] { {0, 0}, {0.5, 0.5}, {1.0, 1.0} };
            interpolateSplinePoints(samples3, interpPts);
            

        } catch (GridException ex) {
            // failures are ignored here
        }
        
        
        // SplineInterpolator needs at least three points, with strictly increasing x.
        double[] xs = new double[]{0, 1, 2};
        double[] ys = new double[]{  1, -1, 2 };
        //We create the interpolation function
        UnivariateFunction psf = new SplineInterpolator().interpolate(xs, ys);
        //And we let it interpolate for x=0.5
        double x=0.5;
        double f = psf.value(x);
        //lets print the value to stdout
        System.out.println("f("+x+") = "+f);

    }


    
    /**
     * Evaluate interpolants through the (x, y, i) points from the x minimum to the x maximum,
     * in steps of a tenth of that range.
     * <p>
     * 
     * @param maxposs existing poss
     * @param sample1 its length sizes the output
     * @return parts x, y, i
     */
    public static double[][] sampleSplinePoints(double maxposs[][], double sample1[]) {
        // Each row of maxposs must have at least three columns.
        int npts = maxposs.length;
        int ntsampls = sample1.length;
        
        // set up arrays to feed directly into spline constructor
        double[] xvals = new double[npts];
        double[] yvals = new double[npts];
        double[] ivals = new double[npts];
        
        for (int j = 0; j < npts; j++) {
            xvals[j] = maxposs[j][0];
            yvals[j] = maxposs[j][1];
            ivals[j] = maxposs[j][2];
        }
       
        // build the interpolants
        Interpolant cy = new PolySpline(xvals, yvals);
        Interpolant ci = new PolySpline(xvals, ivals);
        
        // now evaluating between max and min
        double minc = StatUtils.min(xvals);
        double maxc = StatUtils.max(xvals);
        // For x from 0 to 2 the step is 0.2. sample1 must have at least as many entries as urange,
        // and any rows past urange stay null.
        double step = (maxc - minc) / 10.0;
        double urange[] = ArrayOps.range(minc, maxc, step);
        
        double[][] rval2 = new double[ntsampls][];
        for (int i = 0; i < urange.length; i++) {
            double thisu = urange[i];
            double thisy = cy.evaluate(thisu);
            double thisi = ci.evaluate(thisu);
            rval2[i] = new double[] { thisu, thisy, thisi };
        }
        
        return rval2;
    }

    
    /**
     * Given spline points (x, y, i), compute interpolated points along
     * the curve given parameter values (times) between 0 and 1 to sample at
     * <p>
     * This method uses Spline interpolation in the Apache Mathematics libraries
     * 
     * @param maxposs the control points
     * @param sample1 the times to sample at, between 0 and 1
     * @return out newly calculated parts
     * @throws GridException in case of some trouble
     */
    
    public static double[][] interpolateSplinePoints(double maxposs[][], double sample1[]) throws GridException {
        
        // The width is taken from the first row, so an empty maxposs throws here. Widths from 1 to
        // 3 are accepted.
        int ndoms = maxposs[0].length;
        int ntsamps = sample1.length;

        if (ndoms > 3 || ndoms < 1) {
            throw new GridException("Unsupported point dimension " + ndoms);
        }

        double[] xvals = ArrayOps.column(maxposs, 0);
        double[] yvals = ArrayOps.column(maxposs, 1);
        double[] ivals = ArrayOps.column(maxposs, 2);
        
        //We create the splines
        PolynomialSplineFunction splptr1 = new SplineInterpolator().interpolate(xvals, yvals);
        PolynomialSplineFunction splptr3 = new SplineInterpolator().interpolate(xvals, ivals);
        
        double rval2[][] = new double[ntsamps][];

        try {
            // sample between the first and last x values
            double xlo = xvals[0];
           // The first and last x are taken as the ends, which relies on x being increasing.
           double xhi = xvals[xvals.length - 1];
           for (int i = 0; i < ntsamps; i++) {
               // For xlo = -5, xhi = 5 and a sample of 0.25, thisu is -2.5. Samples outside [0, 1]
               // land outside the knots, and value() throws there.
               double thisu = xlo + sample1[i] * (xhi - xlo);
               
               // and ask it to interpolate
               double thisy = splptr1.value(thisu);
               double thisi = splptr3.value(thisu);
               rval2[i] = new double[] { thisu, thisy, thisi };
           }
        } catch (DimensionMismatchException e) {
            throw new GridException(e.getLocalizedMessage());
        } catch (NumberIsTooSmallException e) {
            throw new GridException(e.getLocalizedMessage());
        } catch (NonMonotonicSequenceException e) {
            throw new GridException(e.getLocalizedMessage());
        }
        
        return rval2;
    }
        
}
