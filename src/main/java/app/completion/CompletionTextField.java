package app.completion;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * Text field implementation with simple autocompletion functionality.
 * */
public class CompletionTextField extends JTextField implements Completable {
    private boolean hasSelection = false;
    protected CompletionDictionary completer;
    protected boolean enabled = true;

    /*
     * Constructors, various.
     * */
    public CompletionTextField(CompletionDictionary completer) {
        super(); installKeyListener(); setCompleter(completer);
    }

    public CompletionTextField(String text, CompletionDictionary completer) {
        super (text); installKeyListener(); setCompleter(completer);
    }

    public CompletionTextField(int columns, CompletionDictionary completer) {
        super(columns); installKeyListener(); setCompleter(completer);
    }

    public CompletionTextField(String text, int columns, CompletionDictionary completer) {
        super(text, columns); installKeyListener(); setCompleter(completer);
    }

    public CompletionTextField(Document doc, String text, int columns, CompletionDictionary completer) {
        super(doc, text, columns); installKeyListener(); setCompleter(completer);
    }

    /*
     * Methods from the Completable interface.
     * */
    @Override
    public void setCompleter(CompletionDictionary completer) {
        this.completer = completer;
    }

    @Override
    public CompletionDictionary getCompleter() {
        return completer;
    }

    @Override
    public void setCompletionEnabled(boolean b) {
        enabled = b;
    }

    @Override
    public boolean isCompletionEnabled() {
        return enabled;
    }


    /*
     * Key event handling.
     * */
    protected void installKeyListener() {
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent kev) {
                // Remembers whether text was selected before the key took effect, for the
                // backspace check below.
                hasSelection = (getSelectionStart() != getSelectionEnd());
            }

            @Override
            public  void  keyReleased(KeyEvent kev) {

                char ch = kev.getKeyChar();
                int keyCode = kev.getKeyCode();
                String suggestion;
                // Key code 127 is the delete key; keys with no character, such as arrows, and
                // control or meta shortcuts, such as copy, do nothing.
                if (keyCode == 127 || ch == KeyEvent.CHAR_UNDEFINED
                        || (kev.isControlDown() && !kev.isAltDown()) || kev.isMetaDown()) {
                    return;
                }
                // Perform completion if the user pressed a character or
                // pressed the space bar. Ignore other non-character keys
                // such as the arrow keys.
                if (getSelectionStart() != getSelectionEnd()) {
                    // A selection here is the previous suggested tail; cutting it leaves the typed
                    // prefix.
                    setText(getText().substring(0, getSelectionStart()));
                }
                String key = getText();
                // An empty or blank key gives null from SortedWordSet, so no suggestion is made.
                if (suggest(key) != null) {
                    suggestion = suggest(key);
                    setText(suggestion);
                    // Selects only the suggested tail so the next typed character replaces it.
                    setSelectionStart(key.length());
                    setSelectionEnd(getText().length());
                    hasSelection = true;
                }
                else {
                    hasSelection = false;
                }

                // If the user presses backspace and there was a selection in the
                // text field prior to pressing the key, the selection must be
                // deleted because it was suggested by the completion mechanism.

               if (((keyCode == 8)) && hasSelection && key.length() > 0) {
                    // The substring covers the whole key, so this sets the text back to the typed
                    // prefix and clears the suggested tail.
                    setText(key.substring(0, key.length()));
                }
             }
        });
    }

    /*
     * Suggests a completion for the given string by delegating the
     * search to the completer.
     * */
    protected String suggest(String key) {
        if (completer != null) {
            return completer.complete(key);
        }
        else {
            return null;
        }
    }

}    // end of class
