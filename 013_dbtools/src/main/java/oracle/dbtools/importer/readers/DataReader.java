/*
 * Base class for import readers. It keeps the file name, the event listeners and the column naming
 * settings, and takes header, skip, terminator, delimiter and enclosure settings from an
 * ImportDataFormat. Subclasses supply getPreviewRows, readline and the column names. From those
 * preview rows the base builds a Swing table model and the LoadFile field list, skipping the first
 * row when the format has a header. getTableModel and createFields expect setDataFormat to have
 * been called first. The plain getters return neutral defaults when no format is set.
 */
package oracle.dbtools.importer.readers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import oracle.dbtools.data.model.LoadField;
import oracle.dbtools.data.model.LoadFile;
import oracle.dbtools.data.readservice.DataFormatException;
import oracle.dbtools.importer.ImportResources;
import oracle.dbtools.importer.core.ImportDataFormat;

public abstract class DataReader implements IDataReadable {
    // Reader identification.
    public static String NAME;
    public static String EXT;

    // The name of the file read.
    private String m_filename;

    // The per reader listeners.
    private ArrayList<DataReaderListener> m_listeners = new ArrayList<DataReaderListener>();

    /**
     * The prefix comes from the resources when the reader is created; getDefColumn upper-cases it
     * each time it is read.
     */
    private String defColumn = ImportResources.getString("DEFAULT_COLUMN_PREFIX");
    /**
     * Rebuilt from scratch on every getDefaultColumnNames call.
     */
    protected String[] m_defaultColumnNames;
    protected String[] m_headerRowColumnNames;
    /**
     * Set together with m_isUserDefaultColumnNames; nothing here resets the flag once it is true.
     */
    private String[] m_userDefaultColumnNames;
    private boolean m_isUserDefaultColumnNames = false;

    protected boolean m_refreshPreview = true;
    protected boolean m_showPreviewMessages = true;

    protected ImportDataFormat dataFormat;
    /**
     * The header location defaults to 0 and only changes through setHeaderLocation.
     */
    private int m_headerLocation = 0;

    @Override
    public abstract List<Object[]> getPreviewRows();

