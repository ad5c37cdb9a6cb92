/*
 * Builds the text of staged change scripts from raw DDL output. generateChange splits the output
 * into statements, marks drops and formats each one. It then assembles either plain SQL or a
 * Liquibase formatted changelog with changeset headers and sqlcl_snapshot lines. Other handlers
 * also use wrapDropSql, genChangeLogHeader and generateSqlSnapshot to build drop changelogs. A
 * scan of the raw output adds one warning when an ADD and a DROP on the same table name different
 * columns. Project settings and the stage context (paths and the code changelog service) steer the
 * output.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.extension.project.commands.export.ExportCommand;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.context.StageContext;
import oracle.dbtools.extension.project.core.exceptions.ChangeLogServiceException;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.parser.plsql.ParsedSql;

public class StageChangeScriptService {

    private static final String SINGLE = "single";
    private static final String MULTIPLE = "multiple";

    /**
     * Captures the optional schema, the table, the column and the column type from an ALTER TABLE
     * ... ADD (col type) statement, with or without double quotes and in any case; for example,
     * ALTER TABLE "HR"."EMP" ADD ("FULL_NAME" VARCHAR2(100)) yields HR, EMP, FULL_NAME and
     * VARCHAR2(100).
     */
    private static final Pattern ADD_PATTERN = Pattern.compile(
            "(?i)ALTER\\s+TABLE\\s+(?:\"?(\\w+)\"?\\.)?\"?(\\w+)\"?\\s+ADD\\s*\\(\\s*\"?(\\w+)\"?\\s+(\\w+(?:\\([^)]*\\))?)\\s*\\)");
    /**
     * Uses the same shape for ALTER TABLE ... DROP (col), where group 3 is the dropped column.
     */
    private static final Pattern DROP_PATTERN = Pattern.compile(
            "(?i)ALTER\\s+TABLE\\s+(?:\"?(\\w+)\"?\\.)?\"?(\\w+)\"?\\s+DROP\\s*\\(\\s*\"?(\\w+)\"?\\s*\\)");

    private final StageContext stageContext;

    public StageChangeScriptService(StageContext stageContext) {
        this.stageContext = stageContext;
    }

    public String trimSnapshot(String raw) {
        return StageHelpers.trimSnapshot(raw);
    }

    /**
     * hasDelete seeds the returned drop flag so a caller can carry it over; the flag becomes true
     * if any statement here is wrapped as a drop. Any exception is reported through the script
     * runner when one exists, then rethrown as StageProcessException.
     */
    public StageGeneratedChange generateChange(
            StageEntryDescriptor entry, String rawOutput, boolean hasDelete, String logicalPath) throws StageProcessException {
        try {
            StringBuilder changelog = new StringBuilder();
            String processedRawOutput = trimSnapshot(rawOutput);
            String style = getChangeStyle();
            List<String> stmts = new ArrayList<>();
            // Soft objects and SQL domains, except triggers, are kept whole as a single statement,
            // and everything else is split by SqlRecognizer. Null trimmed output leaves the list
            // empty, which yields an empty changelog.
            if ((entry.softObject() || entry.objectType().equalsIgnoreCase("SQL_DOMAIN"))
                    && !entry.objectType().equalsIgnoreCase("trigger")
                    && processedRawOutput != null) {
                stmts.add(processedRawOutput);
            } else if (processedRawOutput != null) {
                stmts = SqlRecognizer.getStatements(processedRawOutput);
            }
            boolean commentedWarning = false;
            boolean top = true;
            boolean outputHasDelete = hasDelete;

            for (String stmt : stmts) {
                String change;
                // A statement is wrapped as a commented-out drop when a non-soft object's
                // statement contains a DROP token, or when the whole entry is a DELETE, whatever
                // the statement contains.
                if ((!entry.softObject() && containsDelete(stmt)) || entry.action().equalsIgnoreCase("DELETE")) {
                    outputHasDelete = true;
                    change = wrapDropSql(stmt.trim(), entry);
                } else {
                    change = stmt.trim();
                }

                change = StageHelpers.applyFormatting(change, entry.objectType());

                // SQL stage output gets no Liquibase file header, changeset or snapshot lines,
                // only the statements and any warning.
                if (StageHelpers.isSqlStage()) {
                    commentedWarning = appendChangeWithWarnings(processedRawOutput, commentedWarning, changelog, change);
                    continue;
                }

                // With the "single" style only the first statement gets the file header, changeset
                // header and snapshot, so later statements fall into that same changeset. With
                // "multiple", every statement gets its own changeset and snapshot.
                if ((style.equalsIgnoreCase(SINGLE) && top) || style.equalsIgnoreCase(MULTIPLE)) {
                    if (top) {
                        changelog.append("-- liquibase formatted sql").append("\n");
                        top = false;
                    }
                    changelog.append(genChangesetHeader(entry, logicalPath));
                    changelog.append(generateSqlSnapshot(entry, change));
                    changelog.append("\n");
                    commentedWarning = appendChangeWithWarnings(processedRawOutput, commentedWarning, changelog, change);
                } else {
                    commentedWarning = appendChangeWithWarnings(processedRawOutput, commentedWarning, changelog, change);
                }
            }
            return new StageGeneratedChange(changelog.toString(), outputHasDelete);
        } catch (Exception e) {
            if (stageContext.getScriptRunnerContext() != null) {
                stageContext.getScriptRunnerContext().writeln(
                        StageMessages.format(
                            "STAGE_PROCESS_ERROR",
                            entry.objectType(),
                            entry.objectName(),
                            e.getMessage()));
            }
            throw new StageProcessException(e.getMessage(), e);
        }
    }

    /**
     * This overload has no entry, so the code changelog note in the two-argument form is never
     * added.
     */
    public String wrapDropSql(String stmt) throws ChangeLogServiceException {
        return wrapDropSql(stmt, null);
    }

    public String wrapDropSql(String stmt, StageEntryDescriptor entry) throws ChangeLogServiceException {
        // In an RDBMS diff project, drop statements are returned unwrapped and stay active.
        if(ExportCommand.isRdbmsDiffProject()) {
            return stmt;
        }

        String message = "";
        // Under release isolation, if the code changelog already lists a soft object's file, the
        // wrapper also carries a message naming that row and the code changelog path relative to
        // the stage paths' root.
        if (StageHelpers.isReleaseIsolation() && entry != null && entry.softObject()) {
            Path destPath = StageHelpers.getDestPath(
                    stageContext.getStagePaths().getCodeRoot().toString(),
                    entry.schema(),
                    entry.objectType(),
                    entry.destFileName());
            String row = StageChangelogService.getChangeLogRow(
                    stageContext.getStagePaths().getCodeRoot(),
                    destPath,
                    null);
            if (stageContext.getStageChangelogService().isRowInChangelog("CODE", row)) {
                message = StageMessages.format("REMOVE_CODE_CLOG_MESSAGE", row,
                        stageContext.getStagePaths().getRoot().relativize(
                                stageContext.getStagePaths().getCodeChangeLog()).toString()) + "\n";
            }
        }
        // The wrapper is a block comment, so the drop does nothing until someone uncomments it.
        return "/*  Uncomment drop statement after ensuring it is performing the correct actions\n" + stmt + "\n" + message + "*/";
    }

    public String genChangeLogHeader(StageEntryDescriptor entry, String logicalPath) {
        return "-- liquibase formatted sql\n" + genChangesetHeader(entry, logicalPath);
    }

    private String genChangesetHeader(StageEntryDescriptor entry, String logicalPath) {
        // In Liquibase changeset syntax the schema is the author and the GUID is the id, and
        // stripComments:false keeps comment blocks such as wrapped drops in the SQL.
        return "-- changeset " + entry.schema() + ":" + StageHelpers.getGuid()
                + " stripComments:false "
                + " logicalFilePath:" + logicalPath + "\n";
    }

    /**
     * The snapshot line has the form path:oldHash:newHash:verb. ADD gives
     * newPath:null:sha1:create, MODIFY gives newPath:masterHash:sha1:alter, and DELETE gives
     * oldPath:masterHash:null:drop. Any other action leaves only the "-- sqlcl_snapshot " prefix
     * with no newline. The SHA-1 covers the formatted change text, and a hashing failure is
     * rethrown unchecked.
     */
    public String generateSqlSnapshot(StageEntryDescriptor entry, String change) {
        StringBuilder sb = new StringBuilder();
        sb.append("-- sqlcl_snapshot ");

        String sha1;
        try {
            sha1 = StageHelpers.getSha1fromString(change);
        } catch (StageProcessException e) {
            throw new RuntimeException(e);
        }

        if (Objects.equals(entry.action(), "ADD")) {
            sb.append(entry.diffEntry().getNewPath()).append(":").append("null")
                    .append(":").append(sha1).append(":").append("create").append("\n");
        } else if (Objects.equals(entry.action(), "MODIFY")) {
            sb.append(entry.diffEntry().getNewPath()).append(":").append(entry.masterHash())
                    .append(":").append(sha1).append(":").append("alter").append("\n");
        } else if (Objects.equals(entry.action(), "DELETE")) {
            sb.append(entry.diffEntry().getOldPath()).append(":").append(entry.masterHash())
                    .append(":").append("null").append(":").append("drop").append("\n");
        }

        return sb.toString();
    }

    private String getChangeStyle() {
        // A missing or unrecognized stage.change.changeStyle value falls back to "single".
        String style = ProjectSettings.getSettingAsString("stage.change.changeStyle");

        if (style == null) {
            style = SINGLE;
        }

        if (!(style.equalsIgnoreCase(SINGLE) || style.equalsIgnoreCase(MULTIPLE))) {
            style = SINGLE;
        }
        return style;
    }

    private boolean appendChangeWithWarnings(
            String rawOutput, boolean commentedWarning, StringBuilder changelog, String change) {
        // The rename check runs only until it has fired once. It inspects the whole raw output
        // rather than the current statement, so it either fires on the first statement or not at
        // all, and the warning lands ahead of that statement's text.
        if (!commentedWarning) {
            commentedWarning = potentialTableColumnRename(changelog, rawOutput);
        }
        changelog.append(change).append("\n\n");
        return commentedWarning;
    }

    private boolean containsDelete(String stmt) {
        ParsedSql parsedSql = new ParsedSql(stmt);
        return parsedSql.contains("'DROP'");
    }

    private boolean potentialTableColumnRename(StringBuilder changelog, String rawOutput) {
        if (rawOutput == null) {
            return false;
        }

        Matcher addMatcher = ADD_PATTERN.matcher(rawOutput);
        Matcher dropMatcher = DROP_PATTERN.matcher(rawOutput);

        // Only the first ADD match and the first DROP match are compared. A missing schema
        // compares as empty, so an unqualified table matches only another unqualified one. For
        // example, ADD (FULL_NAME ...) and DROP (NAME) on HR.EMP trigger the warning, while an ADD
        // and DROP of the same column do not.
        if (addMatcher.find() && dropMatcher.find()) {
            String addSchema = addMatcher.group(1);
            String addTable = addMatcher.group(2);
            String addColumn = addMatcher.group(3);

            String dropSchema = dropMatcher.group(1);
            String dropTable = dropMatcher.group(2);
            String dropColumn = dropMatcher.group(3);

            String schema1 = (addSchema == null) ? "" : addSchema;
            String schema2 = (dropSchema == null) ? "" : dropSchema;

            boolean sameSchema = schema1.equalsIgnoreCase(schema2);
            boolean sameTable = addTable.equalsIgnoreCase(dropTable);
            boolean sameColumn = addColumn.equalsIgnoreCase(dropColumn);

            if (sameSchema && sameTable && !sameColumn) {
                changelog.append(
                        "/* This script might contain a rename case instead of a drop/add, "
                                + "please review and edit this file to avoid data loss */\n\n");
                return true;
            }
        }
        return false;
    }
}
