package oracle.dbtools.extension.project.commands.stage;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import oracle.dbtools.extension.project.commands.export.DbmsMetadata;
import oracle.dbtools.extension.project.commands.stage.services.StageEntryDescriptor;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;
import oracle.dbtools.extension.project.core.utils.Format;
import oracle.dbtools.extension.project.core.utils.GitUtils;
import oracle.dbtools.extension.project.core.utils.ProjectFileUtils;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.extension.project.core.utils.XMLFormatter;
import oracle.dbtools.util.Pair;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jgit.api.Git;

/**
 * Static helpers for staging. Most results depend on the current project settings, project root
 * and git repository, so the same call can give different answers when the context changes.
 */
public class StageHelpers {

    // Regex of characters not allowed in file names
    private static final String ILLEGAL_CHARACTERS = "[/\\\\?%*:|\"<>.$\']";
    /**
     * Used by getGuid. It starts at zero, so the first call returns the current time in
     * milliseconds.
     */
    private static final AtomicLong GUID_SEQUENCE = new AtomicLong();

    // Constants
    public static final String ADD = "ADD";
    public static final String MODIFY = "MODIFY";
    public static final String DELETE = "DELETE";
    /*
     * MAGIC strings
     */
    public static final String CHANGESET_STRIP_COMMENTS_FALSE = "-- changeset.*stripComments:false";
    /**
     * Used as a prefix with indexOf and contains. This differs from SQLCL_SNAPSHOT, which requires
     * a trailing space.
     */
    public static final String SNAPSHOT = "-- sqlcl_snapshot";
    public static final String LIQUIBASE_FORMATTED_SQL = "-- liquibase formatted sql";
    public static final String CHANGESET = "-- changeset ";
    public static final String STRIP_COMMENTS = " stripComments:false ";
    public static final String LOGICAL_FILE_PATH = " logicalFilePath:";
    public static final String SQLCL_SNAPSHOT = "-- sqlcl_snapshot ";
    public static final String ENDXML = "<!--CHANGES-->";
    public static final String ENDSQL = "--CHANGES";
    public static final String SCHEMAS = "%SCHEMAS%";
    public static final String CURRENT_VERSION = "%CURRENT_VERSION%";
    public static final String APEX = "APEX";
    public static final String ORDS = "ORDS";

    public static final String EMIT_SCHEMA = "export.setTransform.emitSchema";
    public static final String TABLESPACE = "export.setTransform.tablespace";
    public static final String SEGMENT_ATTRIBUTES = "export.setTransform.segmentAttributes";
    public static final String STORAGE = "export.setTransform.storage";
    public static final String REF_CONSTRAINTS = "export.setTransform.refConstraints";
    public static final String CONSTRAINTS_AS_ALTERS = "export.setTransform.constraintsAsAlters";
    public static final String CONSTRAINTS = "export.setTransform.constraints";

    public static final String DATABASE_CHANGE_LOG = "</databaseChangeLog>";

    private StageHelpers() {
        // this is a utility class
    }

    // List of soft object types used in the application
    public static final List<String> SoftObjects = List.of(
        "CONTEXT",
        "DIRECTORY",
        "FUNCTION",
        "MLE_MODULE",
        "ORDS_MODULE",
        "ORDS_SCHEMA",
        "PACKAGE_SPEC",
        "PACKAGE_BODY",
        "ROLE",
        "PROCEDURE",
        "TRIGGER",
        "TYPE_SPEC",
        "TYPE_BODY",
        "VIEW",
        "COMMENT",
        "TABLESPACE_QUOTA",
        "OBJECT_GRANT",
        "OPERATOR"
    );

    // Static utility methods
    public static Path getDestPath(String objPath, String schema, String type, String fileName) {
        // Every part except objPath is lower-cased. For example, schema "HR", type "VIEW" and file
        // "EMP_V.sql" resolve to objPath/hr/<plural of VIEW, lower-cased>/emp_v.sql.
        return Paths.get(objPath,  schema.toLowerCase(), ObjectTypes.plural(type).toLowerCase(), fileName.toLowerCase());
    }
    
