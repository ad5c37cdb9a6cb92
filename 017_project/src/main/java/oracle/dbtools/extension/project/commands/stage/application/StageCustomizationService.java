/*
 * Creates a custom changelog file for the current branch, but first refuses any branch listed in
 * the git.protectedBranches setting. The stage context is built first, so StageContextFactory's
 * git branch lookup and install-script check run before the protection check. The result carries
 * the branch and a flag the caller can use to warn about a CODE changelog without release
 * isolation. The file is still created in that case.
 */
package oracle.dbtools.extension.project.commands.stage.application;

import java.io.IOException;
import java.util.List;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.context.StageContext;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogRowExistsException;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;

/**
 * Create custom changelog files on non-protected branches.
 */
public class StageCustomizationService {

	private final StageContextFactory stageContextFactory;

	public StageCustomizationService() {
		this(new StageContextFactory());
	}

	public StageCustomizationService(StageContextFactory stageContextFactory) {
		this.stageContextFactory = stageContextFactory;
	}

	public StageCustomizationResult createCustomFile(StageCustomizationRequest request)
			throws ProjectSettingsException, StageProcessException, CreateFileException, ChangeLogServiceException,
			ChangeLogRowExistsException, IOException, InterruptedException {
		StageContext stageContext = stageContextFactory.create(request.root(), request.scriptRunnerContext());
		String currentBranch = stageContext.getStagePaths().getBranchName();

		List<String> protectedBranches = ProjectSettings.getSettingAsList("git.protectedBranches");
		// An unset protectedBranches setting means no branch is protected.
		if (protectedBranches != null && protectedBranches.contains(currentBranch)) {
			throw new ProjectSettingsException(StageMessages.getString("PROTECTED_BRANCH"));
		}

		// Only a warning flag; it does not stop the file creation below.
		boolean invalidCodeChangelog =
				"CODE".equals(request.changelog()) && !StageHelpers.isReleaseIsolation();
		stageContext.getStageChangelogService().createCustomFile(request.fileName(), request.changelog());
		return new StageCustomizationResult(currentBranch, invalidCodeChangelog);
	}
}
