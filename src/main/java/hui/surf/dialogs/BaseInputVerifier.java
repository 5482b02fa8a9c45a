/*
 * Shared base for the numeric field verifiers. It holds whether failures pop up a modal error box,
 * and an optional DocumentListener that subclasses notify after accepting input. They pass an
 * EmptyDocumentEvent because no real document change exists.
 */
package hui.surf.dialogs;

import javax.swing.InputVerifier;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.Element;

public abstract class BaseInputVerifier extends InputVerifier {

	protected static final String QUOTE = "\"";

	boolean showErrors = true;

	DocumentListener listener = null;
	
	public BaseInputVerifier() {}

	/**
	 * A verifier built this way always reports errors, and one built with the boolean never has a
	 * listener, since no constructor sets both.
	 */
	public BaseInputVerifier(DocumentListener listener) {
		super();
		this.listener = listener;
	}

	public BaseInputVerifier(boolean showErrors) {
		this.showErrors = showErrors;
	}

	protected void showError(String message) {
		if (showErrors) {
			JOptionPane.showMessageDialog(null, message, "Invalid Input", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Listeners receiving this event get offset and length 0 and a null document, type and change,
	 * so they must not depend on those values.
	 */
	public class EmptyDocumentEvent implements DocumentEvent {
		
		private String label = "";
		
		public EmptyDocumentEvent() {}

		public EmptyDocumentEvent(String label) {
			this.label = label;
		}

		public int getOffset() {
			return 0;
		}

		public int getLength() {
			return 0;
		}

		public Document getDocument() {
			return null;
		}

		public EventType getType() {
			return null;
		}

		public ElementChange getChange(Element e) {
			return null;
		}

		public String toString() {
			return "AkuInputVerifer " + label;
		}
	}
}
