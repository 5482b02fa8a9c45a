package hui.surf.gcode;

import java.text.NumberFormat;

/**
 * Adjustments to a tool path that depend on the blade length and the
 * kerf thickness.
 */
public class CutPath {
	
	protected double bladeLength = 15.6;
	
	protected double thickness = 1.2;
	
	/**
	 * This is 0.6 from the default thickness of 1.2; the two-argument constructor recomputes it so
	 * it stays thickness/2.
	 */
	protected double halfThickness = thickness/2.0;
	
	
	
	public CutPath() {
	
	}
	
	/**
	 * Create a new object that includes the physical dimensions of the tool required
	 * to compute correct cut paths
	 * @param double bladeLength the length of the blade from the center of rotation to the cutting edge/
	 * @param double thickness the thickness of the kerf.
	 */
	public CutPath(double bladeLength, double thickness) {
		this.bladeLength = bladeLength;
		this.thickness = thickness;
		this.halfThickness = thickness/2.0;
		
	}
	
	/**
	 * Return a double array with the two [x,y/z] adjustment values for a point.
	 * @param double dx how far is the current point in the "X", (horizontal axis)
	 * @param double dy how far in the "y" (toward the center of rotation) direction
	 * @param double dz how far in the z (toward the center of the blade) direction
	 * @param double radians the angle of the blade.
	 * @return dx, dy/dz
	 */
	public double[] correct(double dx, double dy, double dz, double radians) {
		double point[] = new double[] {dx, dy, dz};
		// The three offsets are wrapped so that both entry points share correctVector.
		return this.correctVector(point, radians);
	}
	
	/**
	 * Return a double array with the two [x,y/z] adjustment values for a point.
	 * No adjustment is made; both values are 0.
	 * @param double point[3] an array of x,y,z coordinates.
	 * @param double radians the angle of the blade.
	 * @return dx, dy/dz
	 */
	public double[] correctVector(double[] point, double radians) {
		// What to return
		double[] result = new double[]{0.0, 0.0};
		// Always returns {0.0, 0.0}, whatever the point and angle.
		return result;
	}
	
	// For testing
	public static void main(String[] args) {
		CutPath adj = new CutPath(15.6, 1.0 );
		double angle =  Math.PI/2;
		// 15 degrees is about 0.2618 radians. Angles run from -90 degrees upward while they stay
		// at or below +90.
		double step = 15*(Math.PI/180); // Step 15 degrees
		// NumberFormat to 4 decimal places
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(4);
		// Each dy row is printed with dx and dz fixed at 0.5.
		double[] dy = new double[] {-2.0, 0, 2.0};
		 for (double y: dy) {
		    double[] target = new double[] {0.5, y, 0.5};
		    System.out.println("Blade : " + adj.bladeLength + " " + adj.thickness);
		    System.out.println("dx:" + target[0] + " dy:" + target[1] + " dz:" + target[2]);
			for (double th = -angle; th <= angle; th = th + step) {
				double[] answer = adj.correctVector(target, th);
					System.out.println("corrections: Angle: " + nf.format(Math.toDegrees(th)) + 
							" deg. xAdj = " + nf.format(answer[0]) +
							", rAdj = " + nf.format(answer[1]));
			
			}
		 }
	}
}
