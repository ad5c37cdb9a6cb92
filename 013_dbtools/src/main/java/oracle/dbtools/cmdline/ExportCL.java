/*
 * Runs an export's data step. run walks the first list of the list model, calls exportData for
 * each object marked for data and keeps the worst exit code seen. exportData picks a formatter and
 * a local or temporary file, selects every row over JDBC and writes them through the formatter.
 * For a cloud target, upload then copies the temporary file to a cloud storage location and
 * deletes it. toolLogger is set by run and used by the other methods, so run must come first.
 */
package oracle.dbtools.cmdline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.ddl.TargetFormat;
import oracle.dbtools.data.loadservice.ExitCode;
import oracle.dbtools.export.service.ExportParms;
import oracle.dbtools.extract.models.ExtractDataFormat;
import oracle.dbtools.extract.models.ExtractObject;
import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.net.commands.CSCommon;
import oracle.dbtools.raptor.format.DelimitedFormatter;
import oracle.dbtools.raptor.format.FormatRegistry;
import oracle.dbtools.raptor.format.IResultFormatter;
import oracle.dbtools.raptor.format.ResultSetFormatterWrapper;
import oracle.dbtools.raptor.format.ResultsFormatter;
import oracle.dbtools.raptor.utils.IToolRunMode;
import oracle.dbtools.raptor.utils.ToolLogger;
import oracle.dbtools.raptor.utils.ToolLoggerResources;
import oracle.dbtools.transfer.location.Location;

/**
 * Runs an export from the command line: for each object of the list model marked for data, its
 * rows are selected and written through the formatter of the data format (csv through the
 * delimited formatter with the format's delimiter, enclosures and header; other formats such as
 * xls and xlsx through the formatter registered under that name) into one file per object named
 * {@code <OBJECT>_DATA_TABLE.<ext>}, in the save-as directory or, for a cloud storage target,
 * uploaded to the bucket.
 */
public class ExportCL {
    private static final Logger LOGGER = Logger.getLogger(ExportCL.class.getName());

    /**
     * Null when the parms have no run mode; log then drops messages and logError falls back to
     * LOGGER.
     */
    private ToolLogger toolLogger;

    public ExitCode run(ExportParms parms) {
        IToolRunMode runMode = parms.getToolRunMode();
        toolLogger = runMode != null ? runMode.getToolLogger() : null;
        // Starts at success and only gets worse; a failure on one object doesn't stop the others.
        ExitCode result = ExitCode.EXIT_SUCCESS;
        int exported = 0;
        long start = System.currentTimeMillis();
        for (ExtractObject eo : parms.getListModel().getList(0)) {
            if (!eo.isExtractData()) {
                continue;
            }
            ExitCode one = exportData(parms, eo);
            if (one == ExitCode.EXIT_SUCCESS) {
                exported++;
            }
            if (one.isWorseThan(result)) {
                result = one;
            }
        }
        // Nothing exported and nothing failed, as with no object marked for data, is reported as a
        // warning.
        if (exported == 0 && result == ExitCode.EXIT_SUCCESS) {
            result = ExitCode.EXIT_WARNING;
        }
        if (parms.isLogTimings()) {
            log(ToolLoggerResources.format("TIMINGELAPSEDTOTAL", ToolLogger.getElapsedTime(start))); //$NON-NLS-1$
        }
        return result;
    }

