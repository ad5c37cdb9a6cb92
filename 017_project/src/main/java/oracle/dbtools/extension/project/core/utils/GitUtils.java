package oracle.dbtools.extension.project.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitUtils {

    public static final String ERRORS = "ERROR";
    public static final String TOBECOMMITED = "TOBECOMMITED";
    public static final String STAGEDFORCOMMIT = "STAGEDFORCOMMIT";
    public final static String UNTRACKED = "untracked";
    public final static String COMMITTED = "commited";
    public final static String STAGED = "staged";


    /**
     * Util class with private constructor
     */
    private GitUtils() {
    }

    /**
     * Attempts to locate a Git repository using the provided file's directory as
     * the starting location in the file system search.
     *
     * @param path
     *            a path that may be in a Git repo
     * @return Repo object, or null if not found
     */
    public static Git findGitRepo(File path) throws InterruptedException, IOException {
        FileRepositoryBuilder repositoryBuilder = new FileRepositoryBuilder();
        repositoryBuilder.findGitDir(path);
        File dir = null;
        int count = 0;
        // Polls the found git directory up to five times, sleeping 200 ms after each try, so a
        // call costs at least 200 ms and at most about one second before giving up.
        while (dir == null && count < 5) {
            dir = repositoryBuilder.getGitDir();
            Thread.sleep(200);
            count++;
        }
        if (dir != null) {
            // setMustExist makes the build fail with an IOException when the directory is not an
            // existing repository.
            return openRepo(dir);
        }
        // No git repository found
        return null;
    }

    /**
     * Opens a Git repository.
     *
     * @param repoDir
     *            path to a git repository
     * @return Git object for the opened repository
     */
    public static Git openRepo(File repoDir) throws IOException {
        Repository repo  = new FileRepositoryBuilder()
                .setMustExist(true)
                .setGitDir(repoDir)
                .build();

        return new Git(repo);
    }

    /**
     * @param git
     *            the repository to inspect
     * @return current branch name, or null if not found
     */
    public static String getCurrentBranchName(Git git) throws GitAPIException, IOException {
        return findCurrentBranch(git)
                .map(Ref::getName)
                .orElse(null);
    }

    /**
     * @param git
     *            the repository to inspect
     * @return the branch matching the repository's current full branch name
     */
    public static Optional<Ref> findCurrentBranch(Git git) throws IOException, GitAPIException {
        // The full name, e.g. refs/heads/main, is matched against every local and remote branch,
        // so a detached HEAD holding a commit id finds nothing and the result is empty.
        String currentBranch = git.getRepository().getFullBranch();
        return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call().stream()
                .filter(e -> e.getName().equals(currentBranch))
                .findFirst();
    }

    /**
     * Prints the uncommitted changes of the repository, limited to the project
     * root when one is given.
     *
     * @param repo
     * @throws GitAPIException
     */
    public static void displayUncommited(Repository repo, String projectRoot, ScriptRunnerContext ctx) throws GitAPIException {
        // Closing this Git also closes the caller's repo, so the repository must not be used after
        // this call.
        try (Git git = new Git(repo)) {
            Status status;
            if (projectRoot != null && !projectRoot.isEmpty()) {
                // The project path is made relative to the work tree, the parent of the .git
                // directory, because addPath takes repo-relative paths; an empty result means the
                // project is the work tree root, so the whole tree is checked.
                String project = (Paths.get(repo.getDirectory().getParent())).relativize(Paths.get(projectRoot)).toString();
                if (!project.isEmpty()) {
                    status = git.status().addPath(project).call();
                } else {
                    status = git.status().call();
                }

            } else {
                status = git.status().call();
            }
            Set<String> added = status.getAdded();
            if (!added.isEmpty()) {
                GeneralMessages.generalMessage(ConsoleColors.YELLOW, "Changes to be committed");
                for (String add : added) {
                    GeneralMessages.generalMessage(ConsoleColors.GREEN, "\tadded: " + add);
                }
                ctx.writeln("");
            }
            Set<String> changed = status.getChanged();
            Set<String> missing = status.getMissing();
            Set<String> modified = status.getModified();
            if (!changed.isEmpty() || !missing.isEmpty() || !modified.isEmpty()) {
                GeneralMessages.generalMessage(ConsoleColors.YELLOW, "Changes not staged for commit");
                for (String change : changed) {
                    GeneralMessages.generalMessage(ConsoleColors.RED, "\tchanged: " + change);
                }
                for (String miss : missing) {
                    GeneralMessages.generalMessage(ConsoleColors.RED, "\tdeleted: " + miss);
                }
                for (String modify : modified) {
                    GeneralMessages.generalMessage(ConsoleColors.RED, "\tmodified: " + modify);
                }
                ctx.writeln("");
            }
            Set<String> removed = status.getRemoved();
            if (!removed.isEmpty()) {
                GeneralMessages.generalMessage(ConsoleColors.YELLOW, "Changes to be removed");
                for (String remove : removed) {
                    GeneralMessages.generalMessage(ConsoleColors.RED, "\tremoved: " + remove);
                }
                ctx.writeln("");

            }
            // This heading is printed even when there are no untracked folders or files; untracked
            // folders and untracked files are both listed.
            GeneralMessages.generalMessage(ConsoleColors.YELLOW, " Untracked files:");
            Set<String> untrackedFolders = status.getUntrackedFolders();
            for (String untrack : untrackedFolders) {
                GeneralMessages.generalMessage(ConsoleColors.RED, "\t" + untrack);
            }
            for (String untrack : status.getUntracked()) {
                // Files inside an untracked folder are covered by the folder's line.
                if (untrackedFolders.stream().noneMatch(folder -> untrack.startsWith(folder + "/")))
                    GeneralMessages.generalMessage(ConsoleColors.RED, "\t" + untrack);
            }
        }

    }

}