    /**
     * Set the ImportDataFormat. The reader properties that are part of the ImportDataFormat, such as header, skip rows,
     * terminator, delimiter and enclosures, are taken from it.
     *
     * @param importDataFormat
     */
    @Override
    public void setDataFormat(ImportDataFormat importDataFormat) {
        // The object is stored as given, so later changes to it show up in every getter that reads
        // dataFormat.
        dataFormat = importDataFormat;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#setFileName(java.lang.String)
     */
    @Override
    public void setFileName(String filename) throws DataReaderException {
        // The name is stored before openFile, so getFileName returns it even if opening throws.
        m_filename = filename;
        openFile(filename);
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#getFileName()
     */
    @Override
    public String getFileName() {
        return m_filename;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#fireListeners(oracle.dbtools.importer.readers.DataReaderEvent)
     */
    @Override
    public void fireListeners(DataReaderEvent event) {
        // Listeners run in the order they were added, on the calling thread.
        for (DataReaderListener listener : getListeners()) {
            listener.raiseEvent(event);
        }
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#fireSimpleEvent(java.lang.String)
     */
    @Override
    public void fireSimpleEvent(String message) {
        DataReaderEvent event = new DataReaderEvent(message);
        fireListeners(event);
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#getListeners()
     */
    @Override
    public ArrayList<DataReaderListener> getListeners() {
        // Recreates the list if it is null, so addListener and fireListeners never see null.
        if (m_listeners == null) {
            m_listeners = new ArrayList<DataReaderListener>();
        }
        return m_listeners;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#addListener(oracle.dbtools.importer.readers.DataReaderListener)
     */
    @Override
    public void addListener(DataReaderListener listener) {
        getListeners().add(listener);
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#getTableModel()
     */
    @Override
    public TableModel getTableModel() {
        DefaultTableModel model = new DefaultTableModel();
        List<Object[]> list = null;
        list = getPreviewRows();
        Iterator<Object[]> it = list.iterator();
        // Columns are added only when there is at least one preview row. For example, 3 preview
        // rows with a header give 2 table rows under the names from getColumnNames. A header-only
        // preview gives columns but no rows.
        if (it.hasNext()) {
            if (dataFormat.isHeader()) {
                it.next(); // skip the first row
            }
            Object[] colNames = getColumnNames();
            for (int i = 0; i < colNames.length; i++) {
                model.addColumn(colNames[i]);
            }
        }
        while (it.hasNext()) {
            model.addRow(it.next());
        }
        return model;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#createFields(oracle.dbtools.data.model.LoadFile)
     */
    @Override
    public void createFields(LoadFile file) {
        List<Object[]> list = null;
        // Fields are cleared first, so an empty preview leaves the file with no fields.
        file.removeFields();
        list = getPreviewRows();
        Iterator<Object[]> it = list.iterator();
        if (it.hasNext()) {
            if (dataFormat.isHeader()) {
                it.next(); // skip the first row
            }
            // create the fields
            Object[] colNames = getColumnNames();
            for (int i = 0; i < colNames.length; i++) {
                LoadField field = new LoadField();
                // Each name is cast to String, and each length comes from getWidth for the same
                // column index.
                field.setName((String) colNames[i]);
                field.setFormat("");
                field.setLength(getWidth(i)); // get the width
                // Every new field is set to load, not compatible and not checked, with an empty
                // format.
                field.isLoad(true);
                field.isCompatible(false);
                field.isChecked(false);
                file.addField(field);
            }
        }
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#refreshPreview(boolean)
     */
    @Override
    public void refreshPreview(boolean reset) {
        m_refreshPreview = reset;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#refreshPreview()
     */
    @Override
    public boolean refreshPreview() {
        return m_refreshPreview;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#showPreviewMessages(boolean)
     */
    @Override
    public void showPreviewMessages(boolean show) {
        m_showPreviewMessages = show;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#setDefaultColumnNames(java.lang.String[])
     */
    @Override
    public void setDefaultColumnNames(String[] columnNames) {
        // The array is kept as given; the flag tells isUserDefaultColumnNames that names were
        // supplied.
        m_userDefaultColumnNames = columnNames;
        m_isUserDefaultColumnNames = true;
    }

    /**
     * Check to see if the column names have been set or not
     * 
     * @return true - set or false - not
     */
    public boolean isUserDefaultColumnNames() {
        return m_isUserDefaultColumnNames;
    }

    /**
     * Get the user specified column names.
     */
    public String[] getUserDefaultColumnNames() {
        return m_userDefaultColumnNames;
    }

    /* (non-Javadoc)
     * @see oracle.dbtools.importer.readers.IDataReadable#getDefaultColumnNames()
     */
    @Override
    public String[] getDefaultColumnNames() {
        ArrayList<String> names = new ArrayList<String>();
        // Names count from 1 and use the upper-cased prefix; with prefix "col" and 3 columns the
        // result is COL1, COL2, COL3.
        for (int i = 0; i < getColumnCount(); i++) {
            names.add(getDefColumn() + (i + 1));
        }
        m_defaultColumnNames = names.toArray(new String[names.size()]);
        return m_defaultColumnNames;
    }

    /**
     * Get the default column name prefix used when creating names automatically
     * 
     * @return A String representing the default column prefix, in upper case
     */
    public String getDefColumn() {
        // setDefColumn stores the prefix as given, and the upper-casing happens here on each read.
        return defColumn.toUpperCase();
    }

    /**
     * Set the default column name prefix to be used when creating names automatically
     * 
     * @param defColumn
     */
    public void setDefColumn(String defColumn) {
        this.defColumn = defColumn;
    }

    @Override
    public abstract Object[] readline() throws DataFormatException;

    @Override
    public String readCurrentLine() throws DataFormatException {
        // Defaults to an empty string for readers that have no raw line to return.
        return "";
    }

    @Override
    public boolean isOracleLoaderReadable() {
        return true;
    }

    @Override
    public boolean isEncodingAllowed() {
        return true;
    }

    @Override
    public boolean isHeaderOptionSupported() {
        return true;
    }

    public boolean isHeader() {
        // Each format-backed getter below returns false, 0 or "" when no ImportDataFormat is set.
        return dataFormat != null ? dataFormat.isHeader() : false;
    }

    @Override
    public boolean isSkipSupported() {
        return true;
    }

    @Override
    public boolean isPreviewLimitSupported() {
        return true;
    }

    @Override
    public boolean isHeaderLocationSupported() {
        return true;
    }

    @Override
    public int getHeaderLocation() {
        return m_headerLocation;
    }

    @Override
    public void setHeaderLocation(int headerLocation) {
        m_headerLocation = headerLocation;
    }

    @Override
    public boolean isLineTerminatorSupported() {
        // The terminator, delimiter and enclosure options are off by default, with empty config
        // keys; the header, skip, preview-limit and header-location options are on.
        return false;
    }

    public int getSkipRows() {
        return dataFormat != null ? dataFormat.getSkipRows() : 0;
    }

    public String getLineTerminator() {
        return dataFormat != null ? dataFormat.getRecordTerminator() : "";
    }

    @Override
    public String getLineTerminatorConfigKey() {
        return "";
    }

    @Override
    public boolean isDelimiterSupported() {
        return false;
    }

    @Override
    public boolean isDelimiterConfigurable() {
        return false;
    }

    @Override
    public String getDefaultDelimiter() {
        return "";
    }

    public String getDelimiter() {
        return dataFormat != null ? dataFormat.getDelimiter() : "";
    }

    @Override
    public String getDelimiterConfigKey() {
        return "";
    }

    @Override
    public boolean isEnclosuresSupported() {
        return false;
    }

    public boolean isEnclosed() {
        return dataFormat != null ? dataFormat.getEnclosures() : false;
    }

    public String getEnclosureLeft() {
        return dataFormat != null ? dataFormat.getEnclosureLeft() : "";
    }

    public String getEnclosureRight() {
        return dataFormat != null ? dataFormat.getEnclosureRight() : "";
    }

    @Override
    public String getEnclosuresConfigKey() {
        return "";
    }

    @Override
    public String getEnclosureLeftConfigKey() {
        return "";
    }

    @Override
    public String getEnclosureRightConfigKey() {
        return "";
    }

    @Override
    public String getEnclosureRightDoubleConfigKey() {
        return "";
    }

    public boolean isEnclosureRightDoubleConfigurable() {
        // Returns true even though isEnclosuresSupported returns false.
        return true;
    }

}
