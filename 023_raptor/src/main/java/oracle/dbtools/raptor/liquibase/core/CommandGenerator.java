/*
 * Runs Liquibase commands for a script runner: most public static methods fetch the current
 * command from LbUtils, adjust its options or command-scope arguments, then call runCommand. The
 * commands that produce SQL or reports share setupOutFileRun, which sends the command's output to
 * a file when an output-file option is set. Directory and file options given as relative paths are
 * resolved against LbUtils.getCWD(). The resolved path is written back to both the option and the
 * scope argument before the run. The other methods build APEX, ORDS, schema and controller
 * changelog files, deleting partly written output on some failures. Shared state is reached only
 * through LbUtils' static accessors, so the current command and context must be set before any
 * method here is called.
 */
package oracle.dbtools.raptor.liquibase.core;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import liquibase.exception.LiquibaseException;

import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.extension.apex.command.MutableCommand;
import oracle.dbtools.extension.apex.core.APEXExport;
import oracle.dbtools.raptor.liquibase.actionlogging.ActionLogTableManager;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;
import oracle.dbtools.raptor.liquibase.generator.changesets.data.ChangeData;
import oracle.dbtools.raptor.liquibase.util.ApexUtils;
import oracle.dbtools.raptor.liquibase.util.LbFileUtils;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LBOptions;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;

import org.apache.commons.io.FileUtils;

/**
 * Holds static command entry points only; the private constructor keeps it from being
 * instantiated.
 */
public class CommandGenerator {

    private CommandGenerator() {
    }

    /**
     * Flushes the context's output stream after the run so buffered checksum output is pushed out
     * before the method returns.
     */
    public static void calculateCheckSumCommand() throws Exception {
        LbUtils.getCommand().runCommand();
        LbUtils.getContext().getOutputStream().flush();
    }

