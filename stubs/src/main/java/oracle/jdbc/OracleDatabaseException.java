// Stand-in for the maker's driver server-error detail (the SQL that failed and the error).
package oracle.jdbc;

public class OracleDatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int oracleErrorNumber;
    private final String sql;

    /**
     * errorPosition and originalSql are dropped, while the driver's class keeps them.
     */
    public OracleDatabaseException(int errorPosition, int oracleErrorNumber, String message, String sql, String originalSql) {
        super(message);
        this.oracleErrorNumber = oracleErrorNumber;
        this.sql = sql;
    }

    public int getOracleErrorNumber() {
        return oracleErrorNumber;
    }

    public String getSql() {
        return sql;
    }
}
