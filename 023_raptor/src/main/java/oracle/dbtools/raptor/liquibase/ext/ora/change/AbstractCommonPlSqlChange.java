package oracle.dbtools.raptor.liquibase.ext.ora.change;

/**
 * Base of the changes that run PL/SQL or a script (runOracleScript, runApexScript and the internal
 * script changes); the statements they generate are turned into SQL by RunInternalScriptGenerator.
 */
public abstract class AbstractCommonPlSqlChange extends AbstractOracleChange {

    /**
     * The no-argument form is for changes whose properties are set after creation.
     */
    protected AbstractCommonPlSqlChange() {
    }

    /** Copies the object, source and change set properties of another change. */
    protected AbstractCommonPlSqlChange(AbstractOracleChange change) {
        super(change);
    }
}
