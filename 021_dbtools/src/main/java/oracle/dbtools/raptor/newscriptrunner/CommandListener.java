package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * A command of the shell. The script executor offers every statement to the registered listeners:
 * beginEvent on each, then handleEvent on each until one returns true (the statement is handled and
 * is not run as SQL), then endEvent on each.
 */
public abstract class CommandListener {

    /**
     * @return true when this listener handled the command, so no other listener and no SQL engine
     *         sees it
     */
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /** Called for every statement before any listener handles it. */
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /** Called for every statement after it was handled or run. */
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /** Called once before a script (or a top-level line) is run. */
    public void beginScript(Connection conn, ScriptRunnerContext ctx) {
    }

    /** Called once after a script (or a top-level line) has run. */
    public void endScript(Connection conn, ScriptRunnerContext ctx) {
    }

    /** The grammar of the command, when it has one (used by help and completion). */
    public Type getParserType() {
        return null;
    }

    public boolean needsConnection() {
        return false;
    }

    public boolean isSqlPlus() {
        return false;
    }

    public String getDescription() {
        return "";
    }

    /**
     * @return true when the first word of sql is word (ignoring case), e.g. matches("set", "SET
     *         echo on")
     */
    public static boolean matches(String word, String sql) {
        if (word == null || sql == null) {
            return false;
        }
        // Leading and trailing white space is ignored.
        String s = sql.trim();
        if (s.length() < word.length()) {
            return false;
        }
        // Both words are lower-cased with Locale.US, so the match ignores case the same way in
        // every locale.
        if (!s.substring(0, word.length()).toLowerCase(Locale.US).equals(word.toLowerCase(Locale.US))) {
            return false;
        }
        // The word must end the text or be followed by white space or ';'. So "set" matches "set;"
        // and "set echo", but not "setx".
        return s.length() == word.length() || Character.isWhitespace(s.charAt(word.length()))
                || s.charAt(word.length()) == ';';
    }

    /**
     * Splits a command line into arguments at white space, keeping text in single or double
     * quotes (quotes included) in one argument. Commands that parse by hand override it.
     *
     * @return true when the line was split
     */
    protected boolean splitArgs(String commandline, java.util.ArrayList<String> args) {
        StringBuilder arg = new StringBuilder();
        // 0 means outside quotes. Inside quotes, only the quote character that opened them closes
        // them.
        char quote = 0;
        // Example: a "b c" d'e f' gives a, "b c" and d'e f'. A quote left open runs to the end of
        // the line. An empty line adds no arguments.
        for (int i = 0; i < commandline.length(); i++) {
            char ch = commandline.charAt(i);
            if (quote != 0) {
                arg.append(ch);
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'') {
                arg.append(ch);
                quote = ch;
            } else if (Character.isWhitespace(ch)) {
                if (arg.length() > 0) {
                    args.add(arg.toString());
                    arg.setLength(0);
                }
            } else {
                arg.append(ch);
            }
        }
        if (arg.length() > 0) {
            args.add(arg.toString());
        }
        return true;
    }
}
