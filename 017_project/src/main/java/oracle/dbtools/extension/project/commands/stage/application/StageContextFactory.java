/*
 * Builds a StageContext for a project root and branch. It refuses a missing branch name, and it
 * refuses an existing install script that does not match the configured generated format. Every
 * overload funnels into the four-argument create, which resolves StagePaths, validates the install
 * file and only then builds the context.
 */
package oracle.dbtools.extension.project.commands.stage.application;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.context.StageContext;
import oracle.dbtools.extension.project.commands.stage.context.StagePaths;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.apache.commons.io.FileUtils;

/**
 * Resolves staging paths and validates the contents of an existing staging
 * install script before building the stage context.
 */
public class StageContextFactory {

	/**
	 * Reads the current git branch itself and passes a null connection, so the resulting context
	 * has no connection.
	 */
	public StageContext create(Path root, ScriptRunnerContext scriptRunnerContext) throws IOException, StageProcessException, InterruptedException, CreateFileException {
		return create(root,
				null, scriptRunnerContext, requireCurrentBranch(StageHelpers.getGitBranch()));
	}
	public StageContext create(Path root, ScriptRunnerContext scriptRunnerContext, String currentBranch) throws IOException, StageProcessException, CreateFileException {
		return create(root, null, scriptRunnerContext, currentBranch);
	}
	/**
	 * The branch is checked again here because callers may pass it directly. The install file is
	 * validated before the context exists, so an invalid script stops creation.
	 */
	public StageContext create(Path root, Connection connection, ScriptRunnerContext scriptRunnerContext, String currentBranch) throws IOException, StageProcessException, CreateFileException {
		StagePaths stagePaths = StagePaths.builder(root, requireCurrentBranch(currentBranch)).build();
		validateInstallFile(stagePaths);
		return StageContext.with(stagePaths,connection, scriptRunnerContext);
	}

	/**
	 * Package-visible so StageDiffPreparationService can apply the same rule; null and empty both
	 * fail with NULL_BRANCH_NAME.
	 */
	static String requireCurrentBranch(String currentBranch) throws StageProcessException {
		if (currentBranch == null || currentBranch.isEmpty()) {
			throw new StageProcessException(StageMessages.get("NULL_BRANCH_NAME"));
		}
		return currentBranch;
	}

	private void validateInstallFile(StagePaths stagePaths) throws IOException, CreateFileException {
		Path installCandidate = stagePaths.getInstallSql();
		// With no install script on disk there is nothing to check.
		if (!installCandidate.toFile().exists()) {
			return;
		}

		String script = FileUtils.readFileToString(installCandidate.toFile(), StandardCharsets.UTF_8);
		String generatedFormat = ProjectSettings.getSettingAsString("stage.generatedFormat");
		// The error message names the expected format read from stage.generatedFormat.
		if (!StageHelpers.isCorrectInstallFile(script, generatedFormat)) {
			throw new CreateFileException(StageMessages.format("INVALID_INSTALL_FILE", generatedFormat));
		}
	}
}
