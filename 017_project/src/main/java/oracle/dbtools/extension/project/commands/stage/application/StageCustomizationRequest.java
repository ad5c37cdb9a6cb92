package oracle.dbtools.extension.project.commands.stage.application;

import java.nio.file.Path;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Input required to create a new customization changelog file.
 */
public record StageCustomizationRequest(
		Path root,
		ScriptRunnerContext scriptRunnerContext,
		String fileName,
		String changelog) {
}
