package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * A completion candidate: the text to show and the text that replaces the word being typed.
 */
public interface Completion {

    /**
     * Shown in the candidate list; may differ from the replacement text.
     */
    String getDisplayValue();

    String getReplacementValue();
}
