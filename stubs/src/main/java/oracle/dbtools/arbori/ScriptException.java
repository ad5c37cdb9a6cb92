// Stand-in for the rule engine's program compilation error.
package oracle.dbtools.arbori;

/** A rule program that does not compile; a javax.script.ScriptException for callers expecting that. */
public class ScriptException extends javax.script.ScriptException {
    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }
}
