/*
 * Runs the project verify command. It reads the list, group, test and compared-branch options,
 * then takes one of four paths through the VerifyEngine singleton: print group or service names,
 * run one named service, run one group, or run all groups. Only the stage group and the
 * stagesourcediff service receive a parameter map holding the compared branch name; other groups
 * and services get null. Messages are reported only in verbose mode. Any exception becomes a
 * processing error message, with the stack trace added in debug mode.
 */
package oracle.dbtools.extension.project.commands.verify;

import com.google.common.base.Throwables;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.InvalidCommandOptions;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.extension.project.core.verify.VerifyEngine;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class VerifyCommand implements CommandInterface {

    /**
     * Main run method.
     */
    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        try {
            // The parsed arguments for the command
            boolean listGroups = parsedCommand.isFlagSet(ProjectOptions.Options.LIST_GROUPS);
            // The LIST_TESTS and TEST options fill the service variables, so a test named on the
            // command line is looked up as a verify service.
            boolean listServices = parsedCommand.isFlagSet(ProjectOptions.Options.LIST_TESTS);
            String wantedGroup = (String) parsedCommand.getOptionValue(ProjectOptions.Options.GROUP);
            String wantedService = (String) parsedCommand.getOptionValue(ProjectOptions.Options.TEST);

            // reads the project root
            ProjectUtils.getProjectRootFolder();
            // setup the debug/production mode
            ProjectConfig.setupDebugVerbose(parsedCommand);
            // if any of the listing was requested do it and return
            if (listGroups || listServices) {
                // Listing takes precedence: when either list flag is set, nothing runs, even if a
                // group or test was also given.
                listAction(listGroups, listServices, wantedGroup, wantedService);
                return;
            }
            // get the engine
            VerifyEngine engine = VerifyEngine.getInstance();
            // if the service was not null then we are going to run it an it only
            // and then exit
            if (wantedService != null) {
                // An unknown service name only prints a message and returns without raising an
                // error.
                if (!engine.serviceExists(wantedService)) {
                    ctx.writeln(VerifyMessages.format(VerifyMessages.SERVICE_NOT_FOUND, wantedService));
                    return;
                }
                // Only this service gets parameters, and the match is case sensitive, unlike the
                // stage group check below.
                if (wantedService.equals("stagesourcediff")) {
                    HashMap<String, Object> params = getComparedBranchNameParams(parsedCommand);
                    engine.runService(wantedService, params);
                }
                else {
                    engine.runService(wantedService, null);
                }
                // report the messages
                if (ProjectConfig.isVerbose()) {
                    // Messages are written under the current working project root only when
                    // verbose mode is on; otherwise the run is silent.
                    engine.reportServiceMessages(wantedService, ProjectConfig.getCurrentWorkingProjectRoot());
                }
                return;
            }
            // if the group option was not provided
            if (wantedGroup == null) {// run ALL GROUPS
                // Parameters for all groups are nested as group, then service, then parameter map,
                // for example stage to stagesourcediff to a map with comparedBranch. Groups
                // without an entry get nothing.
                HashMap<String, Object> serviceParams = getComparedBranchNameParams(parsedCommand);
                HashMap<String, HashMap<String, Object>> groupParams = new HashMap<String, HashMap<String, Object>>();
                groupParams.put("stagesourcediff", serviceParams);
                HashMap<String, HashMap<String, HashMap<String, Object>>> parmsSet = new HashMap<String, HashMap<String, HashMap<String, Object>>>();
                parmsSet.put("stage", groupParams);
                engine.runAllGroups(parmsSet);
                // report
                if (ProjectConfig.isVerbose()) {
                    engine.reportAllMessages(ProjectConfig.getCurrentWorkingProjectRoot());
                }

                return;
            }
            // if the group exists
            if (engine.groupExists(wantedGroup)) {
                // The stage group is matched ignoring case, and its map is keyed by service name,
                // so only stagesourcediff inside it receives the branch.
                if (wantedGroup.equalsIgnoreCase("stage")) {
                    HashMap<String, Object> params = getComparedBranchNameParams(parsedCommand);
                    HashMap<String, HashMap<String, Object>> paramsSet = new HashMap<String, HashMap<String, Object>>();
                    paramsSet.put("stagesourcediff", params);
                    engine.runGroup(wantedGroup, paramsSet);
                }
                else {
                    engine.runGroup(wantedGroup, null);
                }
                // report
                if (ProjectConfig.isVerbose()) {
                    engine.reportGroupMessages(wantedGroup, ProjectConfig.getCurrentWorkingProjectRoot());
                }
                return;
            }
            // group does not exists
            ctx.writeln(VerifyMessages.format(VerifyMessages.SERVICE_NOT_FOUND, wantedGroup));
            return;

        } catch (Exception e) {
            // Exceptions thrown by listAction, such as the one for conflicting list flags, also
            // end up here.
            GeneralMessages.errorMessage(
                    ProjectMessages.format("PROCESSING_ERROR", e.getMessage()));
            if (ProjectConfig.isDebug()) {
                ctx.writeln("DEBUG:");
                ctx.writeln(Throwables.getStackTraceAsString(e));
            }
            return;
        }
    }

    private HashMap<String, Object> getComparedBranchNameParams(ParsedCommand parsedCommand) {
        // A new map is built on each call, so the nested maps built in run never share an
        // instance.
        HashMap<String, Object> params = new HashMap<String, Object>();
        String comparedBranch = (String) parsedCommand
                .getOptionValue(ProjectOptions.Options.COMPARED_BRANCH_NAME);
        // The value is stored as read, even if the option was not given.
        params.put("comparedBranch", comparedBranch);
        return params;

    }

    /**
     * If a list like command was requested do it.
     */
    private void listAction(boolean listGroups, boolean listServices, String group, String service)
            throws InvalidCommandOptions {
        VerifyEngine engine = VerifyEngine.getInstance();
        ScriptRunnerContext ctx = ProjectConfig.getCurrentContext();
        // Asking for both lists at once is rejected; run's catch turns this into a processing
        // error message.
        if (listGroups && listServices) {
            throw new InvalidCommandOptions(VerifyMessages.getString(VerifyMessages.BAD_LIST_FLAGS));
        }
        // A group listing is never narrowed by the group or service options; each one given is
        // reported as ignored.
        if (listGroups) {
            if (group != null) {
                ctx.writeln(VerifyMessages.format(VerifyMessages.IGNORED_PARAMETER, "group", "listGroups"));
            }
            if (service != null) {
                ctx.writeln(VerifyMessages.format(VerifyMessages.IGNORED_PARAMETER, "service", "listGroups"));
            }
            List<String> groups = engine.getAllGroupNames();
            ctx.writeln("Groups");
            ctx.writeln("------");
            for (String gname : groups) {
                ctx.writeln(gname);
            }
        }
        else {
            // With listServices and a group, only that group's services are listed, and a service
            // option is reported as ignored.
            if (listServices && group != null) {
                if (service != null) {
                    ctx.writeln(VerifyMessages.format(VerifyMessages.IGNORED_PARAMETER, "service",
                            "listServices"));
                }
                List<String> services = engine.getGroupServiceNames(group);
                ctx.writeln("Services fot group " + group);
                ctx.writeln("---------------------------");
                for (String sName : services) {
                    ctx.writeln(sName);
                }
            }
            else {
                // From run, this branch is reached only with listServices set, so it lists every
                // service.
                if (listServices) {
                    if (service != null) {
                        ctx.writeln(VerifyMessages.format(VerifyMessages.IGNORED_PARAMETER, "service",
                                "listServices"));
                    }
                    List<String> services = engine.getAllServiceNames();
                    ctx.writeln("Services");
                    ctx.writeln("--------");
                    for (String sName : services) {
                        ProjectConfig.getCurrentContext().writeln(sName);
                    }
                }
            }

        }
    }
}
