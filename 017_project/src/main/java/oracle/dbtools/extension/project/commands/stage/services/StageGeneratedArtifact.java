/*
 * Describes one staged artifact for changelog handling: either generated contents with a row
 * action and a flag for whether to register it, or a source file to take as it is.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.nio.file.Path;

import oracle.dbtools.extension.project.commands.export.DbObj;

/**
 * Complete changelog-ownership information for one logical staged artifact.
 */
public record StageGeneratedArtifact(
        Path logPath,
        String contents,
        String rowAction,
        boolean registerInChangelog,
        DbObj databaseObject,
        Path sourceFile) {

    /**
     * Leaves sourceFile null.
     */
    public StageGeneratedArtifact(
            Path logPath,
            String contents,
            String rowAction,
            boolean registerInChangelog,
            DbObj databaseObject) {
        this(logPath, contents, rowAction, registerInChangelog, databaseObject, null);
    }

    /**
     * Leaves databaseObject and sourceFile null.
     */
    public StageGeneratedArtifact(
            Path logPath,
            String contents,
            String rowAction,
            boolean registerInChangelog) {
        this(logPath, contents, rowAction, registerInChangelog, null, null);
    }

    /**
     * Carries no contents or row action and sets registerInChangelog to false, so only the two
     * paths are meaningful.
     */
    public static StageGeneratedArtifact fromSourceFile(
            Path logPath,
            Path sourceFile) {
        return new StageGeneratedArtifact(logPath, null, null, false, null, sourceFile);
    }
}
