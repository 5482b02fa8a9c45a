/*
 * Pops two operands and pushes their exclusive or: bitwise for two Integers, so 6 and 3 give 5,
 * and logical for two Booleans.
 */
package de.intarsys.pdf.postscript;

public class Operator_xor implements IOperator {
	public static Operator_xor Instance = new Operator_xor();

	private Operator_xor() {
		super();
	}

	@Override
	public void execute(Handler handler) throws ParseException {
		Object second = handler.pop();
		Object first = handler.pop();
		if (first instanceof Integer && second instanceof Integer) {
			handler.push(new Integer(((Integer) first).intValue()
					^ ((Integer) second).intValue()));
			return;
		}
		if (first instanceof Boolean && second instanceof Boolean) {
			handler.push(new Boolean(((Boolean) first).booleanValue()
					^ ((Boolean) second).booleanValue()));
			return;
		}
		// Any other pairing of operand types ends here, after both operands have already been
		// popped.
		throw new ParseException();
	}

}
