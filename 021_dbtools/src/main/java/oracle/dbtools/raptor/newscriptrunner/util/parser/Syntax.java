package oracle.dbtools.raptor.newscriptrunner.util.parser;

/**
 * Usage text of a grammar element, plus whether it needs brackets when it appears inside a larger
 * element (for example the alternatives of a choice inside a sequence).
 */
public class Syntax {
    private final String syntax;
    private final boolean bracketIfNested;

    public Syntax(String syntax, boolean bracketIfNested) {
        this.syntax = syntax;
        this.bracketIfNested = bracketIfNested;
    }

    public String get() {
        return syntax;
    }

    public boolean bracketIfNested() {
        return bracketIfNested;
    }

    /**
     * The text as it reads inside another element: wrapped in braces when it needs brackets.
     */
    public String getNested() {
        return bracketIfNested ? "{" + syntax + "}" : syntax;
    }

    @Override
    public String toString() {
        return syntax;
    }
}
