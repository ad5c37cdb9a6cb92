package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.ZipOutputHandler;

/**
 * A formatter of result rows (text, HTML, INSERT statements, JSON, delimited, spreadsheets...):
 * it is fed by a {@link IResultsFormatterWrapper} through {@link #start()}, then
 * {@link #startRow()}, {@link #printColumn(Object, int, int)} for each column and
 * {@link #endRow()} per row, then {@link #end()}; and it describes the export options it
 * supports.
 */
public interface IResultFormatter {

    /** Writes what comes before the first row. */
    void start() throws IOException;

    /** Writes what comes after the last row. */
    void end() throws IOException;

    /**
     * Called before the printColumn calls of each row.
     */
    void startRow() throws IOException;

    /**
     * Called after the last printColumn of each row.
     */
    void endRow() throws IOException;

    /**
     * @param col        the value
     * @param viewIndex  the column's position in the output (0-based)
     * @param modelIndex the column's position in the data (0-based)
     */
    void printColumn(Object col, int viewIndex, int modelIndex) throws IOException;

    /** The table the rows come from, for formats that name it (e.g. INSERT). */
    void setTableName(String tableName);

    Object getDbObject();

    void setDbObject(Object dbobject);

    String getMimeType();

    void startExport();

    void finishExport();

    boolean isColumnListFilterable();

    boolean isTextEditorReadable();

    boolean isStandardEncodings();

    String[] getEncodings();

    String getEncode();

    void setEncode(String enc);

    boolean isDeployCloud();

    /**
     * A setter, although it is named like a getter; the same holds for isHeader,
     * isSeparateDataFile, isCommit, isEnclosed and isQuerySaved with a parameter.
     */
    void isDeployCloud(boolean isDeployCloud);

    /**
     * The result is a Boolean rather than a boolean, so it may be null; unboxing it without a
     * check can throw.
     */
    Boolean getPromptForTable();

    void setPromptForTable(Boolean prompt);

    /**
     * For a FormatterService, the upper-cased value becomes its FormatRegistry key.
     */
    String getType();

    String getExt();

    String getFilter();

    /**
     * The row source whose print loop calls start, the row methods and end on this formatter.
     */
    void setDataProvider(IResultsFormatterWrapper wrapper);

    boolean isStreamHandler();

    void flushStream();

    void closeStream();

    int validateOptions();

    String getValidationMessage();

    void setValidationMessage(String value);

    boolean allowsLobs();

    boolean allowsVirtual();

    boolean isHeaderOptionSupported();

    void isHeader(boolean isHeader);

    boolean isHeader();

    String getHeaderConfigKey();

    boolean isSeparateDataFileSupported();

    boolean isSeparateDataFile();

    void isSeparateDataFile(boolean value);

    String getSeparateDataFileConfigKey();

    boolean isCommitSupported();

    boolean isCommit();

    void isCommit(boolean value);

    String getCommitConfigKey();

    String getCommitRowsConfigKey();

    boolean isLineTerminatorSupported();

    /**
     * When none is set, FormatRegistry.getLineTerminator() is the default.
     */
    void setLineTerminator(String terminator);

    String getLineTerminatorConfigKey();

    boolean isDelimiterSupported();

    boolean isDelimiterConfigurable();

    String getDefaultDelimiter();

    String getDelimiter();

    void setDelimiter(String value);

    String getDelimiterConfigKey();

    boolean isEnclosuresSupported();

    void isEnclosed(boolean isEnclosed);

    boolean isEnclosed();

    String getEnclosureLeft();

    void setEnclosureLeft(String value);

    String getEnclosureRight();

    void setEnclosureRight(String value);

    String getEnclosuresConfigKey();

    String getEnclosureLeftConfigKey();

    String getEnclosureRightConfigKey();

    String getEnclosureRightDoubleConfigKey();

    boolean isEnclosureRightDoubleConfigurable();

    boolean isTableNameSupported();

    boolean isDataNameSupported();

    String getDataName();

    void setDataName(String name);

    String getDataNameConfigKey();

    boolean isQuerySupported();

    boolean isQuerySaved();

    void isQuerySaved(boolean value);

    String getQueryName();

    void setQueryName(String name);

    String getQueryConfigKey();

    String getQueryNameConfigKey();

    int print();

    void log(String s);

    /**
     * JSONFormatter writes to this only when no OutputStream is set.
     */
    Writer getOutWriter();

    void setOutWriter(Writer out);

    /**
     * When set, JSONFormatter writes here in preference to the writer.
     */
    OutputStream getOutputStream();

    void setOutputStream(OutputStream out);

    void setZipper(ZipOutputHandler zipper);

    ZipOutputHandler getZipper();

    String getLineTerminator();

    void setScriptContext(ScriptRunnerContext scriptRunnerContext);

    ScriptRunnerContext getScriptContext();

    boolean isInternalOnly();

    /**
     * A Boolean, so a null is possible; JSONFormatter returns true.
     */
    Boolean isCandidateForSpoolMax();

}