    private ExitCode exportData(ExportParms parms, ExtractObject eo) {
        ExtractDataFormat dataFormat = parms.getDataFormat();
        String format = dataFormat.getFormat() == null ? ExtractDataFormat.CSV : dataFormat.getFormat();
        IResultFormatter formatter = createFormatter(format, dataFormat);
        if (formatter == null) {
            logError(Messages.format(Messages.UNSUPPORTED_FORMAT, format));
            return ExitCode.EXIT_SEVERE;
        }
        // For example, object EMP with a formatter whose extension is xlsx gives
        // EMP_DATA_TABLE.xlsx.
        String fileName = eo.getName() + "_DATA_TABLE." + extension(format, formatter); //$NON-NLS-1$
        TargetFormat target = parms.getTargetFormat();
        boolean cloud = target != null && target.isCloudStorage();
        File file;
        try {
            if (cloud) {
                file = File.createTempFile("sqlcl_unload", "." + extension(format, formatter)); //$NON-NLS-1$ //$NON-NLS-2$
                // Covers the paths that return before upload, such as a failed query, where the
                // temporary file would otherwise remain.
                file.deleteOnExit();
            } else {
                // The target's save-as wins over the parms' one; with neither, the file goes to
                // the working directory.
                String dir = target != null && target.getSaveAs() != null ? target.getSaveAs() : parms.getSaveAs();
                file = dir == null ? new File(fileName) : new File(dir, fileName);
            }
        } catch (IOException e) {
            logError(e.getLocalizedMessage());
            return ExitCode.EXIT_SEVERE;
        }

        // Each name is quoted so case and special characters survive; for example, schema hr and
        // table emp give "hr"."emp".
        String sql = "SELECT * FROM " + qualified(eo.getSchema(), eo.getName()); //$NON-NLS-1$
        Connection conn = eo.getConnection();
        long rows;
        // Statement, result set and stream close in reverse order on every path; an existing file
        // of the same name is overwritten.
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql);
             OutputStream out = new FileOutputStream(file)) {
            formatter.setEncode(dataFormat.getEncoding());
            formatter.setOutputStream(out);
            if (formatter instanceof ResultsFormatter) {
                ((ResultsFormatter) formatter).setTableName(eo.getName());
            }
            ResultSetFormatterWrapper wrapper = new ResultSetFormatterWrapper(rs, 0);
            formatter.setDataProvider(wrapper);
            // print returns the row count that is logged here and passed to upload.
            rows = formatter.print();
            // The formatter's stream is closed and out flushed inside the try, before the
            // try-with-resources closes out.
            formatter.closeStream();
            out.flush();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            logError(e.getLocalizedMessage());
            return ExitCode.EXIT_ERROR;
        }

        if (cloud) {
            return upload(target, conn, file, eo.getName(), fileName, rows);
        }
        log("DATA TABLE " + eo.getName()); //$NON-NLS-1$
        log("File Name: " + file.getAbsolutePath()); //$NON-NLS-1$
        log("Number of Rows Exported: " + rows); //$NON-NLS-1$
        return ExitCode.EXIT_SUCCESS;
    }

    /**
     * Uploads the written file to the cloud storage target: the object is the file name under the
     * target URL (the bucket URL, qualified when the command gave a qualifier).
     */
    private ExitCode upload(TargetFormat target, Connection conn, File file, String table, String fileName, long rows) {
        // A copy, so the changes below leave the target's own properties untouched.
        Map<String, Object> props = new HashMap<>();
        if (target.getCloudStorageProps() != null) {
            props.putAll(target.getCloudStorageProps());
        }
        String base = target.getSaveAs();
        String object = base.endsWith("/") ? base + fileName : base + "/" + fileName; //$NON-NLS-1$ //$NON-NLS-2$
        try (InputStream in = new FileInputStream(file)) {
            props.put(CSCommon.CLOUD_URL, new CloudStorageUrl(object));
            // The full object URL replaces the cloud URL and the qualifier is removed, so the
            // location points at exactly this object.
            props.remove(CSCommon.QUALIFIER);
            try (Location location = CSCommon.getLocation(props, conn, null)) {
                if (location == null) {
                    logError(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_CONNECT_ERR")); //$NON-NLS-1$
                    return ExitCode.EXIT_ERROR;
                }
                location.connect();
                location.copy(in, null);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            logError(e.getLocalizedMessage());
            return ExitCode.EXIT_ERROR;
        } finally {
            // Runs whether the upload succeeded or not, so the temporary file never outlives this
            // call.
            file.delete();
        }
        log("DATA TABLE " + table); //$NON-NLS-1$
        log("Cloud Storage Object: " + object); //$NON-NLS-1$
        log("Number of Rows Exported: " + rows); //$NON-NLS-1$
        return ExitCode.EXIT_SUCCESS;
    }

    private static IResultFormatter createFormatter(String format, ExtractDataFormat dataFormat) {
        // csv and the delimited type share one formatter; only csv falls back to a comma when no
        // delimiter is set.
        if (ExtractDataFormat.CSV.equalsIgnoreCase(format) || DelimitedFormatter.TYPE.equalsIgnoreCase(format)) {
            DelimitedFormatter f = new DelimitedFormatter();
            f.setDelimiter(ExtractDataFormat.CSV.equalsIgnoreCase(format) && dataFormat.getDelimiter() == null
                    ? "," : dataFormat.getDelimiter()); //$NON-NLS-1$
            String left = dataFormat.getEnclosureLeft();
            String right = dataFormat.getEnclosureRight();
            boolean enclosed = left != null && !left.isEmpty();
            // Enclosures apply only with a non-empty left one, and an unset right one repeats it;
            // for example, left ' alone gives 'value'.
            f.setEnclosures(enclosed, enclosed ? left : "", enclosed ? (right == null || right.isEmpty() ? left : right) : "", true); //$NON-NLS-1$ //$NON-NLS-2$
            f.isHeader(dataFormat.isHeader());
            if (dataFormat.getRecordTerminator() != null) {
                f.setLineTerminator(dataFormat.getRecordTerminator());
            }
            return f;
        }
        // Null means the format isn't registered, which exportData reports as unsupported.
        IResultFormatter f = FormatRegistry.getFormatter(format);
        if (f != null && f.isHeaderOptionSupported()) {
            f.isHeader(dataFormat.isHeader());
        }
        return f;
    }

    private static String extension(String format, IResultFormatter formatter) {
        if (ExtractDataFormat.CSV.equalsIgnoreCase(format)) {
            return ExtractDataFormat.CSV;
        }
        String ext = formatter.getExt();
        // The formatter's extension comes first, else the format name in lower case; for example,
        // format XML with no extension gives xml.
        return ext == null || ext.isEmpty() ? format.toLowerCase() : ext;
    }

    private static String qualified(String schema, String name) {
        String n = quote(name);
        return schema == null || schema.isEmpty() ? n : quote(schema) + "." + n; //$NON-NLS-1$
    }

    private static String quote(String name) {
        // A name already starting with a quote is used as is; otherwise inner quotes are doubled,
        // so a"b becomes "a""b".
        if (name.startsWith("\"")) { //$NON-NLS-1$
            return name;
        }
        return "\"" + name.replace("\"", "\"\"") + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private void log(String line) {
        if (toolLogger != null) {
            toolLogger.log(line);
        }
    }

    /**
     * Errors always reach a log: the tool logger when set, otherwise LOGGER at SEVERE.
     */
    private void logError(String line) {
        if (toolLogger != null) {
            toolLogger.logError(line);
        } else {
            LOGGER.log(Level.SEVERE, line);
        }
    }
}
