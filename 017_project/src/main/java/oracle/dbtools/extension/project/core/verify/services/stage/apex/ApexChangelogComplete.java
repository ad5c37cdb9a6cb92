/*
 * Flags application directories staged under dist/releases/apex that apex.changelog.xml does not
 * name, the reverse of the per-application file check. doTest uses the same two guards: it passes
 * when nothing is staged and fails when the apex directory is missing. It then lists the immediate
 * subdirectories and keeps those absent from the names returned by parseApexChangelog.
 */
package oracle.dbtools.extension.project.core.verify.services.stage.apex;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class ApexChangelogComplete extends CommonApexProcessing {
    @Override
    public String getName() {
        return "ApexChangelogComplete";
    }

    @Override
    public String getGroup() {
        return "StageApex";
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {

        // Names of staged directories with no matching entry in apex.changelog.xml.
        List<String> unexpectedDirs = new ArrayList<>(); 
        Path initialApexPath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/apex/");
        Path apexChangelogPath = Paths.get(initialApexPath.toString(), "apex.changelog.xml");
        Path mainChangelog =  Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/main.changelog.xml");
        if (noApexAppStaged(mainChangelog)) {
            addMessage(MessageLevel.INFO, VerifyMessages.format("NOAPEXAPPLICATIONSTAGE"));
            return true;
        }
        
        if (!Files.exists(initialApexPath)){
            addMessage(MessageLevel.ERROR, VerifyMessages.format("APEXINMAINNOTINAPEXDIR"));
            return false;
        }
        // If the apex changelog cannot be read, the shared parser logs an error and returns an
        // empty list, so every staged directory then counts as unexpected.
        List<String> apexAppsChangelog = parseApexChangelog(apexChangelogPath);
        List<String> actualApexApps = new ArrayList<>();
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(initialApexPath)) {
            for (Path dir : dirs) {
                // Only immediate subdirectories count; plain files such as apex.changelog.xml
                // itself are skipped.
                if (Files.isDirectory(dir)) { 
                    actualApexApps.add(dir.getFileName().toString());
                }
            }
        }
        catch (IOException e) {
            // The error is logged without returning, so the comparison still runs on whatever
            // names were gathered before the failure.
            addMessage(MessageLevel.ERROR, "EXCEPTION", "exception", e);
        }
        for (String dir : actualApexApps) {
            // The match is exact and case-sensitive: a directory "F100" does not match a changelog
            // entry "f100".
            if (!apexAppsChangelog.contains(dir)) {
                unexpectedDirs.add(dir);
            }
        }
        // An empty result passes, one name gives the singular message and several give the list
        // form.
        if (unexpectedDirs.isEmpty()) {
            addMessage(MessageLevel.INFO, VerifyMessages.format("APEXAPPLICATIONSCLOGOK"));
            return true;
        } else if (unexpectedDirs.size() == 1) {
            addMessage(MessageLevel.ERROR, VerifyMessages.format("UNEXPECTEDAPEXAPPSTAGED", unexpectedDirs.get(0)));
            return false;
        } else {
            addMessage(MessageLevel.ERROR, VerifyMessages.format("UNEXPECTEDAPEXAPPSSTAGED", unexpectedDirs.toString()));
            return false;
        }
    }
}
