// Stand-in for the maker's skills registry library (module oracle.dbtools.skills): clones or fetches the
// Oracle skills repository with JGit, records installations and copies skills into the agents' skill folders.
package oracle.dbtools.skills.registry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.TagOpt;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import oracle.dbtools.core.io.file.HomeFolder;

/**
 * The skills registry: a folder holding {@code registry.json}, the working copies of the skills
 * repositories and the sync logs. The Oracle skills repository ({@value #ORACLE_SKILLS_ID}) is
 * cloned from the URL that the system property {@value #REPOSITORY_PROPERTY} (or the environment
 * variable {@value #REPOSITORY_ENVIRONMENT}) sets; the registry folder is
 * {@value #ROOT_PROPERTY} or {@code <dbtools home>/skills}. A skill is a folder holding
 * {@code SKILL.md}; its name is the folder's name.
 */
public final class SkillsRegistryEngine {

    /**
     * Id of the repository this engine manages, and also the working-copy folder name it gets
     * under repositories.
     */
    public static final String ORACLE_SKILLS_ID = "oracle-skills";
    public static final String REPOSITORY_PROPERTY = "dbtools.skills.repository";
    public static final String REPOSITORY_ENVIRONMENT = "DBTOOLS_SKILLS_REPOSITORY";
    public static final String ROOT_PROPERTY = "dbtools.skills.root";
    public static final String DEFAULT_REPOSITORY_URL = "https://github.com/oracle/skills.git";
    /**
     * Compared case-insensitively in resolveRef, where it means the head of the recorded branch.
     */
    public static final String LATEST = "latest";
    private static final String SKILL_FILE = "SKILL.md";

    /**
     * Pretty-prints the registry file and ignores JSON fields the records lack, so a file with
     * extra properties still loads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final SkillsRegistryPaths paths;
    private final String repositoryUrl;

    public SkillsRegistryEngine(SkillsRegistryPaths paths, String repositoryUrl) {
        this.paths = Objects.requireNonNull(paths);
        this.repositoryUrl = Objects.requireNonNull(repositoryUrl);
    }

    /** The engine over the folder and repository the settings name. */
    public static SkillsRegistryEngine defaultEngine() {
        String root = System.getProperty(ROOT_PROPERTY);
        // A blank root property falls back like an absent one, to the skills folder of the dbtools
        // home.
        Path rootPath = root != null && !root.isBlank() ? Path.of(root) : HomeFolder.ofSystem().path().resolve("skills");
        // The URL comes from the system property, then the environment variable, then the default;
        // a blank value counts as unset at each step.
        String url = System.getProperty(REPOSITORY_PROPERTY);
        if (url == null || url.isBlank()) {
            url = System.getenv(REPOSITORY_ENVIRONMENT);
        }
        return new SkillsRegistryEngine(new SkillsRegistryPaths(rootPath),
                url == null || url.isBlank() ? DEFAULT_REPOSITORY_URL : url);
    }

    public SkillsRegistryPaths paths() {
        return paths;
    }

    /** The registry as saved; an empty one when there is no registry file yet. */
    public SkillsRegistry load() {
        Path file = paths.registryFile();
        // No file, or a folder at that path, gives an empty registry without writing anything.
        if (!Files.isRegularFile(file)) {
            return SkillsRegistry.empty();
        }
        try {
            return MAPPER.readValue(file.toFile(), SkillsRegistry.class);
        } catch (IOException e) {
            throw new SkillsRegistryException("Unable to read the skills registry " + file + ": " + e.getMessage(), e);
        }
    }

    private void save(SkillsRegistry registry) {
        try {
            // The root is created here because installing loads and saves without calling
            // initialize first.
            Files.createDirectories(paths.root());
            MAPPER.writeValue(paths.registryFile().toFile(), registry);
        } catch (IOException e) {
            throw new SkillsRegistryException("Unable to write the skills registry " + paths.registryFile() + ": "
                    + e.getMessage(), e);
        }
    }

