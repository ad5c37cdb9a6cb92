/*
 * Maps stage entries to files. The destination root comes from StagePaths by softness and action,
 * StageHelpers builds the file path from schema, type and file name, and the logical path is that
 * file relative to the code or change root.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.nio.file.Path;

import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.context.StagePaths;

public class StagePathPolicy {

    private final StagePaths stagePaths;

    public StagePathPolicy(StagePaths stagePaths) {
        this.stagePaths = stagePaths;
    }

    public Path getDestinationRoot(boolean isSoftObject, String entryAction) {
        return stagePaths.getDestPath(isSoftObject, entryAction);
    }

    public Path getDestinationPath(StageEntryDescriptor entry) {
        Path destinationRoot = getDestinationRoot(entry.softObject(), entry.action());
        return StageHelpers.getDestPath(
                destinationRoot.toString(),
                entry.schema(),
                entry.objectType(),
                entry.destFileName());
    }

    /**
     * Under release isolation, soft object types are given relative to the code root and all
     * others relative to the change root; the root and destinationPath must be of the same kind
     * for relativize.
     */
    public String getLogicalPath(StageEntryDescriptor entry, Path destinationPath) {
        if (StageHelpers.isReleaseIsolation() && StageHelpers.SoftObjects.contains(entry.objectType())) {
            return stagePaths.getCodeRoot().relativize(destinationPath).toString();
        }
        return stagePaths.getChangeRoot().relativize(destinationPath).toString();
    }
}
