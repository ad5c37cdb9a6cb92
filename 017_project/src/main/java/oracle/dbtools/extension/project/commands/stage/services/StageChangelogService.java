package oracle.dbtools.extension.project.commands.stage.services;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Generated;
import lombok.NonNull;

import oracle.dbtools.extension.project.commands.release.ReleaseMessages;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.context.StageChangelogState;
import oracle.dbtools.extension.project.commands.stage.context.StagePaths;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogRowExistsException;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.ReleaseProcessException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ProjectFileUtils;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.Pair;
import oracle.dbtools.versions.SQLclVersion;

import org.apache.commons.io.FileUtils;

/**
 * Manages the stage changelogs and the files they reference.
 */
public class StageChangelogService {
    private static final Pattern SQL_ACTION = Pattern.compile("--\\s*action=\".+?\"\\s*");
    private static final Pattern XML_ACTION = Pattern.compile("<!--\\s*action=\".*?\"\\s*-->");
    private static final Pattern TRAILING_XML_CUSTOM_ROW = Pattern.compile("(?m)^\\s*<include\\b[^\\r\\n]*file=\"_custom/[^\"]+\"[^\\r\\n]*\\r?\\n(?=\\s*</databaseChangeLog>\\s*$)");
    public static final String INCLUDE_FILE = "<include file=\"";

    StagePaths paths;
    StageChangelogState stageLogs;
    private volatile boolean noReSort = false;
    private final Connection sortConnection;
    private final SortConnectionBorrower sortConnectionBorrower;
    private final StageControllerManagementService stageControllerManagementService;
    private final StageGeneratedFileOwnershipService stageGeneratedFileOwnershipService;
    private final EnumMap<ChangeLogKind, Object> changeLogLocks;
    private final Object changeLogInitializationLock = new Object();
    private final Set<ChangeLogKind> dirtyChangeLogs;

    /**
     * Constructor for the StageChangelogService class.
     *
     * @param paths The StagePaths object containing the paths for the project.
     */
    public StageChangelogService(StagePaths paths){
        this(paths, (Connection) null);
    }

    public StageChangelogService(StagePaths paths, Connection sortConnection){
        this(paths, new SortConnectionBorrower() {
            @Override
            public Connection get() {
                return sortConnection;
            }
        }, sortConnection);
    }

    public StageChangelogService(StagePaths paths, SortConnectionBorrower sortConnectionBorrower){
        this(paths, sortConnectionBorrower, null);
    }

    private StageChangelogService(StagePaths paths, SortConnectionBorrower sortConnectionBorrower, Connection sortConnection){
        this.paths = paths;
        this.sortConnectionBorrower = sortConnectionBorrower;
        this.sortConnection = sortConnection;
        this.stageLogs = new StageChangelogState(paths);
        this.stageControllerManagementService = new StageControllerManagementService(this);
        this.stageGeneratedFileOwnershipService = new StageGeneratedFileOwnershipService(this);
        this.changeLogLocks = new EnumMap<>(ChangeLogKind.class);
        for (ChangeLogKind kind : ChangeLogKind.values()) {
            this.changeLogLocks.put(kind, new Object());
        }
        this.dirtyChangeLogs = ConcurrentHashMap.newKeySet();
    }

    /**
     * Adds a row to the release change log.
     *
     * @param row the data row to be added to the change log
     * @throws ChangeLogServiceException if there is an error adding the row to the log
     */
    protected synchronized void addReleaseRow(String row, StageChangelogService service, String type) throws ChangeLogServiceException, CreateFileException {
        initLog(ChangeLogKind.RELEASE.getKindName());
        refreshLogFromDisk(ChangeLogKind.RELEASE);
        String log = ChangeLogKind.RELEASE.getLog(service.getStageLogs());
        String shortRow = service.getShortChangelogRow(row);
        if (shortRow == null || shortRow.isEmpty()) {
            shortRow = service.getShortChangelogRow(trimTrailingLineBreaks(row));
        }
        if(log != null && !log.contains(shortRow)){
            if(type.equals("CODE")){
                ChangeLogKind.RELEASE.setLog(service.getStageLogs(), service.insertBeforeClosingTag(log, row));
            }else{
                ChangeLogKind.RELEASE.setLog(service.getStageLogs(), service.insertChangeRow(log, row));

            }
            service.saveController(ChangeLogKind.RELEASE.getLogPath(service.getPaths()), ChangeLogKind.RELEASE.getLog(service.getStageLogs()));
        }
        else if (log == null || !log.contains(shortRow)){
            service.throwBadChangeRowException(row, service.getPaths().getReleaseChangeLog());
        }
        else {
            GeneralMessages.debugMessage("skipping row "+shortRow+" it already exists in the code changelog as this is a modify");
        }
    }

    /**
     * Adds a row to the main change log.
     *
     * @param row The row information to be added.
     */
    protected synchronized void addMainRow(String row) throws ChangeLogServiceException, CreateFileException {
        initLog(ChangeLogKind.MAIN.getKindName());
        refreshLogFromDisk(ChangeLogKind.MAIN);
        saveController(getPaths().getMainChangeLog(), insertMainRow(getStageLogs().getMainCLog(), row));
    }