    public static void debugMessageWithPrettySxmlFormat(String branchSxml, String masterSxml, String alterDdl) {
        try {
          boolean ignoreDeclaration = true;
          // The argument order must match the placeholders of CAN_NOT_GET_ALTER_DDL_DBEUG: branch
          // SXML, master SXML, then the DDL. The key keeps its existing spelling because it must
          // match the bundle.
          GeneralMessages.debugMessage(StageMessages.format("CAN_NOT_GET_ALTER_DDL_DBEUG", 
            XMLFormatter.prettyFormat(branchSxml, "UTF-8", true), 
            XMLFormatter.prettyFormat(masterSxml, "UTF-8", true), 
            alterDdl));
        } catch (Exception e1) {
          // A failure to pretty-print or log is only reported at debug level and is never rethrown
          // to the caller.
          GeneralMessages.debugException(e1);
        } 
      }


    /**
     * Sanitizes a filename by replacing illegal characters with underscores.
     * Does not allow null filenames.
     * @param fileName The filename to sanitize
     * @return The sanitized filename
     */
    public static String sanitizeFileName(String fileName) {
        if (fileName == null) {
            throw new IllegalArgumentException("File name cannot be null");
        }
        // Each illegal character is replaced on its own, so "a.b/c" becomes "a_b_c". The dot is in
        // the set, so extensions must be added after sanitizing.
        return fileName.replaceAll(ILLEGAL_CHARACTERS, "_");
    }

    /**
     * Gets the connection for the current context.
     * @return The database connection
     * @throws ChangelogGenerationException if the connection is bad
     */
    public static Connection getConnection() throws ChangelogGenerationException {
      // Null is turned into an exception here, so callers never receive a null connection.
      Connection conn = ProjectUtils.getConnection(ProjectConfig.getCurrentContext(), false);
      if (conn == null)
        throw new ChangelogGenerationException(StageMessages.getString("BAD_CONNECTION"));
      return conn;
    }

    /**
     * Applies SQL formatting to the given statement if necessary.
     * @param statement The SQL statement to format
     * @param objectType The type of the DB object as text
     * @return The formatted SQL statement
     */
    public static String applyFormatting(String statement, String objectType) {
      // Data-load scripts are returned unchanged.
      if ("TABLES_DML".equals(objectType)) {
        return statement;
      }
      // Statements over one million characters skip the formatter and are returned as they are.
      if (1000000 < statement.length()) {
        return statement;
      }
      return Format.format(statement);
    }

    /**
     * Gets the appropriate change end marker based on the stage type.
     * @return The change end marker string
     */
    public static String getChangeEnd() {
      if (isSqlStage()) {
        return ENDSQL;
      }
      return ENDXML;
    }

    /**
     * Cleans input by removing trailing newlines.
     * @param input The input string to clean
     * @return The cleaned string
     */
    public static String cleanInput(String input) {
      // Null and empty strings are returned as they are.
      if (input == null || input.isEmpty()) {
        return input;
      }
      String cleaned = input;
      int removed = 0;
      
      // Remove up to 3 trailing newlines
      for (int i = 0; i < 3; i++) {
        // The loop removes at most three trailing newlines. Any further newlines beyond three are
        // kept.
        if (cleaned.endsWith("\n")) {
          cleaned = cleaned.substring(0, cleaned.length() - 1);
          removed++;
        }
      }
      
      // Only return cleaned version if we removed exactly 3 newlines
      if (removed == 3) {
        return cleaned;
      }
      return input;
    }

    /**
     * Removes SQLcl snapshot comments and their JSON content from the input string.
     * @param raw The raw input string
     * @return The trimmed string without snapshot comments
     */
    public static String trimSnapshot(String raw) {
      // Input that has no snapshot marker, including null, is returned as the same reference.
      if ((raw == null) || (!raw.contains(SQLCL_SNAPSHOT)) ){
        return raw;
      }
      StringBuilder cleaned = new StringBuilder();
      int index = 0;

      while (index < raw.length()) {
        int snapshotStart = raw.indexOf(SQLCL_SNAPSHOT, index);
        if (snapshotStart == -1) {
          cleaned.append(raw.substring(index));
          break;
        }

        // The text before each marker is trimmed and followed by a blank line. Whitespace inside
        // the kept text is lost only at these joins.
        cleaned.append(raw.substring(index, snapshotStart).trim()).append("\n\n");

        // The search is not limited to the marker's own line. A later '{' anywhere in the rest of
        // the text is taken as the start of the JSON.
        int jsonStart = raw.indexOf("{", snapshotStart);
        if (jsonStart == -1) {
          // If no JSON follows, only the marker text is dropped and scanning continues after it.
          index = snapshotStart + SQLCL_SNAPSHOT.length();
          continue;
        }

        int braceCount = 0;
        boolean started = false;
        int i = jsonStart;
        // This counts braces only and does not handle strings. A '{' or '}' inside a JSON string
        // value would shift the detected end.
        for (; i < raw.length(); i++) {
          char c = raw.charAt(i);
          if (c == '{') {
            braceCount++;
            started = true;
          } else if (c == '}') {
            braceCount--;
            if (started && braceCount == 0) {
              i++;  // Move past the closing brace
              break;
            }
          }
        }

        // An unbalanced object runs i to the end of the input, which ends the outer loop and drops
        // the rest of the text.
        index = i;
      }

      return cleaned.toString().trim();
    }

