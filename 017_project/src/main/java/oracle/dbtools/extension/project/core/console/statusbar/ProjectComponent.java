/*
 * Supplies the "project" segment of the console status bar. On each update it loads the user
 * settings under the current working project root and reads the "project" setting. It shows that
 * value when a working project name is set, and "NONE" otherwise.
 */
package oracle.dbtools.extension.project.core.console.statusbar;

import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.console.statusbar.StatusBarHelp;

import org.jline.utils.AttributedString;

public class ProjectComponent implements StatusBarComponent {

    @Override
    public String getName() {
        return "project";
    }

    @Override
    public String getDescription() {
        return StatusBarHelp.getString("project");
    }

    @Override
    public void update(Context context) {

        try {
            final String projectRoot = ProjectConfig.getCurrentWorkingProjectRoot().toString();
            ProjectSettings.loadUserSettings(projectRoot);
            final String currentProjectPath = ProjectSettings.getSettingAsString("project");
            String currentProject;
            // A non-empty working project name only decides whether to show anything; the text
            // shown is the "project" setting, not the name.
            if ( !(ProjectConfig.getCurrentWorkingProjectName() == null || ProjectConfig.getCurrentWorkingProjectName().isEmpty() ) ) {
                currentProject = currentProjectPath;
            } else {
                currentProject = "NONE";
            }
            context.append(new AttributedString(currentProject));
        }catch(final Exception e) {
            // Any failure while resolving the root or loading settings falls back to "NONE", so
            // the status bar never sees an exception from this segment.
            context.append(new AttributedString("NONE"));
        }

    }
}
