package oracle.dbtools.extension.project.commands.stage.application;

/**
 * Detailed per-entry staging outcome.
 */
public record StageEntryReport(
		String objectType,
		String objectName,
		String destFileName,
		String errMessage,
		String exceptionMessage) {
}