    public static String getSha1fromString(String data) throws StageProcessException {
      String ddl;   
      // Only the DDL before the first snapshot marker is hashed, so changes to the snapshot
      // metadata do not change the hash.
      if (data != null && data.contains(StageHelpers.SNAPSHOT)) {
        ddl = data.substring(0, data.indexOf(StageHelpers.SNAPSHOT));
        // cleanInput strips the three newlines that separate the DDL from the marker. With any
        // other number of trailing newlines the text is hashed as it is.
        ddl = cleanInput(ddl);
      } else {
        if (data == null) {
            throw new StageProcessException("Unable to generate SHA-1 from null data string");
        }
        ddl = data;
      }
      
      try {
        return DbmsMetadata.generateHash(ddl);
      } catch (Exception e) {
        // The whole stack trace becomes the exception message.
        throw new StageProcessException(Throwables.getStackTraceAsString(e));
      }
    }

    public static String getGuid() {
      // The result is strictly increasing and never lower than the current time in milliseconds.
      // Calls within the same millisecond, or after the clock steps back, get previous + 1, so
      // values stay unique within this JVM.
      long nextGuid = GUID_SEQUENCE.updateAndGet(previousGuid ->
                      Math.max(previousGuid + 1, System.currentTimeMillis()));

      return String.valueOf(nextGuid);
    }

    /**
     * Checks if this is a SQL stage.
     * @return true if this is a SQL stage, false otherwise
     */
    public static boolean isSqlStage() {
        // No warning is printed here for an unknown format, which is then treated as Liquibase.
        return isSqlStage(false);
    }

