/*
 * Stand-in for the de.obvara.pdf library's PostScript operator type, which no registry serves: an operator
 * works on the operand stack of the handler that runs it.
 */
package de.obvara.pdf.postscript;

public interface IOperator {

	/** Pops this operator's operands from the handler's stack and pushes its result. */
	void execute(Handler handler) throws ParseException;
}