    /**
     * Creates a custom file in the specified destination root.
     *
     * @param name the name of the file
     * @param level the changelog level (RELEASE, MAIN, STAGE or CODE)
     */
    public synchronized void createCustomFile(String name, String level) throws  ChangeLogServiceException, CreateFileException, ChangeLogRowExistsException {
        String fileName = ProjectFileUtils.sanitizeFileName(ProjectFileUtils.addExtensionIfDoesNotExist(name, ".sql"));
        CustomFileConfig config = getCustomFileConfig(level);
        if (config == null) {
            throw new ChangeLogServiceException(StageMessages.format("INVALID_CUSTOM_FILE_LEVEL", level));
        }
        Path customFile = config.customFileRoot().resolve(fileName);
        Path changeLog = config.changeLog();

        try{
            StageChangelogService.initDirectory(config.customFileRoot());
            if (customFile.toFile().exists()){
                throw new CreateFileException(StageMessages.format("ADD_CUSTOM_FILE_EXISTS", customFile.toString(), customFile));
            }
            Pair<Path, String> chLog = StageHelpers.createFileUsingTemplate(customFile.getParent(), customFile.toFile().getName(), paths.getCustomChangeLogResource().toString());
            String userFile = getUserFile(chLog, changeLog, customFile);
            FileUtils.writeStringToFile(chLog.getKey().toFile(), userFile, StandardCharsets.UTF_8);
            getChangeLogKind(changeLog).insertOrAddRow(getChangeLogRow(changeLog.getParent(), chLog.getKey(), null), this);
        } catch (CreateFileException | IOException e) {
            throw new CreateFileException(StageMessages.format("FAILED_CREATE_CUSTOM_FILE", e.getMessage()));
        }
    }
    private CustomFileConfig getCustomFileConfig(String level) {
        return switch (level.toUpperCase()) {
            case "RELEASE" -> new CustomFileConfig(paths.getCustomReleaseRoot(), paths.getReleaseChangeLog());
            case "MAIN" -> new CustomFileConfig(paths.getCustomMainRoot(), paths.getMainChangeLog());
            case "STAGE" -> new CustomFileConfig(paths.getCustomBranchRoot(), paths.getStageChangeLog());
            case "CODE" -> new CustomFileConfig(paths.getCustomCodeRoot(), paths.getCodeChangeLog());
            default -> null;
        };
    }

    private record CustomFileConfig(Path customFileRoot, Path changeLog) {
    }

    @NonNull
    private String getUserFile(Pair<Path, String> chLog, Path changeLog, Path customFile) {
        String userFile = chLog.getValue();
        String author = "SqlCl";
        userFile = userFile.replace("<name>", author);
        String id = StageHelpers.getGuid();
        userFile = userFile.replace("<id>", id);
        Path logicalRoot = changeLog.equals(paths.getStageChangeLog()) ? paths.getChangeRoot() : changeLog.getParent();
        userFile = userFile.replace("<logical>", logicalRoot.relativize(customFile).toString());
        userFile = userFile.replace("<source>", this.paths.getRoot().relativize(customFile).toString());
        return userFile;
    }

    /**
     * Determines the type of ChangeLogKind based on the given change log path.
     *
     * @param logPath The path of the change log file.
     * @return The corresponding ChangeLogKind.
     */
    public ChangeLogKind getChangeLogKind(Path logPath){
        return stageGeneratedFileOwnershipService.getChangeLogKind(logPath);
    }

    /**
     * Sorts the changelog entries.
     * This method delegates the sorting operation to the controller management service.
     */
    public synchronized void sortChangeLogs() throws ChangeLogServiceException {
        stageControllerManagementService.sortChangeLogs();
    }

    /**
    * Initializes the system and creates all necessary directories and files.
    * This method creates the distribution, environment, source, database source, and utility directories,
    * as well as controller files, utility scripts, installation script, and default properties file.
    *
    * @throws ChangeLogServiceException if there are issues with changelog operations during initialization.
    * @throws CreateFileException if there are issues creating required files or directories.
    */
    public synchronized void initialize() throws ChangeLogServiceException, CreateFileException {
        initialize(ProjectConfig.getCurrentContext());
    }

    public synchronized void initialize(ScriptRunnerContext scriptRunnerContext) throws ChangeLogServiceException, CreateFileException {
        if (paths.getDistRoot() != null) {
            initDirectory(paths.getDistRoot());
        }
        if (paths.getEnvRoot() != null) {
            initDirectory(paths.getEnvRoot());
        }
        if (paths.getSrcRoot() != null) {
            initDirectory(paths.getSrcRoot());
        }
        if (paths.getDbSrcRoot() != null) {
            initDirectory(paths.getDbSrcRoot());
        }
        if (paths.getUtilRoot() != null) {
            initDirectory(paths.getUtilRoot());
        }

        stageControllerManagementService.initializeControllers();
        
        Map<String, String> replacements = buildSchemaReplacements(scriptRunnerContext);
        replacements.put("%CURRENT_VERSION%",SQLclVersion.getSQLclVersion());
        if (!paths.getPreCheckSql().toFile().exists()) {
            StageHelpers.createFileUsingTemplate(paths.getUtilRoot(), paths.getPreCheckSql().getFileName().toString(), paths.getPreCheckSqlResource().toString(),replacements);
        }
        if (!paths.getCompileSql().toFile().exists()) {
            StageHelpers.createFileUsingTemplate(paths.getUtilRoot(), paths.getCompileSql().getFileName().toString(), paths.getCompileSqlResource().toString(),replacements);
        }
        initInstallFile(replacements);
        List<String> schemas = ProjectSettings.getSettingAsList("schemas");
        if (schemas.isEmpty()) {
            StageHelpers.createFileUsingTemplate(paths.getEnvRoot(), paths.getDefaultProperties().toString(), paths.getDefaultPropertiesResource().toString());
            if (paths.getUndefineDefaultPropertiesResource() != null) {
                StageHelpers.createFileUsingTemplate(paths.getEnvRoot(), paths.getUndefineDefaultProperties().toString(), paths.getUndefineDefaultPropertiesResource().toString());
            }
        } else {
            Path defaultProperties = Paths.get(paths.getEnvRoot().toString(), paths.getDefaultProperties().toString());
            if (Files.notExists(defaultProperties)) {
                ProjectFileUtils.createFileWithContent(defaultProperties,ProjectUtils.getDefaultPropertiesFileContent(schemas));
            }
            if (paths.getUndefineDefaultPropertiesResource() != null) {
                ProjectFileUtils.createFileWithContent(Paths.get(paths.getEnvRoot().toString(), paths.getUndefineDefaultProperties().toString()),ProjectUtils.getUndefineDefaultPropertiesFileContent(schemas));
            }
        }
    }