    /** Creates the registry folders and file, with the Oracle skills repository configured. */
    public SkillsRegistry initialize() {
        try {
            // createDirectories also creates the root and succeeds when the folders already exist,
            // so initialize can run before every sync.
            Files.createDirectories(paths.repositoriesDirectory());
            Files.createDirectories(paths.logsDirectory());
        } catch (IOException e) {
            throw new SkillsRegistryException("Unable to create the skills registry in " + paths.root() + ": "
                    + e.getMessage(), e);
        }
        SkillsRegistry registry = load();
        // An existing entry keeps its sync fields and only gets a new URL when the configured one
        // differs; otherwise a fresh entry is made with localPath equal to its id and no sync
        // data.
        SkillRepository repository = registry.repository(ORACLE_SKILLS_ID)
                .map(r -> r.url().equals(repositoryUrl) ? r : r.withUrl(repositoryUrl))
                .orElseGet(() -> new SkillRepository(ORACLE_SKILLS_ID, repositoryUrl, null, ORACLE_SKILLS_ID, null, null,
                        null, null, null));
        // The file is rewritten on every call, and withRepository moves this entry to the end of
        // the list.
        registry = registry.withRepository(repository);
        save(registry);
        return registry;
    }

    private SkillRepository oracleRepository() {
        // Reads the registry on each call; without a saved entry it returns the unsynced default
        // that initialize would create, but saves nothing.
        return load().repository(ORACLE_SKILLS_ID).orElseGet(
                () -> new SkillRepository(ORACLE_SKILLS_ID, repositoryUrl, null, ORACLE_SKILLS_ID, null, null, null, null, null));
    }

    /** The working copy of the Oracle skills repository (it may not exist yet). */
    public Path oracleSkillsRepositoryPath() {
        return paths.resolveRepository(oracleRepository());
    }

    /** The names of the skills in the working copy, sorted. */
    public List<String> listOracleSkillsRootDirectories() {
        // The keys come from a TreeMap, so they are sorted; a working copy that does not exist yet
        // gives an empty list.
        return new ArrayList<>(skillDirectories(oracleSkillsRepositoryPath()).keySet());
    }

    private Map<String, Path> skillDirectories(Path repository) {
        Map<String, Path> skills = new TreeMap<>();
        if (!Files.isDirectory(repository)) {
            return skills;
        }
        // Depth 4 counts the file itself, so SKILL.md is found at most three folders below the
        // root; skills/a/SKILL.md is at depth 3.
        try (Stream<Path> files = Files.walk(repository, 4)) {
            // Paths whose relative text starts with .git, such as the git metadata folder, are
            // skipped, and a SKILL.md directly in the root is not a skill; when two folders share
            // a name, the first one the walk meets is kept.
            files.filter(p -> p.getFileName().toString().equals(SKILL_FILE))
                    .filter(p -> !repository.relativize(p).toString().startsWith(".git"))
                    .map(Path::getParent)
                    .filter(dir -> !dir.equals(repository))
                    .forEach(dir -> skills.putIfAbsent(dir.getFileName().toString(), dir));
        } catch (IOException e) {
            throw new SkillsRegistryException("Unable to read the skills in " + repository + ": " + e.getMessage(), e);
        }
        return skills;
    }

    /** Compares the working copy's commit with the head of its branch on the remote. */
    public RepositoryUpdateStatus checkOracleSkillsRepositoryUpdates() {
        SkillRepository repository = oracleRepository();
        Path dir = paths.resolveRepository(repository);
        try (Git git = Git.open(dir.toFile())) {
            // After a sync the working copy sits on a detached commit, so the recorded branch is
            // what names the remote head; before the first sync the current branch is used.
            String branch = repository.branch() != null ? repository.branch() : git.getRepository().getBranch();
            ObjectId head = git.getRepository().resolve("HEAD");
            String remote = null;
            // Lists only the remote's branch heads, without fetching; remote stays null when the
            // branch is not there, and head is null when the working copy has no commit.
            for (Ref ref : Git.lsRemoteRepository().setRemote(repository.url()).setHeads(true).call()) {
                if (ref.getName().equals("refs/heads/" + branch)) {
                    remote = ref.getObjectId().name();
                }
            }
            return new RepositoryUpdateStatus(branch, head == null ? null : head.name(), remote);
        } catch (IOException | GitAPIException e) {
            throw new SkillsRegistryException("Unable to check " + repository.url() + " for updates: " + e.getMessage(), e);
        }
    }

