// Stand-in for the maker's data type library: the connection data types may query, shared under a lock.
package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;

public interface DataTypeConnectionProvider {

    /** The connection, or null when none is available. */
    Connection getDataTypeConnection();

    void lockDataTypeConnection();

    void unlockDataTypeConnection();
}
