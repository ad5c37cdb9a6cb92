/*
 * Turns a staged object entry into SQL that drops or reverses that object. getDrop picks the form
 * from the entry's object type. Foreign-key constraint, grant and comment entries are rewritten
 * from the entry's stored DDL text. Most other kinds are assembled from the schema and object
 * name. Scheduler and APEX entries are handed to getSchedulerDrop and getAPEXDrop, and their
 * results are returned unchanged. The export.setTransform.emitSchema setting decides whether a
 * schema qualifier is written in several branches, and stage.substituteSchemas decides whether the
 * finished statement goes through ProjectUtils schema substitution.
 */
package oracle.dbtools.extension.project.commands.stage.generators;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.extension.project.commands.export.scheduler.utils.SupportedSchedulerTypes;
import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.services.StageEntryDescriptor;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ApexTypes;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;

import org.apache.commons.lang3.Strings;

public class DropDdlGenerator {

    private DropDdlGenerator() {}

    /**
     * Each branch appends to sql. The shared tail then adds a missing semicolon, trims the text
     * and may substitute schemas.
     */
    public static String getDrop(StageEntryDescriptor entry) throws StageProcessException {
        StringBuilder sql = new StringBuilder();

        List<String> set1 =
                Arrays.asList("SCHEDULE", "PROGRAM", "JOB", "JOB_CLASS", "SCHEDULER_GROUP", "CHAIN");
        List<String> set2 = Arrays.asList("APEX", "APEX_APPLICATIONS");

        //DROP FOREIGN
        if ("REF_CONSTRAINT".equalsIgnoreCase(entry.objectType())) {
            String dropsql = entry.masterFileContent().trim();
            // The stored content must contain the -- sqlcl_snapshot marker, because only the text
            // before it is treated as the DDL.
            dropsql = dropsql.substring(0, dropsql.indexOf("-- sqlcl_snapshot")).trim();
            // The ADD CONSTRAINT keywords become DROP CONSTRAINT; identifiers are left as they are.
            dropsql = dropsql.replaceFirst("(?i)\\badd(\\s+constraint)\\b", "drop$1").trim();
            int loc = Strings.CI.indexOf(dropsql, "FOREIGN KEY");
            // Keeps the text up to the character before FOREIGN KEY, normally the separating
            // space; for example, ALTER TABLE "T" ADD CONSTRAINT "FK1" FOREIGN KEY ("C")
            // REFERENCES ... becomes ALTER TABLE "T" drop CONSTRAINT "FK1".
            sql.append(dropsql, 0, loc - 1);
        } else if(Strings.CI.endsWith(entry.objectType(), "GRANT")){
            String dropsql = entry.masterFileContent().trim();
            dropsql = dropsql.substring(0, dropsql.indexOf("-- sqlcl_snapshot")).trim();
            // The grant text, cut before the snapshot marker, is rewritten as the matching REVOKE.
            sql.append(GrantDropGenerator.getDropSql(dropsql));
        } else if (Strings.CI.endsWith(entry.objectType(), "MLE_MODULE")) {
            String dropsql = "DROP MLE MODULE \"" + entry.schema() + "\"." + "\"" + entry.objectName() + "\"";
            sql.append(dropsql);
        } else if (Strings.CI.endsWith(entry.objectType(), "MLE_ENV")) {
            String dropsql = "DROP MLE ENV \"" + entry.schema() + "\"." + "\"" + entry.objectName() + "\"";
            sql.append(dropsql);
        } else if ("ROLE".equalsIgnoreCase(entry.objectType())){
            sql.append("DROP ROLE ").append("\"").append(entry.objectName()).append("\"");
        } else if ("AQ_QUEUE".equalsIgnoreCase(entry.objectType())){
            StringBuilder dropQPlSql = new StringBuilder();
            dropQPlSql.append("BEGIN\n")
                    .append("  SYS.DBMS_AQADM.DROP_QUEUE(QUEUE_NAME => '\"");
            // Only an explicit TRUE setting adds the schema prefix; a null setting counts as
            // false.
            if(Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.emitSchema"))){
                dropQPlSql.append(entry.schema()).append("\".\"");
            }
            dropQPlSql.append(entry.objectName()).append("\"');\n")
                    .append("END;");
            sql.append(dropQPlSql);
        } else if ("AQ_QUEUE_TABLE".equalsIgnoreCase(entry.objectType())){
            StringBuilder dropQTablePlSql = new StringBuilder();
            dropQTablePlSql.append("BEGIN\n")
                    .append("  SYS.DBMS_AQADM.DROP_QUEUE_TABLE(\n")
                    .append("    QUEUE_TABLE => '\"");
            if(Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.emitSchema"))) {
                dropQTablePlSql.append(entry.schema()).append("\".\"");
            }
            dropQTablePlSql.append(entry.objectName()).append("\"',\n")
                    .append("    FORCE       => FALSE  -- Set to TRUE to forcibly drop the table along with its queues\n")
                    .append("  );\n")
                    .append("END;");
            sql.append(dropQTablePlSql);
        } else if ("SYNONYM".equalsIgnoreCase(entry.objectType())){
            // The PUBLIC schema marks a public synonym, which is dropped by name alone without a
            // schema qualifier.
            if(entry.schema().equalsIgnoreCase("PUBLIC")){
                sql.append("DROP PUBLIC SYNONYM ").append("\"").append(entry.objectName()).append("\"");
            } else {
                sql.append("DROP SYNONYM ")
                        .append("\"").append(entry.schema()).append("\".")
                        .append("\"").append(entry.objectName()).append("\"");
            }
        } else {
            // Scheduler and APEX entries return here directly, so they get no appended semicolon
            // and no schema substitution.
            if (SupportedSchedulerTypes.isSchedulerObject(entry.objectType().toUpperCase())) {
                return getSchedulerDrop(entry);
            } else if (ApexTypes.contains(entry.objectType().toUpperCase())) {
                return getAPEXDrop(entry);
            } else if ("COMMENT".contains(entry.objectType().toUpperCase())) {
                // Blanking the quoted text before splitting on ';' means a semicolon inside the
                // comment cannot cut the statement short; for example, COMMENT ON TABLE "T" IS
                // 'a;b'; becomes COMMENT ON TABLE "T" is ''.
                String entrySql = entry.masterFileContent();
                // Blank out the comment text of the first statement
                String dropCommentSql = entrySql.replaceFirst("(?is)is\\s*'[^']*(?:''[^']*)*'", "is ''").split(";")[0];
                // Trimmed here so the semicolon added below follows the statement directly.
                sql.append(dropCommentSql.trim());
            } else {
                StringBuilder dropStmt = new StringBuilder();
                dropStmt.append("DROP ");
                // typeNameTransform maps an object type to its DDL keyword, and unmapped types are
                // written as they are.
                dropStmt.append(SchemaGenerator.typeNameTransform.getOrDefault(entry.objectType(), entry.objectType()).trim())
                        .append(" ");
                // A materialized view log is dropped with DROP ... ON followed by its base object,
                // so ON must come before the optional schema.
                if ("MATERIALIZED_VIEW_LOG".equals(entry.objectType().trim())) {
                    dropStmt.append("ON ");
                }
                if (ProjectSettings.getSettingAsBoolean("export.setTransform.emitSchema") != null &&
                        ProjectSettings.getSettingAsBoolean("export.setTransform.emitSchema")) {
                    dropStmt.append("\"").append(entry.schema()).append("\".");
                }
                if ("MATERIALIZED_VIEW_LOG".equals(entry.objectType().trim())){
                    // A log may name at most one dependent object, and more than one is rejected.
                    // The first one is upper-cased and quoted in place of the log's own name.
                    if(entry.mvLogDependentObjects().size() > 1) {
                        throw new StageProcessException(StageMessages.format("MATERIALIZED_VIEWS_LOG_EXCEPTION"));
                    }
                    String baseObj = entry.mvLogDependentObjects().get(0);
                    dropStmt.append("\"").append(baseObj.toUpperCase()).append("\"");
                } else {
                    dropStmt.append("\"").append(entry.objectName()).append("\"");
                }
                // Only TABLE gets CASCADE CONSTRAINTS, so that foreign keys in other tables
                // referencing it do not block the drop.
                if ("TABLE".equals(entry.objectType())) {
                    dropStmt.append(" CASCADE CONSTRAINTS");
                }
                if("SQL_DOMAIN".equals(entry.objectType())){
                    // Any remaining sql_domain text, in any letter case, is replaced with DOMAIN.
                    // The replace covers the whole statement, including quoted names.
                    dropStmt = new StringBuilder(Strings.CI.replace(String.valueOf(dropStmt), "sql_domain", "DOMAIN"));
                }
                sql.append(dropStmt);
            }
        }
        // Branches that copy stored DDL may already end in a semicolon, so one is added only when
        // it is missing.
        if(!sql.toString().endsWith(";")){
            sql.append(";");
        }
        String sqlResult = sql.toString().trim();
        // When stage.substituteSchemas is on, substitution runs over the whole trimmed statement.
        // It is skipped for APEX types and ORDS_SCHEMA entries.
        if (ProjectSettings.getSettingAsBoolean("stage.substituteSchemas") &&
                !(ApexTypes.contains(entry.objectType().toUpperCase())) && !(entry.objectType().equalsIgnoreCase("ORDS_SCHEMA"))) {
                sqlResult = ProjectUtils.getSubstitutedSchema(sqlResult);
            }
        return sqlResult;
    }

