/*
 * Holds a labelled numeric range: lower and upper bounds, a unit string and a step size. All are
 * set only in the constructor and read through getters.
 */
package hui.surf.render2;

public class ShapeInfo extends RenderItem {

	private double lower;
	private double upper;
	private String label;
	private String unit;
	private double step;
	
	public double getLower() {
		return lower;
	}

	public double getUpper() {
		return upper;
	}

	public String getLabel() {
		return label;
	}

	public String getUnit() {
		return unit;
	}

	public double getStep() {
		return step;
	}

	public ShapeInfo(double lower, double upper, String label, String unit,
			double step) {
		super();
		this.lower = lower;
		this.upper = upper;
		this.label = label;
		this.unit = unit;
		this.step = step;
	}

	
	
}