    public static boolean isReleaseIsolation() {
        String isolation = ProjectSettings.getSettingAsString("stage.softObjectIsolation" );
        // Only the exact, case-sensitive value "release" turns release isolation on.
        if (isolation != null && isolation.equals("release")) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the install file is correct for the given stage format.
     * @param string The content of the install file
     * @param stageFormat The stage format (SQL or LIQUIBASE)
     * @return true if the install file is correct, false otherwise
     * @throws CreateFileException if the stage format is invalid
     */
    public static boolean isCorrectInstallFile(String string, String stageFormat) throws CreateFileException {
      // An empty or missing install file counts as correct.
      if (string == null || string.isEmpty()) {
        return true;
      }
      boolean found = false;
      if ("LIQUIBASE".equalsIgnoreCase(stageFormat)) {
        // find() looks for the pattern anywhere in the text, so a matching command on any line is
        // accepted.
        var regex = "(?:lb|liquibase).*?-changelog-file\\s+releases/main\\.changelog\\.xml.*";
        var pattern = Pattern.compile(regex);
        var matcher = pattern.matcher(string);
        found = matcher.find();
      } else if ("SQL".equalsIgnoreCase(stageFormat)) {
        var regex = Pattern.quote("@releases/main.changelog.sql");
        var pattern = Pattern.compile(regex);
        var matcher = pattern.matcher(string);
        found = matcher.find();
      } else {
        // The message reports the current setting rather than the stageFormat argument.
        throw new CreateFileException(StageMessages.format("INVALID_STAGE_FORMAT", ProjectSettings.getSettingAsString("stage.generatedFormat")));
      }
      return found;
    }

    /**
     * Checks if this is a SQL stage, optionally outputting a message about the setting.
     * @param withOutput Whether to output a message about the setting
     * @return true if this is a SQL stage, false otherwise
     */
    public static boolean isSqlStage(boolean withOutput) {
      // If the setting is null, this throws a NullPointerException. The comparisons ignore case.
      String genModel = ProjectSettings.getSettingAsString("stage.generatedFormat");

      if (genModel.equalsIgnoreCase("LIQUIBASE")) {
        return false;
      } else if (genModel.equalsIgnoreCase("SQL")) {
        return true;
      } else {
        if (withOutput) {
          GeneralMessages.warnMessage(ConsoleColors.YELLOW, StageMessages.format("INVALID_OUTPUT_TYPE", genModel, "stage.generatedFormat"));
        }
        // Any value that is neither SQL nor LIQUIBASE falls back to Liquibase.
        return false;
      }
    }

    /**
     * Gets the name of the GIT branch.
     * @return The GIT branch name
     * @throws IOException if an I/O error occurs
     * @throws InterruptedException if the operation is interrupted
     * @throws StageProcessException if GIT is not found
     */
    public static String getGitBranch() throws IOException, InterruptedException, StageProcessException {
      // The repository is searched from the working project root. try-with-resources closes the
      // Git handle, so only plain values may be returned.
      try (Git git = GitUtils.findGitRepo(ProjectConfig.getCurrentWorkingProjectRoot().toFile())) {
        if (git == null) {
            throw new StageProcessException(StageMessages.get("GIT_NOT_FOUND"));
        }
        return git.getRepository().getBranch();
      }
    }

    /**
     * Checks if two files are different based on their content.
     * @param dest The destination file path
     * @param content The content to compare with
     * @return true if the files are different, false otherwise
     * @throws IOException if an I/O error occurs
     */
    public static boolean filesAreDifferent(Path dest, String content) throws IOException {

      Objects.requireNonNull(dest, "dest");
      Objects.requireNonNull(content, "content");

      if (!dest.toFile().exists()) {
        return true;
      }

      var destin = FileUtils.readFileToString(dest.toFile(), StandardCharsets.UTF_8);

      // we don't want either file to contain """-- changeset.*stripComments:false"""
      destin = destin.replaceAll(StageHelpers.CHANGESET_STRIP_COMMENTS_FALSE, "");
      // Content is compared by String.hashCode only. Two different texts with the same hash would
      // be reported as equal.
      var checksum = destin.hashCode();

      // The changeset flag is removed from both sides, so a file that differs only in that line is
      // not reported as changed.
      content = content.replaceAll(StageHelpers.CHANGESET_STRIP_COMMENTS_FALSE, "");
      var checksum2 = content.hashCode();

      return (checksum != checksum2);
    }

    /**
     * Checks if two files are different based on their content.
     * @param src The source file path
     * @param dest The destination file path
     * @return true if the files are different, false otherwise
     * @throws IOException if an I/O error occurs
     */
    public static boolean filesAreDifferent(Path src, Path dest) throws IOException {

      Objects.requireNonNull(src, "src");
      Objects.requireNonNull(dest, "dest");

      // A missing destination always counts as different and the source is not read. A missing
      // source makes the read throw IOException.
      if (!dest.toFile().exists()) {
        return true;
      }

      var source = FileUtils.readFileToString(src.toFile(), StandardCharsets.UTF_8);
      // we don't want either file to contain """-- changeset.*stripComments:false"""
      source = source.replaceAll(StageHelpers.CHANGESET_STRIP_COMMENTS_FALSE, "");

      var destin = FileUtils.readFileToString(dest.toFile(), StandardCharsets.UTF_8);
      destin = destin.replaceAll(StageHelpers.CHANGESET_STRIP_COMMENTS_FALSE, "");

      var checksum = source.hashCode();
      var checksum2 = destin.hashCode();

      return (checksum != checksum2);
    }

    /**
     * Gets the root path of the GIT repository.
     * @return The GIT root path
     * @throws IOException if an I/O error occurs
     * @throws InterruptedException if the operation is interrupted
     * @throws StageProcessException if GIT is not found
     */
    public static Path getGitRootPath() throws IOException, InterruptedException, StageProcessException {

      try (Git git = GitUtils.findGitRepo(ProjectConfig.getCurrentWorkingProjectRoot().toFile())) {
        if (git == null) {
            throw new StageProcessException(StageMessages.get("GIT_NOT_FOUND"));
        }
          // the repository directory is the .git folder; its parent is the working tree root
        return git.getRepository().getDirectory().toPath().getParent();
      }
    }

    /**
     * Returns the new path of the diff entry, or the old path for a deletion.
     */
    public static Path getSrcFilePath(StageEntryDescriptor entry) throws StageProcessException {
      try {
        Path gitRootPath = getGitRootPath();
        // The paths from the diff are relative to the git root and are resolved to absolute paths
        // here.
        Path oldAbsolutePath = gitRootPath.resolve(entry.diffEntry().getOldPath());
        Path newAbsolutePath = gitRootPath.resolve(entry.diffEntry().getNewPath());

        // we're working with a list of paths relative to the git rootPath
        // but the rest of the tool wants to work with absolute paths relative to the project root.
        // so we have to convert from one to the other.
        if (!newAbsolutePath.toString().equals("/dev/null")) {
          // The path is already absolute, so resolving it against the project root leaves it as it
          // is.
          return Paths.get(ProjectConfig.getCurrentWorkingProjectRoot().resolve(newAbsolutePath).toString());
        }
        
        if (oldAbsolutePath.toString().equals("/dev/null")) {
          // The exception carries the message key itself, not the localized text.
          throw new StageProcessException("BAD_SOURCE_PATH");
          
        }
        return Paths.get(ProjectConfig.getCurrentWorkingProjectRoot().resolve(oldAbsolutePath).toString());
      } catch (InterruptedException ie) {
        // The interrupt flag is restored before the exception is wrapped.
        Thread.currentThread().interrupt();
        throw new StageProcessException(ie.getMessage());
      } catch (Exception e) {
        // Only the message is kept; the original exception and its stack trace are dropped.
        throw new StageProcessException(e.getMessage());
      }
    }

    /**
     * Creates or retrieves a file using the provided template.
     * 
     * @param directory Directory path
     * @param fileName File name
     * @param template Template path
     * @return Pair containing file path and content
     * @throws CreateFileException if file creation fails
     */
    public static Pair<Path, String> createFileUsingTemplate(Path directory, String fileName, String template) throws CreateFileException {
      return createFileUsingTemplate(directory, fileName, template, null);
    }

    public static String notNull(String s) {
      // Null becomes the empty string; any other value is returned unchanged.
      return s == null ? "" : s;
    }

    /**
     * Creates or retrieves a file using the provided template.
     * 
     * @param directory Directory path
     * @param fileName File name
     * @param template Template path
     * @param substitutions Map of substitutions
     * @return Pair containing file path and content
     * @throws CreateFileException if file creation fails
     */
    public static Pair<Path, String> createFileUsingTemplate(Path directory, 
                                                           String fileName, 
                                                           String template, 
                                                           Map<String, String> substitutions) throws CreateFileException {
      // An existing file is never overwritten, and the template is only read when the file is
      // missing.
      Path changelog = Paths.get(directory.toString(), fileName);

      // no changelog file yet, create it from the template
      if (Files.notExists(changelog)) {
        // Only the message differs here: xml files are announced as changelogs and all other files
        // as plain files.
        if (FilenameUtils.getExtension(changelog.toString()).equalsIgnoreCase("xml")) {
          GeneralMessages.createChangeMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(changelog).toString());
        } else {
          GeneralMessages.createFileMsg(ProjectConfig.getCurrentWorkingProjectRoot().relativize(changelog).toString());
        }

        try {
          // The template is loaded as a classpath resource, and the substitutions (which may be
          // null) are applied to the new file.
          return ProjectFileUtils.createFileWithContent(changelog, ProjectFileUtils.getResourcesFileContent(Paths.get(template)), substitutions);
        } catch (IOException e) {
          throw new CreateFileException("Error creating file "  + ProjectConfig.getCurrentWorkingProjectRoot().relativize(changelog).toString() + " at " + changelog + ": " + e.getMessage());
        }
      } 

      // The file already exists, we should just return it
    
      try {
        // The existing file is returned with its content read as UTF-8, and no substitutions are
        // applied.
        return new Pair<>(changelog, FileUtils.readFileToString(changelog.toFile(), StandardCharsets.UTF_8));
      } catch (IOException e) {
        throw new CreateFileException("Error creating file "  + ProjectConfig.getCurrentWorkingProjectRoot().relativize(changelog).toString() + " at " + changelog + ": " + e.getMessage());
      }

    }

}
