package oracle.dbtools.raptor.newscriptrunner.util.service;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What parsing, transforming and help need to know about the running session.
 */
public interface Environment {

    /** Resolves a file path against the session's current directory. */
    Path getAbsolutePath(String filePath);

    /**
     * Optional because a session may have no connection.
     */
    Optional<Connection> getConnection();

    /** The width of the console, used to lay out help. */
    int getConsoleLineSize();

    Locale getLocale();

    ScriptRunnerContext getCtx();
}
