package oracle.dbtools.extension.project.commands.stage.services;

import oracle.dbtools.extension.project.commands.stage.application.StageEntryReport;

/**
 * Processed outcome for a single stage entry.
 */
public record StageEntryOutcome(StageEntryReport report, StageGeneratedArtifact generatedArtifact, boolean drop,
		boolean error) {
}