    /**
     * Builds an anonymous PL/SQL block that calls DBMS_SCHEDULER.DROP_ followed by the upper-cased
     * type, with a matching lower-cased _name argument. For example, type JOB, schema S and name N
     * give DROP_JOB with job_name => '"S"."N"' when emitSchema is TRUE. The force option is
     * written commented out, and the block ends with a / line.
     */
    public static String getSchedulerDrop(StageEntryDescriptor entry) {
        StringBuilder dropStmt = new StringBuilder();
        dropStmt.append("BEGIN\n").append("  DBMS_SCHEDULER.DROP_");
        String objectType = entry.objectType().toUpperCase();
        boolean emitSchema = Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean(
                "export.setTransform.emitSchema"));
        // SCHEDULER_GROUP is the exception: its procedure is DROP_GROUP with a group_name
        // argument.
        if (!objectType.equals("SCHEDULER_GROUP")) {
            dropStmt.append(objectType)
                    .append("(\n")
                    .append("   ")
                    .append(objectType.toLowerCase())
                    .append("_name => '\"");
            if (emitSchema) {
                dropStmt.append(entry.schema()).append("\".\"");
            }
            dropStmt.append(entry.objectName()).append("\"'\n")
                    .append("   --force => true -- Uncomment to forcibly drop the ").append(objectType.toLowerCase());
            // JOB additionally gets a commented-out defer option, as an alternative to force.
            if(objectType.equals("JOB")){
                dropStmt.append("   --defer => true -- Either choose force or defer!\n");
            }
            dropStmt.append("\n);\n");
        } else {
            dropStmt.append("GROUP(\n")
                    .append("   group_name => '\"");
            if(emitSchema){
                dropStmt.append(entry.schema()).append("\".\"");
            }
            dropStmt.append(entry.objectName()).append("\"'\n")
                    .append("   --force => true -- Uncomment to forcibly drop the scheduler_group\n")
                    .append(");\n");
        }
        dropStmt.append("END;\n")
                .append("/");
        return dropStmt.toString().trim();
    }

    /**
     * Reads the bundled drop-script template as UTF-8 and fills in &&wsName with the upper-cased
     * schema and &&appId with the lower-cased object name minus its first character. For example,
     * schema ws1 and name F100 give WS1 and 100. A missing resource or a read failure becomes a
     * RuntimeException carrying a StageMessages text.
     */
    public static String getAPEXDrop(StageEntryDescriptor entry) {
        String APEXDropScript = "/oracle/dbtools/extension/project/commands/stage/templates/apex/dropApexScript.tmpl";
        String wsName = entry.schema().toUpperCase();
        String appId = entry.objectName().toLowerCase().substring(1);

        String template;
        try (InputStream is = DropDdlGenerator.class
                .getResourceAsStream(APEXDropScript)) {
            if (is == null) {
                throw new RuntimeException(StageMessages.format("TEMPLATE_NOT_FOUND", APEXDropScript));
            }
            template = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(StageMessages.format("TEMPLATE_FAILED", APEXDropScript), e);
        }
        template = template.replace("&&wsName", wsName);
        template = template.replace("&&appId", appId);
        return template.trim();
    }
}
