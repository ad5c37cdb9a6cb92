// Stand-in for the SQL parser library's syntax error.
package oracle.dbtools.parser.plsql;

import java.util.List;

import oracle.dbtools.parser.LexerToken;

/**
 * A syntax error at a zero-based line and a one-based column (offset) of the input.
 */
public class SyntaxError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Zero-based line of the offending token. */
    public int line;
    /** One-based column of the offending token. */
    public int offset;
    /** Character position of the offending token. */
    public int end;
    /** The offending line. */
    public String code;

    public SyntaxError(int line, int offset, int end, String code, String message) {
        super(message);
        this.line = line;
        this.offset = offset;
        this.end = end;
        this.code = code;
    }

    /** The error at the token of the given position. */
    public static SyntaxError at(String input, List<LexerToken> src, int pos) {
        int charPos = src.isEmpty() || pos < 0 ? 0 : src.get(pos).begin;
        String text = src.isEmpty() || pos < 0 ? "" : src.get(pos).content;
        int line = 0;
        int lineStart = 0;
        for (int i = 0; i < charPos && i < input.length(); i++) {
            if (input.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        }
        int lineEnd = input.indexOf('\n', lineStart);
        String code = input.substring(lineStart, lineEnd < 0 ? input.length() : lineEnd);
        return new SyntaxError(line, charPos - lineStart + 1, charPos,
                code, "Syntax Error at line " + (line + 1) + ", column " + (charPos - lineStart + 1)
                        + (text.isEmpty() ? "" : " near \"" + text + "\""));
    }

    /** The message with the offending line and a marker under the column. */
    public String getDetailedMessage() {
        StringBuilder marker = new StringBuilder();
        for (int i = 1; i < offset; i++) {
            marker.append(code != null && i - 1 < code.length() && code.charAt(i - 1) == '\t' ? '\t' : ' ');
        }
        return getMessage() + "\n" + code + "\n" + marker + "^";
    }
}
