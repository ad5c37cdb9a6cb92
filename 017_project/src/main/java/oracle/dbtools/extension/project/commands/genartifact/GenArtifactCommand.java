/*
 * Packs the current project's dist folder into a zip or tgz archive in the project's artifact
 * folder. The archive name comes from the NAME option or the project setting, with a suffix taken
 * from VERSION or else the last release version setting. The format must be one of the two listed,
 * and an existing archive stops the run unless FORCE is set. Every failure, including the checks
 * made here, is caught and shown as a processing error message instead of reaching the caller.
 */
package oracle.dbtools.extension.project.commands.genartifact;

import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ArtifactFormatException;
import oracle.dbtools.extension.project.core.exceptions.ProjectNotIdentifiedException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.FileCompressionUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class GenArtifactCommand implements CommandInterface {

    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand command) {
        try {
            ProjectConfig.setupDebugVerbose(command);

            String artifactName = (String) command.getOptionValue(ProjectOptions.Options.NAME);
            String artifactVersion = (String) command.getOptionValue(ProjectOptions.Options.VERSION);
            String artifactFormat = (String) command.getOptionValue(ProjectOptions.Options.FORMAT);
            boolean force = command.isFlagSet(ProjectOptions.Options.FORCE);

            Path root = ProjectConfig.getCurrentWorkingProjectRoot();

            if (root == null) {
                throw new ProjectNotIdentifiedException(ProjectMessages.getString("PROJECT_NOT_IDENTIFIED"));
            }
            // An empty NAME option counts as missing and falls back to the project setting.
            if(artifactName == null || artifactName.isEmpty()) {
                artifactName = ProjectSettings.getSettingAsString("project");
            }
            if(artifactName == null || artifactName.isEmpty()) {
                throw new ArtifactFormatException(GenArtifactMessages.getString("ARTIFACT_NAME_NOT_FOUND"));
            }
            // A given VERSION wins over the stored release version. Name app with version 1.2
            // gives app-1.2, and with neither version the name stays app.
            if (artifactVersion != null && !artifactVersion.isEmpty()) {
                artifactName += "-" + artifactVersion;
            } else {
                String relVer = ProjectSettings.getSettingAsString("lastReleaseVersion");
                if(relVer != null && !relVer.isEmpty()) {
                    artifactName += "-" + relVer;
                }
            }

            // The check is exact and case-sensitive, so ZIP or a missing format (null) is
            // rejected.
            if(!Arrays.asList("zip", "tgz").contains(artifactFormat)) {
                throw new ArtifactFormatException(GenArtifactMessages.getString("ARTIFACT_FORMAT_NOT_SUPPORTED"));
            }

            var artifactPath = Path.of(root.toString(), "artifact", artifactName + "." + artifactFormat);
            // With FORCE set, the run goes on even though the file already exists.
            if(new File(artifactPath.toString()).exists() && !force) {
                throw new FileAlreadyExistsException(GenArtifactMessages.format("ARTIFACT_ALREADY_EXIST", artifactName));
            }

            // Source is root/dist and the target directory is root/artifact. The name and format
            // passed here are the same ones used to build the path checked above.
            FileCompressionUtils.compressFolder(Path.of(root.toString(), "dist"),
                    Path.of(root.toString(), "artifact"),
                    artifactName,
                    artifactFormat);
            GeneralMessages.successMessage("Your artifact has been generated " + artifactName + "." + artifactFormat);
        } catch (Exception e) {
            GeneralMessages.errorMessage(ProjectMessages.format("PROCESSING_ERROR", e.getMessage()));
            GeneralMessages.debugException(e);
        }
    }

}