    public static void changeLogSyncCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }


    public static void changeLogSyncSqlCommand() throws Exception {
        setupOutFileRun();
    }

    /**
     * Runs the current command with its default output when OUTPUT_FILE is null or empty.
     * Otherwise it resolves the file name through LbFileUtils.getFileString using the
     * OVERWRITE_OUTPUT_FILE flag. It then makes a stream on that file the command scope's output,
     * runs the command, closes the stream and reports FILE_GENERATED with the resolved name.
     */
    private static void setupOutFileRun() throws Exception {
        String outFile = (String) LbUtils.getCommand().getOptionValue(LBOptions.Options.OUTPUT_FILE);
        if (null != outFile && ! outFile.isEmpty()) {
            // The flag is cast straight to Boolean. The resolved name replaces outFile, so the
            // message below reports the name actually written.
            outFile = LbFileUtils.getFileString((Boolean) LbUtils.getCommand().getOptionValue(LBOptions.Options.OVERWRITE_OUTPUT_FILE), outFile);
            // FileOutputStream truncates an existing file at this path.
            FileOutputStream writer = new FileOutputStream(outFile);
            LbUtils.getCommand().getCommandScope().setOutput(writer);
            LbUtils.getCommand().runCommand();
            // Errors from flush or close are swallowed, so the FILE_GENERATED message is still
            // written.
            try {
                writer.flush();
                writer.close();
            } catch (Exception e) {

            }
            LbUtils.getContext().write(Messages.format("FILE_GENERATED", outFile));
        } else {
            LbUtils.getCommand().runCommand();
        }
    }

    public static void changeLogSyncToTagCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }

    public static void changeLogSyncToTagSqlCommand() throws Exception{
        setupOutFileRun();
    }

    public static void clearCheckSumsCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }

    public static void dataCommand() throws Exception{
        // DATA_OUTPUT_DIRECTORY is optional. When it is null or empty, no directory is prepared
        // and only setupOutFileRun runs.
        String outputDir = (String)LbUtils.getCommand().getOptionValue(LBOptions.Options.DATA_OUTPUT_DIRECTORY);
        if (null != outputDir && ! outputDir.isEmpty()) {
            File directory = new File(outputDir);

            // relative to parent if relative dir was specified
            if (!directory.isAbsolute()) {
                directory = new File(LbUtils.getCWD(), outputDir);
            }

            // The canonical form drops "." and ".." segments. For example, "out/." under a working
            // directory of /work becomes /work/out. This path is used in error messages and in the
            // stored option.
            String absolutePath = directory.getCanonicalFile().getPath(); // normalize so that ending /. is removed

            if (!directory.exists()) { //create dir if it doesn't exist
                // mkdirs also creates missing parent directories. A false result means the tree
                // could not be created, and the command stops before running.
                if (!directory.mkdirs()) {
                    throw new Exception(Messages.format("LB_DATA_OUTPUT_DIRECTORY_CREATION_FAILED",absolutePath));
                }
            } else { //make sure existing file is a directory
                if (!directory.isDirectory()) {
                    throw new Exception(Messages.format("LB_DATA_OUTPUT_DIRECTORY_NOT_A_DIRECTORY",absolutePath));
                }
            }

            // Both the option and the scope argument receive the same absolute path, so code that
            // reads either one sees the resolved directory.
            LbUtils.getCommand().setOptionValue(LBOptions.Options.DATA_OUTPUT_DIRECTORY,absolutePath);
            LbUtils.getCommand().getCommandScope().addArgumentValue("dataOutputDirectory", absolutePath);
         }
        // The run goes through setupOutFileRun, so an OUTPUT_FILE option can still redirect this
        // command's main output.
        setupOutFileRun();
    }

    public static void dbDocCommand() throws LiquibaseException{
        // Expects OUTPUT_DIRECTORY to be set; there is no null or empty check here, unlike
        // dataCommand.
        String outputDir = (String)LbUtils.getCommand().getOptionValue(LBOptions.Options.OUTPUT_DIRECTORY);
        File directory = new File(outputDir);

        // relative to parent if relative dir was specified
        if (!directory.isAbsolute()) {
            directory = new File(LbUtils.getCWD(), outputDir);
        }

        // Uses getAbsolutePath, not the canonical path, so "." or ".." segments stay in the stored
        // directory.
        String absolutePath = directory.getAbsolutePath();
        if (!directory.exists()) { //create dir if it doesn't exist
            if (!directory.mkdirs()) {
                throw new LiquibaseException(Messages.format("LB_DBDOC_DIRECTORY_CREATION_FAILED",absolutePath));
            }
        } else { //make sure existing file is a directory
            if (!directory.isDirectory()) {
                throw new LiquibaseException(Messages.format("LB_DBDOC_NOT_A_DIRECTORY",absolutePath));
            }
        }
        LbUtils.getCommand().setOptionValue(LBOptions.Options.OUTPUT_DIRECTORY,absolutePath);
        LbUtils.getCommand().getCommandScope().addArgumentValue("outputDirectory", absolutePath);
        LbUtils.getCommand().runCommand();
    }

    public static void diffChangelogCommand() throws Exception{

        // The whole method is skipped when CHANGELOG_FILE is null or empty, and in that case the
        // command is not run at all.
        String diffChangelogFile = (String) LbUtils.getCommand().getOptionValue(LBOptions.Options.CHANGELOG_FILE);
        if (null != diffChangelogFile && ! diffChangelogFile.isEmpty()) {
            File ChangeLogFile = new File(diffChangelogFile);

            if (!ChangeLogFile.isAbsolute()) {
                ChangeLogFile = new File(LbUtils.getCWD(), diffChangelogFile);
            }

            // The canonical path is stored in both the option and the "changelogFile" scope
            // argument before the run, so the file is written where the existence check below
            // looks.
            String absolutePath = ChangeLogFile.getCanonicalFile().getPath();

            LbUtils.getCommand().setOptionValue(LBOptions.Options.CHANGELOG_FILE, absolutePath);
            LbUtils.getCommand().getCommandScope().addArgumentValue("changelogFile",absolutePath);

            LbUtils.getCommand().runCommand();

            // After the run, the file's existence decides the message. A missing file is reported
            // with the no-differences message, not as an error.
            if (ChangeLogFile.getCanonicalFile().exists() && ChangeLogFile.getCanonicalFile().isFile()) {
                LbUtils.getContext().write(Messages.format("FILE_GENERATED", absolutePath));
            } else {
                LbUtils.getContext().write(Messages.format("LB_DIFF_CHANGELOG_FILE_NOT_GENERATED_NO_DIFFS"));
            }
        }

    }

    public static void diffCommand() throws Exception {
        setupOutFileRun();
    }

    public static void dropAllCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }

    public static void futureRollbackCountSqlCommand() throws Exception{
        setupOutFileRun();
    }

    public static void futureRollbackSqlCommand() throws Exception{
        setupOutFileRun();
    }

    public static void futureRollbackTagSqlCommand() throws Exception{
        setupOutFileRun();
    }

    public static void generateChangelogCommand() throws Exception{
        setupOutFileRun();
    }

    public static void listLocksCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }

    public static void markNextChangesetRanCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }

    public static void markNextChangesetRanSqlCommand() throws Exception{
        setupOutFileRun();
    }

    public static void releaseLocksCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }

    public static void rollbackCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }

    public static void rollbackSqlCommand() throws Exception{
        setupOutFileRun();
    }

    public static void rollbackCountCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }

    public static void rollbackCountSqlCommand() throws Exception{
        setupOutFileRun();
    }

    public static void rollbackToDateCommand() throws Exception {
        LbUtils.getCommand().runCommand();
    }

    public static void rollbackToDateSqlCommand() throws Exception{
        setupOutFileRun();
    }

    /**
     * Handles SET name value. RESET acts only with ON. ENGINE accepts JDBC or SQLCL. Any name in
     * LBOptions.parameters accepts ON or OFF, and anything else prints an invalid-parameter line.
     * The value checks use List.contains, so they are case-sensitive: "set ENGINE sqlcl" prints
     * the ENGINE error. The name check against parms is case-sensitive too, although the name is
     * upper-cased when stored. A null name falls through to the last branch, and a null value
     * fails the contains checks.
     */
    public static void setCommand(ParsedCommand command) throws IOException {
        String name = (String) command.getParameterValue(LBOptions.Options.PARAMETER);
        String value = (String) command.getParameterValue(LBOptions.Options.VALUE);
        List<String> pList = Arrays.asList("ON", "OFF");
        List<String> engines = Arrays.asList("JDBC", "SQLCL");
        List<String> parms = Arrays.asList(LBOptions.parameters);

        if ("RESET".equalsIgnoreCase(name) && "ON".equalsIgnoreCase(value)) {
            LbUtils.resetParameters();
        } else if ("ENGINE".equalsIgnoreCase(name) && engines.contains(value)) {
            LbUtils.setParameter(name.toUpperCase(), value);
        } else if ("ENGINE".equalsIgnoreCase(name) && ! engines.contains(value)) {
            LbUtils.getContext().writeln("Invalid value for ENGINE must be JDBC or SQLCL");
        } else if (parms.contains(name) && pList.contains(value)) {
            LbUtils.setParameter(name.toUpperCase(), value);
        } else if (parms.contains(name) && ! pList.contains(value)) {
            LbUtils.getContext().writeln("Invalid value for " + name.toUpperCase() + " must be ON or OFF");
        } else {
            LbUtils.getContext().writeln("Invalid parameter was specified");
        }
    }

    public static void showCommand() throws IOException {
        LbUtils.showParameters();
    }

    public static void snapShotCommand() throws Exception {
        setupOutFileRun();
    }

    public static void snapShotReferenceCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }

    public static void statusCommand() throws Exception {
        // Forces the VERBOSE argument to true before the status run, whatever the user passed.
        LbUtils.getCommand().addArgumentValue("VERBOSE", true);
        LbUtils.getCommand().runCommand();
    }

    public static void tagCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }

    public static void tagExistsCommand() throws Exception{
        LbUtils.getCommand().runCommand();
    }

    public static void unexpectedChangessetsCommand() throws Exception{
        setupOutFileRun();
    }

    public static void updateCommand() throws Exception {
        // Creates the update action-log table on the command's database before every update run.
        // The count and to-tag variants below call this method, so they get the table too.
        ActionLogTableManager tm = new ActionLogTableManager(LbUtils.getCommand().getDb());
        tm.createUpdateLogTable();
        LbUtils.getCommand().runCommand();
    }

    public static void updateSqlCommand() throws Exception {
        setupOutFileRun();
    }

    public static void updateCountCommand() throws Exception {
        updateCommand();
    }

    public static void updateCountSqlCommand() throws Exception{
        setupOutFileRun();
    }

    public static void updateTestingRollbackCommand() throws Exception{
        setupOutFileRun();
    }

    public static void updateToTagCommand() throws Exception {
        updateCommand();
    }

    public static void updateToTagSqlCommand() throws Exception {
        setupOutFileRun();
    }

    public static void validateCommand() throws Exception {
         LbUtils.getCommand().runCommand();
    }

    public static void historyCommand() throws Exception {
        LbUtils.getCommand().runCommand();
    }





    /**
     * Exports APEX content, writes each returned file to disk and collects the application install
     * scripts. It then writes an apex_install.xml controller for them and returns its
     * FILE_GENERATED message. It returns null when listing, or when there is nothing to export, in
     * which case it prints NO_APEX.
     */
    public static String generateApexObjectCommand(Connection conn) throws Exception {

         Map<String, APEXExport.RowDetails> changes =  getApexChangeLogsOrApexList( LbUtils.getCommand(), conn);
        // In LIST mode the helper prints the list and returns an empty map, so this returns null
        // without the NO_APEX message. The null check below runs after this call, so a null map is
        // only guarded there.
        if (LbUtils.getCommand().getOptionValue(LBOptions.Options.LIST).equals(true) && changes.isEmpty()) {
            return null;
        }

        if (null == changes || changes.isEmpty()) {
            LbUtils.getContext().write(Messages.format("NO_APEX"));
            return  null;
        } else {
            LinkedList<APEXExport.RowDetails> installFiles = new LinkedList<>();
            for (Map.Entry<String, APEXExport.RowDetails> entry : changes.entrySet()) {
                String key = entry.getKey();
                APEXExport.RowDetails curRow =  entry.getValue();

                // skip the export's screen output log
               if (key.equals("screenoutput.log")) {
                    continue;
                }

                // write the APEX file to disk
                 File file;
                 String fileName;
                // With DIR set, the file is placed under DIR and fileName stays the relative key.
                // Without it, the key is used relative to the process's working directory, and
                // fileName is File.toString(), which uses the platform separator.
                if (null != LbUtils.getCommand().getOptionValue(ApexOptions.Symbol.DIR) && !LbUtils.getCommand().getOptionValue(ApexOptions.Symbol.DIR).toString().isEmpty()) {
                    file = Paths.get((String) LbUtils.getCommand().getOptionValue(ApexOptions.Symbol.DIR), key).toFile();
                    fileName = key;
                }
                else {
                    file = Paths.get(key).toFile();
                    fileName = file.toString();
                }
                LbFileUtils.writeFile(file.toString(), entry.getValue().getContents());

                // Only top-level application scripts are kept as install files. "f100.sql" gives
                // the digits "100" and is kept. "f100/install.sql" splits at index 4 into "100"
                // and "install.sql" and is kept. "f100/pages/p1.sql" and "foo.sql" are skipped.
                if (fileName.startsWith("f") && fileName.endsWith(".sql")) {
                    // single application file (fNNN.sql) versus split export install file (fNNN/install.sql)
                    if (!(fileName.contains("/") || (fileName.contains("\\")))) {
                        String digits = fileName.substring(1, fileName.length() - 4);
                        if (!digits.isEmpty() && digits.chars().allMatch(Character::isDigit)) {
                            installFiles.add(curRow);
                        }

                    }
                    else {
                        // The first '/' is preferred; a backslash is searched for only when the
                        // name has no '/'. The split uses the first separator, so only a file
                        // directly inside the fNNN folder can match install.sql.
                        int slashorbackslash = -1;
                        if (fileName.contains("/")) {
                            slashorbackslash = fileName.indexOf('/');
                        } else if (fileName.contains("\\")) {
                            slashorbackslash = fileName.indexOf('\\');
                        }


                        String digits = fileName.substring(1, slashorbackslash);
                        String installFile = fileName.substring(slashorbackslash + 1);
                        if (installFile.equals("install.sql") && !digits.isEmpty() && digits.chars().allMatch(Character::isDigit)) {
                            installFiles.add(curRow);
                        }
                    }
                }
            }

           // The controller is generated from the collected install rows over the same connection.
           // Its written path goes into the returned message.
           return Messages.format("FILE_GENERATED", LbFileUtils.writeApexInstallFile("apex_install.xml",ApexUtils.genApexController(installFiles,conn)));
        }
    }

    /**
     * Wraps the parsed command in a MutableCommand so APEXExport can consume it with the shared
     * context and connection. In LIST mode it only prints, and the empty map tells the caller that
     * nothing was captured. Otherwise it captures the export and returns its results, whose keys
     * the caller uses as relative file paths.
     */
    private static Map<String, APEXExport.RowDetails> getApexChangeLogsOrApexList(ActiveCommand command, Connection conn) throws Exception {
        MutableCommand mutableCommand = new MutableCommand(command.getParsedCommand());
        APEXExport apexExport = new APEXExport(mutableCommand, LbUtils.getContext(),conn,true);
        if ((Boolean) LbUtils.getCommand().getOptionValue(LBOptions.Options.LIST)) {
            apexExport.list();
            return new LinkedHashMap<>();
        } else {
            apexExport.doCapture();
            return apexExport.getResults();
        }
    }


    public static void generateControlFileCommand() throws Exception {
        // The output path is resolved with the overwrite flag before the master changelog is
        // written to it. The message reports that same path.
        Path path = LbFileUtils.getPath((Boolean) LbUtils.getCommand().getOptionValue(LBOptions.Options.OVERWRITE_OUTPUT_FILE), (String) LbUtils.getCommand().getOptionValue(LBOptions.Options.OUTPUT_FILE));

        SchemaGenerator.writeMasterLog(path);
        LbUtils.getContext().write(Messages.format("CONTROLLER_CREATED", path.toString()));
    }


    /**
     * Builds ChangeData from the current command, generates the changelog text into it and writes
     * the changelog file. For SQL output it also writes a SQL file using the underlying JDBC
     * connection. It returns the data's file name.
     */
    public static String generateDbObjectCommand() throws LiquibaseException {
        ChangeData data = null;
        try {
            SchemaGenerator gen = new SchemaGenerator();

            data = new ChangeData(LbUtils.getCommand());

            String change = gen.getChangeLog(data);
            data.setCHANGELOG(change);
            LbFileUtils.writeFile(data);

            if (data.isSQL()) {
                LbFileUtils.writeSqlFile(data,LbUtils.getLbConnection().getUnderlyingConnection());
            }

            return data.getFILENAME();

        } catch (Exception e) {
            // data is null only when the ChangeData constructor failed, in which case there is no
            // file to remove. Otherwise the changelog file is deleted quietly, and only the
            // original message is kept in the LiquibaseException.
            if (data != null) {
                FileUtils.deleteQuietly(data.getFILE());
            }
            throw new LiquibaseException(e.getLocalizedMessage());
        }
    }

    public static String generateOrdsModuleCommand() throws LiquibaseException {
        String file = null;
        try {
            SchemaGenerator gen = new SchemaGenerator();

            String change = gen.getOrdsModuleChangeLog();
            // A null or empty changelog means nothing was generated, so the method returns null
            // and no file is written.
            if (null == change || change.isEmpty()) {
                return null;
            }
            String module = (String) LbUtils.getCommand().getOptionValue((LBOptions.Options.MODULE_NAME));
            // Builds the file name from the lower-cased MODULE_NAME. For example, "HR_API" becomes
            // "ords_rest_module_hr_api.xml". The option must be non-null here.
            String fileName = "ords_rest_module_" + module.toLowerCase() + ".xml";
            file = LbFileUtils.writeFile(fileName, change);
            return  Messages.format("FILE_GENERATED", cleanFileName(file));

        } catch (Exception e) {
            // file is set only after writeFile returns, so this cleanup covers only failures that
            // happen after the file was written.
            if (file != null) {
                Path path = Paths.get(file);
                if (path.toFile().exists()) {
                    FileUtils.deleteQuietly(path.toFile());
                }
            }
            // The full stack trace, not just the message, becomes the LiquibaseException text.
            throw new LiquibaseException(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Makes a path relative to the working directory for display. With a working directory of
     * "C:\work", "C:\work\out\x.xml" loses the prefix to become "\out\x.xml". It then drops the
     * leading separator to become "out\x.xml" and ends as "out/x.xml". replace removes every
     * occurrence of the working directory, not just a leading one.
     */
    private static String cleanFileName(String file) {
        String cleanFileName = file;
        if (file.contains(LbUtils.getCWD())) {
            cleanFileName = file.replace(LbUtils.getCWD(), "");
            cleanFileName = cleanFileName.substring(1);
        }
        return cleanFileName.replace("\\","/");
    }

    /**
     * Works like generateOrdsModuleCommand but with a fixed file name and no module option: it
     * returns null when nothing is generated, and on a late failure it deletes the file and throws
     * the stack trace.
     */
    public static String generateOrdsSchemaCommand() throws Exception {
        String file = null;
        try {
            SchemaGenerator gen = new SchemaGenerator();

            String change = gen.getOrdsSchemaChangeLog();
            if (null == change || change.isEmpty()) {
                return null;
            }
            String fileName = "ords_rest_schema.xml" ;
            file = LbFileUtils.writeFile("ords_rest_schema.xml", change);
            return Messages.format("FILE_GENERATED", cleanFileName(file));

        } catch (Exception e) {
            if (file != null) {
                Path path = Paths.get(file);
                if (path.toFile().exists()) {
                    FileUtils.deleteQuietly(path.toFile());
                }
            }
            throw new LiquibaseException(Throwables.getStackTraceAsString(e));
        }
    }

    public static void generateSchemaCommand() throws Exception{
       // Delegates the whole schema export to SchemaGenerator; nothing is returned or reported
       // here.
       SchemaGenerator gen = new SchemaGenerator();
       gen.doSchemaExport(true);

    }
}
