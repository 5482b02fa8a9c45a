/*
 * Stand-in for the de.obvara.pdf library's PostScript handler, which no registry serves: the operand stack
 * the operators work on. Popping or peeking an empty stack throws EmptyStackException (stack underflow).
 */
package de.obvara.pdf.postscript;

import java.util.Stack;

public class Handler {

	private final Stack<Object> stack = new Stack<Object>();

	/** The top operand, left on the stack. */
	public Object peek() {
		return stack.peek();
	}

	/** Removes and returns the top operand. */
	public Object pop() {
		return stack.pop();
	}

	/** Puts an operand on top of the stack. */
	public void push(Object value) {
		stack.push(value);
	}
}
