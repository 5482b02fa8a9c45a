package app.completion;

/**
 * An interface which may be implemented by any text component that
 * should have completion support.
 * */
public interface Completable {
    /**
     * Sets the dictionary which should be used to obtain completions.
     * */
    public void setCompleter(CompletionDictionary completer);

    /**
     * Returns the text component's completion dictionary.
     * */
    public CompletionDictionary getCompleter();

    /**
     * Enables or disables completion.
     * */
    public void setCompletionEnabled(boolean completionEnabled);

    /**
     * Returns whether completion is enabled.
     * */
    public boolean isCompletionEnabled();
}
