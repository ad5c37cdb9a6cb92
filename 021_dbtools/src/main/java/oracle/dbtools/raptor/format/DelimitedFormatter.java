/*
 * Turns result rows into delimited text, driven by the formatter call sequence. start writes the
 * optional header line, printColumn writes each value with a delimiter in front of every column
 * but the first, and endRow ends the line. Enclosure applies only when isEnclosed is set, and only
 * to columns whose JDBC type is character, LOB or SQLXML, or to String and Clob values when the
 * type is unknown. The header flag is the only field declared here; the delimiter, enclosures and
 * line terminator come from the base class settings.
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.sql.Clob;
import java.sql.Types;

import oracle.dbtools.raptor.utils.DataTypesUtil;

/**
 * Delimited text (CSV by default): an optional header line of column names, then one line per
 * row, values separated by the delimiter. Character and LOB values are enclosed (double quotes
 * by default, the right enclosure doubled inside the value); null values are left empty.
 */
public class DelimitedFormatter extends ResultsFormatter {

    public static final String TYPE = "DELIMITED"; //$NON-NLS-1$
    public static final String EXT = "dsv"; //$NON-NLS-1$
    public static final String DEFAULT_DELIMITER = ","; //$NON-NLS-1$

    public static final String KEY_HEADER = "EXPORT_DELIMITED_HEADER"; //$NON-NLS-1$
    public static final String KEY_DELIMITER = "EXPORT_DELIMITED_DELIMITER"; //$NON-NLS-1$
    public static final String KEY_REC_TERM = "EXPORT_DELIMITED_REC_TERM"; //$NON-NLS-1$
    public static final String KEY_ENCLOSURES = "EXPORT_DELIMITED_ENCLOSURES"; //$NON-NLS-1$
    public static final String KEY_ENCL_LEFT = "EXPORT_DELIMITED_ENCL_LEFT"; //$NON-NLS-1$
    public static final String KEY_ENCL_RIGHT = "EXPORT_DELIMITED_ENCL_RIGHT"; //$NON-NLS-1$
    public static final String KEY_ENCL_RIGHT_DOUBLE = "EXPORT_DELIMITED_ENCL_RIGHT_DOUBLE"; //$NON-NLS-1$

    private boolean _isHeader = true;

    public DelimitedFormatter() {
        super(TYPE, Messages.getString(Messages.DelimitedFormatter_4), EXT);
    }

    protected DelimitedFormatter(String type, String filter, String ext) {
        super(type, filter, ext);
    }

    private String delimiter() {
        String d = getDelimiter();
        // An unset or empty delimiter falls back to the default comma, so a cleared setting still
        // separates values.
        return d == null || d.isEmpty() ? getDefaultDelimiter() : d;
    }

    private String enclose(String s) {
        if (!isEnclosed()) {
            return s;
        }
        // A null enclosure side counts as an empty string, so a missing left or right enclosure
        // simply adds nothing.
        String left = getEnclosureLeft() == null ? "" : getEnclosureLeft(); //$NON-NLS-1$
        String right = getEnclosureRight() == null ? "" : getEnclosureRight(); //$NON-NLS-1$
        // Doubling is skipped when the right enclosure is empty. With the default double quote, a
        // value a"b comes out as "a""b".
        String body = _isEnclosureRightDoubled && !right.isEmpty() ? enclosureRightDouble(s) : s;
        return left + body + right;
    }

    @Override
    public void start() throws IOException {
        // Header names are enclosed whenever enclosures are on, whatever the column types, and the
        // line is closed with the same terminator as the data rows.
        if (isHeader()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < getColumnCount(); i++) {
                if (i > 0) {
                    sb.append(delimiter());
                }
                sb.append(enclose(getColumnName(i)));
            }
            write(sb.toString());
            write(getLineTerminator());
        }
    }

    @Override
    public void startRow() throws IOException {
    }

    @Override
    public void printColumn(Object col, int viewIndex, int modelIndex) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The delimiter is written before the value rather than after it, so no trailing delimiter
        // appears and endRow only has to end the line.
        if (viewIndex > 0) {
            sb.append(delimiter());
        }
        // A null writes nothing after the delimiter, giving an unenclosed empty field that differs
        // from an enclosed empty string.
        if (col != null) {
            String text;
            if (col instanceof Clob) {
                // The Clob read length comes from the script context's "long" property when it is
                // set; otherwise the whole value is read, up to Integer.MAX_VALUE characters.
                Integer size = getScriptContext() != null ? (Integer) getScriptContext().getProperty("long") : null; //$NON-NLS-1$
                text = size != null ? DataTypesUtil.stringValue(col, getConnection(), size.intValue())
                        : DataTypesUtil.stringValue(col, getConnection(), Integer.MAX_VALUE);
            } else {
                text = getValue(col).toString();
            }
            // Type lookup uses modelIndex, while delimiter placement uses viewIndex, so reordered
            // columns still get the enclosure rule of their own data type.
            sb.append(isCharacter(modelIndex, col) ? enclose(text) : text);
        }
        write(sb.toString());
    }

    private boolean isCharacter(int modelIndex, Object col) {
        int type = getDataType(modelIndex);
        // With no type metadata, the runtime class decides, so numbers and dates stay unenclosed.
        if (type == -1 && getDataTypeName(modelIndex).isEmpty()) {
            // type unknown
            return col instanceof String || col instanceof Clob;
        }
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.SQLXML:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void endRow() throws IOException {
        // startRow writes nothing because each column places its own delimiter; the row is
        // finished here by the terminator alone.
        write(getLineTerminator());
    }

    @Override
    public void end() throws IOException {
    }

    /**
     * Ignored because delimited output never names the table.
     */
    @Override
    public void setTableName(String tName) {
    }

    @Override
    public boolean allowsLobs() {
        // Clob values are read into text in printColumn.
        return true;
    }

    @Override
    public boolean isHeaderOptionSupported() {
        return true;
    }

    @Override
    public void isHeader(boolean isHeader) {
        _isHeader = isHeader;
    }

    @Override
    public boolean isHeader() {
        return _isHeader;
    }

    @Override
    public boolean isLineTerminatorSupported() {
        return true;
    }

    @Override
    public boolean isDelimiterSupported() {
        return true;
    }

    @Override
    public boolean isDelimiterConfigurable() {
        return true;
    }

    @Override
    public String getDefaultDelimiter() {
        return DEFAULT_DELIMITER;
    }

    @Override
    public boolean isEnclosuresSupported() {
        return true;
    }

    @Override
    public String getHeaderConfigKey() {
        return KEY_HEADER;
    }

    @Override
    public String getLineTerminatorConfigKey() {
        return KEY_REC_TERM;
    }

    @Override
    public String getDelimiterConfigKey() {
        return KEY_DELIMITER;
    }

    @Override
    public String getEnclosuresConfigKey() {
        return KEY_ENCLOSURES;
    }

    @Override
    public String getEnclosureLeftConfigKey() {
        return KEY_ENCL_LEFT;
    }

    @Override
    public String getEnclosureRightConfigKey() {
        return KEY_ENCL_RIGHT;
    }

    @Override
    public String getEnclosureRightDoubleConfigKey() {
        return KEY_ENCL_RIGHT_DOUBLE;
    }

    @Override
    public Boolean isCandidateForSpoolMax() {
        return true;
    }
}
