// Stand-in for the maker's Oracle NLS settings provider (oracle.dbtools.raptor.nls.OracleNLSProvider).
package oracle.dbtools.raptor.nls;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NLS settings of an Oracle session: the separators come from NLS_NUMERIC_CHARACTERS of
 * nls_session_parameters (read once; '.' and ',' when it cannot be read), and
 * {@link #initConnection()} sets the session's date and timestamp formats from the defaults
 * (NLS_DATE_FORM, NLS_TS_FORM, NLS_TS_TZ_FORM).
 */
public class OracleNLSProvider extends DefaultNLSProvider {
    private static final Logger LOG = Logger.getLogger(OracleNLSProvider.class.getName());

    private volatile String numericCharacters;

    public OracleNLSProvider(Connection connection) {
        super(connection);
    }

    private String numericCharacters() {
        String nc = numericCharacters;
        if (nc == null) {
            nc = ".,";
            Connection c = getConnection();
            if (c != null) {
                try (Statement s = c.createStatement();
                        ResultSet rs = s.executeQuery(
                                "select value from nls_session_parameters where parameter = 'NLS_NUMERIC_CHARACTERS'")) {
                    if (rs.next()) {
                        String v = rs.getString(1);
                        if (v != null && v.length() >= 2) {
                            nc = v;
                        }
                    }
                } catch (SQLException | RuntimeException e) {
                    LOG.log(Level.FINE, "NLS_NUMERIC_CHARACTERS not available: " + e.getMessage());
                }
            }
            numericCharacters = nc;
        }
        return nc;
    }

    @Override
    public char getDecimalSeparator() {
        return numericCharacters().charAt(0);
    }

    @Override
    public char getGroupSeparator() {
        return numericCharacters().charAt(1);
    }

    @Override
    public void initConnection() {
        Connection c = getConnection();
        if (c == null) {
            return;
        }
        Map<String, String> d = getDefaults();
        apply(c, "NLS_DATE_FORMAT", d.get("NLS_DATE_FORM"));
        apply(c, "NLS_TIMESTAMP_FORMAT", d.get("NLS_TS_FORM"));
        apply(c, "NLS_TIMESTAMP_TZ_FORMAT", d.get("NLS_TS_TZ_FORM"));
        numericCharacters = null;
    }

    private static void apply(Connection c, String parameter, String format) {
        if (format == null || format.isBlank()) {
            return;
        }
        try (Statement s = c.createStatement()) {
            s.execute("alter session set " + parameter + " = '" + format.replace("'", "''") + "'");
        } catch (SQLException | RuntimeException e) {
            LOG.log(Level.FINE, "Unable to set " + parameter + ": " + e.getMessage());
        }
    }
}
