/*
 * Runs PostScript operators against one Handler's operand stack and checks each result with peek
 * or pop. Subtraction pops the top as the subtrahend, so 10 then 3 gives 7, and 7 minus 2.5 gives
 * the real 4.5.
 */
package de.intarsys.pdf.postscript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EmptyStackException;

import org.junit.jupiter.api.Test;

class OperatorsTest {

	@Test
	void operatorsComputeOnTheOperandStack() throws Exception {
		Handler handler = new Handler();
		handler.push(10);
		handler.push(3);
		Operator_sub.Instance.execute(handler);
		assertEquals(7, handler.peek());
		handler.push(2.5);
		Operator_sub.Instance.execute(handler);
		assertEquals(4.5, handler.peek());
		// sqrt replaces 4.5 with its root, which stays under the next operands until it is popped
		// at the end.
		Operator_sqrt.Instance.execute(handler);
		assertEquals(Math.sqrt(4.5), handler.peek());
		handler.push(-2.7);
		// truncate rounds toward zero and keeps the value real: -2.7 becomes -2.0.
		Operator_truncate.Instance.execute(handler);
		assertEquals(-2.0, handler.pop());
		handler.push(6);
		handler.push(3);
		// On integers xor is bitwise: 110 xor 011 is 101, that is 5.
		Operator_xor.Instance.execute(handler);
		assertEquals(5, handler.pop());
		handler.push(true);
		handler.push(true);
		Operator_xor.Instance.execute(handler);
		assertEquals(false, handler.pop());
		assertEquals(Math.sqrt(4.5), handler.pop());

		handler.push(1);
		handler.push(true);
		// Mixing an integer and a boolean is rejected. The next assertion expects xor to have
		// taken both operands, so sub then finds an empty stack.
		assertThrows(ParseException.class, () -> Operator_xor.Instance.execute(handler));
		assertThrows(EmptyStackException.class, () -> Operator_sub.Instance.execute(handler));
	}
}
