/*
 * Static helpers for Liquibase file handling in the script runner. getPath finds a file named by
 * an Oracle statement by building candidate paths from the CWD, the source ref directory, the
 * search paths and the changelog directory, and returns the first one that exists. Output files
 * are created through getFile, which either overwrites or picks a free numbered name; the writer
 * helpers all build on getFile and getWriter. Logging state is shared through the static log file
 * and fileHandler: configureLogging creates or reuses the handler, and cleanup flushes and closes
 * it.
 */
package oracle.dbtools.raptor.liquibase.util;

import com.google.common.base.Throwables;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import liquibase.Scope;
import liquibase.exception.LiquibaseException;
import liquibase.logging.LogService;
import liquibase.logging.core.JavaLogService;

import lombok.Getter;
import lombok.Setter;

import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.AbstractOracleStatement;
import oracle.dbtools.raptor.liquibase.generator.changesets.data.ChangeData;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.commands.Messages;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LBOptions;
import oracle.dbtools.util.Logger;

public class LbFileUtils {

    private LbFileUtils() {
    }

    /**
     * For FILE sources the parent directory of the resolved file is returned. For other source
     * types getFileString gives "", so the resolved value is already a directory and is returned
     * as is.
     */
    public static String getSourceResourceParent(AbstractOracleStatement statement) throws LiquibaseException {
        if (statement.getSourceType().equalsIgnoreCase("FILE")) {
            return cleanPath(Paths.get(getSourceResource(statement)).getParent().toString());
        } else {
            return cleanPath(Paths.get(getSourceResource(statement)).toString());
        }
    }

    public static String getSourceResource(AbstractOracleStatement statement) throws LiquibaseException {
        Path ret = Paths.get(getPath(statement));
        // Liquibase can return a '/' prepended to a file path and that will throw off the
        // relative path processing
        if (ret.getParent() == null && ret.toString().startsWith("/")) {
            // We want to return just the file name in case there are multiple similar root file
            // path items being passed.
            // This is to prevent there being file name collisions later on.
            return cleanPath(ret.getFileName().toString().substring(1));
        } else {
            return cleanPath(ret.toString());
        }
    }

    /**
     * Keeps the tested-locations report in first-seen order with no repeats; the last getPath loop
     * can rebuild candidates the first loop already produced.
     */
    private static void addFile(String file, ArrayList<String> recs){
        if(!recs.contains(file)){
            recs.add(file);
        }
    }

    /**
     * Path.resolve with an absolute argument returns that argument, so an absolute sourceRef or
     * changelog directory replaces everything resolved before it. Example: cwd /w, sourceRef
     * "dbs", search path "lib", changelog dir "cl" and file "a/b.sql" give /w/dbs/lib/cl/a/b.sql
     * for a relative statement. If no candidate exists, the LiquibaseException lists every tested
     * path, one per tab-indented line.
     */
    public static String getPath(AbstractOracleStatement statement) throws LiquibaseException {
        Path candidate;
        Path sp;

        ArrayList<String> tested = new ArrayList<String>();

        final String cwd = LbUtils.getCWD();
        final String sourceRef = getSourceRefString();
        final String changeLog = getChangeLogString(statement);
        final List<String> searchPaths = getSearchPathList();
        final String file = getFileString(statement);

        // Try to resolve the filename several different ways with the target being to get the file
        // in the CWD.
        // 1. Starting with the searchPaths, resolved from CWD and source ref (if relative).
        // 2. Resolving relative to source ref and or change log file path.
        // 3. Just the file itself in CWD.
        // 4. Absolute search paths on their own.
        // 5. After this we are done and just want to report that fact.
        //
        // The act of testing the paths also setup a way to report on search locations if we need
        // to do that.
        //
        // First check each search path
        for(String sp_i : searchPaths){
            sp = Paths.get(sp_i);
            if( sp.isAbsolute() ){
                candidate = sp.resolve(file).normalize();
            }else{
                // The changelog directory is inserted only for statements marked relative, meaning
                // the file is resolved next to its changelog.
                if(statement.isRelative()) {
                    candidate = Paths.get(cwd).resolve(sourceRef).resolve(sp_i).resolve(changeLog).resolve(file).normalize();
                }else{
                    candidate = Paths.get(cwd).resolve(sourceRef).resolve(sp_i).resolve(file).normalize();
                }
            }
            if(Files.exists(candidate)) {
                return candidate.toString();
            }else{
                addFile(candidate.toString(), tested);
            }
        }

        // Then check for a match with sourceRef and changeLog path added if needed
        if(statement.isRelative()) {
            candidate = Paths.get(cwd).resolve(sourceRef).resolve(changeLog).resolve(file).normalize();
        }else{
            candidate = Paths.get(cwd).resolve(sourceRef).resolve(file).normalize();
        }
        if(Files.exists(candidate)) {
            return candidate.toString();
        }else{
            addFile(candidate.toString(), tested);
        }

        // Then check for a match with just the file as is
        candidate = Paths.get(cwd).resolve(file).normalize();
        if(Files.exists(candidate)) {
            return candidate.toString();
        }else{
            addFile(candidate.toString(), tested);
        }

        // Finally, check any search paths that are absolute paths.
        for(String sp_i : searchPaths){
            sp = Paths.get(sp_i);
            if( sp.isAbsolute() ){
                candidate = sp.resolve(file).normalize();
                if(Files.exists(candidate)) {
                    return candidate.toString();
                }else{
                    addFile(candidate.toString(), tested);
                }
            }
        }

        // Default throw that we were unable to find the file.
        StringBuilder sb = new StringBuilder();
        sb.append("Unable to locate file ").append(file);
        sb.append("\n\tSearched Locations:");
        for(String loc : tested){
            sb.append("\n\t").append(loc);
        }
        throw new LiquibaseException(sb.toString());
    }

