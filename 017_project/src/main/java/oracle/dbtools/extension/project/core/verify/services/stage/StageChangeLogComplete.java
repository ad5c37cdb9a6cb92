/*
 * Verifies that the staged folders dist/releases/apex, dist/releases/next and dist/releases/ords
 * each have a changelog file, and that every script they hold is referenced by the right
 * changelog. doTest first sets the static changelogFileExtension from the stage.generatedFormat
 * setting, then passes each of those three folders to process. process treats next and
 * next/changes only as containers and recurses through them. Any other non-empty directory must
 * hold its own changelog, and processFiles then checks its contents against it through
 * checkInclude. Because process, processFiles and checkInclude all read the shared extension,
 * doTest must run before them. All errors gather into one text that decides pass or fail.
 */
package oracle.dbtools.extension.project.core.verify.services.stage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class StageChangeLogComplete implements VerifyServiceInterface {

    /**
     * Extensions of script files that must be referenced by a changelog; the check is
     * case-sensitive, so "a.SQL" is not treated as a script.
     */
    private static final List<String> allowedExtensions = Arrays.asList("sql", "pks", "pkb", "pls");
    /**
     * Static and rewritten on every doTest call, so it is shared by all instances and holds
     * whichever format was read last.
     */
    private static String changelogFileExtension = ".xml";

    @Override
    public String getName() {
        return "StageChangelogComplete";
    }

    @Override
    public String getGroup() {
        return "Stage";
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {
        try {
            StringBuilder processErrors = new StringBuilder();
            List<Path> allowedPaths = Arrays.asList(
                    Paths.get(ProjectConfig.getCurrentWorkingProjectRoot().toString(), "dist/releases/apex"),
                    Paths.get(ProjectConfig.getCurrentWorkingProjectRoot().toString(), "dist/releases/next"),
                    Paths.get(ProjectConfig.getCurrentWorkingProjectRoot().toString(), "dist/releases/ords")
            );

            // Any setting other than "sql", in any letter case, selects ".xml".
            changelogFileExtension = ProjectSettings.getSettingAsString("stage.generatedFormat").equalsIgnoreCase("sql") ? ".sql" : ".xml";

            Path releasePath = Paths.get(ProjectConfig.getCurrentWorkingProjectRoot().toString(), "dist/releases");

            // If dist/releases is missing, the list is empty, nothing is processed and the test
            // reports success.
            List<File> filesList = listFirstLevel(releasePath);

            for (File file : filesList) {
                if (allowedPaths.contains(file.toPath())) {
                    processErrors.append(process(file.toPath()));
                }
            }

            // Any collected error text fails the test and is reported as a single ERROR message.
            if (processErrors.length() > 0) {
                addMessage(VerifyServiceInterface.MessageLevel.ERROR, processErrors.toString());
                return false;
            } else {
                addMessage(VerifyServiceInterface.MessageLevel.INFO, VerifyMessages.format("STAGECHANGELOGCOMPLETE_SUCCESS"));
                return true;
            }

        } catch (Exception e) {
            // Any exception, such as an IOException from process, is reported here, and control
            // falls through to return false.
            addMessage(VerifyServiceInterface.MessageLevel.ERROR, e.getMessage(), "exception", e);
        }

        return false;
    }

    /**
     * Process the files in the directory
     * @param dir
     * @throws IOException
     */
    public StringBuilder process(Path dir) throws IOException {

        // A path that is not a directory returns this empty builder, so plain files directly under
        // next or next/changes add no errors.
        StringBuilder errors = new StringBuilder();

        //file or directory
        if (Files.isDirectory(dir)) {

            //List all first level files and directories
            List<File> filesList = listFirstLevel(dir);

            // next and next/changes have no changelog of their own to check, so the else branch
            // processes each child instead.
            if (!dir.equals(Paths.get(ProjectConfig.getCurrentWorkingProjectRoot().toString(), "dist/releases/next"))
                    && !dir.equals(Paths.get(ProjectConfig.getCurrentWorkingProjectRoot().toString(), "dist/releases/next/changes"))) {

                // The changelog is named after the folder, e.g. folder apex with the xml format
                // needs "apex.changelog.xml".
                String changelogFileName = dir.toFile().getName() + ".changelog" + changelogFileExtension;

                // A folder directly inside a folder named "changes" (e.g. next/changes/my-change)
                // must instead hold "stage.changelog" plus the extension.
                if(dir.toFile().getParentFile().getName().equalsIgnoreCase("changes")){
                    changelogFileName = "stage.changelog" + changelogFileExtension;
                }

                // An empty folder needs no changelog and produces no error.
                if (!filesList.isEmpty()) {
                    //Find changeLog file
                    File changeLogFile = findChangeLogFile(filesList, changelogFileName);

                    if (changeLogFile == null) {
                        errors.append(VerifyMessages.format("STAGECHANGELOGCOMPLETE_FILE_NOT_FOUND", dir + "/" + changelogFileName)).append("\n");
                    } else {
                        errors.append(processFiles(filesList, changeLogFile));
                    }

                }
            } else {
                // The lambda cannot throw the checked IOException, so a failure on one child
                // becomes an error line and the other children are still processed.
                filesList.forEach(file -> {
                    try {
                        errors.append(process(file.toPath()));
                    } catch (IOException e) {
                        errors.append("Failed to access file: ").append(file.toPath()).append("\n");
                    }
                });
            }
        }
        return errors;
    }

    /**
     * Function to get content of the directory
     * @param directoryPath
     * @return list of each element of the directory
     */
    public List<File> listFirstLevel(Path directoryPath) {
        // File.listFiles returns null when the path is not a directory or cannot be read; that
        // case becomes an empty list. Entries come in no guaranteed order.
        File directory = directoryPath.toFile();
        File[] items = directory.listFiles();
        return items != null ? Arrays.asList(items) : new ArrayList<>();
    }

    /**
     * Function to find a specific file in a list
     * @param files list of files
     * @param changeLogFileName file name to find
     * @return the found File
     */
    private File findChangeLogFile(List<File> files, String changeLogFileName) {
        // Compares only the names in the given list, ignoring case, and returns the first match or
        // null; subfolders are not searched.
        if (!files.isEmpty()) {
            Optional<File> changelogFound = files.stream()
                    .filter(f -> f.getName().equalsIgnoreCase(changeLogFileName))
                    .findFirst();
            return changelogFound.orElse(null);
        }
        return null;
    }

    /**
     * Function to check if file is included in the changeLog
     * @param changelogFile
     * @param includedFilePath
     * @param isApexAppChangelog the apex app changelog does not need its xml to be checked since
     *                           its content is just referencing the install files with @
     * @return true if the file is not included
     * @throws IOException
     */
    private boolean checkInclude(File changelogFile, String includedFilePath, Boolean isApexAppChangelog) throws IOException {

        // This first read removes only XML comments and is kept as-is for an APEX app changelog,
        // whose entries are "@" plus a bare file name.
        String cleanedChangeLogFileContent = FileUtils.readFileToString(changelogFile, StandardCharsets.UTF_8)
                .replaceAll("(?s)<!--.*?-->", "") // Removes XML comments
                .trim();

        String lineToCheck = "@" + includedFilePath;

        // Other changelogs are read again with SQL line and block comments removed as well, so an
        // include that is commented out does not count.
        if (!isApexAppChangelog) {
            cleanedChangeLogFileContent = FileUtils.readFileToString(changelogFile, StandardCharsets.UTF_8)
                    .replaceAll("(?s)<!--.*?-->", "") // Removes XML comments
                    .replaceAll("--[^\r\n]*", "") // Removes single-line SQL comments
                    .replaceAll("(?s)/\\*.*?\\*/", "") // Removes multi-line SQL comments
                    .trim();
            // For xml the exact element text is required, e.g. path "f100/f100.xml" needs <include
            // file="f100/f100.xml" relativeToChangelogFile="true"/> with this spacing and
            // attribute order; for sql the text "@@" plus the path is required.
            lineToCheck = changelogFileExtension.equalsIgnoreCase(".xml") ? "<include file=\"" + includedFilePath + "\" relativeToChangelogFile=\"true\"/>" : "@@" + includedFilePath;
        }

        // The search is a plain substring test, and the result is inverted: true means the entry
        // was not found.
        return !cleanedChangeLogFileContent.contains(lineToCheck);

    }


    /**
     * Function to process all the files of the directory
     * @param files all the files of the directory
     * @param changelogFile the folder's changelog file
     * @return the collected error messages
     */
    private StringBuilder processFiles(List<File> files, File changelogFile) throws IOException {

        // Returns only error text, one message per unreferenced file or missing app changelog.
        StringBuilder filesProcessingErrs = new StringBuilder();

        if (!files.isEmpty()) {
            for (File file : files) {
                // The changelog does not have to reference itself.
                if (file.equals(changelogFile)) {
                    continue;
                }

                // Files in subfolders are checked against the same changelog, so a folder's
                // changelog must cover its whole subtree.
                if (file.isDirectory()) {
                    // Call recursively if it's a directory
                    filesProcessingErrs.append(processFiles(listFirstLevel(file.toPath()), changelogFile));
                } else {
                    String fileExt = FilenameUtils.getExtension(file.getName());

                    // The path relative to the project root is used only in error messages.
                    Path fileRelativePath = ProjectConfig.getCurrentWorkingProjectRoot().relativize(file.toPath());

                    // Under apex.changelog, each script must also be listed in the app changelog
                    // of its own folder, e.g. apex/f100/x.sql must appear as "@x.sql" in
                    // apex/f100/f100.xml. That name always ends in ".xml", whatever format is set.
                    if (changelogFile.getName().equalsIgnoreCase("apex.changelog" + changelogFileExtension) && allowedExtensions.contains(fileExt)) {

                        String apexAppChangelogFileName = file.getParentFile().getName() + ".xml";
                        // The current listing is the script's own directory, because recursion
                        // passes each folder's listing, so the app changelog is looked for beside
                        // the script.
                        File apexAppChangelogFile = findChangeLogFile(files, apexAppChangelogFileName);

                        if (apexAppChangelogFile != null) {
                            if (checkInclude(apexAppChangelogFile, file.getName(), true)) {
                                filesProcessingErrs.append(VerifyMessages.format("STAGECHANGELOGCOMPLETE_FILE_HAS_NO_ENTRY", fileRelativePath, apexAppChangelogFileName));
                            }
                        } else {
                            filesProcessingErrs.append(VerifyMessages.format("STAGECHANGELOGCOMPLETE_FILE_NOT_FOUND", apexAppChangelogFileName)).append("\n");
                        }
                    }

                    // Non-APEX changelogs must reference every script, and apex.changelog must
                    // reference every xml file, such as the app changelogs, while scripts under it
                    // are handled above.
                    if ((allowedExtensions.contains(fileExt) && !changelogFile.getName().equalsIgnoreCase("apex.changelog" + changelogFileExtension)) ||
                            (fileExt.equalsIgnoreCase("xml") && changelogFile.getName().equalsIgnoreCase("apex.changelog" + changelogFileExtension))) {

                        // Relativizing from the changelog file rather than its folder adds one
                        // leading "../". Removing it gives a path relative to the changelog's
                        // folder, e.g. "../f100/f100.xml" becomes "f100/f100.xml".
                        String fileToCheck = changelogFile.toPath().relativize(file.toPath()).toString().replaceFirst("^\\.\\./", "");

                            if (checkInclude(changelogFile, fileToCheck, false)) {
                                filesProcessingErrs.append(VerifyMessages.format("STAGECHANGELOGCOMPLETE_FILE_HAS_NO_ENTRY", fileRelativePath, changelogFile.getName())).append("\n");
                            }

                    }
                }
            }
        }

        return filesProcessingErrs;
    }
}
