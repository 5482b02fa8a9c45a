package app.completion;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A completer using a sorted set of words for lookup.
 * */
public class SortedWordSet extends TreeSet implements CompletionDictionary {
    private static final long serialVersionUID = 1L;

    /**
     * Adds a word to the dictionary. If the word is already contained in
     * the dictionary, calling this method has no effect.
     * */
    @Override
    public void addWord(String word) {
        // Null and empty words are ignored, and duplicates are dropped by the set.
        if (word!=null && !word.isEmpty()) {
            super.add(word);
        }
    }

    /**
     * Removes a word from the dictionary.
     * */
    @Override
    public boolean removeWord(String word) {
        return super.remove(word);
    }

    /**
     * Completes a string. Returns the first word in the dictionary
     * in the dictionary's traversal order for which <i>key</i> is
     * a prefix. If no such word exists, <code>null</code> is
     * returned.
     *
     * @param key The string for which to obtain a completion.
     * @return The completion, or <code>null</code> in case there is no
     *  completion for <i>key</i>.
     * @see CompletionDictionary#complete(String)
     * */
    @Override
    public String complete(String key) {
        String completion = null;
        // A blank key yields no completion, since every word would otherwise match.
        if (key.trim().length() > 0) {
            // tailSet starts at the first word not less than key; because words sharing a prefix
            // sort together, only its first word can be the completion.
            completion = firstWithPrefix(key, tailSet(key));
        }
        return completion;
    }

    /*
     * Returns the first string in set if it starts with prefix.
     * */
    private String firstWithPrefix(String prefix, SortedSet<String> set) {
        if (set!=null && set.size()>0) {
            Object first = set.first();
            if (first!=null) {
                // The cast holds because addWord is the only method shown that adds, and it adds
                // strings only.
                String candidate = (String)first;
                if (candidate.startsWith(prefix)) {
                    return candidate;
                }
            }
        }
        return null;
    }
}    // end of class
