/*
 * Implements the show command for the alias "project". It prints the active project's name
 * setting, its recorded SQLcl version and its root folder, or a notice when no project is open.
 * The inherited event hooks are left empty, and all the work happens in handleShow. That method
 * reads only from ProjectConfig and ProjectSettings, which matches needsDatabase returning false.
 */
package oracle.dbtools.extension.project.commands.show;

import java.sql.Connection;
import java.text.MessageFormat;

import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

public class ShowProject extends CommandListener implements IShowCommand {

    private static final String[] SHOW_PROJECT = { "project" };

    // CommandListener methods
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Not used, just for event based plugins
        return false;
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Not used, just for event based plugins
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Not used, just for event based plugins
    }

    // IShowCommand methods
    @Override
    public String[] getShowAliases() {
        return SHOW_PROJECT;
    }

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

        String currentProjectPath = ProjectConfig.getCurrentWorkingProjectName();

        if (currentProjectPath != null && !currentProjectPath.isEmpty()) {

            // User settings are loaded from the project root first, so the "project" setting read
            // below reflects this project.
            ProjectSettings.loadUserSettings(ProjectConfig.getCurrentWorkingProjectRoot().toString());

            String currentProjectSqlClVersion = ProjectConfig.getSqlclVersion();
            String currentProjectRoot = ProjectConfig.getCurrentWorkingProjectRoot().toString();

            // The three values fill the SHOW_PROJECT message pattern in order: the project
            // setting, the SQLcl version, then the root path.
            ctx.writeln(MessageFormat.format(ShowMessages.getString(ShowMessages.SHOW_PROJECT),
                    ProjectSettings.getSettingAsString("project"), currentProjectSqlClVersion,
                    currentProjectRoot));
            return true;
        }

        ctx.writeln(ShowMessages.getString(ShowMessages.NO_PROJECT_AVAILABLE));
        // Returns true in both branches, so the show request is reported as handled even when no
        // project is open.
        return true;
    }

    @Override
    public boolean needsDatabase() {
        return false;
    }

    @Override
    public boolean inShowAll() {
        return false;
    }

}
