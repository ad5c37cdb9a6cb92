package oracle.dbtools.raptor.liquibase.exception;

import liquibase.exception.LiquibaseException;

/**
 * A change set has no rollback that can be run.
 */
public class NoRollbackException extends LiquibaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Without a message, the text is whatever LiquibaseException gives by default.
     */
    public NoRollbackException() {
        super();
    }

    public NoRollbackException(String message) {
        super(message);
    }
}
