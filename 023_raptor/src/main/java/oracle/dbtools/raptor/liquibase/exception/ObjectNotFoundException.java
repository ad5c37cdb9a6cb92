package oracle.dbtools.raptor.liquibase.exception;

/**
 * The database object a changelog is generated for does not exist.
 */
public class ObjectNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * A checked exception outside the LiquibaseException family, so callers must catch or declare
     * it themselves.
     */
    public ObjectNotFoundException(String message) {
        super(message);
    }
}
