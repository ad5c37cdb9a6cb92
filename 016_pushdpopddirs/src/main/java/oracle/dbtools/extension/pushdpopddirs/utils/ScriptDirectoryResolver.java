/*
 * Finds the local directory of the running script. It returns empty for a null context, or for a
 * missing, blank, HTTP or FTP source reference. Otherwise it resolves the reference to its real
 * path and uses that path if it is a directory, or else its parent.
 */
package oracle.dbtools.extension.pushdpopddirs.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public final class ScriptDirectoryResolver {

    private ScriptDirectoryResolver() {
    }

    public static Optional<Path> getActiveLocalScriptDirectory(ScriptRunnerContext ctx) throws IOException {
        if (ctx == null) {
            return Optional.empty();
        }

        String sourceRef = ctx.getSourceRef();
        if (sourceRef == null || sourceRef.isBlank()
                || oracle.dbtools.common.utils.FileUtils.startsWithHttpOrFtp(sourceRef)) {
            return Optional.empty();
        }

        // toRealPath throws IOException when the referenced file does not exist.
        Path scriptPath = Paths.get(sourceRef).toRealPath();
        Path scriptDirectory = Files.isDirectory(scriptPath) ? scriptPath : scriptPath.getParent();

        if (scriptDirectory == null) {
            return Optional.empty();
        }

        return Optional.of(scriptDirectory.toRealPath());
    }
}
