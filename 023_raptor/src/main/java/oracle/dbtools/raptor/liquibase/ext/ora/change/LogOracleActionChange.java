/*
 * Change whose source is SQL text that writes an action-log row. Its statement is a
 * LogOracleActionStatement, which is handled as an internal script, and it can never be rolled
 * back.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.LogOracleActionStatement;

/**
 * Writes a row of the action log (the &lt;DATABASECHANGELOG&gt;_ACTIONS table); its source is the
 * SQL that records the action. Never logged itself.
 */
@DatabaseChange(name = "logOracleAction", description = "Log Oracle Action", priority = 1)
public class LogOracleActionChange extends AbstractCommonPlSqlChange {

    /**
     * The source is inline SQL text, and the object is a script rather than a named database
     * object.
     */
    public LogOracleActionChange() {
        setObjectType("SCRIPT");
        setSourceType("STRING");
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Only the source and its type are carried over; the statement is built empty, not from
        // this change.
        LogOracleActionStatement stmt = new LogOracleActionStatement();
        stmt.setSource(getSource());
        stmt.setSourceType(getSourceType());
        return new SqlStatement[] { stmt };
    }

    @Override
    public String getConfirmationMessage() {
        return "Action logged";
    }

    @Override
    public boolean supportsRollback(Database database) {
        // Reporting no rollback support keeps rollback from asking for the null inverses below.
        return false;
    }

    @Override
    protected Change[] createInverses() {
        return null;
    }
}
