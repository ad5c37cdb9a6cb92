/*
 * Follows include references depth-first, starting from dist/install.sql for a SQL stage or
 * dist/releases/main.changelog.xml otherwise. It records, for each including file, targets that do
 * not exist and targets that reach across folders through "../", plus targets that cannot be read.
 * doTest resets the static maps, picks the root file and the include pattern, and runs
 * parseFileAndGetIncludes. It then turns the results into one INFO or ERROR message, using
 * getFilesMessage for each map. Paths in reports are relative to the current working directory
 * taken from ScriptRunnerContext. Include targets are resolved against the including file's own
 * folder.
 */
package oracle.dbtools.extension.project.core.verify.services.stage;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Checks if all paths found in generated files are present and are not cross-referenced.
 * For the generated format
 */
public class StageChangelogFilesValid implements VerifyServiceInterface {
    private static final Pattern INCLUDE_PATTERN_SQL =  Pattern.compile("^\\s*(?:(?:@@|@)|START\\s+)([^\"\\s]+)");
    /**
     * Needs the exact element text with file before relativeToChangelogFile and a closing "/>";
     * group 1 is the file attribute.
     */
    private static final Pattern INCLUDE_PATTERN_XML =  Pattern.compile(".*<include file=\"([^\"]*)\" relativeToChangelogFile=\"true\"/>.*");
    /**
     * Static, and set on each doTest before parsing, since parseFileAndGetIncludes reads it for
     * every line.
     */
    private static Pattern usedPattern = INCLUDE_PATTERN_SQL;
    /**
     * Keyed by the including file relative to the working directory; the value holds its offending
     * targets. Insertion order keeps the report in discovery order.
     */
    private static LinkedHashMap<Path, List<Path>> missingFiles;
    private static LinkedHashMap<Path, List<Path>> crossReferencedFiles;
    /**
     * Totals are filled by getFilesMessage and decide between the singular and plural message.
     */
    private static int totalMissingFiles;
    private static int totalCrossReferencedFiles;
    private static List<Path> unreadableFiles;
    /**
     * Counts every matching include line, repeats included. The paths in doTest that return a
     * result set it back to 0 because it is not cleared at the start.
     */
    private static int filesChecked = 0;

    @Override
    public String getName() {
        return "StageChangelogFilesValid";
    }

    @Override
    public String getGroup() {
        return "Stage";
    }

    private enum FilesType {
        MISSING, CROSSREFERENCED
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {
        //initialization
        missingFiles = new LinkedHashMap<Path, List<Path>>();
        crossReferencedFiles = new LinkedHashMap<Path, List<Path>>();
        unreadableFiles = new ArrayList<Path>();

        // Used only in message text; the file and pattern are chosen by StageHelpers.isSqlStage.
        String stageGeneratedFormat = (String) ProjectSettings.getConfigValue("stage.generatedFormat");
        Path initialFilePath;

        // Set initial file path based on generated format
        if(StageHelpers.isSqlStage()){
            initialFilePath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/install.sql");
            usedPattern = INCLUDE_PATTERN_SQL;
        }
        else{
            initialFilePath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/main.changelog.xml");
            usedPattern = INCLUDE_PATTERN_XML;
        }

        // Visited set shared by the whole walk; it stops include cycles and repeated reading of
        // the same file.
        List <Path> initialProcessedFiles = new ArrayList<Path>();


        try {
            // Without a root file nothing can be followed, so the test fails at once.
            if (!Files.exists(initialFilePath)){
                addMessage(VerifyServiceInterface.MessageLevel.ERROR, VerifyMessages.format("STAGECHANGELOGFILESVALID_GENERATED_FORMAT", stageGeneratedFormat)
                        + "\n" + VerifyMessages.format("STAGECHANGELOGFILESVALID_MISSINGINITIALFILE", Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext())).relativize(initialFilePath)));
                filesChecked = 0;
                return false;
            }

            // An IOException while reading the root file itself reaches the catch below; failures
            // on included files are recorded inside the walk.
            parseFileAndGetIncludes(initialFilePath, initialProcessedFiles);

