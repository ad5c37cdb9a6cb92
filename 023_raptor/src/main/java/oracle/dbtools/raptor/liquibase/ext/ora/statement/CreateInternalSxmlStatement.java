package oracle.dbtools.raptor.liquibase.ext.ora.statement;

/**
 * Creates or alters an object the extension keeps for itself (the action log table and view) from
 * its SXML; filled through the setters.
 */
public class CreateInternalSxmlStatement extends AbstractCommonSxmlStatement {

    /**
     * The only constructor: every field comes from the setters.
     */
    public CreateInternalSxmlStatement() {
        super();
    }
}
