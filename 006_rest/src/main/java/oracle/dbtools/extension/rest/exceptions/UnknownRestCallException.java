package oracle.dbtools.extension.rest.exceptions;

import java.sql.SQLException;

import oracle.dbtools.extension.rest.RestMessages;

/**
 * The exception that is thrown when an unknown issue with a REST call occurs.
 *
 */
public class UnknownRestCallException extends RestCallException {

    /**
     * Kept so the message can report the underlying SQL error text.
     */
    SQLException exception;

    /**
     * The SQLException is not passed to super(), so it is not the standard cause of this
     * exception.
     */
    public UnknownRestCallException(SQLException exception) {
        super();
        this.exception = exception;
    }

    @Override
    public String getMessage() {
        // A null exception here throws NullPointerException while the message is being built.
        return RestMessages.format("Other_Error", exception.getMessage());
    }

}
