package oracle.dbtools.data.formattors;

import java.sql.Connection;
import java.sql.Types;
import java.util.Locale;

import oracle.dbtools.data.model.Column;

/**
 * The character-type handling all formatters start from: columns as NAME TYPE(size), values as
 * quoted literals, bound as strings.
 */
public class BaseFormattor implements ITypeFormattor {
    /** Locale of the data, or null for the JVM's. */
    protected Locale _l;
    /** The connection loaded into, or null. */
    protected Connection m_connection;

    private boolean precisionAllowed = true;
    /**
     * Off by default: numbers take the column's scale.
     */
    private boolean scaleImported;

    @Override
    public void setLocale(Locale locale) {
        _l = locale;
    }

    @Override
    public void setConnection(Connection connection) {
        m_connection = connection;
    }

    /** True when the type takes a size in its DDL. */
    public boolean isPrecisionAllowed() {
        return precisionAllowed;
    }

    public void setPrecisionAllowed(boolean allowed) {
        precisionAllowed = allowed;
    }

    /** True when numbers keep the scale of the data rather than that of the column. */
    public boolean isScaleImported() {
        return scaleImported;
    }

    public void setScaleImported(boolean imported) {
        scaleImported = imported;
    }

    /** The name in double quotes (inner quotes doubled) unless it already is quoted. */
    public String addDoubleQuote(String name) {
        if (name == null) {
            return null;
        }
        // The length check keeps a lone '"' from counting as already quoted. Otherwise inner
        // quotes are doubled: a"b becomes "a""b".
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
            return name;
        }
        return '"' + name.replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String formatColumn(Column col) {
        String result = addDoubleQuote(col.getName()) + ' ' + col.getType();
        // A precision of 0 or less writes no size at all.
        if (isPrecisionAllowed() && col.getPrecision() > 0) {
            result += "(" + col.getPrecision() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        // A blank default is left out of the DDL.
        if (col.getDefault() != null && col.getDefault().trim().length() > 0) {
            result += " DEFAULT " + col.getDefault(); //$NON-NLS-1$
        }
        if (!col.isNullable()) {
            result += " NOT NULL"; //$NON-NLS-1$
        }
        return result;
    }

    @Override
    public String formatData(Object data, Column c) {
        // Empty text is written as NULL, as Oracle stores '' as null.
        if (data == null || data.toString().isEmpty()) {
            return "NULL"; //$NON-NLS-1$
        }
        // Single quotes are doubled: O'Brien becomes 'O''Brien'.
        return "'" + data.toString().replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    @Override
    public Object formatDataForJava(Object data, Column c) throws Exception {
        return data == null ? null : data.toString();
    }

    @Override
    public int getSqlType(String type) {
        if ("CHAR".equals(type)) { //$NON-NLS-1$
            return Types.CHAR;
        }
        if ("NCHAR".equals(type)) { //$NON-NLS-1$
            return Types.NCHAR;
        }
        if ("NVARCHAR2".equals(type)) { //$NON-NLS-1$
            return Types.NVARCHAR;
        }
        if ("CLOB".equals(type)) { //$NON-NLS-1$
            return Types.CLOB;
        }
        // Any other name (VARCHAR2, VARCHAR, LONG, ...) binds as VARCHAR.
        return Types.VARCHAR;
    }
}
