/*
 * Pops the subtrahend, then the minuend, and pushes the difference: an Integer when both are
 * Integers, otherwise a Double, so 7 and 2.5 give 4.5.
 */
package de.intarsys.pdf.postscript;

public class Operator_sub implements IOperator {
	public static Operator_sub Instance = new Operator_sub();

	private Operator_sub() {
		super();
	}

	@Override
	public void execute(Handler handler)  {
		Number n2 = (Number) handler.pop();
		Number n1 = (Number) handler.pop();
		if (n1 instanceof Integer && n2 instanceof Integer) {
			handler.push(new Integer(n1.intValue() - n2.intValue()));
		} else {
			handler.push(new Double(n1.doubleValue() - n2.doubleValue()));
		}
	}

}
