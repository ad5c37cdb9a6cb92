package oracle.dbtools.extension.rest.exceptions;

import oracle.dbtools.extension.rest.RestMessages;

/**
 * The exception that is thrown when ORDS is not installed or there are not
 * enough privileges
 *
 */
public class OrdsNotInstalledOrLackOfPrivilegesException extends RestCallException {

    /**
     * Both causes share one message key, so the text cannot tell a missing install from missing
     * privileges.
     */
    @Override
    public String getMessage() {
        return RestMessages.get("ORDS_Not_Installed_Or_Lack_Of_Privileges");
    }
}
