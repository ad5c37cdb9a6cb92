/*
 * Carries the inputs for one release: the project root, the script context, the version, the tag
 * author, and optional include and exclude lists.
 */
package oracle.dbtools.extension.project.commands.release.application;

import java.nio.file.Path;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public record ReleaseRequest(Path root, ScriptRunnerContext scriptRunnerContext, String version, String tagAuthor,
        List<String> include, List<String> exclude) {
}
