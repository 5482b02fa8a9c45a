/*
 * Pops one number and pushes its square root as a Double through the shared Instance; negative
 * input yields NaN.
 */
package de.intarsys.pdf.postscript;

public class Operator_sqrt implements IOperator {
	public static Operator_sqrt Instance = new Operator_sqrt();

	private Operator_sqrt() {
		super();
	}

	@Override
	public void execute(Handler handler)  {
		double value = ((Number) handler.pop()).doubleValue();
		handler.push(new Double(Math.sqrt(value)));
	}

}
