// Stand-in for the maker's JDBC driver internals: dynamic proxies that present H2's JDBC objects as
// the driver's interfaces (OracleConnection, OraclePreparedStatement, OracleCallableStatement,
// OracleResultSet). java.sql calls go straight to H2; driver-only calls are served here.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbc.JdbcPreparedStatement;
import org.h2.tools.SimpleResultSet;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleType;
import oracle.sql.CLOB;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.json.OracleJsonValue;

/**
 * Each H2 object handed to a caller goes through Handler.invoke. java.* methods run on H2 after
 * SQL text is rewritten and ':name' binds are made positional, and JDBC objects they return are
 * wrapped again, so connections, statements, result sets and metadata keep the driver's
 * interfaces. Driver-only methods are served from the shared Session or mapped onto plain H2
 * calls. Unlike the real driver, no wire protocol is spoken, and errors are H2's errors re-coded
 * after the fact.
 */
final class Wrappers {

    private Wrappers() {
    }

    /** What the driver knows about one session. */
    static final class Session {
        final String url;
        final String user;
        final String service;
        int rowPrefetch = 10;

        Session(String url, String user, String service) {
            this.url = url;
            this.user = user;
            this.service = service;
        }
    }

    static OracleConnection connection(Connection h2, Session session) {
        return (OracleConnection) proxy(OracleConnection.class, new Handler(h2, session, null, null));
    }

    private static Object proxy(Class<?> iface, Handler h) {
        h.iface = iface;
        return Proxy.newProxyInstance(Wrappers.class.getClassLoader(), new Class<?>[] { iface }, h);
    }

    private static final class Handler implements InvocationHandler {
        final Object target;
        final Session session;
        /** The proxy that created this one (connection for statements, statement for result sets). */
        final Object parent;
        /** Bind names by position (1-based list index + 1) for statements prepared with ":name" binds. */
        final List<String> bindNames;
        /** The session format reading each parameter's text, as prepared: a bound value changes H2's parameter type. */
        String[] sessionFormats;
        Class<?> iface;

