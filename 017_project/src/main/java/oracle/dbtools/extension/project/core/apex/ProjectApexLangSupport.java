/*
 * Gathers the rules for the project mode in which APEXlang source replaces legacy APEX SQL
 * exports. A boolean project setting turns the mode on and drives both the note on legacy export
 * settings and the warning about leftover legacy content. Availability needs the compiler class on
 * the classpath and, when a connection is given, an APEX version of at least 26.1. Discovery scans
 * schema folders for apex_apps entries holding .apex/apexlang.json, reads an optional application
 * id from deployment JSON, and rejects aliases that clash ignoring case. Helpers also hash
 * directory trees deterministically and refuse to replace targets with pending Git changes.
 */
package oracle.dbtools.extension.project.core.apex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.utility.ApexUtil;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/** Centralizes APEXlang project-mode settings, discovery, and compatibility checks. */
public final class ProjectApexLangSupport {

	/**
	 * Project setting key that turns APEXlang mode on; its value is read as a boolean.
	 */
	public static final String SETTING = "apex.apexlang";
	/**
	 * Settings that only affect legacy SQL exports; in APEXlang mode their descriptions get an
	 * "Ignored" note.
	 */
	public static final Set<String> LEGACY_EXPORT_SETTINGS = Set.of("export.apex.expOriginalIds",
			 "export.apex.auditType", "export.apex.exptype");

	public static final String UNAVAILABLE_MESSAGE =
			"APEXlang is not available. APEXlang project mode requires APEX 26.1 or later "
					+ "and a SQLcl runtime with APEXlang command support. SQLcl Projects will not use "
					+ "legacy APEX SQL staging because APEXlang is the configured source of truth.";

	/**
	 * Loaded by name in hasRuntimeSupport, so runtime support is detected without a compile-time
	 * reference to the class.
	 */
	private static final String APEX_LANG_RUNTIME_CLASS = "oracle.apexlang.core.APEXLangCompiler";
	/**
	 * Shared Jackson mapper used only by findApplicationId to read deployment JSON.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private ProjectApexLangSupport() {
	}

	public static boolean isApexLangMode() {
		// Boolean.TRUE.equals treats a null or missing setting as false instead of failing on
		// unboxing.
		return Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean(SETTING));
	}

	public static boolean isLegacyExportSetting(String key) {
		return LEGACY_EXPORT_SETTINGS.contains(key);
	}

	public static String normalizeAlias(String alias) {
		return alias.toLowerCase(Locale.ROOT);
	}

	public static String describeLegacyExportSetting(String key, String description) {
		// A null description becomes empty, so the appended note can end up as the whole text.
		String value = description == null ? "" : description;

		if (isApexLangMode() && isLegacyExportSetting(key)) {
			value = value + " Legacy APEX SQL export setting. Ignored when " + SETTING + "=true.";
		}

		return value;
	}

	public static void assertApexLangAvailable(Connection conn) throws ChangelogGenerationException {
		// Both failures raise the same message, so callers cannot tell which requirement was not
		// met.
		if (!hasRuntimeSupport() || !hasSupportedApexVersion(conn)) {
			throw new ChangelogGenerationException(UNAVAILABLE_MESSAGE);
		}
	}

	public static boolean hasRuntimeSupport() {
		try {
			Class.forName(APEX_LANG_RUNTIME_CLASS);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static boolean hasSupportedApexVersion(Connection conn) {
		// Without a connection the version cannot be read, so it is assumed supported and only the
		// runtime check applies.
		if (conn == null) {
			return true;
		}

		try {
			Version apexVersion = new Version(ApexUtil.getApexVersion(conn));
			// Example: 25.2 compares below 26.1 and fails, while 26.1 and 26.2 pass.
			return apexVersion.compareTo(new Version("26.1")) >= 0; // APEXlang requires 26.1 or later.
		} catch (AppNotInstalledException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Returns sibling directories whose names match the alias ignoring case but not exactly,
	 * sorted by name; for alias "sales" with folders sales, Sales and SALES the result is [SALES,
	 * Sales], since uppercase sorts first.
	 */
	public static List<Path> findCaseVariantDirectories(Path parent, String alias) throws IOException {
		if (parent == null || alias == null || !Files.isDirectory(parent)) {
			return List.of();
		}

		try (Stream<Path> paths = Files.list(parent)) {
			return paths.filter(Files::isDirectory)
					.filter(path -> !alias.equals(path.getFileName().toString()))
					.filter(path -> alias.equalsIgnoreCase(path.getFileName().toString()))
					.sorted(Comparator.comparing(path -> path.getFileName().toString())).toList();
		}
	}

	/**
	 * A directory counts as APEXlang source only if it contains the .apex/apexlang.json metadata
	 * file.
	 */
	public static boolean isApexLangSourceDirectory(Path appDirectory) {
		return appDirectory != null && Files.isDirectory(appDirectory) && Files.exists(metadataPath(appDirectory));
	}

	public static Path metadataPath(Path appDirectory) {
		return appDirectory.resolve(".apex").resolve("apexlang.json");
	}

