package oracle.dbtools.raptor.liquibase.ext.ora.statement;

/**
 * SQL that writes or updates a row of the action log; its source is set directly.
 */
public class LogOracleActionStatement extends RunInternalScriptStatement {

    /**
     * The only constructor; the source is set afterwards, never taken from a change.
     */
    public LogOracleActionStatement() {
        super();
    }
}
