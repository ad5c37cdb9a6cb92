/*
 * Immutable carrier of everything StageEntryMetadataParser.parse derives for one diff entry, read
 * by DbDiffObject's constructor. destFileName is the name with its extension replaced by "sql".
 * Each SqlRecognizer is null when its content was empty, excluded or skipped.
 */
package oracle.dbtools.extension.project.commands.stage.objectclasses;

import java.util.List;
import java.util.Map;

import oracle.dbtools.app.SqlRecognizer;

public record StageEntryParsedMetadata(
        String sourceFileContent,
        String destFileName,
        String objectType,
        String objectName,
        String action,
        boolean softObject,
        String schema,
        String masterFileContent,
        String branchFileContent,
        String masterHash,
        String branchHash,
        String masterSxml,
        String branchSxml,
        SqlRecognizer masterSqlRecognizer,
        SqlRecognizer branchSqlRecognizer,
        List<String> mvLogDependentObjects,
        Map<String, Map<String, List<String>>> mvDependentObjects,
        List<String> baseObjectReferences,
        String errMessage
) {
}
