/*
 * Change that runs SQL text aligning the action log with the change log. Its statement path is the
 * same as logOracleAction's: a LogOracleActionStatement that carries only the source. It has no
 * rollback.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.LogOracleActionStatement;

/**
 * Brings the action log in line with the change log (changelog-sync); its source is the SQL that
 * does it. Never logged itself.
 */
@DatabaseChange(name = "logOracleSync", description = "Log Oracle Sync", priority = 1)
public class LogOracleSyncChange extends AbstractCommonPlSqlChange {

    /**
     * Defaults to inline SQL text for a script object.
     */
    public LogOracleSyncChange() {
        setObjectType("SCRIPT");
        setSourceType("STRING");
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Built empty, with only the source and source type copied in.
        LogOracleActionStatement stmt = new LogOracleActionStatement();
        stmt.setSource(getSource());
        stmt.setSourceType(getSourceType());
        return new SqlStatement[] { stmt };
    }

    @Override
    public String getConfirmationMessage() {
        return "Action log synchronized";
    }

    @Override
    public boolean supportsRollback(Database database) {
        // No rollback, matching the null inverses below.
        return false;
    }

    @Override
    protected Change[] createInverses() {
        return null;
    }
}
