package oracle.dbtools.extension.rest.exceptions;

import oracle.dbtools.extension.rest.RestMessages;

/**
 * The exception that is thrown when the ORDS version is too old
 *
 */
public class OldOrdsVersionException extends RestCallException {

    /**
     * The message is looked up under a fixed key each time, so it carries no detail about the
     * found version.
     */
    @Override
    public String getMessage() {
        return RestMessages.get("Old_ORDS");
    }

}
