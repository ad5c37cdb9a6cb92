/*
 * Bundles the inputs for one stage run: project root, database connection, script context, target
 * branch and the noResort flag passed to processing.
 */
package oracle.dbtools.extension.project.commands.stage.application;

import java.nio.file.Path;
import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public record StageRequest(
        Path root,
        Connection connection,
        ScriptRunnerContext scriptRunnerContext,
        String targetBranch,
        boolean noResort
) {}
