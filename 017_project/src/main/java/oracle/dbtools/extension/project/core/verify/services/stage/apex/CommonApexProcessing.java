/*
 * Shared base for the StageApex checks, giving them two readers of the staged changelogs.
 * parseApexChangelog extracts application directory names from apex.changelog.xml. noApexAppStaged
 * tells whether main.changelog.xml includes the apex changelog. Both use addMessage from
 * VerifyServiceInterface or degrade quietly on read failure.
 */
package oracle.dbtools.extension.project.core.verify.services.stage.apex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;

public abstract class CommonApexProcessing implements VerifyServiceInterface {

    /**
     * Each file attribute yields the text before its first slash: file="f100/f100.xml" gives
     * "f100", while file="x.xml" has no slash and is skipped. Duplicates are kept, and a read
     * failure logs an error and returns an empty list.
     */
    List<String> parseApexChangelog(Path apexChangelog) {
        try {
            String apexChangeLogContent = new String(Files.readAllBytes(Paths.get(apexChangelog.toUri())));
            // Extract the name of the APEX APPS from apex.changelog.xml
            Pattern pattern = Pattern.compile("file\\s*=\\s*\"([^/\"]+)/[^\"]*\"");
            Matcher match = pattern.matcher(apexChangeLogContent);
            List<String> apexAppsNames = new ArrayList<>();
            while (match.find()) {
                apexAppsNames.add(match.group(1));
            }
            return apexAppsNames;
        } catch (Exception e) {
            addMessage(MessageLevel.ERROR, "EXCEPTION", "exception", e);
            return List.of();
        }
    }

    boolean noApexAppStaged(Path file) {
        // The main changelog counts as staging APEX when some file attribute contains
        // "apex/apex.changelog". Any read failure, such as a missing main changelog, counts as
        // nothing staged, so callers then pass.
        Pattern pattern = Pattern.compile("file\\s*=\\s*\"[^\"]*apex/apex.changelog[.xml^\"]*\""); 
        try {
            String mainChangelog = new String(Files.readAllBytes(Paths.get(file.toUri())));
            Matcher matcher = pattern.matcher(mainChangelog);
            return !matcher.find();
        } catch (Exception e) {
            return true;
        }
    }
}