	/**
	 * Expected layout is <root>/<schema>/apex_apps/<alias>; schemas and aliases are visited in
	 * name order, so the result order is stable across file systems.
	 */
	public static List<ApexLangApplication> discoverApplications(Path dbSourceRoot) throws IOException {
		List<ApexLangApplication> applications = new ArrayList<>();

		if (dbSourceRoot == null || !Files.isDirectory(dbSourceRoot)) {
			return applications;
		}

		try (Stream<Path> schemaDirs = Files.list(dbSourceRoot)) {
			for (Path schemaDir : schemaDirs.filter(Files::isDirectory)
					.sorted(Comparator.comparing(path -> path.getFileName().toString())).toList()) {
				Path apexRoot = schemaDir.resolve("apex_apps");
				if (!Files.isDirectory(apexRoot)) {
					continue;
				}

				try (Stream<Path> appDirs = Files.list(apexRoot)) {
					// Folders without the metadata file are skipped without notice.
					for (Path appDir : appDirs.filter(Files::isDirectory)
							.filter(ProjectApexLangSupport::isApexLangSourceDirectory)
							.sorted(Comparator.comparing(path -> path.getFileName().toString())).toList()) {
						applications.add(new ApexLangApplication(schemaDir.getFileName().toString(),
								appDir.getFileName().toString(), appDir, findApplicationId(appDir)));
					}
				}
			}
		}

		// Runs after all schemas are collected, because a clash can span two schema folders.
		assertUniqueAliases(applications);
		return applications;
	}

	/**
	 * Computes SHA-256 over each regular file's relative path and bytes, so identical trees hash
	 * equally wherever they sit and whatever the platform separator. A null or missing directory
	 * yields an empty string.
	 */
	public static String directoryHash(Path directory) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			if (directory == null || !Files.exists(directory)) {
				return "";
			}

			try (Stream<Path> paths = Files.walk(directory)) {
				for (Path file : paths.filter(Files::isRegularFile)
						.sorted(Comparator.comparing(path -> directory.relativize(path).toString()
								.replace(File.separatorChar, '/')))
						.toList()) {
					String relativePath = directory.relativize(file).toString().replace(File.separatorChar, '/');
					digest.update(relativePath.getBytes(StandardCharsets.UTF_8));
					// Zero bytes separate each path from its content and each file from the next,
					// so path "ab" with content "c" hashes differently from path "a" with content
					// "bc".
					digest.update((byte) 0);
					digest.update(Files.readAllBytes(file));
					digest.update((byte) 0);
				}
			}

			return toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this checked exception is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stops a re-export from overwriting changes in the target that Git does not yet hold in a
	 * commit.
	 */
	public static void assertCleanForReplacement(Path projectRoot, Path targetDirectory) throws IOException {
		if (hasDirtyGitFiles(projectRoot, targetDirectory)) {
			throw new IOException("APEXlang export target has tracked or untracked Git changes: "
					+ projectRoot.relativize(targetDirectory) + ". Commit, stash, or remove those changes before re-exporting.");
		}
	}

	public static boolean hasDirtyGitFiles(Path projectRoot, Path targetDirectory) throws IOException {
		// A missing target, or a project outside any Git repository, counts as clean.
		if (projectRoot == null || targetDirectory == null || !Files.exists(targetDirectory)) {
			return false;
		}

		// findGitDir searches upward from the project root for the repository directory.
		FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(projectRoot.toFile());
		if (builder.getGitDir() == null) {
			return false;
		}

		try (Repository repository = builder.build(); Git git = new Git(repository)) {
			Path workTree = repository.getWorkTree().toPath().toAbsolutePath().normalize();
			Path target = targetDirectory.toAbsolutePath().normalize();
			// A target outside the work tree cannot be checked against this repository and is
			// treated as clean.
			if (!target.startsWith(workTree)) {
				return false;
			}

			String relativePath = workTree.relativize(target).toString().replace(File.separatorChar, '/');
			// Status is limited to the target, given relative to the work tree with forward
			// slashes as Git paths use.
			Status status = git.status().addPath(relativePath).call();
			return !status.getAdded().isEmpty() || !status.getChanged().isEmpty() || !status.getConflicting().isEmpty()
					|| !status.getMissing().isEmpty() || !status.getModified().isEmpty()
					|| !status.getRemoved().isEmpty() || !status.getUntracked().isEmpty()
					|| !status.getUntrackedFolders().isEmpty();
		} catch (GitAPIException e) {
			throw new IOException(e);
		}
	}

	/**
	 * An application is excluded if the lookup matches its alias or, when known, its application
	 * id, both under type "APEX".
	 */
	public static boolean isExcluded(String schema, String alias, String applicationId, ExclusionLookup exclusionLookup) {
		return exclusionLookup.exclude("APEX", alias, schema)
				|| (applicationId != null && exclusionLookup.exclude("APEX", applicationId, schema));
	}

