/*
 * Generates Liquibase XML controller changelogs that install an APEX application, and marks them
 * with an embedded SHA-1 checksum. genApexController and genApexLangController join a fixed XML
 * header, a changeSet built by the matching setup method, and a closing tag. They then pass the
 * text to stampController, which swaps the checksum placeholder for the digest of the controller
 * with its checksum line removed. isManagedController and canOverwriteExistingController recompute
 * that digest later. They use it to tell whether an existing controller file is still
 * byte-for-byte what was generated, apart from its checksum line.
 */
package oracle.dbtools.extension.project.commands.stage.generators;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.apex.help.ApexMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.raptor.liquibase.util.LiquibaseStringUtils;

public class ApexInstallScriptGenerator {
    /**
     * Closing tag that matches the root element opened by genControllerHeader; the gen methods
     * append the same text inline.
     */
    protected static final String DATABASE_CHANGE_LOG_FOOTER = "</databaseChangeLog> \n";

    /**
     * Marker written into the generated script until stampController replaces it with the real
     * digest.
     */
    private static final String CHECKSUM_PLACEHOLDER = "__SQLCL_APEX_CONTROLLER_CHECKSUM__";
    /**
     * Multiline pattern matching one whole checksum line: the marker text, whitespace, a single
     * non-space token (group 1) and its line break. Removing a match leaves the rest of the text
     * unchanged, so the placeholder line and the stamped hash line both reduce to the same
     * normalized text.
     */
    private static final Pattern CHECKSUM_LINE_PATTERN =
        Pattern.compile("(?m)^-- sqlcl_checksum\\s+(\\S+)\\s*$\\R?");

    public enum Position {
        TOP,
        BOTTOM,
        SINGLE;
    }

    /**
     * Looks up the workspace that owns the application and the schema of the connection, then
     * builds and stamps a controller for the export file.
     */
    public static String genApexController(String appId, String fileName, Connection conn)
            throws SQLException, IOException, NoSuchAlgorithmException {
        DBUtil dbUtil = DBUtil.getInstance(conn);
        Map<String, Object> binds = new HashMap<>();
        binds.put("APP_ID", appId);
        String wsId = dbUtil.executeReturnOneCol(
                "select workspace from apex_applications where application_id = :APP_ID", binds);
        String user;
        // Any exception from getSchema, not only SQLException, switches to the schema of the
        // project configuration's current connection.
        try {
            user = conn.getSchema();
        } catch (Exception e) {
            // fall back to the schema of the project's current connection
            user = ProjectConfig.getCurrentContext().getCurrentConnection().getSchema();
        }

        return stampController(
            genControllerHeader() + genControllerSetup(wsId, appId, user, fileName) + "</databaseChangeLog> \n");
    }

    /**
     * The payload hash is written into the script before stamping, so a changed payload changes
     * both the controller text and its checksum.
     */
    public static String genApexLangController(String alias, String appId, String controllerFileName,
            String payloadHash) throws NoSuchAlgorithmException {
        return stampController(
            genControllerHeader() + genApexLangControllerSetup(alias, appId, controllerFileName, payloadHash)
                    + "</databaseChangeLog> \n");
    }