            if (missingFiles.isEmpty() && crossReferencedFiles.isEmpty() && unreadableFiles.isEmpty()) {
                addMessage(VerifyServiceInterface.MessageLevel.INFO, VerifyMessages.format("STAGECHANGELOGFILESVALID_GENERATED_FORMAT", stageGeneratedFormat)
                        + "\n" + VerifyMessages.format("STAGECHANGELOGFILESVALID_ALL_FILES_OK", filesChecked));
                filesChecked = 0;
                return true;
            } else {
                String missingAndOrCrossreferencedAndOrUnreadableFilesMessage = VerifyMessages.format("STAGECHANGELOGFILESVALID_GENERATED_FORMAT", stageGeneratedFormat);

                if (!missingFiles.isEmpty()) {
                    String missingFilesList = getFilesMessage(missingFiles, FilesType.MISSING);

                    // getFilesMessage has just recomputed totalMissingFiles, so it must run before
                    // this count is read.
                    if (totalMissingFiles == 1) missingAndOrCrossreferencedAndOrUnreadableFilesMessage = missingAndOrCrossreferencedAndOrUnreadableFilesMessage +
                            "\n" + VerifyMessages.format("STAGECHANGELOGFILESVALID_MISSINGFILE", filesChecked, missingFilesList);
                    else missingAndOrCrossreferencedAndOrUnreadableFilesMessage = missingAndOrCrossreferencedAndOrUnreadableFilesMessage +
                            "\n" + VerifyMessages.format("STAGECHANGELOGFILESVALID_MISSINGFILES", totalMissingFiles, filesChecked, missingFilesList);
                }

                if (!crossReferencedFiles.isEmpty()) {
                    String crossReferencedFilesList = getFilesMessage(crossReferencedFiles, FilesType.CROSSREFERENCED);

                    if (totalCrossReferencedFiles == 1) missingAndOrCrossreferencedAndOrUnreadableFilesMessage = missingAndOrCrossreferencedAndOrUnreadableFilesMessage +
                            "\n" + VerifyMessages.format("STAGECHANGELOGFILESVALID_CROSSREFERENCEDFILE", filesChecked, crossReferencedFilesList);
                    else missingAndOrCrossreferencedAndOrUnreadableFilesMessage = missingAndOrCrossreferencedAndOrUnreadableFilesMessage +
                            "\n" + VerifyMessages.format("STAGECHANGELOGFILESVALID_CROSSREFERENCEDFILES", totalCrossReferencedFiles, filesChecked, crossReferencedFilesList);
                }

                if (!unreadableFiles.isEmpty()) {
                    String unreadableFilesList = unreadableFiles.stream()
                            .map(Path::toString)
                            .collect(Collectors.joining(", "));

                    // Unreadable files have no including file attached, so they are listed on one
                    // line separated by commas.
                    if (unreadableFiles.size() == 1) missingAndOrCrossreferencedAndOrUnreadableFilesMessage = missingAndOrCrossreferencedAndOrUnreadableFilesMessage +
                            "\n" + VerifyMessages.format("STAGECHANGELOGFILESVALID_UNREADABLEFILE", filesChecked, unreadableFilesList);
                    else missingAndOrCrossreferencedAndOrUnreadableFilesMessage = missingAndOrCrossreferencedAndOrUnreadableFilesMessage +
                            "\n" + VerifyMessages.format("STAGECHANGELOGFILESVALID_UNREADABLEFILES", unreadableFiles.size(), filesChecked, unreadableFilesList);
                }

                addMessage(VerifyServiceInterface.MessageLevel.ERROR, missingAndOrCrossreferencedAndOrUnreadableFilesMessage);
                filesChecked = 0;
                return false;
            }


        } catch (IOException e) {
            addMessage(VerifyServiceInterface.MessageLevel.ERROR, "EXCEPTION", "exception", e);
        }
        return false;
    }

    private void parseFileAndGetIncludes(Path currentFilePath, List<Path> processedFiles) throws IOException {
        // Normalizing to an absolute path makes different spellings of the same file, e.g.
        // "a/../b.sql" and "b.sql", count as one visit.
        Path absoluteNormalizedPath = currentFilePath.toAbsolutePath().normalize();

        if (processedFiles.contains(absoluteNormalizedPath)){
            return;
        }

        // Added before opening, so a cycle back to this file stops at the check above. A target
        // that does not exist is also marked, so it is reported only under the first file that
        // includes it.
        processedFiles.add(absoluteNormalizedPath);

        try (BufferedReader reader = Files.newBufferedReader(absoluteNormalizedPath)) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = usedPattern.matcher(line);

                if (matcher.matches()) {
                    filesChecked++;
                    String includedRelativePathStr = matcher.group(1);
                    Path currentDir = absoluteNormalizedPath.getParent();
                    // Resolved against the including file's folder, e.g.
                    // "next/release.changelog.xml" included from dist/releases/main.changelog.xml
                    // gives dist/releases/next/release.changelog.xml.
                    Path includedAbsolutePath = currentDir.resolve(includedRelativePathStr).normalize();
                    // Resolving an absolute path returns that path, so this is the including file
                    // relative to the working directory, used as the report key.
                    Path relativizedPath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext())).relativize(currentDir.resolve(absoluteNormalizedPath).normalize());

                    // Greedy matching takes the folder after the last "../", e.g.
                    // "../../code/x.sql" gives "code". It is cross-referenced when that name does
                    // not occur anywhere in the including folder's path string.
                    Matcher matcherFolder = Pattern.compile(".*\\.\\./([^/]*)/.*").matcher(includedRelativePathStr);
                    // A target that sits directly after "../", e.g. "../x.sql", is always
                    // cross-referenced.
                    Matcher matcherFile = Pattern.compile(".*\\.\\./([^/]*\\.[^/]*)").matcher(includedRelativePathStr);

                    if ((matcherFolder.matches() && !currentDir.toString().contains(matcherFolder.group(1))) || matcherFile.matches()) {
                        putFiles(includedAbsolutePath, relativizedPath, crossReferencedFiles);
                    }

                    // A cross-referenced target is still followed, so its own includes are checked
                    // too.
                    try {
                        parseFileAndGetIncludes(includedAbsolutePath, processedFiles);
                    } catch (NoSuchFileException e) {
                        putFiles(includedAbsolutePath, relativizedPath, missingFiles);
                    } catch (IOException e) {
                        unreadableFiles.add(Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext())).relativize(includedAbsolutePath));
                    }

                }
            }
        }

    }

    /**
     * Appends the target, relative to the working directory, to the list for the including file,
     * creating the list on first use.
     */
    private void putFiles(Path includedAbsolutePath, Path relativizedPath, LinkedHashMap<Path, List<Path>> files) {
        List<Path> currentReferenceFiles = files.get(relativizedPath);

        if (currentReferenceFiles == null || currentReferenceFiles.isEmpty()){
            List<Path> newCurrentCrossReferencedFiles = new ArrayList<Path>();
            newCurrentCrossReferencedFiles.add(Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext())).relativize(includedAbsolutePath));
            files.put(relativizedPath, newCurrentCrossReferencedFiles);
        }
        else {
            currentReferenceFiles.add(Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext())).relativize(includedAbsolutePath));
            files.put(relativizedPath, currentReferenceFiles);
        }
    }

    /**
     * Resets the total for this type, then writes one formatted block per including file, blocks
     * separated by newlines. For {a.sql: [x.sql, y.sql]} the total becomes 2, and the included
     * text is a tab before x.sql, a newline, then a tab before y.sql.
     */
    private String getFilesMessage(HashMap<Path, List<Path>> files, FilesType filesType){
        switch (filesType){
            case MISSING -> totalMissingFiles = 0;
            case CROSSREFERENCED -> totalCrossReferencedFiles = 0;
        }

        StringBuilder result = new StringBuilder();
        int firstCounter = 0;
        for (Map.Entry<Path, List<Path>> entry : files.entrySet()) {
            Path includingPath = entry.getKey();
            List<Path> includedPaths = entry.getValue();
            StringBuilder currentIncludedPaths = new StringBuilder();
            int secondCounter = 0;
            for (Path path : includedPaths) {
                // A newline goes between targets only, not after the last one.
                if(secondCounter != 0) currentIncludedPaths.append("\n");
                currentIncludedPaths.append("\t").append(path.toString());
                switch (filesType){
                    case MISSING -> totalMissingFiles++;
                    case CROSSREFERENCED -> totalCrossReferencedFiles++;
                };

                secondCounter ++;
            }
            String message = "";

            // Picks the list message for this type; it gets the including path and the indented
            // targets.
            switch (filesType){
                case MISSING -> message = "STAGECHANGELOGFILESVALID_MISSINGFILE_LIST";
                case CROSSREFERENCED -> message = "STAGECHANGELOGFILESVALID_CROSSREFERENCED_LIST";
            };

            if(firstCounter != 0) result.append("\n");

            result.append(VerifyMessages.format(message, includingPath.toString(), currentIncludedPaths.toString()));
            firstCounter++;
        }
        return result.toString();
    }
}
