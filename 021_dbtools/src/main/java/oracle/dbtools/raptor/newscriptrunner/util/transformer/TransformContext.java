package oracle.dbtools.raptor.newscriptrunner.util.transformer;

/**
 * Receives the errors and completion candidates a transformer produces.
 */
public interface TransformContext {

    /**
     * Only EnumTransformer and StringEnum add completions, and they do so only when
     * requiresCompletions() is true.
     */
    void addError(String error);

    void addCompletion(String completion);

    /**
     * True when completion candidates are wanted, so a transformer can skip working them out.
     */
    boolean requiresCompletions();
}