    /**
     * Clones the Oracle skills repository, or fetches it when already cloned, and checks out the
     * version: {@value #LATEST} (the head of the default branch), a tag, a branch or a commit.
     */
    public RepositoryStatus syncOracleSkillsRepository(String version) {
        // initialize runs first, so the folders exist and the configured URL is recorded before
        // cloning or fetching.
        SkillsRegistry registry = initialize();
        SkillRepository repository = registry.repository(ORACLE_SKILLS_ID).orElseThrow();
        Path dir = paths.resolveRepository(repository);
        // Null or blank means latest; other values are trimmed, so " v1.0 " asks for v1.0.
        String requested = version == null || version.isBlank() ? LATEST : version.trim();
        try (Git git = openOrClone(repository, dir)) {
            Repository repo = git.getRepository();
            // The first sync takes the branch the clone checked out; later syncs reuse the
            // recorded one, because the checkout below leaves HEAD detached.
            String branch = repository.branch();
            if (branch == null) {
                branch = repo.getBranch();
            }
            String resolvedRef = resolveRef(repo, requested, branch);
            // The ^{commit} suffix peels an annotated tag down to its commit; null means the ref
            // does not name one.
            ObjectId commit = repo.resolve(resolvedRef + "^{commit}");
            if (commit == null) {
                throw new SkillsRegistryException("Version " + requested + " not found in " + repository.url());
            }
            // Checking out by commit id detaches HEAD, and forcing discards local edits to tracked
            // files.
            git.checkout().setName(commit.name()).setForced(true).call();
            String commitId = commit.name();
            // commit and resolvedCommit get the same id, and lastSync is the instant's ISO-8601
            // text in UTC.
            SkillRepository synced = repository.synced(branch, Instant.now().toString(), commitId, requested,
                    resolvedRef, commitId);
            // The registry is saved only after the checkout succeeds, so a failed sync leaves the
            // previous sync data in place.
            save(registry.withRepository(synced));
            return new RepositoryStatus(synced.id(), dir, synced.url(), branch, commitId, requested, resolvedRef,
                    commitId);
        } catch (IOException | GitAPIException e) {
            throw new SkillsRegistryException("Unable to sync " + repository.url() + ": " + e.getMessage(), e);
        }
    }

    private Git openOrClone(SkillRepository repository, Path dir) throws IOException, GitAPIException {
        // The origin URL is rewritten before fetching so a changed configured URL takes effect;
        // fetching tags and removing deleted branches keeps refs/tags and refs/remotes/origin
        // current for resolveRef.
        if (Files.isDirectory(dir.resolve(".git"))) {
            Git git = Git.open(dir.toFile());
            StoredConfig config = git.getRepository().getConfig();
            config.setString("remote", "origin", "url", repository.url());
            config.save();
            git.fetch().setRemote("origin").setTagOpt(TagOpt.FETCH_TAGS).setRemoveDeletedRefs(true).call();
            return git;
        }
        Files.createDirectories(dir.getParent());
        // All branches are cloned so that any branch name resolves through refs/remotes/origin.
        return Git.cloneRepository().setURI(repository.url()).setDirectory(dir.toFile()).setCloneAllBranches(true)
                .call();
    }

    /**
     * Tries latest first, then a tag, then a remote branch, then anything that resolves to a
     * commit, such as a commit id; for example v1.0 gives refs/tags/v1.0, and a tag wins over a
     * branch with the same name.
     */
    private String resolveRef(Repository repo, String version, String branch) throws IOException {
        if (LATEST.equalsIgnoreCase(version)) {
            return "refs/remotes/origin/" + branch;
        }
        for (String candidate : List.of("refs/tags/" + version, "refs/remotes/origin/" + version)) {
            if (repo.exactRef(candidate) != null) {
                return candidate;
            }
        }
        if (repo.resolve(version + "^{commit}") != null) {
            return version;
        }
        throw new SkillsRegistryException("Version " + version + " not found (no such tag, branch or commit)");
    }

    /** As {@link #installOracleSkillsToDetectedAgents(Path, List, boolean)} for the user's home. */
    public SkillInstallationReport installOracleSkillsToDetectedAgents(List<String> skillNames, boolean force) {
        // user.home is read at call time, so changing the property redirects later installs.
        return installOracleSkillsToDetectedAgents(Path.of(System.getProperty("user.home")), skillNames, force);
    }

