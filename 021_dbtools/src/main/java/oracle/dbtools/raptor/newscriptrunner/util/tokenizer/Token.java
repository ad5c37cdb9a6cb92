package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

/**
 * A word of a command line: its value (quotes removed for literals), the raw text as typed, and
 * where it sits in the line.
 */
public final class Token {

    /**
     * Kinds of tokens. The command tokenizers produce {@link #SYMBOL} (a bare word or sign) and
     * {@link #LITERAL} (a quoted string); the other kinds are for finer tokenizers.
     */
    public enum Type {
        WS, COMMENT, LINE_COMMENT, IDENTIFIER, QUOTED_STRING, DQUOTED_STRING, MACRO_SKIP, INCOMPLETE, LITERAL, SYMBOL
    }

    private final String value;
    private final String rawValue;
    private final int start;
    private final int end;
    private final String line;
    private final Type type;

    /**
     * The arguments are stored as given. For 'ab' typed at offset 4 the token has start 4, end 8,
     * value ab and raw value 'ab'.
     */
    public Token(String value, String rawValue, int start, int end, String line, Type type) {
        this.value = value;
        this.rawValue = rawValue;
        this.start = start;
        this.end = end;
        this.line = line;
        this.type = type;
    }

    /** The value: the raw text with the surrounding quotes of a literal removed. */
    public String getValue() {
        return value;
    }

    /** The text exactly as typed. */
    public String getRawValue() {
        return rawValue;
    }

    /** Offset of the first character in the line. */
    public int getStart() {
        return start;
    }

    /** Offset just past the last character in the line. */
    public int getEnd() {
        return end;
    }

    /** The whole line the token was taken from. */
    public String getLine() {
        return line;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        // Shows the raw text, so literals appear with their quotes.
        return rawValue;
    }
}