    private void initInstallFile(Map<String,String> replacements) throws CreateFileException {
        if (paths.getInstallSql().toFile().exists()) return;

        String resource=paths.getInstallSqlResource().toString();

        StageHelpers.createFileUsingTemplate(paths.getDistRoot(), paths.getInstallSql().getFileName().toString(), resource,replacements);

    }

    /**
     * Initializes a log based on the provided logType.
     * The work is delegated to the controller management service.
     *
     * @param logType The type of the log to be initialized.
     *
     * @throws ChangeLogServiceException If there is an issue initializing the log.
     */
    synchronized void initLog(String logType) throws ChangeLogServiceException, CreateFileException {
        stageControllerManagementService.initLog(logType);
    }

    private Map<String, String> buildSchemaReplacements(ScriptRunnerContext context) throws CreateFileException {
     List<String> schemas= ProjectSettings.getSettingAsList("schemas");
        Map<String, String> validReplacements = new HashMap<>();
        if(schemas!=null && !schemas.isEmpty()) {
            StringBuilder schemasString = new StringBuilder();
            for(String schema:schemas){
                if(schema!=null && !schema.isEmpty()){
                    schemasString.append(schema.toLowerCase()).append(",");
                }
            }
            try {
                String value = schemasString.substring(0, schemasString.length() - 1);
                String validSchemas = ProjectUtils.checkValidSchemas(value,context);

                //Replace %SCHEMAS% with valid schemas.
                validReplacements.put("%SCHEMAS%", validSchemas);
            } catch (Exception e) {
                throw new CreateFileException(StageMessages.get("INVALID_SCHEMAS"));
            }
        }
    else{
            validReplacements.put("%SCHEMAS%", "");
        }

        return validReplacements;

    }


    /**
     * Saves the changes to the changelog.
     *
     * @param logName The path of the log file.
     * @param rowAction The action to be performed on the row.
     * @throws ChangeLogServiceException If an error occurs while saving the changelog.
     * @throws CreateFileException If an error occurs while creating a file.
     * @throws ChangeLogRowExistsException If the changelog row already exists.
     */
    public void saveChangeLog(Path logName, String logContents, String rowAction) throws ChangeLogServiceException, CreateFileException, ChangeLogRowExistsException {
        if (persistGeneratedFile(logName, logContents)) {
            registerGeneratedChange(logName, rowAction);
        }
    }

    public StageChangelogRegistrationRequest buildGeneratedChangeRequest(Path logName, String rowAction) throws ChangeLogServiceException {
        return stageGeneratedFileOwnershipService.buildRegistrationRequest(logName, rowAction);
    }

    public void registerGeneratedChange(Path logName, String rowAction) throws ChangeLogServiceException, CreateFileException {
        stageGeneratedFileOwnershipService.registerGeneratedChange(logName, rowAction);
    }

    public void registerGeneratedChange(StageChangelogRegistrationRequest request) throws ChangeLogServiceException, CreateFileException {
        stageGeneratedFileOwnershipService.registerGeneratedChange(request);
    }

    public void applyGeneratedChangeRequests(List<StageChangelogRegistrationRequest> requests) throws ChangeLogServiceException, CreateFileException {
        stageGeneratedFileOwnershipService.applyGeneratedChangeRequests(requests);
    }

    public ChangeLogKind getGeneratedArtifactKind(Path logName) throws ChangeLogServiceException {
        return stageGeneratedFileOwnershipService.getGeneratedArtifactKind(logName);
    }

