package app.completion;

/**
 * An interface which provides completion support to a component.
 * */
public interface CompletionDictionary {
    /**
     * Adds a new word to the dictionary to be used for completions.
     * */
    public void addWord(String word);

    /**
     * Removes a word from the dictionary.
     * */
    public boolean removeWord(String word);

    /**
     * Completes a string. Returns the first word in the dictionary
     * in the dictionary's traversal order for which <i>key</i> is
     * a prefix. If no such word exists, <code>null</code> is
     * returned.
     *
     * @param key  The string for which to obtain a completion. Words
     *  having this string as prefix must be added with
     *  {@link #addWord(String)} for completions to work.
     * @return The completion, or <code>null</code> in case there is no
     *  completion for <i>key</i>.
     * @see #addWord(String)
     * */
    public String complete(String key);
}