    /**
     * Declares the Liquibase namespace and the n0 extension namespace that the runApexScript and
     * source elements rely on.
     */
    private static String genControllerHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<databaseChangeLog\n"
                + "        xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
                + "        xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "        xmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\"\n"
                + "        xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n"
                + "        http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-4.3.xsd\">\n";
    }

    /**
     * The changeSet id is INSTALL_ followed by the app id, and runOnChange lets Liquibase rerun it
     * whenever the text changes. In the PL/SQL, each l_override_* variable holds a
     * ${apex.<appId>.x} property reference. If Liquibase leaves one unsubstituted, it still equals
     * what get_prop_default returns, and no override is applied. For example, with app id 100 and
     * no workspace property, l_override_workspace stays '${apex.100.workspace}', which matches
     * get_prop_default('workspace'), so the exported workspace is used.
     */
    public static String genControllerSetup(String workspace, String appId, String user, String filename) throws IOException, NoSuchAlgorithmException {
        StringBuilder setup = new StringBuilder();
        String logicalFilePath = getApexLogicalFilePath(filename);
        setup.append("<changeSet id=\"INSTALL_").append(appId)
                .append("\" author=\"SQLCL-Generated")
                .append("\" logicalFilePath=\"")
                .append(logicalFilePath)
                .append("\"  %FAILONERROR% %CONTEXTS% %LABELS% %RUNALWAYS% >\n");
        setup.append("    <n0:runApexScript objectName=\"install\" objectType=\"SCRIPT\" ownerName=\"" + user + "\"")
                .append(" sourceType=\"STRING\"  relativeToChangelogFile=\"true\" >\n");
        setup.append("        <n0:source><![CDATA[\n");
        setup.append(" declare \n");
        setup.append(" -- sqlcl version      = ").append(ApexMessages.getString("SQLclVersion.VERSION")).append(" \n")
                .append(" -- override_schema    = ${apex.").append(appId).append(".schema}\n")
                .append(" -- override_alias     = ${apex.").append(appId).append(".alias}\n")
                .append(" -- override_workspace = ${apex.").append(appId).append(".workspace}\n")
                .append(" -- override_app_id    = ${apex.").append(appId).append(".appId}\n")
                .append(" -- override_offset    = ${apex.").append(appId).append(".offset}\n\n");
        // The q'[...]' quoting lets workspace names and property values containing single quotes
        // sit in the literal without escaping.
        setup.append(" l_app_id varchar2(255) := q'[").append(appId).append("]';  \n");
        setup.append(" l_workspace varchar2(255) := q'[").append(workspace).append("]'; \n\n");
        setup.append(" l_override_workspace varchar2(255) := q'[${apex.").append(appId).append(".workspace}]'; \n");
        setup.append(" l_override_schema varchar2(255) := q'[${apex.").append(appId).append(".schema}]'; \n");
        setup.append(" l_override_alias varchar2(255) := q'[${apex.").append(appId).append(".alias}]'; \n");
        setup.append(" l_override_app_id varchar2(255) := q'[${apex.").append(appId).append(".appId}]'; \n");
        setup.append(" l_override_offset varchar2(255) := q'[${apex.").append(appId).append(".offset}]'; \n");
        setup.append(" l_generate_offset boolean := false;\n");
        setup.append("\n function get_prop_default(p_prop_name varchar2)\n");
        setup.append(" return varchar2 is\n");
        setup.append(" begin  \n");
        // Rebuilds the raw placeholder text for a property name at run time, so one function
        // serves every override comparison.
        setup.append("   return '${apex.").append(appId).append(".' || p_prop_name || '}';\n");
        setup.append(" end;  \n\n");
        setup.append(" begin  \n");
        // Resetting the install settings first keeps values from an earlier install in the same
        // session from leaking into this one.
        setup.append("  apex_application_install.clear_all(); \n\n");
        // set workspace section
        setup.append("  -- set workspace \n ");
        setup.append("    if (l_override_workspace != l_workspace and l_override_workspace != get_prop_default('workspace')) then\n" +
                "      apex_application_install.set_workspace(l_override_workspace);\n");
        setup.append("  else \n");
        setup.append("      apex_application_install.set_workspace(l_workspace);         \n");
        setup.append("  end if; \n");
        setup.append("  commit;  \n\n");
        // set appid section
        setup.append("  -- set app id \n");
        // A different application id needs new internal ids, so the flag asks for an offset to be
        // generated further down.
        setup.append("  if (l_override_app_id != l_app_id and l_override_app_id != get_prop_default('appId')) then\n" +
                "     apex_application_install.set_application_id(l_override_app_id);");
        setup.append("\n    l_generate_offset := true;\n");
        setup.append("  else  \n");
        setup.append("      apex_application_install.set_application_id(l_app_id);\n");
        setup.append("  end if; \n\n");
        setup.append(" if (l_override_schema != get_prop_default('schema')) then\n" +
                "    apex_application_install.set_schema(l_override_schema);\n" +
                "  end if;\n\n");
        // set alias
        setup.append("  -- set alias \n");
        setup.append("  if (l_override_alias != get_prop_default('alias')) then\n" +
                "    apex_application_install.set_application_alias(l_override_alias);\n" +
                "   l_generate_offset := true;\n" +
                " end if;\n");

        setup.append("\n  -- set offset \n");
        // An explicit non-blank offset wins. Otherwise an offset is generated only when the app id
        // or the alias was overridden. If the offset text is not numeric, to_number fails at run
        // time.
        setup.append(" if (l_override_offset != get_prop_default('offset') and trim(l_override_offset) is not null) "
                + " then\n" +
                "    apex_application_install.set_offset(to_number(l_override_offset));\n" +
                " elsif (l_generate_offset) "
                + " then\n" +
                "    apex_application_install.generate_offset();\n"
                + " end if;\n");

        setup.append("end;  \n");
        setup.append("/\n");
        // Only the base name goes into the @ include. For example,
        // dist/releases/next/apex/f100.sql becomes @f100.sql, which relativeToChangelogFile
        // resolves next to the changelog.
        String cleanFileName = Paths.get(filename).getFileName().toString();
        // The checksum line sits directly above the include; its placeholder stays until
        // stampController fills it in.
        setup.append("-- sqlcl_checksum  ").append(CHECKSUM_PLACEHOLDER);
        setup.append("\n").append("@").append(cleanFileName).append("\n");
        setup.append("        ]]></n0:source>\n");
        setup.append("    </n0:runApexScript>\n");
        setup.append("</changeSet>\n");
        String change = setup.toString();
        // %FAILONERROR% and %RUNALWAYS% become failOnError and runOnChange attributes, while the
        // contexts and labels tokens are passed null.
        change = LiquibaseStringUtils.replaceVal("%FAILONERROR%", "failOnError=\"true\"", change);
        change = LiquibaseStringUtils.replaceVal("%CONTEXTS%",  null, change);
        change = LiquibaseStringUtils.replaceVal("%LABELS%", null, change);
        change = LiquibaseStringUtils.replaceVal("%RUNALWAYS%", "runOnChange=\"true\"", change);
        return change;
    }

    /**
     * The alias is lower-cased and used both as the changeSet id suffix and as the property
     * namespace; a null alias throws here. A null appId becomes an empty literal. Because Oracle
     * treats an empty string as null, trim(l_app_id) is then null and set_application_id is
     * skipped unless an override is given.
     */
    public static String genApexLangControllerSetup(String alias, String appId, String filename, String payloadHash) {
        String normalizedAlias = alias.toLowerCase();
        String applicationId = appId == null ? "" : appId;
        String logicalFilePath = getApexLogicalFilePath(filename);
        StringBuilder setup = new StringBuilder();
        setup.append("<changeSet id=\"INSTALL_").append(normalizedAlias)
                .append("\" author=\"SQLCL-Generated\" logicalFilePath=\"")
                .append(logicalFilePath)
                .append("\" failOnError=\"true\" runOnChange=\"true\">\n");
        setup.append("    <n0:runApexScript objectName=\"install\" objectType=\"SCRIPT\" ownerName=\"SQLCL-Generated\" sourceType=\"STRING\" relativeToChangelogFile=\"true\" >\n");
        setup.append("        <n0:source><![CDATA[\n");
        // The checksum and payload-hash lines come first inside the CDATA, ahead of the PL/SQL
        // block.
        setup.append("-- sqlcl_checksum  ").append(CHECKSUM_PLACEHOLDER).append("\n");
        setup.append("-- sqlcl_apexlang_payload_hash ").append(payloadHash).append("\n");
        setup.append("declare\n")
                .append("  -- sqlcl version       = ").append(ApexMessages.getString("SQLclVersion.VERSION")).append(" \n")
                .append("  -- override_schema     = ${apex.").append(normalizedAlias).append(".schema}\n")
                .append("  -- override_alias      = ${apex.").append(normalizedAlias).append(".alias}\n")
                .append("  -- override_workspace  = ${apex.").append(normalizedAlias).append(".workspace}\n")
                .append("  -- override_app_id     = ${apex.").append(normalizedAlias).append(".appId}\n\n");
        setup.append("  l_app_id varchar2(255) := q'[").append(applicationId).append("]';\n\n");
        setup.append("  l_override_workspace varchar2(255) := q'[${apex.").append(normalizedAlias).append(".workspace}]';\n");
        setup.append("  l_override_schema varchar2(255) := q'[${apex.").append(normalizedAlias).append(".schema}]';\n");
        setup.append("  l_override_alias varchar2(255) := q'[${apex.").append(normalizedAlias).append(".alias}]';\n");
        setup.append("  l_override_app_id varchar2(255) := q'[${apex.").append(normalizedAlias).append(".appId}]';\n");
        setup.append("  l_generate_offset boolean := false;\n\n");
        setup.append("  function get_prop_default(p_prop_name varchar2)\n")
                .append("    return varchar2\n")
                .append("  is\n")
                .append("  begin\n")
                .append("    return '${apex.").append(normalizedAlias).append(".' || p_prop_name || '}';\n")
                .append("  end;\n")
                .append("begin\n")
                .append("  apex_application_install.clear_all();\n\n")
                .append("  if l_override_workspace != get_prop_default('workspace')\n")
                .append("     and trim(l_override_workspace) is not null then\n")
                .append("    apex_application_install.set_workspace(l_override_workspace);\n")
                .append("    commit;\n")
                .append("  end if;\n\n")
                .append("  if l_override_app_id != get_prop_default('appId')\n")
                .append("     and trim(l_override_app_id) is not null then\n")
                .append("    apex_application_install.set_application_id(l_override_app_id);\n")
                .append("    l_generate_offset := true;\n")
                .append("  elsif trim(l_app_id) is not null then\n")
                .append("    apex_application_install.set_application_id(l_app_id);\n")
                .append("  end if;\n\n")
                .append("  if l_override_schema != get_prop_default('schema')\n")
                .append("     and trim(l_override_schema) is not null then\n")
                .append("    apex_application_install.set_schema(l_override_schema);\n")
                .append("  end if;\n\n")
                .append("  if l_override_alias != get_prop_default('alias')\n")
                .append("     and trim(l_override_alias) is not null then\n")
                .append("    apex_application_install.set_application_alias(l_override_alias);\n")
                .append("    l_generate_offset := true;\n")
                .append("  end if;\n\n")
                .append("  if l_generate_offset then\n")
                .append("    apex_application_install.generate_offset();\n")
                .append("  end if;\n")
                .append("end;\n")
                .append("/\n");
        // After the block sets install options, the APEX import runs from the input named by the
        // alias.
        setup.append("apex import -input ").append(normalizedAlias).append("\n");
        setup.append("        ]]></n0:source>\n");
        setup.append("    </n0:runApexScript>\n");
        setup.append("</changeSet>\n");
        return setup.toString();
    }

    /**
     * Hashes the controller with its checksum line removed, then writes that hash over the
     * placeholder. The stamped line is later removed by the same pattern, so the text
     * isManagedController hashes equals the text hashed here.
     */
    public static String stampController(final String controller) throws NoSuchAlgorithmException {
        String normalized = normalizeControllerForChecksum(controller);
        String checksum = computeControllerChecksum(normalized);
        return controller.replace(CHECKSUM_PLACEHOLDER, checksum);
    }

    /**
     * Overwriting is allowed when the existing file is an intact generated controller. It is also
     * allowed when, ignoring the checksum line, the file already matches the expected content. Any
     * other hand-edited file is kept.
     */
    public static boolean canOverwriteExistingController(final String existingController, final String expectedController)
            throws NoSuchAlgorithmException {
        return isManagedController(existingController)
                || normalizeControllerForChecksum(existingController).equals(normalizeControllerForChecksum(expectedController));
    }

    /**
     * A file without a checksum line is treated as unmanaged. Otherwise the first embedded hash
     * must equal a fresh digest of the file without that line, so any edit elsewhere makes this
     * false.
     */
    public static boolean isManagedController(final String controller) throws NoSuchAlgorithmException {
        Matcher matcher = CHECKSUM_LINE_PATTERN.matcher(controller);
        if (!matcher.find()) {
            return false;
        }
        final String embeddedChecksum = matcher.group(1);
        return embeddedChecksum.equals(computeControllerChecksum(normalizeControllerForChecksum(controller)));
    }

    /**
     * Only the first checksum-like line is removed, matching the single line that the generators
     * write and that isManagedController reads.
     */
    private static String normalizeControllerForChecksum(final String controller) {
        return CHECKSUM_LINE_PATTERN.matcher(controller).replaceFirst("");
    }

    /**
     * SHA-1 over the UTF-8 bytes yields 20 bytes, and %02x prints each byte, negative ones
     * included, as exactly two lowercase hex digits, giving a 40-character string.
     */
    private static String computeControllerChecksum(final String controller) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] bytes = digest.digest(controller.getBytes(StandardCharsets.UTF_8));
        StringBuilder hash = new StringBuilder(bytes.length * 2);
        for (byte current : bytes) {
            hash.append(String.format("%02x", current));
        }
        return hash.toString();
    }

    /**
     * Builds a stable logicalFilePath so the changeSet identity does not depend on where the
     * project sits on disk. For example, C:\proj\dist\releases\next\apex\f100.sql becomes
     * C:/proj/dist/releases/next/apex/f100.sql. Cutting it at releases/ gives
     * releases/next/apex/f100.sql, and swapping .sql for .xml gives releases/next/apex/f100.xml.
     */
    private static String getApexLogicalFilePath(String filename) {
        Path logicalPath = Paths.get(filename);
        String normalized = logicalPath.toString().replace("\\", "/");
        int releaseIndex = normalized.indexOf("releases/");
        if (releaseIndex >= 0) {
            normalized = normalized.substring(releaseIndex);
        }
        // Applies only when no releases/ segment was found and the path is relative to the project
        // root, e.g. dist/apex/f100.sql becomes apex/f100.sql.
        if (normalized.startsWith("dist/")) {
            normalized = normalized.substring("dist/".length());
        }
        if (normalized.endsWith(".sql")) {
            normalized = normalized.substring(0, normalized.length() - 4) + ".xml";
        }
        return normalized;
    }
}
