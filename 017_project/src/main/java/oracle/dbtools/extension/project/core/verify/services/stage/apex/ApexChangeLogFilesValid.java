/*
 * Checks that every APEX application named in the staged apex.changelog.xml has its expected files
 * under dist/releases/apex. doTest first passes with an INFO message when main.changelog.xml does
 * not include the apex changelog, and fails if the apex directory is absent. It then takes the
 * application directory names from parseApexChangelog and probes each one for a .xml file plus
 * either a .sql file or, in APEXlang mode, a same-named subdirectory. Missing names collect in a
 * field, and their count picks the message.
 */
package oracle.dbtools.extension.project.core.verify.services.stage.apex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.apex.ProjectApexLangSupport;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class ApexChangeLogFilesValid extends CommonApexProcessing {

    /**
     * Recreated at the start of every doTest call, so after a call it holds only that run's
     * missing file names.
     */
    List<String> missingApexFiles; 

    @Override
    public String getName() {
        return "ApexChangelogFilesValid";
    }

    @Override
    public String getGroup() {
        return "StageApex";
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {
        missingApexFiles = new ArrayList<>();
        // Both paths are resolved against the script runner's current working directory rather
        // than a project root.
        Path initialApexPath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/apex/");
        Path mainChangelog =  Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/main.changelog.xml");
        // The staged check comes first, so a project that stages no APEX application passes even
        // when dist/releases/apex does not exist.
        if (noApexAppStaged(mainChangelog)) {
            addMessage(MessageLevel.INFO, VerifyMessages.format("NOAPEXAPPLICATIONSTAGE"));
            return true;
        }
        if (!Files.exists(initialApexPath)){
            addMessage(MessageLevel.ERROR, VerifyMessages.format("APEXINMAINNOTINAPEXDIR"));
            return false;
        }
        try {
            Path apexChangelogPath = Paths.get(initialApexPath.toString(), "apex.changelog.xml");
            List<String> fileList = parseApexChangelog(apexChangelogPath);
            for (String fileName : fileList) {
                // For an entry "f100" this probes f100/f100.xml, f100/f100.sql and the directory
                // f100/f100, all under dist/releases/apex.
                Path xmlFilePath = Paths.get(initialApexPath.toString(), fileName + "/" + fileName + ".xml");
                Path sqlFilePath = Paths.get(initialApexPath.toString(), fileName + "/" + fileName + ".sql");
                Path apexLangPath = Paths.get(initialApexPath.toString(), fileName + "/" + fileName);
                if (!Files.exists(xmlFilePath)) {
                    missingApexFiles.add(fileName + ".xml");
                }
                // The .xml check applies in both modes, while APEXlang mode replaces the .sql
                // check with a check for the payload directory.
                if (ProjectApexLangSupport.isApexLangMode()) {
                    if (!Files.isDirectory(apexLangPath)) {
                        missingApexFiles.add(fileName + "/");
                    }
                }
                else if (!Files.exists(sqlFilePath)) {
                    missingApexFiles.add(fileName + ".sql");
                }
            }
            // The count chooses the message: for example, two misses give MISSINGAPEXFILES with
            // the list text "[f100.xml, f100.sql]".
            if (missingApexFiles.isEmpty()) {
                addMessage(MessageLevel.INFO, VerifyMessages.format("APEXAPPLICATIONSOK"));
                return true;
            } else if (missingApexFiles.size() == 1) {
                addMessage(MessageLevel.ERROR, VerifyMessages.format("MISSINGAPEXFILE", missingApexFiles.get(0)));
                return false;
            } else {
                addMessage(MessageLevel.ERROR, VerifyMessages.format("MISSINGAPEXFILES", missingApexFiles.toString()));
                return false;
            }
        } catch (Exception e) {
            // parseApexChangelog reports its own read errors, so this catch covers the path
            // building and probing inside the loop.
            addMessage(MessageLevel.ERROR, "EXCEPTION", "exception", e);
            return false;
        }
    }
}
