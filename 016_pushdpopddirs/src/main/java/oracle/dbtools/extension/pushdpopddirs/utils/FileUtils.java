/*
 * Changes the script runner's working directory. validatePath adjusts the argument for the
 * platform, resolves it against the current _PWD value and keeps it only if it exists as a
 * directory. changeDirectory then stores the result in both the cd_command property and _PWD, so
 * later relative paths resolve from it.
 */
package oracle.dbtools.extension.pushdpopddirs.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class FileUtils {

    public static Path changeDirectory(ScriptRunnerContext ctx, String dirPath) throws IOException {
        try {
            Optional<Path> path = validatePath(ctx, dirPath);
            if (!path.isPresent()) {
                // An invalid path leaves both settings untouched and is signalled by null, not by
                // an exception.
                return null;
            }
            Path validPath = path.get();
            ctx.putProperty("script.runner.cd_command", validPath.toString());
            ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PWD.toString(), validPath.toString());
            return validPath;
        } catch (IOException e) {
            throw new IOException("Directory not found or permission denied", e);
        }
    }

    /**
     * This method returns an optional path. If the path input is invalid, an empty
     * optional is
     * returned. Otherwise, the optional holds the resolved directory path.
     * 
     * @param ctx
     * @param dirPath
     * @return
     * @throws IOException
     */
    public static Optional<Path> validatePath(ScriptRunnerContext ctx, String dirPath) throws IOException {
        if (dirPath == null) {
            return Optional.empty();
        }

        if (System.getProperty("os.name").startsWith("Windows")) {
            dirPath = dirPath.replace("/", "\\");
        }

        if (!System.getProperty("os.name").startsWith("Windows")) {
            // Replaces every tilde in the string, not only a leading one.
            dirPath = dirPath.replace("~", System.getProperty("user.home"));
        }

        // Requires _PWD to hold a String path; for example with _PWD /home/u/work, "../tmp"
        // resolves to /home/u/tmp.
        Path currentDir = Paths.get((String) ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._PWD.toString()));

        Path newPath = resolveNewPath(currentDir, dirPath);

        // toRealPath already required the path to exist, so this check mainly rejects paths that
        // name regular files.
        if (newPath == null || !Files.exists(newPath) || !Files.isDirectory(newPath)) {
            return Optional.empty();
        }

        return Optional.of(newPath);
    }

    private static Path resolveNewPath(Path currentDir, String dirPath) throws IOException {
        Path newPath;
        try {
            newPath = currentDir.resolve(dirPath).normalize(); 
            // toRealPath makes the path absolute, follows symbolic links and fails with
            // NoSuchFileException if the path does not exist.
            newPath = newPath.toRealPath(); // Convert to real absolute path
        } catch (NoSuchFileException e) {
            return null; // Path non esistente
        } catch (IOException e) {
            throw new IOException(e);
        }
        return newPath;
    }

}
