/*
 * Writes query results as indented JSON through a Jackson streaming generator, in the shape
 * {"results":[{"columns":[{"name","type"},...],"items":[{...},...]}]}. The wrapper calls start
 * once, then startRow, printColumn for each column and endRow for each row, then end. start opens
 * every enclosing object and array and end closes them in reverse order, so end must follow start
 * on the same instance. The generator is state shared by all these calls. printColumn also
 * collects each row's values as strings, so end can hand the last printed row, or null when no row
 * was printed, to handleColumnNewVal.
 */
package oracle.dbtools.raptor.format;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.jdbc.OracleTypes;
import oracle.sql.Datum;

public class JSONPrettyFormatter extends ResultsFormatter {

    private static final Logger LOGGER = Logger.getLogger(ResultsFormatter.class.getName());
    public static final String TYPE = "JSON-FORMATTED"; //$NON-NLS-1$
    public static final String EXT = "json-formatted";                //$NON-NLS-1$

    private static final String RESULTS = "results";
    private static final String COLUMNS = "columns";
    private static final String COLUMNS_NAME = "name";
    private static final String COLUMNS_TYPE = "type";
    private static final String ITEMS = "items";

    private boolean _topLevel = true;

    /**
     * Created in start; every other method writes through it, so none of them may run before
     * start.
     */
    private JsonGenerator jGen = null;
    /**
     * Column names captured in start; end passes them, together with m_currRow, to
     * handleColumnNewVal.
     */
    private ArrayList<String> m_colnames = null;
    /**
     * String form of each value in the current row, rebuilt by every startRow; a cursor or null
     * value is recorded as an empty string.
     */
    private ArrayList<String> m_currRow = null;

    public JSONPrettyFormatter() {
        super(TYPE, Messages.getString("JSONFormatter.0"), EXT); //$NON-NLS-1$
    }

    public void setTopLevel(boolean b) {
        _topLevel = b;
    }

    @Override
    public void setTableName(String tName) {
        // This is a NO-OP for JSON
    }

    @Override
    public void start() throws IOException {

        // Put all the column names into an arraylist
        m_colnames = new ArrayList<String>();
        for (int i = 0; i < getColumnCount(); i++) {
            m_colnames.add(getColumnName(i));
        }

        // Get a JSON streaming generator to use...
        if (getOutputStream() != null)
            jGen = JSON.std.getStreamingFactory().createGenerator(getOutputStream()).useDefaultPrettyPrinter();
        else
            jGen = JSON.std.getStreamingFactory().createGenerator(getOutWriter()).useDefaultPrettyPrinter();

        ((DefaultPrettyPrinter)jGen.getPrettyPrinter()).indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);

        // With this feature jGen.flush also flushes the underlying stream or writer, so each
        // flushed row reaches the output right away.
        jGen.enable(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM);
        // If the generator is closed before end runs, any arrays and objects still open are
        // closed, so the JSON stays well formed.
        jGen.enable(JsonGenerator.Feature.AUTO_CLOSE_JSON_CONTENT);

        // Outermost object; the last writeEndObject in end closes it.
        jGen.writeStartObject();

        // Start of the "results" object
        jGen.writeFieldName(RESULTS);

        // Start of the "results" array
        jGen.writeStartArray();

        // The single result object that holds both 'columns' and 'items'.
        jGen.writeStartObject();

        // A metadata failure is only logged, so 'items' is still written and row output goes on.
        try {
            // Generate the 'columns' array
            genColumnMetadata();
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }

