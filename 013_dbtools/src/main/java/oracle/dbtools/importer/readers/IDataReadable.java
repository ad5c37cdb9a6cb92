package oracle.dbtools.importer.readers;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

import oracle.dbtools.data.model.LoadFile;
import oracle.dbtools.data.readservice.DataFormatException;
import oracle.dbtools.importer.core.ImportDataFormat;

/**
 * A reader of one kind of data file (delimited text, spreadsheet...): identification, file and
 * page (sheet) handling, column names, types and widths, preview and row by row reading, and the
 * options the reader supports.
 */
public interface IDataReadable {

    // identification
    String getName();

    String getType();

    String getFormat();

    // file and pages
    void setFileName(String filename) throws DataReaderException;

    String getFileName();

    void openFile(String filename) throws DataReaderException;

    void closeFile();

    int getNosPages();

    String[] getPageNames();

    String getPageLabel();

    void setPage(int pageid) throws DataReaderException;

    void setDataFormat(ImportDataFormat importDataFormat);

    // columns
    int getColumnCount();

    String[] getColumnNames();

    String[] getDefaultColumnNames();

    void setDefaultColumnNames(String[] columnNames);

    String getType(int columnPosition);

    int getWidth(int columnPosition);

    // preview
    List<Object[]> getPreviewRows();

    TableModel getTableModel();

    void createFields(LoadFile file);

    void refreshPreview(boolean reset);

    boolean refreshPreview();

    void showPreviewMessages(boolean show);

    // reading
    void start() throws DataReaderException;

    boolean hasMoreRows();

    Object[] readline() throws DataFormatException;

    String readCurrentLine() throws DataFormatException;

    // listeners
    void fireListeners(DataReaderEvent event);

    void fireSimpleEvent(String message);

    ArrayList<DataReaderListener> getListeners();

    void addListener(DataReaderListener listener);

    // supported options
    boolean isOracleLoaderReadable();

    boolean isEncodingAllowed();

    boolean isHeaderOptionSupported();

    String getHeaderConfigKey();

    boolean isSkipSupported();

    boolean isPreviewLimitSupported();

    boolean isHeaderLocationSupported();

    int getHeaderLocation();

    void setHeaderLocation(int headerLocation);

    boolean isLineTerminatorSupported();

    String getLineTerminatorConfigKey();

    boolean isDelimiterSupported();

    boolean isDelimiterConfigurable();

    String getDefaultDelimiter();

    String getDelimiterConfigKey();

    boolean isEnclosuresSupported();

    String getEnclosuresConfigKey();

    String getEnclosureLeftConfigKey();

    String getEnclosureRightConfigKey();

    String getEnclosureRightDoubleConfigKey();
}
