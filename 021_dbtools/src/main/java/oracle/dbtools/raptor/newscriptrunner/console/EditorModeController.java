package oracle.dbtools.raptor.newscriptrunner.console;

/**
 * The line editor of an interactive console, whose key bindings (SET EDITOR vi|emacs) can be
 * switched. Kept in the context under "script.runner.jline".
 */
public interface EditorModeController {

    /** "vi" or "emacs". */
    String getEditorMode();

    /**
     * The new mode, as read back by getEditorMode.
     */
    void setEditorMode(String mode);
}
