/*
 * Lists project settings as a table when the list flag is given, optionally filtered by a name and
 * widened with defaults and descriptions in verbose mode. run reads the flags, checks the project
 * root, copies the user settings map, and either filters it through
 * ProjectUtils.getMatchingSettings or prints it whole. printSettings turns a map into a header row
 * plus one row per entry and hands the rows to ProjectUtils.printTable. Without the list flag, run
 * prints nothing. A ProjectExistsException raised in the try block is reported as PROJECT_ERROR,
 * with its stack trace sent to debug output.
 */
package oracle.dbtools.extension.project.commands.config;

import com.google.common.base.Throwables;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.core.apex.ProjectApexLangSupport;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectExistsException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.settings.Settings;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigCommand implements CommandInterface {

    @Override
    public void run(
            Connection conn,
            ScriptRunnerContext ctx,
            ISQLCommand cmd,
            ParsedCommand parsedCommand
    ) {
        // configure ctx and handlers for debugging
        ProjectConfig.setupDebugVerbose(parsedCommand);
        // All three options are read before the project check, and a null name means no filter was
        // given.
        boolean list = parsedCommand.isFlagSet(ProjectOptions.Options.LIST);
        String name = (String) parsedCommand.getOptionValue(ProjectOptions.Options.NAME);
        boolean verbose = parsedCommand.isFlagSet(ProjectOptions.Options.VERBOSE);
        try {
            // The returned folder is unused; the call comes first so that, if it throws, no
            // setting is read or printed.
            ProjectUtils.getProjectRootFolder();

            // Copy the user settings
            LinkedHashMap<String, Object> publicSettings = new LinkedHashMap<>(
                    ProjectSettings.getUserConfigMap()
            );

            if (list) {
                if (name != null) {
                    LinkedHashMap<String, Object> matchingSettings
                            = ProjectUtils.getMatchingSettings(
                            new LinkedList<>(publicSettings.keySet()),
                            name
                    );
                    // An empty match result prints a plain message through the current context
                    // instead of an empty table.
                    if (!matchingSettings.isEmpty()) {
                        printSettings(matchingSettings, verbose);
                    } else {
                        ProjectConfig.getCurrentContext()
                                .writeln(
                                        "No matching settings for "
                                                + name
                                );
                    }
                } else {
                    printSettings(publicSettings, verbose);
                }
            }
        } catch (ProjectExistsException e) {
            GeneralMessages.errorMessage(
                    ProjectMessages.format(
                            "PROJECT_ERROR",
                            e.getLocalizedMessage()
                    )
            );
            GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Builds a list of rows whose first entry is the header, with two columns normally and four in
     * verbose mode, then prints it. Any exception while building or printing is reported as
     * PRINTING_SETTINGS_AS_TABLE_FAILED instead of propagating.
     */
    private void printSettings(
            LinkedHashMap<String, Object> settings,
            boolean verbose
    ) {
        try {
            List<String> header = new ArrayList<>();
            header.add("SETTING NAME");
            header.add("VALUE");
            if (verbose) {
                header.add("DEFAULT VALUE");
                header.add("DESCRIPTION");
            }
            List<List<String>> table = new ArrayList<>();
            table.add(header);
            settings.forEach((k, v) -> {
                List<String> row = new ArrayList<>();
                row.add(k);
                // A null setting value becomes an empty cell, so the table never holds a null
                // string.
                if (v == null) {
                    row.add("");
                } else {
                    row.add(v.toString());
                }

                if (verbose) {
                    Settings set = ProjectSettings.getSystemConfigMap()
                            .get(k);
                    // Keys with no system-config entry get no default or description cells, so in
                    // verbose mode such a row has two cells against a four-column header.
                    if (set != null) {
                        row.add(set.getDefaultVal());
                        // The stored description is not printed directly; it goes through
                        // describeLegacyExportSetting together with the key.
                        row.add(ProjectApexLangSupport.describeLegacyExportSetting(
                                k,
                                set.getDescription()
                        ));
                    }
                }
                table.add(row);
            });
            ProjectUtils.printTable(table);
        } catch (Exception e) {
            ProjectConfig.ctx
                    .writeln(
                            ProjectMessages.format(
                                    "PRINTING_SETTINGS_AS_TABLE_FAILED",
                                    e.getLocalizedMessage()
                            )
                    );
            GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
        }
    }
}