    /**
     * Copies the requested skills (all when none are named) of the working copy into the skill
     * folder of every agent found under the home. A target folder the registry did not install
     * is a conflict, left alone unless forced.
     */
    public SkillInstallationReport installOracleSkillsToDetectedAgents(Path home, List<String> skillNames, boolean force) {
        // Works only on a configured repository whose working copy exists, and throws otherwise;
        // it neither syncs nor initializes.
        SkillsRegistry registry = load();
        SkillRepository repository = registry.repository(ORACLE_SKILLS_ID)
                .orElseThrow(() -> new SkillsRegistryException("Repository " + ORACLE_SKILLS_ID + " is not configured"));
        Path dir = paths.resolveRepository(repository);
        if (!Files.isDirectory(dir)) {
            throw new SkillsRegistryException("Repository " + ORACLE_SKILLS_ID + " has not been synced: " + dir);
        }
        Map<String, Path> available = skillDirectories(dir);
        Map<String, Path> selected = new LinkedHashMap<>();
        List<String> missingSkills = new ArrayList<>();
        // Named skills keep the order they were asked in, with repeats collapsing onto one key;
        // with no names every available skill is taken in sorted order.
        if (skillNames == null || skillNames.isEmpty()) {
            selected.putAll(available);
        } else {
            for (String name : skillNames) {
                if (available.containsKey(name)) {
                    selected.put(name, available.get(name));
                } else {
                    missingSkills.add(name);
                }
            }
        }
        List<String> detected = new ArrayList<>();
        List<String> missingAgents = new ArrayList<>();
        List<String> conflicts = new ArrayList<>();
        List<SkillInstallationResult> results = new ArrayList<>();
        int installed = 0;
        for (SkillAgent agent : SkillAgent.KNOWN) {
            // Agents not found under the home are only reported; the loop moves on to the next
            // agent.
            if (!agent.isPresent(home)) {
                missingAgents.add(agent.id());
                continue;
            }
            detected.add(agent.id());
            for (Map.Entry<String, Path> skill : selected.entrySet()) {
                Path target = agent.skillsDirectory(home).resolve(skill.getKey());
                String targetText = displayPath(home, target);
                // Checks the registry as updated so far in this call, so an earlier install of the
                // same pair counts as recorded.
                boolean recorded = registry.installations().stream()
                        .anyMatch(i -> i.agent().equals(agent.id()) && i.skillName().equals(skill.getKey()));
                boolean exists = Files.exists(target);
                // Only an existing folder with no record and no force is a conflict; it is left
                // untouched and not counted. A recorded folder is overwritten as UPDATED even
                // without force, so with 2 skills, 2 agents and one unrecorded folder, 3 are
                // installed.
                if (exists && !recorded && !force) {
                    conflicts.add(targetText);
                    results.add(new SkillInstallationResult("CONFLICT", agent, skill.getKey(), target));
                    continue;
                }
                // copyDirectory replaces the whole target folder, so files the user added there
                // are lost.
                copyDirectory(skill.getValue(), target);
                installed++;
                results.add(new SkillInstallationResult(exists ? "UPDATED" : "INSTALLED", agent, skill.getKey(), target));
                // Records the display path and the commit of the last sync as the registry held it
                // when this call began.
                registry = registry.withInstallation(new SkillInstallation(skill.getKey(), agent.id(), targetText,
                        repository.id(), repository.commit(), Instant.now().toString()));
            }
        }
        // Saved once after all agents, even when nothing was installed; a copy that throws midway
        // stops before this save, so that call's earlier copies stay unrecorded.
        save(registry);
        return new SkillInstallationReport(installed, detected, missingAgents, missingSkills, conflicts, results);
    }

    private static String displayPath(Path home, Path target) {
        Path abs = target.toAbsolutePath().normalize();
        Path h = home.toAbsolutePath().normalize();
        // A target under the home is shown as ~/ with forward slashes; for example home /u with
        // target /u/.x/skills/a gives ~/.x/skills/a, and other targets stay absolute.
        return abs.startsWith(h) ? "~/" + h.relativize(abs).toString().replace('\\', '/') : abs.toString();
    }

    private static void copyDirectory(Path source, Path target) {
        try {
            if (Files.exists(target)) {
                try (Stream<Path> old = Files.walk(target)) {
                    // Reverse order puts each child path before its parent, so each folder is
                    // already empty when it is deleted.
                    for (Path p : old.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(p);
                    }
                }
            }
            try (Stream<Path> files = Files.walk(source)) {
                for (Path p : files.toList()) {
                    // Resolving the relative text rather than the Path keeps this working when
                    // source and target belong to different file systems.
                    Path dest = target.resolve(source.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(dest);
                    } else {
                        Files.createDirectories(dest.getParent());
                        Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            throw new SkillsRegistryException("Unable to copy " + source + " to " + target + ": " + e.getMessage(), e);
        }
    }
}
