/*
 * Checks that database source changes on the current git branch and the files staged for it agree
 * in both directions, and reports every mismatch as one verify message. doTest first takes the
 * committed differences under src/database between the compared branch and the current branch,
 * grouped by change type. It then lists the staged files under the branch root, plus the code root
 * under release isolation, and indexes the source paths named in their sqlcl_snapshot lines. Each
 * changed source file must appear in that index, and each staged file must trace back to a changed
 * source, to an existing source file, or to a drop marker. projectRoot, stagePaths and the index
 * are shared per-run state, and stagePaths must be set by getDistModifiedFiles before any staged
 * path is relativized.
 */
package oracle.dbtools.extension.project.core.verify.services.stage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.context.StagePaths;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.exceptions.ProjectNotGitRepositoryException;
import oracle.dbtools.extension.project.core.exceptions.VerifyBranchNotFoundException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.ParsedSql;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.filter.PathFilter;

/**
 * Fields hold per-run state that doTest resets at its start, so one instance can run repeatedly
 * but each run replaces the previous run's results.
 */
public class StageSourceDiff implements VerifyServiceInterface {	
	/**
	 * Git diff paths and the scanned source files are relative to the project root, so this base
	 * is relative too and strips the src/database prefix during relativize.
	 */
	private static final Path SRC_DATABASE_PATH = Paths.get("src", "database");
	/**
	 * Forward slashes because JGit path filters compare against repository paths in that form.
	 */
	private static final String SRC_DATABASE_FILTER = "src/database";
	/**
	 * Both counters are incremented only while the two messages are built and pick the singular or
	 * plural heading afterwards.
	 */
	private int srcDiffsToDistDiscrepancyCount = 0;
	private int distToSrcDiffsDiscrepancyCount = 0;
	private Path projectRoot;
	private StagePaths stagePaths;
	/**
	 * Starting empty means lookups before a run find nothing instead of failing on null.
	 */
	private StagedSourceIndex stagedSourceIndex = StagedSourceIndex.empty();

	@Override
	public String getName() {
		return "StageSourceDiff";
	}
	
	@Override
	public String getGroup() {
		return "Stage";
	}