    /**
    * Normalizes file path to ensure consistent file path comparison.
    * @param path {@link String} holding the user supplied path value.
    * @return String holding the normalized file path.
     */
    public static String cleanPath( String path ){
        if( (null != path) && !path.isEmpty() ){
            try{
                Path normalized = Paths.get(path).normalize();
                return normalized.toString();
            }catch (Exception e){
                return path;
            }
        }
        return path;
    }

    /**
     * Converts Windows separators so logical paths compare the same on every platform, e.g.
     * "a\b.sql" becomes "a/b.sql".
     */
    public static String normalizeLogicalPath(String path){
        if( (null != path) && !path.isEmpty() ){
            return path.replace('\\', '/');
        }
        return path;
    }

    /**
     * Same as getFile, using the current context, but returns the normalized path string. The file
     * is created as a side effect.
     */
    public static String getFileString( boolean ovf, String fileName ) throws IOException {
        return cleanPath(getFile(ovf, fileName, LbUtils.getContext()).toString());
    }

    /**
     * Relative names resolve against the context's CWD. With ovf false, an existing target is left
     * alone and the first free numbered sibling is used. Example: "out.tar.gz" exists, so the stem
     * "out.tar" is sanitized to "out_tar" and out_tar_1.gz, out_tar_2.gz and so on are tried. A
     * target that does not exist keeps its name unsanitized. Missing parent directories are
     * created. With ovf true, an existing file is deleted and recreated, so it starts empty.
     */
    public static File getFile(boolean ovf, String fileName, ScriptRunnerContext ctx) throws IOException {

        Path fpath = Paths.get(fileName);
        Path cwdPath = Paths.get(LbUtils.getCWD(ctx));
        Path targetPath;

        if (!fpath.isAbsolute()) {
            targetPath = cwdPath.resolve(fpath).normalize();
        } else {
            targetPath = fpath.normalize();
        }

        if (!ovf) {
            String stem = removeIllegalCharacters(com.google.common.io.Files.getNameWithoutExtension(targetPath.getFileName().toString()), true);
            String ext = com.google.common.io.Files.getFileExtension(targetPath.getFileName().toString());
            int i = 1;
            Path parent = targetPath.getParent() == null ? cwdPath : targetPath.getParent();
            Path candidate = targetPath;
            // The counter starts at 1 and only grows, so the loop ends at the first numbered name
            // that is not on disk.
            while (Files.exists(candidate)) {
                String numberedName = ext.isEmpty() ? stem + "_" + i : stem + "_" + i + "." + ext;
                candidate = parent.resolve(numberedName);
                i++;
            }
            targetPath = candidate;
        }

        Path parent = targetPath.getParent();
        if (parent != null && !Files.exists(parent)) {
            Files.createDirectories(parent);
        }

        if (Files.notExists(targetPath)) {
            Files.createFile(targetPath);
        } else {
            // Reached without ovf only if the chosen path came into existence after the numbering
            // loop checked it.
            if (!ovf) {
                throw new IOException("Unable to create file " + targetPath);
            }
            Files.delete(targetPath);
            Files.createFile(targetPath);
        }

        return targetPath.toFile();

    }

