package oracle.dbtools.extension.project.commands.stage.services;

/** Result metadata for generated branch SQL. */
public record StageGeneratedChange(String cleanedOutput, boolean hasDelete) {}