	@Override
	public boolean doTest(HashMap<String, Object> params) {
		// Normalized and absolute because staged file paths are stored relative to this root and
		// relativize needs both sides in the same form.
		this.projectRoot = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext())).toAbsolutePath().normalize();
		this.srcDiffsToDistDiscrepancyCount = 0;
		this.distToSrcDiffsDiscrepancyCount = 0;
		this.stagePaths = null;
		this.stagedSourceIndex = StagedSourceIndex.empty();
		// The settings value is the default, and a non-null "comparedBranch" entry in params
		// overrides it.
		String comparedBranch = ProjectSettings.getSettingAsString("git.defaultBranch");
		if (params != null) {
			String comparedBranchParam = (String) params.get("comparedBranch");
			if (comparedBranchParam != null) {
				comparedBranch = comparedBranchParam;
			}
		}
		try {	
			// Order matters: getDistModifiedFiles sets stagePaths, which buildStagedSourceIndex
			// needs to relativize staged files, so the index is built only after the staged
			// listing.
			HashMap<DiffEntry.ChangeType, List<Path>> srcModifiedFiles = getSrcModifiedFiles(comparedBranch);
			List<Path> distModifiedFiles = getDistModifiedFiles();
			stagedSourceIndex = buildStagedSourceIndex(distModifiedFiles);
			

			boolean isError = false;


			String finalMessage = "";

			// First direction: every changed source file must be covered by the staged index; the
			// counter is read only after this call because the call increments it.
			String messageSrcDiffsToDistDiscrepancies = getSrcDiffsToDistDiscrepanciesMessage(srcModifiedFiles);
			if (!messageSrcDiffsToDistDiscrepancies.isEmpty()) {
				String errorMessage = "";
				if (srcDiffsToDistDiscrepancyCount == 1) {
					errorMessage += VerifyMessages.getString("STAGESRCDIFFS_DIST_ERROR");
				} else {
					errorMessage += VerifyMessages.format("STAGESRCDIFFS_DIST_ERRORS", srcDiffsToDistDiscrepancyCount);
				}
				errorMessage += messageSrcDiffsToDistDiscrepancies;
				isError = true;
				finalMessage += errorMessage;
			} else {
				finalMessage += VerifyMessages.getString("STAGESRCDIFFS_ALL_REPRESENTED_IN_DIST");
			}

			// Second direction: every staged file must trace back to a source change, an existing
			// source file or a drop marker.
			String messageDistToSrcDiffsDiscrepancies = getDistToSrcDiffsDiscrepanciesMessage(srcModifiedFiles, distModifiedFiles);

			if (!messageDistToSrcDiffsDiscrepancies.isEmpty()) {
				String errorMessage = "";
				if (distToSrcDiffsDiscrepancyCount == 1) {
					errorMessage += VerifyMessages.getString("STAGESRCDIFFS_SRC_ERROR");
				} else {
					errorMessage += VerifyMessages.format("STAGESRCDIFFS_SRC_ERRORS", distToSrcDiffsDiscrepancyCount);
				}
				errorMessage += messageDistToSrcDiffsDiscrepancies;
				isError = true;
				finalMessage += "\n";
				finalMessage += errorMessage;
			} else {
				finalMessage += "\n";
				finalMessage += VerifyMessages.getString("STAGESRCDIFFS_ALL_REPRESENTED_IN_SRC");
			}

			// The message always carries both sections joined by a newline, and the test fails if
			// either section reported a discrepancy.
			if (isError) {
				addMessage(MessageLevel.ERROR, finalMessage);
				return false;
			} else {
				addMessage(MessageLevel.INFO, finalMessage);
				return true;
			}
		} catch (IOException | GitAPIException e) {
			// I/O and JGit failures are rethrown unchecked, so no verify message is recorded for
			// them.
			throw new RuntimeException(e);
		} catch (ProjectNotGitRepositoryException | VerifyBranchNotFoundException e) {
			// A missing repository or branch becomes an ERROR message and a failed test instead of
			// an exception.
			addMessage(MessageLevel.ERROR, e.getMessage());
			return false;
		} 
	}

	/**
	 * Walks each change type and its paths, counting every path that the index does not hold and
	 * adding one line per miss that names the kind of change.
	 */
	private String getSrcDiffsToDistDiscrepanciesMessage(HashMap<DiffEntry.ChangeType, List<Path>> srcModifiedFiles) {
		StringBuilder message = new StringBuilder();
		for (Map.Entry<DiffEntry.ChangeType, List<Path>> entry : srcModifiedFiles.entrySet()) {
			DiffEntry.ChangeType changeType = entry.getKey();
			List<Path> srcModifiedFilesList = entry.getValue();
			for (Path currentSrcFile: srcModifiedFilesList) {
				if (!isSrcPathContainedInDistList(changeType, currentSrcFile)) {
					srcDiffsToDistDiscrepancyCount++;
					String messageType = "";
					if (changeType.equals(DiffEntry.ChangeType.ADD)) {
						messageType = VerifyMessages.format("STAGESRCDIFFS_ADDED_MISSING", currentSrcFile);
					} else if (changeType.equals(DiffEntry.ChangeType.DELETE)) {
						messageType = VerifyMessages.format("STAGESRCDIFFS_DELETED_MISSING", currentSrcFile);
					} else if (changeType.equals(DiffEntry.ChangeType.MODIFY)) {
						messageType = VerifyMessages.format("STAGESRCDIFFS_MODIFIED_MISSING", currentSrcFile);
					}
					message.append("\n");
					message.append(messageType);
				}
			}
		}
		return message.toString();
	}

	/**
	 * For example src/database/hr/tables/emp.sql becomes hr/tables/emp and matches a snapshot of
	 * the same change type or any fallback staged path.
	 */
	private boolean isSrcPathContainedInDistList(DiffEntry.ChangeType changeType, Path currentSrcFile) {
		String relativizedSrcFile = getRelativizedSrcFile(currentSrcFile);
		return stagedSourceIndex.containsSource(changeType, relativizedSrcFile);
	}

	/**
	 * A staged file matches if its own relative path equals a source path, or if any snapshot
	 * source recorded for this exact staged file is among them; the source list is relativized
	 * anew on every call.
	 */
	private boolean isDistPathContainedInSrcDiffList(Path currentDistFile, List<Path> srcDiffFiles) {
		List<String> relativeSrcDiffFiles = srcDiffFiles.stream()
			.map(StageSourceDiff::getRelativizedSrcFile)
			.collect(Collectors.toList());
		String relativizedDistFile = getRelativizedDistFile(currentDistFile);
		return relativeSrcDiffFiles.contains(relativizedDistFile)
			|| stagedSourceIndex.getSourcePaths(currentDistFile).stream().anyMatch(relativeSrcDiffFiles::contains);
	}

	/**
	 * Drops the text from the last dot of the file name only, so emp.pkb.sql becomes emp.pkb;
	 * names without a dot or starting with one, and paths with no file name, come back unchanged.
	 */
	public static Path removeExtension(Path path) {
		if (path == null) {
			return null;
		}

		Path fileName = path.getFileName();
		if (fileName == null) {
			return path;
		}

		String nameStr = fileName.toString();
		int dotIndex = nameStr.lastIndexOf('.');
		if (dotIndex <= 0) {
			return path;
		}

		String nameWithoutExt = nameStr.substring(0, dotIndex);
		Path parent = path.getParent();
		if (parent == null) {
			return path.getFileSystem().getPath(nameWithoutExt);
		}

		return parent.resolve(nameWithoutExt);
	}
	
	/**
	 * Runs for staged files with no matching source change and checks them against the whole
	 * src/database tree, scanned the same three levels deep as staged files.
	 */
	private boolean isDistPathValidToSrc(Path currentDistFile) throws IOException {
		List<Path> srcFiles = new ArrayList<>();
		addFilesToList(SRC_DATABASE_PATH, srcFiles);
		if (!isDistPathContainedInSrcDiffList(currentDistFile, srcFiles)) {
			List<String> srcFilesString = srcFiles.stream()
			    .map(StageSourceDiff::getRelativizedSrcFile)
			    .collect(Collectors.toList());
			String relativizedDistFile = getRelativizedDistFile(currentDistFile);
			if (!srcFilesString.contains(relativizedDistFile)) {
				
				// A line containing this text accepts the file at once.
				String dropComment = "/*  Uncomment drop statement after ensuring it is performing the correct actions";
				
				Path currentDistFileAbsolutePath = resolveProjectPath(currentDistFile);
				try (BufferedReader reader = Files.newBufferedReader(currentDistFileAbsolutePath)) {
					String line;
				    while ((line = reader.readLine()) != null) {
				        // Check if line matches dropComment pattern
				        if (line.contains(dropComment)) {
				            return true; // exit loop and method immediately
				        }

				        // Check whether a comment on this line holds a DROP statement
				        List<LexerToken> fullSrc;
						fullSrc = Lexer.parse(line, true);
						for (LexerToken t : fullSrc) {
							if (t.type == Token.COMMENT) {
				                String commented = t.content.substring(2, t.content.length() - 2);
				                ParsedSql comment = new ParsedSql(commented);
				                if (comment.contains("'DROP'")) {
				                	return true;
				                }
				            }
						}
				    }

			        // Reached only after the whole file was read with neither the marker nor a
			        // commented DROP, which makes this staged file a discrepancy.
			        return false;
				}
				
			}
			// The staged file shares its relative path with an existing source file, so it is
			// accepted.
			return true;
		}
		return true;
	}
	
	/**
	 * Tries the branch root first and then the code root; a file under neither yields an empty
	 * string, which matches no source path and is skipped when the index is built.
	 */
	private String getRelativizedDistFile(Path currentDistFile) {
		Path absoluteDistFile = resolveProjectPath(currentDistFile);
		String relativizedDistFile = "";
		if (isUnderRoot(absoluteDistFile, stagePaths.getBranchRoot())) {
			relativizedDistFile = normalize(stagePaths.getBranchRoot().relativize(absoluteDistFile));
		} else if (isUnderRoot(absoluteDistFile, stagePaths.getCodeRoot())) {
			relativizedDistFile = normalize(stagePaths.getCodeRoot().relativize(absoluteDistFile));
		}
		return relativizedDistFile;
	}

	/**
	 * Source changes are flattened across change types, so a staged file matches a changed source
	 * regardless of how the source changed.
	 */
	private String getDistToSrcDiffsDiscrepanciesMessage(HashMap<DiffEntry.ChangeType, List<Path>> srcModifiedFiles, List<Path> distModifiedFiles) throws IOException {
		List<Path> srcModifiedFilesFlattened = srcModifiedFiles.values().stream()
				.flatMap(Collection::stream)
				.collect(Collectors.toList());

		StringBuilder message = new StringBuilder();
		for (Path currentDistFile: distModifiedFiles) {
			if (!isDistPathContainedInSrcDiffList(currentDistFile, srcModifiedFilesFlattened)) { 
				if (!isDistPathValidToSrc(currentDistFile)) {
					distToSrcDiffsDiscrepancyCount++;
					message.append("\n");
					message.append(VerifyMessages.format("STAGESRCDIFFS_SRC_MISSING", currentDistFile));
				}
			}
		}
		return message.toString();
	}
	
	/**
	 * Opens the repository at projectRoot and builds stagePaths from the current branch name,
	 * storing it for later relativizing; sorting keeps the reported order stable.
	 */
	private List<Path> getDistModifiedFiles() throws IOException, GitAPIException {
		List<Path> result = new ArrayList<>();		

		try (Git git = Git.open(projectRoot.toFile())) {
			Repository repository = git.getRepository();

			String currentBranch = repository.getBranch();

			stagePaths = StagePaths.builder(projectRoot, currentBranch).build();

			addFilesToList(stagePaths.getBranchRoot(), result);

            // The code root is scanned only under release isolation; otherwise only the branch
            // root counts.
            if (StageHelpers.isReleaseIsolation()) {
            	addFilesToList(stagePaths.getCodeRoot(), result);
            }
        }
		result.sort(Comparator.naturalOrder());
		return result;
	}

	/**
	 * Collects entries exactly three levels below the root, as root/schema/folder/entry, skipping
	 * schema folders named _custom in any case; a missing root adds nothing, and listFiles returns
	 * null for non-directories, so those levels are skipped.
	 */
	private void addFilesToList(Path distBranchFilesPath, List<Path> result) {
		Path distBranchFilesAbsolutePath = resolveProjectPath(distBranchFilesPath);
		if (Files.isDirectory(distBranchFilesAbsolutePath)) {
			File[] schemasFolders = new File(distBranchFilesAbsolutePath.toString()).listFiles();
			if (schemasFolders != null) {
				for (File currentSchemaFolder: schemasFolders) {
					if (Files.isDirectory(currentSchemaFolder.toPath()) && !currentSchemaFolder.getName().equalsIgnoreCase("_custom")) {
						File[] currentSchemaContainedFolders = new File(currentSchemaFolder.toString()).listFiles();
						if (currentSchemaContainedFolders != null) {
							for (File currentFolder: currentSchemaContainedFolders) {
								File[] containedFiles = new File(currentFolder.toString()).listFiles();
								if (containedFiles != null) {
									for (File currentFile: containedFiles) {
										// Stored relative to projectRoot, which is the form used
										// later as keys for snapshot sources.
										Path currentFileRelativizedPath = projectRoot.relativize(currentFile.toPath().toAbsolutePath().normalize());
										result.add(currentFileRelativizedPath);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Staged files that have a snapshot marker contribute their parsed snapshots; files with no
	 * marker contribute their own relative path as a fallback, which matches a source of that name
	 * under any change type.
	 */
	private StagedSourceIndex buildStagedSourceIndex(List<Path> distModifiedFiles) throws IOException {
		StagedSourceIndex.Builder builder = StagedSourceIndex.builder();
		for (Path distFile : distModifiedFiles) {
			boolean hasSnapshot = addSnapshotEntries(distFile, builder);
			if (!hasSnapshot) {
				String relativizedDistFile = getRelativizedDistFile(distFile);
				if (!relativizedDistFile.isEmpty()) {
					builder.addFallback(relativizedDistFile);
				}
			}
		}
		return builder.build();
	}

	/**
	 * Marker detection and parsing are independent, so a file whose marker lines all fail to parse
	 * still counts as having a snapshot and gets no fallback entry.
	 */
	private boolean addSnapshotEntries(Path distFile, StagedSourceIndex.Builder builder) throws IOException {
		boolean hasSnapshotMarker = false;
		Path absoluteDistFile = resolveProjectPath(distFile);
		try (BufferedReader reader = Files.newBufferedReader(absoluteDistFile)) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains("-- sqlcl_snapshot")) {
					hasSnapshotMarker = true;
				}
				Optional<StagedSnapshot> snapshot = parseSnapshot(line);
				if (snapshot.isPresent()) {
					builder.addSnapshot(distFile, snapshot.get());
				}
			}
		}
		return hasSnapshotMarker;
	}

	/**
	 * Reads text after the marker as path, two further fields and an action, each separated by
	 * colons, finding the separators from the right so the path may itself contain colons.
	 */
	private static Optional<StagedSnapshot> parseSnapshot(String line) {
		int markerIndex = line.indexOf("-- sqlcl_snapshot");
		if (markerIndex < 0) {
			return Optional.empty();
		}

		// For example "-- sqlcl_snapshot src/database/hr/tables/emp.sql:a1:b2:create x" gives path
		// src/database/hr/tables/emp.sql and action create, stored as ADD with hr/tables/emp.
		String snapshot = line.substring(markerIndex + "-- sqlcl_snapshot".length()).trim();
		int actionSeparator = snapshot.lastIndexOf(':');
		if (actionSeparator < 0) {
			return Optional.empty();
		}

		// lastIndexOf with a negative start returns -1, so a separator at the very start ends
		// parsing here instead of throwing.
		int newHashSeparator = snapshot.lastIndexOf(':', actionSeparator - 1);
		if (newHashSeparator < 0) {
			return Optional.empty();
		}

		int oldHashSeparator = snapshot.lastIndexOf(':', newHashSeparator - 1);
		if (oldHashSeparator < 0) {
			return Optional.empty();
		}

		String sourcePath = snapshot.substring(0, oldHashSeparator);
		// Only the first whitespace-separated word after the last colon is the action; the two
		// middle fields are ignored.
		String action = snapshot.substring(actionSeparator + 1).trim().split("\\s+")[0];
		DiffEntry.ChangeType changeType = toChangeType(action);
		String normalizedSourcePath = normalizeSourcePath(sourcePath);
		if (changeType == null || normalizedSourcePath == null || normalizedSourcePath.isEmpty()) {
			return Optional.empty();
		}

		return Optional.of(new StagedSnapshot(changeType, normalizedSourcePath));
	}

	/**
	 * Case-insensitive; any other action yields null, and the caller then drops that snapshot.
	 */
	private static DiffEntry.ChangeType toChangeType(String action) {
		if ("create".equalsIgnoreCase(action)) {
			return DiffEntry.ChangeType.ADD;
		}
		if ("alter".equalsIgnoreCase(action)) {
			return DiffEntry.ChangeType.MODIFY;
		}
		if ("drop".equalsIgnoreCase(action)) {
			return DiffEntry.ChangeType.DELETE;
		}
		return null;
	}

	/**
	 * Gives snapshot paths the same form as changed source paths: relative to src/database,
	 * extension removed, forward slashes.
	 */
	private static String normalizeSourcePath(String sourcePath) {
		return normalize(SRC_DATABASE_PATH.relativize(Paths.get(sourcePath)));
	}

	private static String getRelativizedSrcFile(Path srcFile) {
		return normalize(SRC_DATABASE_PATH.relativize(srcFile));
	}

	/**
	 * Relative paths are taken against projectRoot, and absolute ones are kept as they are.
	 */
	private Path resolveProjectPath(Path path) {
		return (path.isAbsolute() ? path : projectRoot.resolve(path)).normalize();
	}

	/**
	 * Separators become forward slashes so paths built on Windows compare equal to git-style ones.
	 */
	private static String normalize(Path path) {
		return removeExtension(path).toString().replace(File.separatorChar, '/');
	}

	/**
	 * Path.startsWith compares whole name elements, so dist/ab is not treated as lying under
	 * dist/a.
	 */
	private static boolean isUnderRoot(Path path, Path root) {
		return path.normalize().startsWith(root.normalize());
	}
	
	/**
	 * Diffs the compared branch's tip tree, as old, against the current branch's tip tree, as new,
	 * so only committed changes count and the working tree is ignored.
	 */
	private HashMap<DiffEntry.ChangeType, List<Path>> getSrcModifiedFiles(String comparedBranchName) throws IOException, GitAPIException, ProjectNotGitRepositoryException, VerifyBranchNotFoundException {
		File cwd = new File(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()));
		if (isStrictGitRepo(cwd)) {
			try (Git git = Git.open(cwd)) {
				Repository repository = git.getRepository();
				
				AbstractTreeIterator oldTree = prepareTreeParser(repository, "refs/heads/" + comparedBranchName);
				AbstractTreeIterator newTree = prepareTreeParser(repository, "refs/heads/" + repository.getBranch());

				DiffCommand diffCommand = git.diff().setOldTree(oldTree).setNewTree(newTree);
				diffCommand.setPathFilter(PathFilter.create(SRC_DATABASE_FILTER));
				List<DiffEntry> diffs = diffCommand.call();
				HashMap<DiffEntry.ChangeType, List<Path>> result = new HashMap<>();

				for (DiffEntry diff : diffs) {
					// A deletion has no new path, so its old path is used; for other types the new
					// path is used.
					if (diff.getChangeType() == DiffEntry.ChangeType.DELETE) {
						Path oldPath = Paths.get(diff.getOldPath());
						// Any path containing ords or apex as a substring is left out, and a
						// change type with no remaining paths gets no key.
						if (!oldPath.toString().contains("ords") && !oldPath.toString().contains("apex")) { 
							result.computeIfAbsent(diff.getChangeType(), k -> new ArrayList<>()).add(oldPath);
						}
					} else {
						Path newPath = Paths.get(diff.getNewPath());
						if (!newPath.toString().contains("ords") && !newPath.toString().contains("apex")) { 
							result.computeIfAbsent(diff.getChangeType(), k -> new ArrayList<>()).add(newPath);
						}
					}
				}
				return result;
			}
		} else {
			throw new ProjectNotGitRepositoryException(VerifyMessages.getString("STAGESRCDIFFS_NOT_GIT_REPO"));
		}
	}

	/**
	 * Requires a .git directory directly in the folder; setMustExist makes build throw IOException
	 * otherwise, and the repository is closed right away.
	 */
	private boolean isStrictGitRepo(File folder) {
		try (Repository repo = new FileRepositoryBuilder()
				.setGitDir(new File(folder, ".git"))
				.setMustExist(true) 
				.build()) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static AbstractTreeIterator prepareTreeParser(Repository repository, String ref) throws IOException {
		// A null id means the ref does not resolve to a tree, which is reported as a missing
		// branch with the full ref name.
		ObjectId headId = repository.resolve(ref + "^{tree}"); // ^{tree} to point to the tree object
		if (headId == null) {
			throw new VerifyBranchNotFoundException(VerifyMessages.format("STAGESRCDIFFS_BRANCH_NOT_FOUND", ref));
		}
		try (ObjectReader reader = repository.newObjectReader()) {
			CanonicalTreeParser treeParser = new CanonicalTreeParser();
			// reset loads the root tree's entries into the parser before the reader is closed.
			treeParser.reset(reader, headId);
			return treeParser;
		}
	}

	/**
	 * Pairs the change type of a snapshot action with its normalized source path.
	 */
	private static final class StagedSnapshot {
		private final DiffEntry.ChangeType changeType;
		private final String sourcePath;

		private StagedSnapshot(DiffEntry.ChangeType changeType, String sourcePath) {
			this.changeType = changeType;
			this.sourcePath = sourcePath;
		}
	}

	/**
	 * Lookups by change type serve the source-to-staged check, lookups by staged file serve the
	 * staged-to-source check, and fallback paths cover staged files without snapshot markers.
	 */
	private static final class StagedSourceIndex {
		private final Map<DiffEntry.ChangeType, Set<String>> sourcePathsByChangeType;
		private final Map<Path, Set<String>> sourcePathsByDistFile;
		private final Set<String> fallbackDistPaths;

		private StagedSourceIndex(
				Map<DiffEntry.ChangeType, Set<String>> sourcePathsByChangeType,
				Map<Path, Set<String>> sourcePathsByDistFile,
				Set<String> fallbackDistPaths) {
			this.sourcePathsByChangeType = sourcePathsByChangeType;
			this.sourcePathsByDistFile = sourcePathsByDistFile;
			this.fallbackDistPaths = fallbackDistPaths;
		}

		private static StagedSourceIndex empty() {
			return builder().build();
		}

		private static Builder builder() {
			return new Builder();
		}

		/**
		 * A null change type skips the typed lookup, and a fallback match ignores the change type
		 * entirely.
		 */
		private boolean containsSource(DiffEntry.ChangeType changeType, String sourcePath) {
			if (changeType != null && sourcePathsByChangeType.getOrDefault(changeType, Set.of()).contains(sourcePath)) {
				return true;
			}
			return fallbackDistPaths.contains(sourcePath);
		}

		private Set<String> getSourcePaths(Path distFile) {
			// Keys are staged paths relative to projectRoot as listed, so callers must pass paths
			// in that same form.
			return sourcePathsByDistFile.getOrDefault(distFile, Set.of());
		}

		/**
		 * build hands these collections to the index as they are, so the index shares them with
		 * the builder.
		 */
		private static final class Builder {
			private final Map<DiffEntry.ChangeType, Set<String>> sourcePathsByChangeType = new EnumMap<>(DiffEntry.ChangeType.class);
			private final Map<Path, Set<String>> sourcePathsByDistFile = new HashMap<>();
			private final Set<String> fallbackDistPaths = new HashSet<>();

			private void addSnapshot(Path distFile, StagedSnapshot snapshot) {
				sourcePathsByChangeType.computeIfAbsent(snapshot.changeType, k -> new HashSet<>()).add(snapshot.sourcePath);
				sourcePathsByDistFile.computeIfAbsent(distFile, k -> new HashSet<>()).add(snapshot.sourcePath);
			}

			private void addFallback(String sourcePath) {
				fallbackDistPaths.add(sourcePath);
			}

			private StagedSourceIndex build() {
				return new StagedSourceIndex(sourcePathsByChangeType, sourcePathsByDistFile, fallbackDistPaths);
			}
		}
	}
}