    /**
     * Regex character class matching / \ ? % * : | " < > . and '. The dot is included, so
     * extensions are replaced too.
     */
    private static final String ILLEGAL_CHARACTERS = "[/\\\\?%*:|\"<>.']";

    /**
     * Replaces each matched character with "_", one for one, so the length is unchanged. Null
     * input is rejected with IllegalArgumentException.
     */
    public static String sanitizeFileName(String fileName) {
        if (fileName == null) {
            throw new IllegalArgumentException("File name cannot be null");
        }
        return fileName.replaceAll(ILLEGAL_CHARACTERS, "_");
    }

    /**
     * Steps: trim, sanitize, drop one trailing underscore, turn each whitespace run into "_", and
     * optionally collapse repeated underscores. Example: " my file.sql " becomes "my file_sql" and
     * then "my_file_sql". Only one trailing underscore is removed, so "x??" ends as "x_".
     */
    public static String removeIllegalCharacters(String name, boolean singleSpaces) {
        String safe = name.trim();
        safe = sanitizeFileName(safe);
        if(safe.endsWith("_")){
            safe = safe.substring(0, safe.length() - 1);
        }
        safe = safe.replaceAll("\\s+", "_");
        if (singleSpaces) {
            safe = safe.replaceAll("_{2,}", "_");
        }
        return safe;
    }

    /**
     * Like getFileString, but returns a Path; the file is still created or numbered through
     * getFile.
     */
    public static Path getPath(boolean ovf, String fileName) throws IOException {
        return Paths.get(getFile(ovf, fileName, LbUtils.getContext()).toString());
    }

    /**
     * Takes a cd-style argument, applies quote, Windows drive, separator and tilde handling, and
     * resolves it against the _PWD variable. On success the canonical directory is stored both in
     * _PWD and in the cd_command property. A missing target or one that is not a directory writes
     * the CDNOTFOUND message and leaves _PWD unchanged.
     */
    public static void setCwd(String path, ScriptRunnerContext ctx) {

        final String osName = "os.name";
        final String windoz = "Windows";
        String cdPath = path.trim();

        // Remove single or double quotes
        if(     (cdPath.startsWith("'") && cdPath.endsWith("'")) ||
                (cdPath.startsWith("\"") && cdPath.endsWith("\""))
        ){
            // A quoted value of two characters or fewer, such as "''", is left with its quotes.
            if(2 < cdPath.length() ) {
                cdPath = cdPath.substring(1, cdPath.length() - 1);
            }
        }

        // Trap Windows cd/ path as the leading / screws up canonicalization.
        if(System.getProperty(osName).startsWith(windoz)){
            if( cdPath.startsWith("/") && 3 < cdPath.length() ){
                // Example: "/C:/dir" has ':' at index 2, so the leading slash is dropped to give
                // "C:/dir", which the next step turns into "C:\dir".
                if (":".equals(cdPath.substring(2, 3))) {
                    cdPath = cdPath.substring(1);
                }
            }
        }

        // Deal with path separator characters if needed
        if(System.getProperty(osName).startsWith(windoz)){
            cdPath = cdPath.replace("/","\\");
        }

        // Expand tilde if possible.
        if(!System.getProperty(osName).startsWith(windoz)){
            if(cdPath.startsWith("~")){
                // Only a leading tilde is expanded, e.g. "~/proj" becomes the user home followed
                // by "/proj".
                cdPath = cdPath.replaceFirst("~", System.getProperty("user.home"));
            }
        }

        Path currentDir = Paths.get((String) ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._PWD.toString()));
        // The previous directory is recorded before the change is attempted, so it is stored even
        // when the cd fails.
        ctx.putProperty("script.runner.previous_dir",currentDir);

        Path newPath;
        try {
            // An invalid path, or a directory that does not exist (toRealPath fails), writes the
            // not-found message and returns.
            newPath = currentDir.resolve(cdPath).toRealPath();
        } catch (Exception e){
            ctx.write(MessageFormat.format(Messages.getString("CDNOTFOUND"), cdPath) + "\n");
            return;
        }