        // Generate the 'items' array
        jGen.writeFieldName(ITEMS);
        // Stays open across all rows: startRow and endRow append one object per row, and end
        // closes the array.
        jGen.writeStartArray();
    }

    /**
     * Generate the metadata for the columns
     */
    private void genColumnMetadata() throws SQLException, IOException {

        jGen.writeFieldName(COLUMNS);

        jGen.writeStartArray();
        // Names are written as the wrapper gives them, while printColumn lower-cases item keys;
        // for example, column EMP_ID appears as name EMP_ID here but as key emp_id in each item.
        for (int i = 0; i < getWrapper().getColumnCount(); i++) {

            jGen.writeStartObject();
            jGen.writeFieldName(COLUMNS_NAME);
            jGen.writeString(getWrapper().getColumnName(i));
            jGen.writeFieldName(COLUMNS_TYPE);
            jGen.writeString(getDataTypeName(i));
            jGen.writeEndObject();
        }
        jGen.writeEndArray();
        // Flushing here sends the header before any row is read.
        jGen.flush();

    }

    @Override
    public void startRow() throws IOException {
        m_currRow = new ArrayList<String>();
        // The row object is opened only for a positive row number; endRow applies the same test,
        // so opens and closes stay paired.
        long row = getResultsFormatterWrapper().getRowNum();

        if (row > 0) {
            // Start of the "row" object
            jGen.writeStartObject();
        }
    }

    @Override
    public void printColumn(Object col, int viewIndex, int modelIndex) {

        try {
            // viewIndex picks both the declared type and the key, so the branch below follows the
            // column's type, not the value's class.
            int type = getDataType(viewIndex);
            String name = getColumnName(viewIndex).toLowerCase();
            jGen.writeFieldName(name);

            Object val = null;

            // A cursor column holds a nested result set, written as an array with one object per
            // nested row and one lower-cased key per nested column.
            if (type == OracleTypes.CURSOR) {

                val = col;
                m_currRow.add("");

                if (val instanceof ResultSet) {
                    jGen.writeStartArray();
                    try {
                        ResultSetMetaData rmeta = ((ResultSet) val).getMetaData();

                        // The nested result set must be consumed here, because the wrapper closes
                        // it as soon as printColumn returns.
                        while (((ResultSet) val).next()) {
                            int colCnt = rmeta.getColumnCount();

                            jGen.writeStartObject();
                            // JDBC columns are 1-based, hence 1 through colCnt.
                            for (int i2 = 1; i2 < colCnt + 1; i2++) {
                                String cname = rmeta.getColumnName(i2).toLowerCase();

                                jGen.writeFieldName(cname);
                                jGen.writeObject(DataTypesUtil.stringValue(((ResultSet) val).getObject(i2),getScriptContext().getCurrentConnection()));
                            }
                            jGen.writeEndObject();
                        }

                    } catch (SQLException e1) {
                        // A read failure is logged and the array is still closed below, keeping
                        // the output well formed.
                        LOGGER.log(Level.WARNING, e1.getMessage(), e1);
                    }
                    jGen.writeEndArray();
                } else {
                    // A non-ResultSet cursor value is written as an empty string, as is a
                    // null cursor value.
                    jGen.writeObject("");
                }
            } else {

                if (col != null) {
                    try {
                        switch (type) {
                        // Numeric values are written from their string form with writeNumber, so
                        // the digits appear unquoted exactly as the value prints; for example, a
                        // BigDecimal 12.50 is written as 12.50.
                        case Types.DECIMAL:
                        case Types.NUMERIC:
                        case Types.DOUBLE:
                        case Types.FLOAT:
                        case Types.BIGINT:
                        case Types.TINYINT:
                        case Types.INTEGER:
                        case Types.REAL:
                            if (col instanceof BigDecimal) {

                                val = ((BigDecimal) col).toString();
                                jGen.writeNumber(val.toString());
                            } else {
                                val = ((Datum) col).stringValue();
                                jGen.writeNumber(val.toString());
                            }
                            break;
                        case Types.CLOB:
                            // When the script context has a 'long' property, it is passed as the
                            // extra size argument to stringValue; otherwise the two-argument form
                            // is used.
                            Integer size=null;
                            if(getScriptContext()!=null){
                                size = (Integer)getScriptContext().getProperty("long");
                            }
                            String store=null;
                            if(size!=null){
                                store = DataTypesUtil.stringValue(col,getScriptContext().getCurrentConnection(),size);
                            }else{
                                store = DataTypesUtil.stringValue(col,getScriptContext().getCurrentConnection());
                            }
                            val = store;
                            jGen.writeObject(val);
                            break;
                        default:
                            // Any other type goes through getValue and is written as whatever JSON
                            // value writeObject makes of the result.
                            val=getValue(col);
                            jGen.writeObject(val);
                        }
                    } catch (SQLException ex) {
                        // A failed read is logged; val stays null, so an empty string is recorded
                        // for this column in m_currRow.
                        LOGGER.log(Level.WARNING, ex.getMessage(), ex);
                    }

                } else {
                    // A null value is written as an empty string, not as JSON null.
                    jGen.writeObject("");
                }
                if (val == null) {
                    m_currRow.add("");
                } else {
                    m_currRow.add(val.toString());
                }

            }

        } catch (IOException e) {
            // Do nothing...
        }
    }

    @Override
    public void endRow() {
        // Must see the same row number as the matching startRow, so that the object it opened gets
        // closed.
        long row = getResultsFormatterWrapper().getRowNum();

        if (row > 0) {
            try {
                // End of "row"
                jGen.writeEndObject();

                // Flushing each row streams the output as rows arrive.
                jGen.flush();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

    @Override
    public void end() throws IOException {
        // This is needed in order to trigger the execution of any remaining
        // break
        // command logic...
        handleColumnNewVal(getScriptContext(), m_colnames, m_currRow);

        // End of the "items" array
        jGen.writeEndArray();

        // End of the "result" object
        jGen.writeEndObject();

        // End of the "results" array
        jGen.writeEndArray();

        // Closes the outermost object that start opened first; the flush then pushes the finished
        // document out.
        jGen.writeEndObject();

        jGen.flush();
    }

    @Override
    public Boolean isCandidateForSpoolMax() {
        // Returning true makes ResultSetFormatterWrapper.print advance rows through
        // ResultSetFormatter.replaceNext instead of a plain next().
        return true;
    }

}
