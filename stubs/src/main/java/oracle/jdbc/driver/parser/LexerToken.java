// Stand-in for the maker's driver SQL lexer token: its text, kind and offsets.
package oracle.jdbc.driver.parser;

public class LexerToken {

    public final String content;
    public final Token type;
    public final int begin;
    public final int end;

    public LexerToken(String content, int begin, int end, Token type) {
        this.content = content;
        this.begin = begin;
        this.end = end;
        this.type = type;
    }

    @Override
    public String toString() {
        return type + ":" + content;
    }
}
