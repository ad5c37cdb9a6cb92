package oracle.dbtools.raptor.liquibase.exception;

import liquibase.exception.LiquibaseException;

/**
 * The connection handed to a liquibase command is missing or no longer valid.
 */
public class BadConnectionException extends LiquibaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries a message only, with no cause.
     */
    public BadConnectionException(String message) {
        super(message);
    }
}
