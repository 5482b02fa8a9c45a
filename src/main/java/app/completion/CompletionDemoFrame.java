package app.completion;

import java.awt.BorderLayout;

import javax.swing.JFrame;

import hui.surf.forms.components.BaseDialog;

/**
 * Demo window for the text field with autocompletion.
 * */
public class CompletionDemoFrame extends BaseDialog {

    /* Constructor */
    public CompletionDemoFrame() {
        /* Setup main frame to close when the user clicks the X. */
        super.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        /* Install border layout manager. */
        getContentPane().setLayout(new BorderLayout());

        /* Create completion dictionary. */
        CompletionDictionary dict = createDictionary();

        /* Create a text editor. */
        CompletionTextField text = new CompletionTextField(30, dict);
        // The field gets the whole window, and pack sizes the window to its 30 columns.
        getContentPane().add(text,BorderLayout.CENTER);

        /* Layout. */
        pack();

        /* Display window. */
        setVisible(true);

    }

    /*
     * Creates some sample words for the demo autocompleter.
     * */
    private CompletionDictionary createDictionary() {
        SortedWordSet wordSet = new SortedWordSet();
        // Words share the prefixes "java" and "javax" so typing shows completion narrowing;
        // "java." completes to "java.awt", first in sorted order.
        wordSet.addWord("java.awt");
        wordSet.addWord("java.util");
        wordSet.addWord("java.lang");
        wordSet.addWord("java.io");
        wordSet.addWord("javax.swing");
        wordSet.addWord("javax.imageio");
        wordSet.addWord("javax.sql");
        return wordSet;
    }

    /**
     * Creates the demo frame, which makes itself visible.
     *
     * @param args the command line arguments
     */
    public static void main(String args[]) {
         /* Instantiate main frame. */
        new CompletionDemoFrame();
    }

}
