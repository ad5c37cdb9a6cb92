/*
 * Turns the difference between the current branch and a target branch into a StagePreparedDiff.
 * prepare checks that the current branch is set and not protected, and resolves both branches to
 * full refs/heads form. It then asks StageGitDiffService for per-category entry descriptors and
 * drops the categories that staging ignores before wrapping the rest.
 */
package oracle.dbtools.extension.project.commands.stage.application;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.services.StageEntryDescriptor;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.GitUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Build the branch diff, validate command prerequisites, and normalize branch refs.
 */
public class StageDiffPreparationService {

	private final StageGitDiffService stageGitDiffService;

	public StageDiffPreparationService() {
		this(new StageGitDiffService());
	}

	StageDiffPreparationService(StageGitDiffService stageGitDiffService) {
		this.stageGitDiffService = stageGitDiffService;
	}

	public StagePreparedDiff prepare(Path root, ScriptRunnerContext scriptRunnerContext, String targetBranch)
			throws IOException, InterruptedException, StageProcessException {
		// Protection is checked against the branch name as returned, before normalizeRef adds the
		// refs/heads prefix.
		String currentBranch = StageContextFactory.requireCurrentBranch(StageHelpers.getGitBranch());
		if (isBranchProtected(currentBranch)) {
			throw new StageProcessException(StageMessages.get("PROTECTED_BRANCH"));
		}

		Map<String, List<StageEntryDescriptor>> diffs = null;
		// An IOException passes through unchanged. Any other failure becomes a
		// StageProcessException that keeps the cause, including the NullPointerException from
		// requireNonNull when no git repository is found.
		try {
			diffs = stageGitDiffService.diffBranchDescriptors(Objects.requireNonNull(GitUtils.findGitRepo(root.toFile())).getRepository(),
					normalizeRef(currentBranch), resolveTargetBranch(targetBranch), scriptRunnerContext);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new StageProcessException(e.getMessage(), e);
		}

		sanitizeDiffs(diffs);
		return StagePreparedDiff.from(currentBranch, diffs);
	}

	private boolean isBranchProtected(String branch) {
		List<String> protectedBranches = ProjectSettings.getSettingAsList("git.protectedBranches");
		return protectedBranches != null && protectedBranches.contains(branch);
	}

	/**
	 * Falls back to git.defaultBranch when no target is given; if that is also null or empty,
	 * NO_DEFAULT_GIT_BRANCH is thrown.
	 */
	private String resolveTargetBranch(String targetBranch) throws StageProcessException {
		String branch = targetBranch;
		if (branch == null || branch.isEmpty()) {
			branch = ProjectSettings.getSettingAsString("git.defaultBranch");
			if (branch == null || branch.isEmpty()) {
				throw new StageProcessException(StageMessages.format("NO_DEFAULT_GIT_BRANCH"));
			}
		}
		return normalizeRef(branch);
	}

	/**
	 * Example: main becomes refs/heads/main, while refs/heads/main is returned as is, so the
	 * prefix is never doubled.
	 */
	private String normalizeRef(String branch) {
		if (branch.startsWith("refs/heads/")) {
			return branch;
		}
		return "refs/heads/" + branch;
	}

	/**
	 * Mutates the map from StageGitDiffService in place, so that map must be modifiable; keys that
	 * are absent are ignored.
	 */
	private void sanitizeDiffs(Map<String, List<StageEntryDescriptor>> diffs) {
		diffs.remove("ERROR");
		diffs.remove("TOBECOMMITED");
		diffs.remove("STAGEDFORCOMMIT");
		diffs.remove("untracked");
	}
}
