package oracle.dbtools.raptor.newscriptrunner.commands;

/**
 * Marks a command that works on the database connection (it also answers true to
 * needsConnection).
 */
public interface Connected {
}