        Handler(Object target, Session session, Object parent, List<String> bindNames) {
            this.target = target;
            this.session = session;
            this.parent = parent;
            this.bindNames = bindNames;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            int argc = args == null ? 0 : args.length;
            if (m.getDeclaringClass() == Object.class) {
                switch (name) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return iface.getSimpleName() + "[" + target + "]";
                }
            }
            if (name.equals("unwrap") && argc == 1) {
                Class<?> c = (Class<?>) args[0];
                return c.isInstance(proxy) ? proxy : ((java.sql.Wrapper) target).unwrap(c);
            }
            if (name.equals("isWrapperFor") && argc == 1) {
                Class<?> c = (Class<?>) args[0];
                return c.isInstance(proxy) || ((java.sql.Wrapper) target).isWrapperFor(c);
            }
            if (m.getDeclaringClass().getName().startsWith("java.")) {
                return standard(proxy, m, name, args);
            }
            if (m.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, m, args);
            }
            return driverOnly(proxy, name, args);
        }

        private Object standard(Object proxy, Method m, String name, Object[] args) throws Throwable {
            if (target instanceof DatabaseMetaData) {
                Object v = metaData(proxy, name, args);
                if (v != NONE) {
                    return v;
                }
            }
            if (target instanceof ResultSetMetaData && (name.equals("getColumnTypeName") || name.equals("getPrecision"))) {
                // the database's type names and precisions, as its dictionary views give them; the driver names
                // a TIMESTAMP without its fractional digits
                ResultSetMetaData md = (ResultSetMetaData) target;
                int i = (Integer) args[0];
                if (name.equals("getColumnTypeName")) {
                    return ColumnTypes.name(md.getColumnTypeName(i), md.getScale(i) == 0 ? 0 : null);
                }
                Integer p = ColumnTypes.precision(md.getColumnTypeName(i), md.getPrecision(i));
                return p == null ? 0 : p;
            }
            if (target instanceof Statement && args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("execute") || name.equals("addBatch"))) {
                args = args.clone();
                args[0] = Dialect.rewrite((String) args[0]);
                if (name.startsWith("execute") && DbmsMetadata.logAction(((Statement) target).getConnection(), (String) args[0])) {
                    return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == long.class ? (Object) 1L : (Object) 1;
                }
                if (name.equals("execute") && Blocks.execute(((Statement) target).getConnection(), (String) args[0])) {
                    return false;
                }
            }
            if (target instanceof Connection && (name.equals("prepareStatement") || name.equals("prepareCall"))
                    && args != null && args[0] instanceof String) {
                List<String> names = new ArrayList<>();
                args = args.clone();
                args[0] = NamedBinds.rewrite(Dialect.rewrite((String) args[0]), names);
                Object st = Blocks.statement((Connection) target, (String) args[0]);
                st = st != null ? st : call(m, args);
                Class<?> type = name.equals("prepareCall") ? OracleCallableStatement.class : OraclePreparedStatement.class;
                Handler handler = new Handler(st, session, proxy, names);
                handler.sessionFormats = st instanceof JdbcPreparedStatement ? sessionFormats((PreparedStatement) st) : null;
                return proxy(type, handler);
            }
            if (target instanceof PreparedStatement && args != null) {
                args = bindArgs(name, args);
                if (name.equals("setString") && sessionFormats != null && args[0] instanceof Integer
                        && (Integer) args[0] <= sessionFormats.length && args[1] instanceof String) {
                    LocalDateTime t = sessionDateTime((PreparedStatement) target, sessionFormats[(Integer) args[0] - 1],
                            (String) args[1]);
                    if (t != null) {
                        ((PreparedStatement) target).setObject((Integer) args[0], t);
                        return null;
                    }
                }
                Class<?>[] p = null;
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof SQLType && !(args[i] instanceof java.sql.JDBCType)) {
                        // driver SQL types are handed on as their type codes
                        if (p == null) {
                            p = m.getParameterTypes().clone();
                            args = args.clone();
                        }
                        args[i] = ((SQLType) args[i]).getVendorTypeNumber();
                        p[i] = int.class;
                    }
                }
                if (p != null) {
                    Method alt = m.getDeclaringClass().getMethod(name, p);
                    return wrap(proxy, alt, call(alt, args));
                }
            }
            if (name.equals("getObject") && args != null && args.length == 2 && args[1] == OracleJsonValue.class) {
                // JSON values are read from their text
                Method text = m.getDeclaringClass().getMethod("getString", m.getParameterTypes()[0]);
                String json = (String) call(text, new Object[] { args[0] });
                if (json == null) {
                    return null;
                }
                try (oracle.sql.json.OracleJsonParser parser = new oracle.sql.json.OracleJsonFactory()
                        .createJsonTextParser(new java.io.StringReader(json))) {
                    parser.next();
                    return parser.getValue();
                }
            }
            if (target instanceof ResultSet && name.equals("getString")) {
                // a number read as text is written out in full as the driver does (10, not H2's 1E+1)
                Object v = call(m.getDeclaringClass().getMethod("getObject", m.getParameterTypes()[0]), args);
                if (v instanceof BigDecimal) {
                    return ((BigDecimal) v).toPlainString();
                }
            }
            if (target instanceof ResultSet && name.equals("getObject") && args.length == 1) {
                return toDriverValue(call(m, args));
            }
            return wrap(proxy, m, call(m, args));
        }

        private Object call(Method m, Object[] args) throws Throwable {
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (target instanceof ResultSet && t instanceof SQLException && ((SQLException) t).getErrorCode() == 42122) {
                    // a column label the result set lacks: the driver's own error, not the database's
                    throw new SQLException("Invalid column name", "99999", 17006, t);
                }
                throw t instanceof SQLException ? Errors.translate((SQLException) t) : t;
            }
        }

        /** Wraps JDBC objects handed out by H2 so that they keep presenting the driver's types. */
        private Object wrap(Object proxy, Method m, Object v) {
            if (v == null) {
                return null;
            }
            if (v instanceof Connection) {
                return parent instanceof Connection ? parent : parentConnection(proxy);
            }
            if (v instanceof CallableStatement) {
                return proxy(OracleCallableStatement.class, new Handler(v, session, proxy, new ArrayList<>()));
            }
            if (v instanceof PreparedStatement) {
                return proxy(OraclePreparedStatement.class, new Handler(v, session, proxy, new ArrayList<>()));
            }
            if (v instanceof Statement) {
                if (target instanceof ResultSet && parent instanceof Statement) {
                    return parent;
                }
                return proxy(Statement.class, new Handler(v, session, proxy, null));
            }
            if (m.getReturnType() == ResultSetMetaData.class) {
                return proxy(ResultSetMetaData.class, new Handler(v, session, proxy, null));
            }
            if (v instanceof ResultSet) {
                return proxy(OracleResultSet.class, new Handler(v, session, proxy, null));
            }
            if (v instanceof DatabaseMetaData) {
                return proxy(DatabaseMetaData.class, new Handler(v, session, proxy, null));
            }
            return v;
        }

        private Object parentConnection(Object proxy) {
            Object p = parent;
            while (p != null && !(p instanceof Connection)) {
                p = ((Handler) Proxy.getInvocationHandler(p)).parent;
            }
            return p;
        }

        /** NLS_DATE_FORMAT for each DATE parameter, NLS_TIMESTAMP_FORMAT for each TIMESTAMP one, null for others. */
        private static String[] sessionFormats(PreparedStatement ps) throws SQLException {
            ParameterMetaData md = ps.getParameterMetaData();
            String[] formats = new String[md.getParameterCount()];
            for (int i = 1; i <= formats.length; i++) {
                if (md.getParameterType(i) == Types.TIMESTAMP || md.getParameterType(i) == Types.DATE) {
                    formats[i - 1] = "DATE".equals(ColumnTypes.name(md.getParameterTypeName(i), md.getScale(i)))
                            ? "NLS_DATE_FORMAT" : "NLS_TIMESTAMP_FORMAT";
                }
            }
            return formats;
        }

        /**
         * A text bound to a DATE or TIMESTAMP parameter in a form H2 does not read is read as the database reads it, under
         * the session's format (H2 reads the database's RR, two digits to the nearer century and four as given, as its
         * RRRR). Null for other parameters, for text H2 reads as it stands and for text the format does not read either,
         * whose error then comes from H2.
         */
        private static LocalDateTime sessionDateTime(PreparedStatement ps, String parameter, String text) throws SQLException {
            if (parameter == null) {
                return null;
            }
            Connection conn = ps.getConnection();
            try (PreparedStatement asIs = conn.prepareStatement("SELECT CAST(? AS TIMESTAMP)")) {
                asIs.setString(1, text);
                asIs.executeQuery().close();
                return null;
            } catch (SQLException e) {
                // not a form H2 reads: the session's format reads it
            }
            try (PreparedStatement read = conn.prepareStatement("SELECT TO_TIMESTAMP(?, REPLACE(REPLACE(\"VALUE\", 'RRRR', 'RR'),"
                    + " 'RR', 'RRRR')) FROM NLS_SESSION_PARAMETERS WHERE PARAMETER = ?")) {
                read.setString(1, text);
                read.setString(2, parameter);
                try (ResultSet rs = read.executeQuery()) {
                    return rs.next() ? rs.getObject(1, LocalDateTime.class) : null;
                }
            } catch (SQLException e) {
                return null;
            }
        }

        private Object[] bindArgs(String name, Object[] args) {
            if (!name.startsWith("set") || args.length < 2) {
                return args;
            }
            Object[] a = args.clone();
            a[1] = toJdbcValue(a[1]);
            return a;
        }

        private Object driverOnly(Object proxy, String name, Object[] args) throws Throwable {
            switch (name) {
            case "setDefaultRowPrefetch":
                // Only stored and read back here; unlike the real driver, the value does not
                // change how many rows each fetch brings.
                session.rowPrefetch = (Integer) args[0];
                return null;
            case "getDefaultRowPrefetch":
                return session.rowPrefetch;
            case "getUserName":
                return session.user;
            case "startup":
            case "shutdown":
                // Always refused here, whatever the session's privileges; the real driver's
                // startup and shutdown start or stop the database for a suitably privileged
                // session.
                throw new SQLException("ORA-01031: insufficient privileges", "42000", 1031);
            case "setFormOfUse":
                // Ignored here; in the real driver this marks a bind as national-character data.
                return null;
            case "setStringForClob":
                ((PreparedStatement) target).setString((Integer) args[0], (String) args[1]);
                return null;
            case "getOracleObject": {
                ResultSet rs = (ResultSet) target;
                int i = args[0] instanceof String ? rs.findColumn((String) args[0]) : (Integer) args[0];
                Object v = rs.getObject(i);
                ResultSetMetaData md = rs.getMetaData();
                if (v instanceof Timestamp && "DATE".equals(ColumnTypes.name(md.getColumnTypeName(i), md.getScale(i)))) {
                    return new DATE((Timestamp) v); // a DATE column's value is the driver's DATE
                }
                return toDatum(toDriverValue(v));
            }
            default:
                break;
            }
            if (name.endsWith("AtName") && name.startsWith("set") && bindNames != null) {
                String setter = name.substring(0, name.length() - "AtName".length());
                String bind = ((String) args[0]).toUpperCase();
                boolean found = false;
                for (int i = 0; i < bindNames.size(); i++) {
                    if (bind.equals(bindNames.get(i))) {
                        found = true;
                        setAt(proxy, setter, i + 1, args[1]);
                    }
                }
                if (!found) {
                    throw new SQLException("ORA-17003: Invalid column index: no bind named " + args[0], "99999", 17003);
                }
                return null;
            }
            // Any other driver-only method, which the real driver carries out, fails here with
            // SQLFeatureNotSupportedException.
            throw new SQLFeatureNotSupportedException(name + " is not supported by the database stand-in");
        }

        private void setAt(Object proxy, String setter, int index, Object value) throws Throwable {
            PreparedStatement ps = (PreparedStatement) target;
            value = toJdbcValue(value);
            switch (setter) {
            case "setString":
                ps.setString(index, (String) value);
                break;
            case "setInt":
                ps.setInt(index, (Integer) value);
                break;
            case "setLong":
                ps.setLong(index, (Long) value);
                break;
            case "setBigDecimal":
                ps.setBigDecimal(index, (BigDecimal) value);
                break;
            case "setTimestamp":
                ps.setTimestamp(index, (java.sql.Timestamp) value);
                break;
            case "setNull":
                ps.setNull(index, (Integer) value);
                break;
            default:
                ps.setObject(index, value);
            }
        }

        private static final Object NONE = new Object();

        /** The metadata describes the driver and the URL the caller used, not H2's. */
        private Object metaData(Object proxy, String name, Object[] args) throws SQLException {
            switch (name) {
            case "getURL":
                return session.url;
            case "getUserName":
                return session.user;
            case "getDatabaseProductName":
                return "Oracle";
            case "getDatabaseProductVersion":
                // The product name and release numbers are fixed values, and the version text also
                // names the H2 release underneath, unlike the real driver, which reports the
                // server's own banner.
                return "Oracle Database 23ai (stand-in over H2 "
                        + ((DatabaseMetaData) target).getDatabaseProductVersion() + ")\nVersion 23.0.0.0.0";
            case "getDatabaseMajorVersion":
                return 23;
            case "getDatabaseMinorVersion":
                return 0;
            case "getDriverName":
                return "Oracle JDBC driver";
            case "getDriverVersion":
                return "23.0.0.0.0";
            case "getDriverMajorVersion":
                return 23;
            case "getDriverMinorVersion":
                return 0;
            case "getColumns":
                return proxy(OracleResultSet.class, new Handler(columns(((DatabaseMetaData) target)
                        .getColumns((String) args[0], (String) args[1], (String) args[2], (String) args[3])), session, proxy, null));
            default:
                return NONE;
            }
        }
    }

    /** H2's column list with the database's type names, sizes and precisions, as ALL_TAB_COLUMNS gives them. */
    private static ResultSet columns(ResultSet h2) throws SQLException {
        try (h2) {
            SimpleResultSet rs = new SimpleResultSet();
            ResultSetMetaData md = h2.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                rs.addColumn(md.getColumnLabel(i), md.getColumnType(i), md.getPrecision(i), md.getScale(i));
            }
            while (h2.next()) {
                Object[] row = new Object[md.getColumnCount()];
                for (int i = 1; i <= row.length; i++) {
                    row[i - 1] = h2.getObject(i);
                }
                String type = h2.getString("TYPE_NAME");
                // Type names and sizes are recomputed from H2's TYPE_NAME, COLUMN_SIZE and
                // DECIMAL_DIGITS. They are not read from a real data dictionary, so they match it
                // only as far as ColumnTypes maps them.
                row[h2.findColumn("TYPE_NAME") - 1] = ColumnTypes.name(type, h2.getInt("DECIMAL_DIGITS"));
                Integer size = ColumnTypes.precision(type, h2.getInt("COLUMN_SIZE"));
                row[h2.findColumn("COLUMN_SIZE") - 1] = size == null ? 0 : size;
                rs.addRow(row);
            }
            return rs;
        }
    }

    /** Values as the maker's driver returns them: NUMBER columns come back as BigDecimal, never as 1E+1. */
    static Object toDriverValue(Object v) {
        if (v instanceof BigDecimal && ((BigDecimal) v).scale() < 0) {
            return ((BigDecimal) v).setScale(0);
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return v;
    }

    static Datum toDatum(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Datum) {
            return (Datum) v;
        }
        if (v instanceof Clob) {
            return new CLOB((Clob) v);
        }
        return new ValueDatum(v);
    }

    /** Driver value types are handed to H2 as plain JDBC values. */
    static Object toJdbcValue(Object v) {
        try {
            if (v instanceof OracleJsonValue) {
                // JSON values are handed to H2 as their text form, and VECTOR values as their
                // string value.
                return v.toString();
            }
            if (v instanceof oracle.sql.VECTOR) {
                return ((oracle.sql.VECTOR) v).stringValue();
            }
            if (v instanceof CLOB) {
                return ((CLOB) v).getClob();
            }
            if (v instanceof Datum) {
                return ((Datum) v).toJdbc();
            }
            if (v instanceof OracleType) {
                return ((OracleType) v).getVendorTypeNumber();
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException(e);
        }
        return v;
    }

    /** A plain value handed out by getOracleObject. */
    static final class ValueDatum extends Datum {
        private final Object value;

        ValueDatum(Object value) {
            this.value = value;
        }

        @Override
        public Object toJdbc() {
            return value;
        }

        @Override
        public String stringValue() {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        }
    }
}
