// Stand-in for the maker's data type library: how a data type binds its values to a statement.
package oracle.dbtools.raptor.datatypes;

import java.sql.SQLException;

public interface BindingStrategy {

    /** Sets the IN value and registers the OUT parameter when the bind is an output. */
    void bind() throws SQLException;

    /** The OUT value after execution. */
    DataValue getOutput() throws SQLException;
}
