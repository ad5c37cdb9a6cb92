package oracle.dbtools.extension.project.commands.stage.application;

/**
 * Result returned after a customization file has been created.
 */
public record StageCustomizationResult(String currentBranch, boolean invalidCodeChangelog) {
}