    public boolean persistGeneratedFile(Path logName, String logContents) throws ChangeLogServiceException {
        try {
            if (logName == null){
                throw new ChangeLogServiceException(StageMessages.get("BAD_CHANGELOG_INFO") + "\nNull log");
            }
            else if (logContents == null || logContents.isEmpty()){
                throw new ChangeLogServiceException(StageMessages.get("INVALID_CHANGELOG_DATA"));
            }
            if (!logName.toFile().exists()) {
                FileUtils.writeStringToFile(logName.toFile(), logContents, StandardCharsets.UTF_8);
                GeneralMessages.createFileMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(logName).toString());
                return true;
            } else if (StageHelpers.filesAreDifferent(logName, logContents)) {
                FileUtils.writeStringToFile(logName.toFile(), logContents, StandardCharsets.UTF_8);
                GeneralMessages.updateChangeMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(logName).toString());
                return true;
            }
            return false;
        } catch (IOException e) {
            throw new ChangeLogServiceException(e.getMessage());
        }
    }

    /**
     * Copies a binary generated file into the project.
     *
     * @param logName Destination path inside the project.
     * @param sourceFile Temporary or source file containing the final bytes.
     * @return {@code true} when the destination changed and {@code false} when contents matched already.
     * @throws ChangeLogServiceException When the destination cannot be prepared or updated.
     */
    public boolean persistGeneratedBinaryFile(Path logName, Path sourceFile) throws ChangeLogServiceException {
        try {
            if (logName == null || sourceFile == null) {
                throw new ChangeLogServiceException(StageMessages.get("INVALID_CHANGELOG_DATA"));
            }

            boolean destinationExists = Files.exists(logName);
            if (destinationExists && Files.mismatch(sourceFile, logName) == -1L) {
                return false;
            }

            Path parent = logName.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }

            Files.copy(sourceFile, logName, StandardCopyOption.REPLACE_EXISTING);

            String relativePath = ProjectConfig.getCurrentWorkingProjectRoot().relativize(logName).toString();
            if (destinationExists) {
                GeneralMessages.updateChangeMsg(relativePath);
            } else {
                GeneralMessages.createFileMsg(relativePath);
            }
            return true;
        } catch (IOException e) {
            throw new ChangeLogServiceException("Failed to persist binary file " + logName, logName, e);
        }
    }

    /**
     * Saves a generated file without registering it in a changelog.
     *
     * @param logName the target path
     * @param logContents the file contents
     * @throws ChangeLogServiceException when saving fails
     * @throws CreateFileException when file creation fails
     */
    public void saveGeneratedFile(Path logName, String logContents) throws ChangeLogServiceException, CreateFileException {
        persistGeneratedFile(logName, logContents);
    }

    /**
     * Copies a generated binary file into the project.
     *
     * @param logName destination path inside the project
     * @param sourceFile source or temp file containing the final bytes
     * @throws ChangeLogServiceException when saving fails
     * @throws CreateFileException when destination creation fails
     */
    public void saveGeneratedBinaryFile(Path logName, Path sourceFile) throws ChangeLogServiceException, CreateFileException {
        persistGeneratedBinaryFile(logName, sourceFile);
    }

    /**
     * Saves the given data to a controller log.
     *
     * @param log The path of the controller log.
     * @param data The data to be saved.
     */
    synchronized void saveController(Path log, String data) throws ChangeLogServiceException {
        stageControllerManagementService.saveController(log, data);
    }

    synchronized boolean writeLog(Path log, String sorted) throws CreateFileException {
        return stageControllerManagementService.writeLog(log, sorted);
    }

    Object getChangeLogLock(ChangeLogKind kind) {
        return changeLogLocks.get(kind);
    }

    Object getChangeLogInitializationLock() {
        return changeLogInitializationLock;
    }

    boolean isLogInitialized(ChangeLogKind kind) {
        return kind != null && kind.getLog(getStageLogs()) != null;
    }

    void markChangeLogDirty(ChangeLogKind kind) {
        if (kind != null) {
            dirtyChangeLogs.add(kind);
        }
    }

    boolean isChangeLogDirty(ChangeLogKind kind) {
        return kind != null && dirtyChangeLogs.contains(kind);
    }

    void clearChangeLogDirty(ChangeLogKind kind) {
        if (kind != null) {
            dirtyChangeLogs.remove(kind);
        }
    }

    public String getShortChangelogRow(String rowValue) {
        if (rowValue == null) {
            return null;
        }
        String result = StageHelpers.isSqlStage() ? SQL_ACTION.matcher(rowValue).replaceAll("") : XML_ACTION.matcher(rowValue).replaceAll("");
        return result.trim();
    }

    /**
     * Normalizes row keys for duplicate detection. Both stage and code rows are considered equivalent
     * when they reference the same changelog file, even if their action suffix differs.
     *
     * @param rowValue raw changelog row text (stage or code)
     * @return normalized changelog row key
     */
    String getNormalizedShortChangelogRow(String rowValue) {
        String shortRow = getShortChangelogRow(rowValue);
        if (shortRow == null || shortRow.isEmpty()) {
            return getShortChangelogRow(trimTrailingLineBreaks(rowValue));
        }
        return shortRow;
    }

    /**
     * Throws a ChangeLogServiceException with the appropriate message for a row that is not valid.
     *
     * @param rowValue The row that doesnt match.
     * @param logPath The path of the invalid changelog log.
     */
    private void throwBadChangeRowException(String rowValue, Path logPath) throws ChangeLogServiceException {
            throw new ChangeLogServiceException(StageMessages.format("BAD_CHANGELOG_ROW", rowValue, logPath));
    }


    private void refreshLogFromDisk(ChangeLogKind kind) throws CreateFileException {
        if (kind == null) {
            return;
        }
        Path logPath = kind.getLogPath(getPaths());
        if (!logPath.toFile().exists()) {
            return;
        }
        try {
            kind.setLog(getStageLogs(), FileUtils.readFileToString(logPath.toFile(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CreateFileException(Throwables.getStackTraceAsString(e));
        }
    }

    private String insertBeforeClosingTag(String content, String relRow) {
        if (content == null || content.isEmpty()) return relRow;
        if (content.contains(relRow)) {
            return content;
        }
        Matcher trailingCustomRow = TRAILING_XML_CUSTOM_ROW.matcher(content);
        if (trailingCustomRow.find()) {
            return content.substring(0, trailingCustomRow.start())
                    + trimTrailingLineBreaks(relRow)
                    + "\n"
                    + content.substring(trailingCustomRow.start());
        }
        if (content.contains("</databaseChangeLog>")) {
            return trimTrailingLineBreaks(content).replace(
                    "</databaseChangeLog>",
                    trimTrailingLineBreaks(relRow) + "\n</databaseChangeLog>");
        }else {
            return trimTrailingLineBreaks(content) + "\n" + trimTrailingLineBreaks(relRow);
        }
    }

    private String insertMainRow(String content, String row) {
        if (content == null || content.isEmpty() || content.contains(row) || isApexMainRow(row)) {
            return insertBeforeClosingTag(content, row);
        }
        Matcher matcher = Pattern.compile("(?m)^.*[/\\\\]apex.changelog.xml.*(?:\\R|$)").matcher(content);
        if (!matcher.find()) {
            return insertBeforeClosingTag(content, row);
        }
        String beforeApex = trimTrailingLineBreaks(content.substring(0, matcher.start()));
        String apexAndRemainder = content.substring(matcher.start());
        if (beforeApex.isEmpty()) {
            return trimTrailingLineBreaks(row) + "\n" + apexAndRemainder;
        }
        return beforeApex + "\n" + trimTrailingLineBreaks(row) + "\n" + apexAndRemainder;
    }

    private boolean isApexMainRow(String row) {
        return row != null && Pattern.compile("[/\\\\]apex.changelog.xml").matcher(row).find();
    }

    private String insertBeforeClosingTag(String content, List<String> relRows) {
        if (relRows == null || relRows.isEmpty()) {
            return content;
        }
        StringBuilder batch = new StringBuilder();
        for (String relRow : relRows) {
            if (!batch.isEmpty()) {
                batch.append("\n");
            }
            batch.append(trimTrailingLineBreaks(relRow));
        }
        return insertBeforeClosingTag(content, batch.toString());
    }

    private String insertChangeRow(String content, String relRow) throws ChangeLogServiceException {
        if (content == null || content.isEmpty()) {
            throw new ChangeLogServiceException(StageMessages.get("INVALID_CHANGELOG_DATA"));
        }

        if (content.contains(relRow)) {
            return content;
        }
        if (content.contains("<!--CHANGES-->")) {
            return content.replace("<!--CHANGES-->", trimTrailingLineBreaks(relRow) + "\n<!--CHANGES-->");
        }
        if (content.contains("--CHANGES")) {
            return content.replace("--CHANGES", trimTrailingLineBreaks(relRow) + "\n--CHANGES");
        }
        throw new ChangeLogServiceException(StageMessages.get("INVALID_CHANGELOG_DATA"));
    }

    private String trimTrailingLineBreaks(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        int end = value.length();
        while (end > 0) {
            char ch = value.charAt(end - 1);
            if (ch != '\n' && ch != '\r') {
                break;
            }
            end--;
        }
        return value.substring(0, end);
    }

    /**
     * Checks if a row is present in the specified changelog.
     * This method searches the in-memory content of the changelog for the specified row.
     *
     * @param changeLog the type of the changelog (Main, Release, Stage, Code, Apex or Ords).
     * @param row      the row to search for in the changelog.
     * @return {@code true} if the row is present in the changelog, {@code false} otherwise.
     */
    public synchronized boolean isRowInChangelog(String changeLog, String row) throws ChangeLogServiceException {
        try {
            ChangeLogKind changeLogKind = ChangeLogKind.fromString(changeLog);
            assert changeLogKind != null;
            return changeLogKind.getLog(getStageLogs()).contains(row);
        } catch (Exception e) {
            throw new ChangeLogServiceException(e.getMessage());
        }
    }


    /**
     * Generates a changelog row for the specified root, destination, and action.
     *
     * @param root      The root path.
     * @param dest      The destination path.
     * @param action    The action to perform.
     * @return A formatted changelog row string.
     */
    public static String getChangeLogRow(Path root, Path dest, String action){
        if (StageHelpers.isSqlStage()) {
            if (action == null){
                return "@@" + root.relativize(dest);
            }
            else {
                return "@@" + root.relativize(dest) + " -- action=\"" + StageChangelogService.transformAction(action) + "\" ";
            }
        }
        else {
            if (action == null) {
                return INCLUDE_FILE + root.relativize(dest).toString().replace("\\", "/") + "\" relativeToChangelogFile=\"true\"/>";
            }
            else {
                return INCLUDE_FILE + root.relativize(dest).toString().replace("\\", "/") + "\" relativeToChangelogFile=\"true\"/>" + " <!-- action=\"" + StageChangelogService.transformAction(action) + "\" -->";
            }
        }
    }

    private static String transformAction(String action) {
        if (action == null) {
            return null;
        }
        if (action.equalsIgnoreCase("add")) {
            return "create";
        }
        if (action.equalsIgnoreCase("modify")) {
            return "modify";
        }
        if (action.equalsIgnoreCase("delete")) {
            return "drop";
        }
        return action;
    }

    private static void initDirectory(Path path) throws CreateFileException {
        try {
            if (!path.toFile().exists()) {
                Files.createDirectories(path);
                GeneralMessages.createDirMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(path).toString());
            }
        } catch (IOException e) {
            throw new CreateFileException(e.getMessage());
        }
    }

    public synchronized void partialNextToRelease(String version, String releaseTag, String releaseTagAuthor, List<String> includes, List<String> excludes) throws ChangeLogServiceException, CreateFileException, ReleaseProcessException {
        Path releasePath = getReleasePath(version);
        try {
            if (releasePath.toFile().exists()) {
                throw new ChangeLogServiceException(StageMessages.format("RELEASE_EXISTS", version));
            } else if ((includes == null || includes.isEmpty()) && (excludes == null || excludes.isEmpty())){
                throw new ReleaseProcessException(StageMessages.format("NO_CHANGES_TO_RELEASE"));
            }
            boolean update = releasePath.toFile().exists();
            FileUtils.forceMkdir(releasePath.toFile());
            if (!update){
                GeneralMessages.createDirMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(releasePath).toString());
            }
            initLog(ChangeLogKind.RELEASE.getKindName());
            String releaseLog = getStageLogs().getRelCLog();
            List<String> allIncludes = releaseLog == null ? List.of() : extractIncludeEntries(releaseLog);

            if (allIncludes.isEmpty()) {
                throw new ReleaseProcessException(StageMessages.format("NO_CHANGES_TO_RELEASE"));
            }

            List<String> toRelease = new ArrayList<>();
            List<String> toKeep = new ArrayList<>();

            for (String includeEntry : allIncludes) {
                String changeId = extractChangeFromInclude(includeEntry);
                boolean shouldRelease = false;

                if (includes != null && !includes.isEmpty()) {
                    shouldRelease = includes.stream().anyMatch(it -> it.equalsIgnoreCase(changeId));
                } else if (excludes != null && !excludes.isEmpty()) {
                    shouldRelease = excludes.stream().noneMatch(it -> it.equalsIgnoreCase(changeId));
                }

                if (shouldRelease) {
                    toRelease.add(includeEntry);
                } else {
                    toKeep.add(includeEntry);
                }
            }
            GeneralMessages.verboseMessage(
                    StageMessages.format("TRACK_CHANGES_SIZE", allIncludes.size(), toRelease.size(), toKeep.size())
            );
            Set<String> inc = Set.of();
            Set<String> exc = Set.of();
            if (includes != null){
                inc = includes.stream()
                        .map(String::toLowerCase)
                        .collect(Collectors.toSet());
            }
            if (excludes != null){
                exc = excludes.stream()
                        .map(String::toLowerCase)
                        .collect(Collectors.toSet());
            }
            validateChangesFound(inc, exc, allIncludes);
            if (toRelease.isEmpty()) {
                throw new ReleaseProcessException(StageMessages.format("NO_CHANGES_TO_RELEASE"));
            }

            for (String includeEntry : toRelease) {
                String folderName = extractFolderFromInclude(includeEntry);
                Path sourceDir = getPaths().getNextRoot().resolve(folderName);
                Path targetDir = Path.of(releasePath.toString(), folderName);
                if (Files.exists(sourceDir) && !Files.exists(targetDir)) {
                    FileUtils.moveDirectory(sourceDir.toFile(), targetDir.toFile());

                    GeneralMessages.moveFolderMsg(
                            getPaths().getRoot().relativize(sourceDir).toString(),
                            getPaths().getRoot().relativize(targetDir).toString()
                    );
                }
            }
            String oldReleaseChangelog = buildChangelog(toKeep, null, null);
            saveController(getPaths().getReleaseChangeLog(), oldReleaseChangelog);
            String releaseChangelog = buildChangelog(toRelease, releaseTag, releaseTagAuthor);
            Path releaseLogPath = paths.getReleaseRoot().resolve(version).resolve(paths.getReleaseChangeLog().getFileName());
            writeLog(releaseLogPath, releaseChangelog);
            ChangeLogKind.MAIN.insertOrAddRow(getReleaseRow(version), this);
        } catch (IOException e) {
            throw new CreateFileException(e.getMessage());
        } catch (ChangeLogRowExistsException e) {
            throw new ChangeLogServiceException(e);
        }
    }

    private String buildChangelog(List<String> includeEntries, String releaseTag, String releaseTagAuthor) throws IOException {
        String template = ProjectFileUtils.getResourcesFileContent(paths.getReleaseChangeLogResource());

        StringBuilder includes = new StringBuilder();
        for (String entry : includeEntries) {
            includes.append(entry).append("\n");
        }

        String entries = includes.toString().trim();
        String changelog;

        if (template.contains("<!--CHANGES-->") && template.contains("--CHANGES")) {
            String resolved = template.replace("<!--CHANGES-->", entries);
            changelog = resolved.replace("--CHANGES", entries);
        } else if (template.contains("<!--CHANGES-->") && !entries.isEmpty()) {
            changelog = template.replace("<!--CHANGES-->", entries);
        } else if (template.contains("--CHANGES") && !entries.isEmpty()) {
            changelog = template.replace("--CHANGES", entries);
        } else if (entries.isEmpty()) {
            changelog = template;
        } else {
            changelog = template + System.lineSeparator() + entries;
        }

        return appendTagDatabaseChangeSet(changelog, releaseTag, releaseTagAuthor);
    }

    private String extractFolderFromInclude(String includeEntry) {
        Pattern pattern = Pattern.compile("file=\"(changes/[^/]+)/");
        Matcher matcher = pattern.matcher(includeEntry);
        if (matcher.find()) {
            return  matcher.group(1);
        }
        return "";
    }

    private void validateChangesFound(Set<String> includes, Set<String> excludes, List<String> allIncludes) throws ReleaseProcessException {

        Set<String> foundChanges = allIncludes.stream()
                .map(this::extractChangeFromInclude)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());

        Set<String> requestedChanges = !includes.isEmpty() ? includes : excludes;

        Set<String> notFound = new HashSet<>(requestedChanges);
        notFound.removeAll(foundChanges);

        if (!notFound.isEmpty()) {
            throw new ReleaseProcessException(StageMessages.format("CHANGES_NOT_FOUND", String.join(", ", notFound)));
        }
    }

    private String extractChangeFromInclude(String includeEntry) {
        Pattern pattern = Pattern.compile("file=\"changes/([^/]+)/");
        Matcher matcher = pattern.matcher(includeEntry);
        if (matcher.find()) {
            return matcher.group(1).toLowerCase();
        }
        return "";
    }

    private List<String> extractIncludeEntries(String changelogContent) {
        List<String> includes = new ArrayList<>();
        Pattern pattern = Pattern.compile("<include\\s+file=\"[^\"]+\"\\s+relativeToChangelogFile=\"true\"\\s*/>");
        Matcher matcher = pattern.matcher(changelogContent);

        while (matcher.find()) {
            includes.add(matcher.group());
        }

        return includes;
    }

    /**
     * Promotes the NEXT release to the specified version.
     * The files that belong to the specified next version are moved to the new released version.
     * The specified NEXT is removed from the Main Changelog and the specified released version is added.
     *
     * @param version This is the version that the NEXT release will be promoted to, e.g 1.1.0.
     * @throws ChangeLogServiceException if the release already exists or the main changelog cannot be saved
     * @throws CreateFileException if the release files cannot be moved or updated
     */
    public synchronized void promoteNextToRelease(String version, String releaseTag, String releaseTagAuthor) throws ChangeLogServiceException, CreateFileException {
        try {
            Path releasePath = getReleasePath(version);

            if (releasePath.toFile().exists()) {
                throw new ChangeLogServiceException(StageMessages.format("RELEASE_EXISTS", version));
            }

            //Move files from next to release.
            FileUtils.moveDirectory(getPaths().getNextRoot().toFile(), releasePath.toFile());
            GeneralMessages.moveFolderMsg(getPaths().getRoot().relativize(getPaths().getNextRoot()).toString(),getPaths().getRoot().relativize(releasePath).toString());
            String currRow = getReleaseRow("next");
            String relRow = getReleaseRow(version);
            //Replace the next row with the release row in the main log
            getStageLogs().setMainCLog(getStageLogs().getMainCLog().replace(currRow, relRow));
            //overwrite main log
            saveController(getPaths().getMainChangeLog(), getStageLogs().getMainCLog());
            appendTagToVersionedReleaseLog(releasePath, releaseTag, releaseTagAuthor);
        } catch (IOException e) {
            throw new CreateFileException(Throwables.getStackTraceAsString(e));
        }
    }

    private void appendTagToVersionedReleaseLog(Path releasePath, String releaseTag, String releaseTagAuthor) throws IOException {
        if (releaseTag == null || releaseTag.isBlank()) {
            return;
        }
        Path versionedReleaseLog = releasePath.resolve(paths.getReleaseChangeLog().getFileName());
        if (!Files.exists(versionedReleaseLog)) {
            return;
        }

        String changelog = Files.readString(versionedReleaseLog, StandardCharsets.UTF_8);
        String updated = appendTagDatabaseChangeSet(changelog, releaseTag, releaseTagAuthor);
        if (!updated.equals(changelog)) {
            Files.writeString(versionedReleaseLog, updated, StandardCharsets.UTF_8);
        }
    }

    private String appendTagDatabaseChangeSet(String changelog, String releaseTag, String releaseTagAuthor) {
        if (releaseTag == null || releaseTag.isBlank()) {
            return changelog;
        }
        if (releaseTagAuthor == null || releaseTagAuthor.isBlank()){
            throw new IllegalArgumentException(ReleaseMessages.get("RELEASE_TAG_AUTHOR_REQUIRED_ERROR"));
        }
        if (changelog.contains("<tagDatabase tag=\"" + releaseTag + "\"/>")) {
            return changelog;
        }

        String escapedTag = escapeXmlAttribute(releaseTag);
        String escapedAuthor = escapeXmlAttribute(releaseTagAuthor);
        String tagChangeSet = "<changeSet id=\"release-" + escapedTag + "\" author=\"" + escapedAuthor + "\">"
                + System.lineSeparator()
                + "<tagDatabase tag=\"" + escapedTag + "\"/>"
                + System.lineSeparator()
                + "</changeSet>";

        int closingTagIndex = changelog.lastIndexOf("</databaseChangeLog>");
        if (closingTagIndex < 0) {
            return changelog + System.lineSeparator() + tagChangeSet;
        }

        String beforeClosing = changelog.substring(0, closingTagIndex).stripTrailing();
        String afterClosing = changelog.substring(closingTagIndex);
        return beforeClosing + System.lineSeparator()
                + tagChangeSet + System.lineSeparator()
                + afterClosing;
    }


    private String escapeXmlAttribute(String value) {
        return value
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&apos;");
    }

    /**
     * Generates a release row for the changelog.
     *
     * @param version The version of the release.
     * @return The generated release row.
     */
    private String getReleaseRow(String version){
        String extension=StageHelpers.isSqlStage()?"sql":"xml";
        return "<include file=\"" + version + "/" + "release.changelog."+extension+"\" relativeToChangelogFile=\"true\"/>";
    }

    /**
     * Gets the path of the release with the specified version.
     *
     * @param version The version of the release.
     * @return The path of the release.
     */
    private Path getReleasePath(String version){
        return Paths.get(getPaths().getReleaseRoot().toString(), version);
    }

    void setNoReSort(boolean noReSort) {
        this.noReSort = noReSort;
    }

    boolean isNoReSort() {
        return noReSort;
    }

    Connection getSortConnection() {
        return sortConnection;
    }

    BorrowedSortConnection borrowSortConnection() throws ChangeLogServiceException {
        return sortConnectionBorrower.borrowConnection();
    }

    boolean supportsClonedSortConnections() {
        return sortConnectionBorrower.supportsClonedConnections();
    }

    @FunctionalInterface
    public interface SortConnectionBorrower {
        Connection get() throws ChangeLogServiceException;

        default BorrowedSortConnection borrowConnection() throws ChangeLogServiceException {
            return new BorrowedSortConnection(get(), false);
        }

        default boolean supportsClonedConnections() {
            return false;
        }
    }

    /**
     * Connection borrowed for sort verification.
     * <p>
     * When {@link #closeOnExit} is <code>true</code>, {@link #close()} will
     * close the underlying connection because it was created specifically for
     * this borrow.
     * Otherwise callers must treat the connection as externally owned and
     * should not close it directly.
     */
    public static final class BorrowedSortConnection implements AutoCloseable {
        private final Connection connection;
        private final boolean closeOnExit;

        public BorrowedSortConnection(Connection connection, boolean closeOnExit) {
            this.connection = connection;
            this.closeOnExit = closeOnExit;
        }

        public Connection connection() {
            return connection;
        }

        @Override
        public void close() throws SQLException {
            if (closeOnExit && connection != null) {
                connection.close();
            }
        }
    }

    @Generated
    protected StagePaths getPaths() {
        return paths;
    }

    @Generated
    public StageChangelogState getStageLogs() {
        return stageLogs;
    }

    public enum ChangeLogKind {
        MAIN(StagePaths::getMainChangeLog, StagePaths::getMainChangeLogResource, StageChangelogState::setMainCLog, StageChangelogState::getMainCLog) { },
        RELEASE(StagePaths::getReleaseChangeLog, StagePaths::getReleaseChangeLogResource, StageChangelogState::setRelCLog, StageChangelogState::getRelCLog, true) { },
        STAGE(StagePaths::getStageChangeLog, StagePaths::getStageChangeLogResource, StageChangelogState::setStageCLog, StageChangelogState::getStageCLog, true) { },
        CODE(StagePaths::getCodeChangeLog, StagePaths::getCodeChangeLogResource, StageChangelogState::setCodeCLog, StageChangelogState::getCodeCLog, true) { },
        APEX(StagePaths::getApexChangeLog, StagePaths::getApexChangeLogResource, StageChangelogState::setApexCLog, StageChangelogState::getApexCLog, true) { },
        ORDS(StagePaths::getOrdsChangeLog, StagePaths::getOrdsChangeLogResource, StageChangelogState::setOrdsCLog, StageChangelogState::getOrdsCLog, true) { };

        public static final String SKIPPING_ROW = "skipping row ";
        public static final String IT_ALREADY_EXISTS_IN_THE_CODE_CHANGELOG_AS_THIS_IS_A_MODIFY = " it already exists in the code changelog as this is a modify";
        final Function<StagePaths,Path>logGetter;
        private final Function<StagePaths,Path> resourceGetter;
        private final BiConsumer<StageChangelogState,String> setter;
        private final Function<StageChangelogState,String> getter;
        private final boolean needsPostCreate;

        public void insertOrAddRow(String row, StageChangelogService service) throws ChangeLogServiceException, CreateFileException, ChangeLogRowExistsException {
            insertOrAddRows(List.of(row), service, true, false);
        }

        public void insertOrAddRowInMemory(String row, StageChangelogService service) throws ChangeLogServiceException, CreateFileException {
            try {
                insertOrAddRows(List.of(row), service, false, true);
            } catch (ChangeLogRowExistsException e) {
                throw new ChangeLogServiceException(e);
            }
        }

        public void insertOrAddRowsInMemory(List<String> rows, StageChangelogService service) throws ChangeLogServiceException, CreateFileException {
            try {
                insertOrAddRows(rows, service, false, true);
            } catch (ChangeLogRowExistsException e) {
                throw new ChangeLogServiceException(e);
            }
        }

        private void insertOrAddRows(List<String> rows, StageChangelogService service, boolean saveImmediately, boolean skipDuplicateRows) throws ChangeLogServiceException, CreateFileException, ChangeLogRowExistsException {
            service.initLog(getKindName());
            String log = getLog(service.getStageLogs());
            if (log == null) {
                if (rows == null || rows.isEmpty()) {
                    return;
                }
                service.throwBadChangeRowException(rows.get(0), getLogPath(service.getPaths()));
            }

            List<String> rowsToInsert = new ArrayList<>();
            Set<String> acceptedShortRows = new HashSet<>();
            for (String row : rows) {
                String shortRow = service.getNormalizedShortChangelogRow(row);
                boolean alreadyPresent = log.contains(shortRow) || acceptedShortRows.contains(shortRow);
                if (!alreadyPresent) {
                    rowsToInsert.add(row);
                    acceptedShortRows.add(shortRow);
                } else if (skipDuplicateRows) {
                    GeneralMessages.debugMessage("Duplicate row skipped in " + getKindName() + " changelog. Skipped row was: \n" + row);
                } else if (shouldSkipDuplicateRow(shortRow, log)) {
                    continue;
                } else {
                    throw new ChangeLogRowExistsException(row, getLogPath(service.getPaths()));
                }
            }
            if (rowsToInsert.isEmpty()) {
                return;
            }
            setLog(service.getStageLogs(), service.insertBeforeClosingTag(log, rowsToInsert));
            if (saveImmediately) {
                GeneralMessages.updateChangeMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(getLogPath(service.getPaths())).toString());
                saveLog(getLog(service.getStageLogs()), getLogPath(service.getPaths()));
            } else {
                service.markChangeLogDirty(this);
            }
        }

        private boolean shouldSkipDuplicateRow(String shortRow, String log) {
            if (StageHelpers.isReleaseIsolation() && this.name().equals("CODE")) {
                GeneralMessages.debugMessage(
                        SKIPPING_ROW + shortRow + IT_ALREADY_EXISTS_IN_THE_CODE_CHANGELOG_AS_THIS_IS_A_MODIFY);
                return true;
            }
            if (this.name().equals("APEX") && log != null && log.contains(shortRow)) {
                GeneralMessages.debugMessage(
                        SKIPPING_ROW + shortRow + IT_ALREADY_EXISTS_IN_THE_CODE_CHANGELOG_AS_THIS_IS_A_MODIFY);
                return true;
            }
            return false;
        }

        ChangeLogKind(Function<StagePaths, Path> logGetter, Function<StagePaths, Path> resourceGetter, BiConsumer<StageChangelogState,String> setter, Function<StageChangelogState,String> getter) {
            this(logGetter, resourceGetter, setter, getter, false);
        }

        ChangeLogKind(Function<StagePaths, Path> logGetter, Function<StagePaths, Path> resourceGetter, BiConsumer<StageChangelogState,String> setter, Function<StageChangelogState,String> getter, boolean needsPostCreate) {
            this.logGetter = logGetter;
            this.resourceGetter = resourceGetter;
            this.setter = setter;
            this.getter = getter;
            this.needsPostCreate = needsPostCreate;
        }

        protected static ChangeLogKind fromString(String kind) {
            return switch (kind.toUpperCase()) {
                case "MAIN" -> MAIN;
                case "RELEASE" -> RELEASE;
                case "STAGE" -> STAGE;
                case "CODE" -> CODE;
                case "APEX" -> APEX;
                case "ORDS" -> ORDS;
                default -> null;
            };
        }

        Path getLogRoot(StagePaths stagePaths) {
            return logGetter.apply(stagePaths).getParent();
        }
        String getLogName(StagePaths stagePaths) {
            return logGetter.apply(stagePaths).getFileName().toString();
        }
        String getKindName(){
            return this.name();
        }
        public Path getLogPath(StagePaths stagePaths) {
            return logGetter.apply(stagePaths);
        }
        String getCreateResource(StagePaths stagePaths) {
            return resourceGetter.apply(stagePaths).toString();
        }
        void setLog(StageChangelogState state, String value) {
            setter.accept(state, value);
        }
        public String getLog(StageChangelogState state) {
            return getter.apply(state);
        }
        boolean needsPostCreate() {
            return needsPostCreate;
        }

        void saveLog(String log, Path logPath) throws CreateFileException {
            try {
                FileUtils.writeStringToFile(logPath.toFile(), log, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new CreateFileException(StageMessages.format("FAILED_TO_WRITE_CHANGELOG", e.getMessage()));
            }
        }
    }
}
