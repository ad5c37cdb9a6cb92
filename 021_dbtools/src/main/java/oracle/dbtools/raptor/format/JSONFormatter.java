/*
 * Streams the result set as JSON through a Jackson JsonGenerator, which is bound to the output
 * stream when one is set and otherwise to the writer. start opens the outer object, the results
 * array and one result object, writes the column metadata and then opens items. Each row becomes
 * an object whose fields printColumn writes, and end closes the four open containers in reverse
 * order and appends the line terminator. Column names captured at start and the texts of the
 * latest row are handed to handleColumnNewVal in end. start must run before any row call because
 * it creates the generator.
 */
package oracle.dbtools.raptor.format;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.sql.Datum;

/**
 * Writes a result set as compact JSON (SET SQLFORMAT JSON) of the same form as
 * {@link JSONPrettyFormatter}: {"results":[{"columns":[{"name":..,"type":..},...],"items":[{...},...]}]}
 * with item keys the lowercased column names, numbers as JSON numbers and null values as null.
 */
public class JSONFormatter extends ResultsFormatter {

    private static final Logger LOGGER = Logger.getLogger(JSONFormatter.class.getName());
    public static final String TYPE = "JSON"; //$NON-NLS-1$
    public static final String EXT = "json"; //$NON-NLS-1$

    private JsonGenerator jGen;
    private ArrayList<String> m_colnames;
    private ArrayList<String> m_currRow;

    public JSONFormatter() {
        super(TYPE, Messages.getString(Messages.JSONFormatter_0), EXT);
    }

    @Override
    public void setTableName(String tName) {
        // no table name in JSON
    }

    @Override
    public void start() throws IOException {
        m_colnames = new ArrayList<String>();
        for (int i = 0; i < getColumnCount(); i++) {
            m_colnames.add(getColumnName(i));
        }
        jGen = getOutputStream() != null ? JSON.std.getStreamingFactory().createGenerator(getOutputStream())
                : JSON.std.getStreamingFactory().createGenerator(getOutWriter());
        // FLUSH_PASSED_TO_STREAM makes the per-row flush reach the underlying stream or writer.
        // AUTO_CLOSE_JSON_CONTENT closes any still-open arrays and objects if the generator is
        // closed early.
        jGen.enable(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM);
        jGen.enable(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT);
        jGen.writeStartObject();
        jGen.writeFieldName("results"); //$NON-NLS-1$
        jGen.writeStartArray();
        jGen.writeStartObject();
        jGen.writeFieldName("columns"); //$NON-NLS-1$
        jGen.writeStartArray();
        for (int i = 0; i < getColumnCount(); i++) {
            jGen.writeStartObject();
            jGen.writeStringField("name", getColumnName(i)); //$NON-NLS-1$
            jGen.writeStringField("type", getDataTypeName(i)); //$NON-NLS-1$
            jGen.writeEndObject();
        }
        jGen.writeEndArray();
        jGen.writeFieldName("items"); //$NON-NLS-1$
        jGen.writeStartArray();
    }

    @Override
    public void startRow() throws IOException {
        // A fresh list is made for each row, so at end it holds only the last row's texts.
        m_currRow = new ArrayList<String>();
        // endRow tests the same row-count condition, so an object is opened and closed for the
        // same rows and the braces stay balanced.
        if (getResultsFormatterWrapper().getRowNum() > 0) {
            jGen.writeStartObject();
        }
    }

    @Override
    public void printColumn(Object col, int viewIndex, int modelIndex) {
        String text = ""; //$NON-NLS-1$
        try {
            // Keys are the view column names lowercased with the default locale, e.g. EMP_ID
            // becomes emp_id; type lookups below also use viewIndex.
            jGen.writeFieldName(getColumnName(viewIndex).toLowerCase());
            if (col == null) {
                jGen.writeNull();
            } else {
                switch (getDataType(viewIndex)) {
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                    case Types.DOUBLE:
                    case Types.FLOAT:
                    case Types.BIGINT:
                    case Types.TINYINT:
                    case Types.SMALLINT:
                    case Types.INTEGER:
                    case Types.REAL:
                        // toPlainString keeps BigDecimal out of exponent form, e.g. 1E+3 is
                        // written as 1000. writeNumber(String) emits the text unquoted as the
                        // number.
                        text = col instanceof BigDecimal ? ((BigDecimal) col).toPlainString()
                                : col instanceof Datum ? ((Datum) col).stringValue() : String.valueOf(col);
                        jGen.writeNumber(text);
                        break;
                    case Types.CLOB:
                    case Types.NCLOB:
                        // The Clob length is limited by the "long" property only when it holds an
                        // Integer; otherwise the one-argument stringValue decides how much is
                        // read.
                        Connection conn = getScriptContext() != null ? getScriptContext().getCurrentConnection() : null;
                        Object size = getScriptContext() != null ? getScriptContext().getProperty("long") : null; //$NON-NLS-1$
                        text = size instanceof Integer ? DataTypesUtil.stringValue(col, conn, (Integer) size)
                                : DataTypesUtil.stringValue(col, conn);
                        jGen.writeString(text);
                        break;
                    default:
                        Object val = getValue(col);
                        // getValue turns the value into display text; a null result is written as
                        // an empty string, not as JSON null.
                        text = val == null ? "" : val.toString(); //$NON-NLS-1$
                        jGen.writeString(text);
                }
            }
        } catch (SQLException | IOException | RuntimeException e) {
            // Failures are logged, and the loop goes on to the next column, which keeps the
            // generator in use for the rest of the row.
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        // Whatever happened above, each column adds exactly one entry, so m_currRow stays aligned
        // with m_colnames.
        m_currRow.add(text == null ? "" : text); //$NON-NLS-1$
    }

    @Override
    public void endRow() {
        if (getResultsFormatterWrapper().getRowNum() > 0) {
            try {
                jGen.writeEndObject();
                // Flushing after each row sends the row out at once instead of holding it in the
                // generator's buffer.
                jGen.flush();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

    @Override
    public void end() throws IOException {
        // This runs before the closing calls and uses the last row's values.
        handleColumnNewVal(getScriptContext(), m_colnames, m_currRow);
        jGen.writeEndArray();
        jGen.writeEndObject();
        jGen.writeEndArray();
        jGen.writeEndObject();
        // writeRaw puts the terminator after the closing brace, outside the JSON, so the output
        // ends with a line end.
        jGen.writeRaw(FormatRegistry.getLineTerminator());
        jGen.flush();
    }

    @Override
    public Boolean isCandidateForSpoolMax() {
        return true;
    }
}
