package oracle.dbtools.extension.rest.exceptions;

/**
 * The base exception for failures of a REST call
 *
 */
public abstract class RestCallException extends Exception {

    /**
     * Redeclared abstract so every subclass must build its own message instead of relying on a
     * stored one.
     */
    @Override
    public abstract String getMessage();

}
