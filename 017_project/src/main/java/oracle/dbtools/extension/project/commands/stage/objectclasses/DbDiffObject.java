/*
 * Holds one staged changelog entry, built from a git diff entry plus the branch and master text of
 * the changed file. The constructor passes the entry and both contents to
 * StageEntryMetadataParser.parse and copies each parsed field. It takes fresh, mutable copies of
 * the two dependency collections so later steps can change them. Later staging steps fill in the
 * DDL output, destination path and flags through setters. objectDiff derives ALTER statements from
 * the master and branch contents and stores the schema-substituted form as rawOutput.
 */
package oracle.dbtools.extension.project.commands.stage.objectclasses;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ApexTypes;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.extension.project.diff.ObjectDiff;

import org.eclipse.jgit.diff.DiffEntry;

@Getter
public class DbDiffObject {
    DiffEntry diffEntry;
    @Setter String sourceFileContent;
    /**
     * Holds the diff path's file name with its extension replaced by "sql". It is read through
     * getDestFileName rather than a Lombok getter.
     */
    @Getter(AccessLevel.NONE) String fileName; // the file name we going to stage
    String objectType;
    String objectName;
    String action;
    @Setter boolean isSoftObject;
    String schema;
    String masterFileContent;
    @Getter @Setter String branchFileContent;
    String masterHash;
    @Setter String branchHash;
    String masterSxml;
    @Getter @Setter SqlRecognizer masterSqlRecognizer;

    String branchSxml;

    @Setter SqlRecognizer branchSqlRecognizer;
    ChangelogGenerationException exception;

    // for DDLs
    @Setter String rawOutput;
    @Setter String cleanedOutput;

    /**
     * Fluent accessors, so both the getter and the setter are named hasDelete.
     */
    @Setter
    @Accessors(fluent = true)
    boolean hasDelete;
    @Setter String logicalPath;
    @Setter Path destPath;
    @Setter List<String> mvLogDependentObjects = new ArrayList<>();
    @Setter Boolean skipAlter = false;
    @Setter Boolean doScheamSubs = true;

    @Setter
    String errMessage;

    @Setter
    Map<String,Map<String,List<String>>> mvDependentObjects = new HashMap<>();

    public DbDiffObject(DiffEntry diffEntry, String branchContent, String masterContent) throws Exception {
        this.diffEntry = diffEntry;
        StageEntryParsedMetadata metadata = StageEntryMetadataParser.parse(diffEntry, branchContent, masterContent);
        this.sourceFileContent = metadata.sourceFileContent();
        this.fileName = metadata.destFileName();
        this.objectType = metadata.objectType();
        this.objectName = metadata.objectName();
        this.action = metadata.action();
        this.isSoftObject = metadata.softObject();
        this.schema = metadata.schema();
        this.masterFileContent = metadata.masterFileContent();
        this.branchFileContent = metadata.branchFileContent();
        this.masterHash = metadata.masterHash();
        this.branchHash = metadata.branchHash();
        this.masterSxml = metadata.masterSxml();
        this.masterSqlRecognizer = metadata.masterSqlRecognizer();
        this.branchSxml = metadata.branchSxml();
        this.branchSqlRecognizer = metadata.branchSqlRecognizer();
        // The record holds an unmodifiable List.copyOf list, so a new ArrayList is needed for any
        // caller that adds to it.
        this.mvLogDependentObjects = new ArrayList<>(metadata.mvLogDependentObjects());
        // Yields LinkedHashMaps with ArrayList leaves, so changes through this object never reach
        // the parsed record.
        this.mvDependentObjects = StageEntryMetadataParser.deepCopyMvDependentObjects(metadata.mvDependentObjects());
        this.errMessage = metadata.errMessage();
    }

    public List<String> getBaseObjectFromSql() {
        // Empty when the master content was null or empty, or the recognizer was skipped or not
        // used for this object type.
        if(this.masterSqlRecognizer == null) return new ArrayList<String>();
        return masterSqlRecognizer.getReferencedTypes();
    }
    
    public String getDestFileName() {
        return this.fileName;
    }

    // try to generate a diff for ALTER statements
    public String objectDiff() {
        String ret = "";
        try {
            // Cuts each content at the first "-- sqlcl_snapshot" marker so the embedded snapshot
            // is not compared. A missing marker makes indexOf return -1 and substring throw, and
            // null content throws too; both are caught below and an empty string is returned.
            ret = ObjectDiff.instantiate(this.getMasterFileContent().substring(0,this.getMasterFileContent().indexOf("-- sqlcl_snapshot")).trim(), this.getBranchFileContent().substring(0, this.getBranchFileContent().indexOf("-- sqlcl_snapshot")).trim()).alters();
            String resultRet = ret;
            // Schema substitution is applied only to rawOutput, only when the
            // stage.substituteSchemas setting is on, and never for APEX types or ORDS_SCHEMA. The
            // returned value stays unsubstituted.
            if (ProjectSettings.getSettingAsBoolean("stage.substituteSchemas") && !ApexTypes.contains(objectType.toUpperCase()) && !objectType.equalsIgnoreCase("ORDS_SCHEMA")) {
                 resultRet = ProjectUtils.getSubstitutedSchema(resultRet);
            }
            setRawOutput(resultRet);
        }catch(Exception e) { GeneralMessages.debugException(e); }
        return ret;
    }
}
