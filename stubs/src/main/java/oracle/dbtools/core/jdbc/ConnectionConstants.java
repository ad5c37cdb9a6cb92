// Stand-in for the maker's connection library: names of the generic connection properties.
package oracle.dbtools.core.jdbc;

public interface ConnectionConstants {

    String USER = "user";
    String PASSWORD = "password";
    String URL = "url";
}
