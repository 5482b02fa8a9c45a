/*
 * Replaces the top number with its integral part toward zero, so -2.7 becomes the Double -2.0;
 * Integers and whole values stay on the stack untouched.
 */
package de.intarsys.pdf.postscript;

public class Operator_truncate implements IOperator {
	public static Operator_truncate Instance = new Operator_truncate();

	private Operator_truncate() {
		super();
	}

	@Override
	public void execute(Handler handler)  {
		Number number = (Number) handler.peek();
		if (number instanceof Integer) {
			return;
		}
		double value = number.doubleValue();
		long intValue = (long) value;
		if (intValue == value) {
			return;
		}
		handler.pop();
		handler.push(new Double(intValue));
	}

}