	/**
	 * Only warns and never stops the command; it does nothing outside APEXlang mode.
	 */
	public static void warnIfLegacyContentPresent(Path projectRoot) {
		if (!isApexLangMode() || projectRoot == null) {
			return;
		}

		List<String> found = findLegacyContent(projectRoot);
		if (found.isEmpty()) {
			return;
		}

		GeneralMessages.warnMessage(SETTING + "=true, but legacy APEX SQL source or stage content remains. "
				+ "Remove legacy src/database/<schema>/apex_apps/f<app_id> directories, remove legacy "
				+ "dist/releases/apex/f<app_id> directories, then run project export and project stage again. Found: "
				+ String.join(", ", found));
	}

	/**
	 * Collects at most five source hits and at most five release hits, so the warning lists up to
	 * ten paths.
	 */
	private static List<String> findLegacyContent(Path projectRoot) {
		List<String> found = new ArrayList<>();
		Path sourceRoot = projectRoot.resolve("src").resolve("database");
		Path releaseRoot = projectRoot.resolve("dist").resolve("releases").resolve("apex");

		findLegacySourceContent(projectRoot, sourceRoot, found);
		findLegacyReleaseContent(projectRoot, releaseRoot, found);
		return found;
	}

	private static void findLegacySourceContent(Path projectRoot, Path sourceRoot, List<String> found) {
		if (!Files.isDirectory(sourceRoot)) {
			return;
		}

		try (Stream<Path> paths = Files.walk(sourceRoot)) {
			paths.filter(Files::isRegularFile)
					.filter(path -> {
						String normalized = path.toString().replace(File.separatorChar, '/');
						// Matches any .sql file under a path containing "apex_apps/f", for example
						// src/database/hr/apex_apps/f100/install.sql.
						return normalized.contains("/apex_apps/f") && normalized.endsWith(".sql");
					})
					.limit(5)
					.forEach(path -> found.add(projectRoot.relativize(path).toString()));
		} catch (IOException e) {
			// Detection is best-effort and should not block the command.
		}
	}

	private static void findLegacyReleaseContent(Path projectRoot, Path releaseRoot, List<String> found) {
		if (!Files.isDirectory(releaseRoot)) {
			return;
		}

		try (Stream<Path> paths = Files.walk(releaseRoot)) {
			paths.filter(Files::isRegularFile)
					.filter(path -> {
						Path parent = path.getParent();
						// Only the immediate parent folder's name is checked, so
						// dist/releases/apex/f100/f100.sql matches.
						return parent != null && parent.getFileName().toString().startsWith("f")
								&& path.getFileName().toString().endsWith(".sql");
					})
					.limit(5)
					.forEach(path -> found.add(projectRoot.relativize(path).toString()));
		} catch (IOException e) {
			// Detection is best-effort and should not block the command.
		}
	}

	private static void assertUniqueAliases(List<ApexLangApplication> applications) throws IOException {
		// Keys are uppercased, so "Sales" in one schema and "SALES" in another collide.
		Map<String, ApexLangApplication> aliases = new HashMap<>();
		for (ApexLangApplication application : applications) {
			String key = application.alias().toUpperCase(Locale.ROOT);
			ApexLangApplication existing = aliases.putIfAbsent(key, application);
			if (existing != null) {
				throw new IOException("APEXlang application aliases must be unique across configured schemas: "
						+ application.alias() + " appears in " + existing.schema() + " and " + application.schema());
			}
		}
	}

	/**
	 * Returns the first /app/id found among deployment JSON files in path order, or null when none
	 * has one. A read or parse error in any file ends the whole search with null.
	 */
	private static String findApplicationId(Path appDirectory) {
		Path deployments = appDirectory.resolve("deployments");
		if (!Files.isDirectory(deployments)) {
			return null;
		}

		try (Stream<Path> paths = Files.walk(deployments)) {
			for (Path file : paths.filter(Files::isRegularFile)
					.filter(path -> path.getFileName().toString().endsWith(".json"))
					.sorted(Comparator.comparing(Path::toString)).toList()) {
				JsonNode appId = MAPPER.readTree(file.toFile()).at("/app/id");
				// A JSON null or an absent field moves on to the next file.
				if (!appId.isMissingNode() && !appId.isNull()) {
					return appId.asText();
				}
			}
		} catch (IOException e) {
			// Deployment metadata is optional. Alias matching still works without it.
		}

		return null;
	}

	/**
	 * Writes two lowercase hex digits per byte, so a 32-byte SHA-256 digest gives 64 characters.
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder hash = new StringBuilder(bytes.length * 2);
		for (byte current : bytes) {
			hash.append(String.format("%02x", current));
		}

		return hash.toString();
	}

	/**
	 * Callback supplied by callers to test a name against exclusion rules for a given type and
	 * schema.
	 */
	@FunctionalInterface
	public interface ExclusionLookup {
		boolean exclude(String type, String name, String schema);
	}

	/**
	 * One discovered application: its schema folder name, alias folder name and path, plus the
	 * deployment application id, or null if none was found.
	 */
	public record ApexLangApplication(String schema, String alias, Path sourcePath, String applicationId) {
	}
}
