package oracle.dbtools.raptor.liquibase.ext.ora.change;

/**
 * Base of the changes whose source is an object's SXML description, turned into DDL when the
 * change runs.
 */
public abstract class AbstractCommonSxmlChange extends AbstractOracleChange {

    /**
     * The no-argument form is for changes whose properties are set after creation.
     */
    protected AbstractCommonSxmlChange() {
    }

    /** Copies the object, source and change set properties of another change. */
    protected AbstractCommonSxmlChange(AbstractOracleChange change) {
        super(change);
    }
}
