/*
 * Holds a database unique name, SID and Oracle Home and returns each exactly as passed to the
 * constructor through the DatabaseConfig getters, with no checks, so null values pass through.
 */
package oracle.dbtools.extension.rcv.models.database;

/**
 * A DatabaseConfig holding a database unique name, Oracle SID and Oracle Home.
 */
public class SimpleDatabaseConfig implements DatabaseConfig {
    private String oracleHome;
    private String oracleSid;
    private String dbUniqueName;

    /**
     * Arguments run unique name, SID, then home, unlike the field order; all three are Strings, so
     * swapped arguments still compile.
     */
    public SimpleDatabaseConfig(String dbUniqueName, String oracleSid, String oracleHome) {
        this.dbUniqueName = dbUniqueName;
        this.oracleSid = oracleSid;
        this.oracleHome = oracleHome;
    }

    @Override
    public String getOracleHome() {
        return oracleHome;
    }

    @Override
    public String getOracleSid() {
        return oracleSid;
    }

    @Override
    public String getDbUniqueName() {
        return dbUniqueName;
    }
}
