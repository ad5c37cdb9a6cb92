// Stand-in for the SQL parser library's cancellation signal.
package oracle.dbtools.parser;

/** Thrown when lexing or parsing is abandoned before the end of the input. */
public class ParsingCancelled extends Exception {
    public ParsingCancelled() {
        super("Parsing cancelled");
    }

    public ParsingCancelled(String msg) {
        super(msg);
    }
}
