/*
 * Compares each staged legacy SQL export under dist/releases/apex with its copy under
 * src/database. It reports applications that have no source copy and applications whose text
 * differs. The check is skipped in APEXlang mode and when main.changelog.xml stages no APEX
 * application. A first pass reads each staged <app>/<app>.sql and takes the owner from its
 * p_default_owner argument. A second pass uses that owner to locate
 * src/database/<owner>/apex_apps/<app>/<app>.sql and diffs the two files line by line with JGit's
 * histogram diff. Both problem lists can be reported in one run, and any entry in either list
 * fails the check.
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.apex.ProjectApexLangSupport;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

public class ApexInSrcMatchesDist extends CommonApexProcessing {


    @Override
    public String getName() {
        return "ApexInSrcMatchesDist";
    }

    @Override
    public String getGroup() {
        return "StageApex";
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {
        // Returning here, before any path checks, keeps APEXlang projects out of the SQL export
        // parsing entirely.
        if (ProjectApexLangSupport.isApexLangMode()) {
            addMessage(MessageLevel.INFO, "Legacy APEX SQL source/dist comparison skipped for APEXlang project mode.");
            return true;
        }
        List<String> appsWithDifferentContents = new ArrayList<>();
        List<String> appsExistInDistNotSrc = new ArrayList<>();
        // Only applications whose export yields an owner enter this map, so a staged directory
        // with no .sql file or no owner argument is never compared.
        Map<String, String> apexAppOwnerMap = new HashMap<>();
        Path initialApexPath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/apex/");
        Path mainChangelog =  Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/main.changelog.xml");
        if (noApexAppStaged(mainChangelog)) {
            addMessage(MessageLevel.INFO, VerifyMessages.format("NOAPEXAPPLICATIONSTAGE"));
            return true;
        }
        if (!Files.exists(initialApexPath)){
            addMessage(MessageLevel.ERROR, VerifyMessages.format("APEXINMAINNOTINAPEXDIR"));
            return false;
        }
        Path srcPath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()),"src/database/");
        // The group is greedy but stops at a line end, because "." does not match newlines; for
        // example, ",p_default_owner=>'HR'" followed by a newline gives "HR". Only the first match
        // in a file is used.
        String regex = ",p_default_owner=>'(.*)'";
        Pattern pattern = Pattern.compile(regex);
        try (DirectoryStream<Path> apexApps = Files.newDirectoryStream(initialApexPath)) {
            for (Path apexApp : apexApps) {
                if (Files.isDirectory(apexApp)) {
                    String apexAppName = apexApp.getFileName().toString();
                    Path sqlFilePath = apexApp.resolve(apexAppName + ".sql");
                    if (Files.exists(sqlFilePath)) {
                        String content = Files.readString(sqlFilePath);
                        Matcher matcher = pattern.matcher(content);
                        if (matcher.find()) {
                            // The owner later becomes a lowercased directory name under
                            // src/database.
                            String appOwner = matcher.group(1); 
                            apexAppOwnerMap.put(apexAppName, appOwner);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            addMessage(MessageLevel.ERROR, "EXCEPTION", "exception", e);
            return false;
        }
        for (String apexAppName : apexAppOwnerMap.keySet()) {
            // Only the source side is lowercased: app "F100" with owner "HR" maps to
            // src/database/hr/apex_apps/f100/f100.sql, while the staged side stays
            // dist/releases/apex/F100/F100.sql.
            Path apexSrcApp = srcPath.resolve(Paths.get(apexAppOwnerMap.get(apexAppName).toLowerCase(), "apex_apps", apexAppName.toLowerCase(), apexAppName.toLowerCase() + ".sql"));
            Path apexDirApp = initialApexPath.resolve(apexAppName).resolve(apexAppName + ".sql");
            if (Files.exists(apexSrcApp)) {
                try {
                    String sourceContent = Files.readString(apexSrcApp);
                    String distContent = Files.readString(apexDirApp);
                    // RawText splits the bytes into lines, and RawTextComparator.DEFAULT compares
                    // the lines exactly, whitespace included.
                    RawText src = new RawText(sourceContent.getBytes());
                    RawText dist = new RawText(distContent.getBytes());
                    EditList differ = new EditList();
                    differ.addAll(new HistogramDiff().diff(RawTextComparator.DEFAULT, src, dist));
                    // A non-empty edit list means at least one region of inserted, deleted or
                    // replaced lines.
                    if (!differ.isEmpty()) {
                        appsWithDifferentContents.add(apexAppName);
                    }
                }
                catch (IOException e) {
                    addMessage(MessageLevel.ERROR, "EXCEPTION", "exception", e);
                    // A read failure ends the whole check at once, so applications not yet
                    // compared are never reported.
                    return false;
                }
            }
            else {
                appsExistInDistNotSrc.add(apexAppName);
            }
        }
        // The lists follow HashMap key order, so the order of names in the messages is not fixed.
        if (appsExistInDistNotSrc.isEmpty() && appsWithDifferentContents.isEmpty()) {
            addMessage(MessageLevel.INFO, VerifyMessages.format("APEXDISTSRCMATCH"));
            return true;
        }
        // The two error messages are independent, so an application set can yield both in one run.
        if (!appsExistInDistNotSrc.isEmpty()) {
            addMessage(MessageLevel.ERROR, VerifyMessages.format("APEXDISTSRCMISSING", appsExistInDistNotSrc.toString()));
        }
        if (!appsWithDifferentContents.isEmpty()) {
            addMessage(MessageLevel.ERROR, VerifyMessages.format("APEXDISTSRCMISMATCH", appsWithDifferentContents.toString()));
        }
        return false;
    }
}
