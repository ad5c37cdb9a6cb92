// Stand-in for the maker's JDBC driver error reporting: H2's errors re-issued with the ORA- codes
// and messages the shell looks for.
package oracle.jdbc.driver;

import java.sql.SQLException;

/**
 * Maps a fixed set of H2 error codes to ORA- numbers and texts, keeping H2's SQLState and putting
 * H2's own message on the next line; any other H2 error passes through unchanged, unlike the real
 * driver, whose error codes come from the database server itself.
 */
final class Errors {

    private Errors() {
    }

    static SQLException invalidLogon() {
        return new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
    }

    static SQLException networkFailure(String host, int port) {
        return new SQLException("IO Error: The Network Adapter could not establish the connection (host " + host
                + ", port " + port + "): only this machine (localhost) is served", "08006", 17002);
    }

    static SQLException translate(SQLException e) {
        int ora;
        String text;
        switch (e.getErrorCode()) {
        case 42102:
        case 42103:
        case 42104:
        case 90079: // a schema-qualified name whose schema is unknown: Oracle reports the object missing
            ora = 942;
            text = "table or view does not exist";
            break;
        case 42101:
            ora = 955;
            text = "name is already used by an existing object";
            break;
        case 42122:
        case 90022:
            ora = 904;
            text = "invalid identifier";
            break;
        case 23505:
            ora = 1;
            text = "unique constraint violated";
            break;
        case 23502:
            ora = 1400;
            text = "cannot insert NULL";
            break;
        case 23503:
        case 23506:
            ora = 2291;
            text = "integrity constraint violated - parent key not found";
            break;
        case 23513:
        case 23514:
            ora = 2290;
            text = "check constraint violated";
            break;
        case 22001:
            ora = 12899;
            text = "value too large for column";
            break;
        case 22012:
            ora = 1476;
            text = "divisor is equal to zero";
            break;
        case 42000:
        case 42001:
            ora = 900;
            text = "invalid SQL statement";
            break;
        case 28000:
            return invalidLogon();
        case 90032:
            ora = 1918;
            text = "user does not exist";
            break;
        case 90096:
            ora = 1031;
            text = "insufficient privileges";
            break;
        default:
            return e;
        }
        String detail = e.getMessage();
        SQLException t = new SQLException(String.format("ORA-%05d: %s%n%s", ora, text, detail), e.getSQLState(), ora, e);
        t.setNextException(e.getNextException());
        return t;
    }
}
