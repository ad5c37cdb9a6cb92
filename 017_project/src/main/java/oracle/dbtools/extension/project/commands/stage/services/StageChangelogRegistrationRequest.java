/*
 * An immutable request naming one changelog row to register: the changelog kind and file, the row
 * text, its action and an optional database object.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.nio.file.Path;

import oracle.dbtools.extension.project.commands.export.DbObj;

public record StageChangelogRegistrationRequest(
        StageChangelogService.ChangeLogKind kind,
        Path logPath,
        String row,
        String rowAction,
        DbObj databaseObject) {

    /**
     * This form is for requests with no associated database object and leaves databaseObject null.
     */
    public StageChangelogRegistrationRequest(
            StageChangelogService.ChangeLogKind kind,
            Path logPath,
            String row,
            String rowAction) {
        this(kind, logPath, row, rowAction, null);
    }
}
