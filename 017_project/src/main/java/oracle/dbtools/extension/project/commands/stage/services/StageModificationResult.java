package oracle.dbtools.extension.project.commands.stage.services;

/**
 * Raw output of a stage modification together with its skip-alter, delete and
 * snapshot-only no-op flags.
 */
public record StageModificationResult(
        String rawOutput,
        boolean skipAlter,
        boolean hasDelete,
        boolean snapshotOnlyNoOp) {

    /**
     * Defaults snapshotOnlyNoOp to false.
     */
    public StageModificationResult(String rawOutput, boolean skipAlter, boolean hasDelete) {
        this(rawOutput, skipAlter, hasDelete, false);
    }
}