        File f = newPath.toFile();
        if (f.isDirectory()) {
            String cPath;
            try{
                cPath = f.getCanonicalPath();
            }catch (IOException e){
                // If canonicalization fails here, the method returns silently with no message and
                // no state change.
                return;
            }
            ctx.putProperty("script.runner.cd_command", cPath);
            ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PWD.toString(), cPath);
        } else {
            ctx.write(MessageFormat.format(Messages.getString("CDNOTFOUND"), cdPath) + "\n");
        }
    }

    /**
     * Creates a new timestamped error log, writes the data into it and returns only the file name,
     * not the full path.
     */
    public static String writeErrorLog(String data) throws IOException {
        File file = getLogFile(true);
        if (!file.exists()) {
            throw new IOException("Unable to create log file.");
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(data);
            return Paths.get(file.toString()).getFileName().toString();
        }
    }

    /**
     * Lombok generates static getLog and setLog. The field holds the current log file, set by
     * getLogFile(false) and configureLogging.
     */
    @Getter
    @Setter
    private static File log;

    /**
     * The directory comes from the LOG_PATH option, resolved against the CWD when relative, or is
     * the CWD itself when the option is unset. Names embed epoch milliseconds, e.g.
     * sqlcl-lb-1700000000000.log. createNewFile returns false for an existing name, so two
     * requests of the same kind in the same millisecond fail with UNABLE_CREATE_LOGFILE. Only the
     * regular log is recorded through setLog.
     */
    public static File getLogFile(boolean errorLog) throws IOException {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        String logPath = (String) LbUtils.getCommand().getOptionValue(LBOptions.Options.LOG_PATH);
        if (logPath != null && !logPath.isEmpty()) {
            if (!Paths.get(logPath).toFile().isAbsolute()){
                logPath = Paths.get(LbUtils.getCWD(), logPath).toString();
            }
        } else {
            logPath = LbUtils.getCWD();
        }
        if (errorLog) {
            File log = Paths.get(logPath, "sqlcl-lb-error" + timestamp.getTime() + ".log").toFile();
            boolean newFile = log.createNewFile();
            if (newFile) {
                return log;
            } else {
                throw new IOException(oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages.getString("UNABLE_CREATE_LOGFILE"));
            }
        } else {
            File log = Paths.get(logPath, "sqlcl-lb-" + timestamp.getTime() + ".log").toFile();
            boolean newFile = log.createNewFile();
            if (newFile) {
                setLog(log);
                return log;
            } else {
                throw new IOException(oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages.getString("UNABLE_CREATE_LOGFILE"));
            }
        }
    }

    /**
     * The OVERWRITE_FILES option decides whether an existing name is replaced or numbered. The
     * returned path may differ from the requested filename because of numbering.
     */
    public static String writeFile(String filename, String changelog) throws IOException {
        File file = getFile((Boolean) LbUtils.getCommand().getOptionValue(LBOptions.Options.OVERWRITE_FILES), filename, LbUtils.getContext());
        BufferedWriter writer = getWriter(file);
        if (writer ==null) {
            throw new IOException("Unable to create and write to file " + file);
        }
        writer.write(changelog);
        writer.close();
        return file.toString();
    }
    
    /**
     * Writes straight to the file the ChangeData already holds, with no numbering. FileWriter
     * truncates any existing content.
     */
    public static void writeFile(ChangeData data) throws IOException {
        File file = data.getFILE();
        BufferedWriter writer = getWriter(file);
        if (writer ==null) {
            throw new IOException("Unable to create and write to file " + data.getFILENAME());
        }        
        writer.write(data.getCHANGELOG());
        writer.close();        
    }
    
    /**
     * The DDL source is chosen by object type. Grants use the stored DDL. Comments use the stored
     * DDL from the first "COMMENT" keyword onward, so it must contain that word. Public synonyms
     * use the stored DDL. Every other case queries the database. The trigger WHEN clause is
     * normalized before the null check, then the connection's current schema is replaced through
     * replaceUserSchema before writing.
     */
    public static void writeSqlFile(ChangeData data, Connection conn ) throws LiquibaseException, IOException, SQLException {
        String sql;
        String oType = data.getOTYPE();
        String oName = data.getONAME();

        if("OBJECT_GRANT".equals(oType)){
            sql = data.getDDL();
        } else if ("COMMENT".equals(oType)){
            sql = data.getDDL().substring(data.getDDL().indexOf("COMMENT"));
        } else if("SYNONYM".equals(oType)) {
            String ddl = data.getDDL();
            if (ddl != null && ddl.contains("PUBLIC SYNONYM")) {
                sql = ddl;
            } else {
                sql = DbmsMetaUtils.getDdlFromDb(conn,  oType,  oName );
            }
        } else {
           sql = DbmsMetaUtils.getDdlFromDb(conn,  oType,  oName ); 
        }
        sql = LiquibaseStringUtils.normalizeTriggerWhenClause(oType, sql);
        if(null == sql){
            throw new LiquibaseException("Unable to generate DDL for object type: " + oType + "  named: " + oName );
        }
        
        BufferedWriter sqlwriter = getWriter(data.getSQLFILE());
        if (sqlwriter ==null) {
            throw new LiquibaseException("Unable to generate DDL for object type: " + oType + "  named: " + oName );
        }
        sql = LbUtils.replaceUserSchema(sql, conn.getSchema(), data);
        sqlwriter.write(sql);
        sqlwriter.close();        
    }
    
    /**
     * Returns null instead of throwing; the failure is reported to the user and logged as a
     * warning. Every caller here checks for null and raises its own exception.
     */
    public static BufferedWriter getWriter(File file) {
        BufferedWriter writer = null;
        try {
            Path path = Paths.get(file.toString());
            writer = new BufferedWriter(new FileWriter(path.toString()));
        } catch (Exception e) {
            LbUtils.report("unable to get file path for :" + file.toString());
            Logger.warn(LbFileUtils.class, e);
        }
        return writer;
        
    }
    
    /**
     * Created once and reused by later configureLogging calls, which only change its level. It
     * appends to the log file and is closed by cleanup.
     */
    private static FileHandler fileHandler;

    /**
     * The log file is recorded first, so the handler below targets it. The Liquibase log service
     * in the current scope must be a JavaLogService; it is attached under the "liquibase" logger.
     */
    public static void configureLogging(Level level, File logFile) throws IOException{
        // reset logging log
        
        setLog(logFile);
        JavaLogService logService = (JavaLogService) Scope.getCurrentScope()
                .get(Scope.Attr.logService, LogService.class);

        java.util.logging.Logger liquibaseLogger = java.util.logging.Logger.getLogger("liquibase");
        logService.setParent(liquibaseLogger);
        // SimpleFormatter format: date and time (%1$tF %1$tT), level (%4$s), source (%2$s),
        // message (%5$s), thrown exception (%6$s). It is set before the formatter below is
        // created.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tF %1$tT] %4$s [%2$s] %5$s%6$s%n");
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        java.util.logging.Level cliLogLevel = level;
        
        if ((null != getLog())) {
            if (null == fileHandler) {
                fileHandler = new FileHandler(getLog().toString(), true);
                fileHandler.setFormatter(new SimpleFormatter());
                rootLogger.addHandler(fileHandler);
            }
            fileHandler.setLevel(level);
            // When a file log is active, console handlers on the root logger are switched off, so
            // output goes only to the file.
            cliLogLevel = Level.OFF;
        }


        // The list holds only the root logger "" and "liquibase", so both get the requested level.
        List<String> channels = new ArrayList<String>(Arrays.asList("", "liquibase"));
                
        // Map "All" to correct Logger
        for (String channel: channels) {
            String loggerName = channel;
            if ("all".equalsIgnoreCase(loggerName)) {
                loggerName = "";
            }
            java.util.logging.Logger logger = java.util.logging.Logger.getLogger(loggerName);
            logger.setLevel(level);
        }

        Handler[] handlers = rootLogger.getHandlers();
        for (Handler h : handlers) {
            if (h instanceof ConsoleHandler) {
                h.setLevel(cliLogLevel);
            }
        }
        
    }

    /**
     * The handler is flushed and closed whenever it exists. The command is closed and cleared,
     * fileHandler set to null and errors reset only when a command is present.
     */
    public static void cleanup() {
        if (null != fileHandler) {
            fileHandler.flush();
            fileHandler.close();
        }
        if (LbUtils.getCommand() != null){
            LbUtils.getCommand().close();
            LbUtils.setCommand(null);
            fileHandler = null;
            LbUtils.resetErrors();
        }
    }

    /**
     * A non-empty APEX DIR option is joined with fileName, e.g. DIR "out" and "install.sql" give
     * "out/install.sql". Without it, fileName is resolved against the CWD by getFile. The
     * overwrite flag comes from a ChangeData built from the current command. Only the final file
     * name is returned, which may be numbered, e.g. install_1.sql.
     */
    public static String writeApexInstallFile(String fileName, String data) throws IOException, LiquibaseException {
        String tempfile = null ;
        
        if ( null != LbUtils.getCommand().getOptionValue(ApexOptions.Symbol.DIR) &&
                !LbUtils.getCommand().getOptionValue(ApexOptions.Symbol.DIR).toString().isEmpty()) {
            Path path = Paths.get((String)LbUtils.getCommand().getOptionValue(ApexOptions.Symbol.DIR),fileName);
            tempfile = path.normalize().toString();
        }
        ChangeData chData = new ChangeData(LbUtils.getCommand());
        if(null == tempfile || tempfile.isEmpty()){
            tempfile = fileName;
        }
        File file =getFile(chData.isOVERWRITEFILES(), tempfile, LbUtils.getContext());
        BufferedWriter writer = getWriter(file);
        if (null == writer) {
            throw new LiquibaseException("Unable to write Apex install file.");
        }
        writer.write(data);
        writer.close();
        return Paths.get(file.toString()).getFileName().toString();
    }

    /** Returns a string holding the changelog file path or "" if
     * no string exists. If it resides in the CWD then the value is the
     * relative path of the changelog to CWD. If it does not reside in the
     * CWD then a string holding the path is returned.
     *
     * @return String holding the changelog directory, may be "".
     */
    private static String getChangeLogString(AbstractOracleStatement statement) {
        // Example with cwd /w: changelog /w/a/b/c.xml gives "a/b", /x/c.xml gives "/x", and
        // "c.xml" gives "". A relative changelog such as "a/c.xml" does not start with /w, so "a"
        // is returned unchanged.
        final String cwd = LbUtils.getCWD();
        String clogString = statement.getFile();
        if(null != clogString && !clogString.isEmpty()){
            Path cwdPath = Paths.get(cwd).normalize();
            Path clogPath = Paths.get(clogString).normalize();
            Path clogParent = clogPath.getParent();
            if(null == clogParent){
                return "";
            }
            if(clogParent.startsWith(cwdPath)){
                Path rel = cwdPath.relativize(clogParent);
                return rel.toString();
            }else{
                return clogParent.toString();
            }
        }
        return "";
    }

    /** Returns a string holding the directory of the sourceRef (if it exists).
     * If it resides in the CWD then the value is relative to the CWD,
     * otherwise the full directory path is returned.
     *
     * If there is no sourceRef then "" is returned.
     *
     * @return String holding the path, may be "".
     * @throws LiquibaseException
     */
    public static String getSourceRefString() throws LiquibaseException {
        final String cwd = LbUtils.getCWD();
        String sourceString = LbUtils.getContext().getSourceRef();
        if(null != sourceString && !sourceString.isEmpty()){

            // Convert to path
            Path sourcePath;
            // "file:" values are parsed as URIs and converted to a filesystem path; a malformed
            // URI becomes a LiquibaseException carrying the stack trace text.
            if(sourceString.startsWith("file:")){
                try {
                    sourcePath = Paths.get(new URI(sourceString)).normalize();
                } catch (URISyntaxException e) {
                    throw new LiquibaseException(Throwables.getStackTraceAsString(e));
                }
            } else {
                sourcePath = Paths.get(sourceString).normalize();
            }

            Path cwdPath = Paths.get(cwd).normalize();
            Path sourceParent = sourcePath.getParent();
            if(null == sourceParent){
                return "";
            }
            if(sourceParent.startsWith(cwdPath)) {
                Path rel = cwdPath.relativize(sourceParent);
                return rel.toString();
            }else{
                return sourceParent.toString();
            }
        }
        return "";
    }

    /** Returns the statement source with '/' separators when the source type
     * is a file. Returns "" otherwise.
     *
     * @return String holding the file path, may be "".
     */
    private static String getFileString(AbstractOracleStatement statement) {
        if (statement.getSourceType().equalsIgnoreCase("FILE")) {
            return normalizeLogicalPath(statement.getSource());
        } else {
            return "";
        }
    }

    /**
     * With no command, or no SEARCH_PATH value, an empty list is returned, so the search-path
     * loops in getPath do nothing.
     */
    private static List<String> getSearchPathList(){
        List<String> sps = null;
        if(null != LbUtils.getCommand()) {
            sps = (List<String>) LbUtils.getCommand().getOptionValue(LBOptions.Options.SEARCH_PATH);
        }
        if(null != sps) {
            return sps;
        }else{
            // Send empty list if options arent properly setup
            return new ArrayList<String>();
        }
    }

}
