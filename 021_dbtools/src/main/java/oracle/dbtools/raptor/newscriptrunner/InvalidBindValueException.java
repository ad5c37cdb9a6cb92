package oracle.dbtools.raptor.newscriptrunner;

import java.sql.SQLException;

/**
 * A bind value that cannot be used for the statement it is bound to.
 */
public class InvalidBindValueException extends SQLException {

    private static final long serialVersionUID = 1L;

    public InvalidBindValueException(String message) {
        super(message);
    }

    /** A MySQL CALL that mixes bind variables with user-defined (@) variables. */
    public static InvalidBindValueException mixedBindAndUserDefinedVariablesException() {
        // A new exception on each call, with only the message set: no SQL state and no vendor
        // code.
        return new InvalidBindValueException(
                "Bind variables and user-defined variables cannot be mixed in one CALL statement");
    }
}
