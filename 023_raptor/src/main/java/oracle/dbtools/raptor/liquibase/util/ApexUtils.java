/*
 * Writes a Liquibase XML changelog that installs exported APEX applications. genApexController
 * wraps one changeSet per export between a fixed header and footer. Each changeSet holds a
 * runApexScript whose PL/SQL block sets workspace, application id, schema and alias, and then runs
 * the export script with @@. Flags and labels come from the current Liquibase command through
 * LbUtils, and ${lb.apex.*} property references are left in the text for Liquibase to substitute
 * when the changelog runs.
 */
package oracle.dbtools.raptor.liquibase.util;

import java.sql.Connection;
import java.util.LinkedList;

import oracle.dbtools.extension.apex.core.APEXExport;
import oracle.dbtools.extension.apex.help.ApexMessages;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LBOptions;

public class ApexUtils {

	public static String genApexController(LinkedList<? extends APEXExport.RowDetails> files, Connection conn) 
	{
		StringBuilder sb = new StringBuilder();

		sb.append(genControllerHeader());
		
    	// The user is looked up once and used as the author and owner name of every changeSet.
    	String user = QueryUtils.getUser(conn);   	  
    	
		for(APEXExport.RowDetails detail : files) {
			sb.append(genControllerSetup(detail.getWorkName(), detail.getAppId(), user, detail.getFileName()));
		}
		
		sb.append(genControllerFooter());
		
		return sb.toString();
		
	}

	/**
	 * Declares the Liquibase changelog namespace and binds n0 to the extension namespace that the
	 * runApexScript and source elements use.
	 */
	private static String genControllerHeader()
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
	"<databaseChangeLog \n" + 
			"        xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" \n" + 
			"        xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" + 
			"        xmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\" \n" + 
			"        xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog \n" + 
			"        http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n";
	}

	/**
	 * Builds the changeSet text with %FAILONERROR%, %CONTEXTS%, %LABELS% and %RUNALWAYS% markers
	 * in its opening tag, then replaces each marker with an attribute or with null once the
	 * options are known.
	 */
	protected static String genControllerSetup(String workspace, String appId, String user, String filename)
	{
		StringBuilder setup = new StringBuilder();
		String logicalFilePath = getApexLogicalFilePath(filename);
		String label = (String) LbUtils.getCommand().getOptionValue(LBOptions.Options.LABELS);
		String context = (String) LbUtils.getCommand().getOptionValue(LBOptions.Options.CONTEXTS);
		// Any exception while reading a flag counts as the flag being off, and the same holds for
		// runalways below.
		boolean fail;
		try {
			fail = LbUtils.getCommand().getParsedCommand().isFlagSet(LBOptions.Options.FAIL_ON_ERROR);
		} catch(Exception e) {
			fail = false;
		}
		
		boolean runalways;
		try {
			runalways = LbUtils.getCommand().getParsedCommand().isFlagSet(LBOptions.Options.RUNALWAYS);
		} catch(Exception e) {
			runalways = false;
		}
		

		setup.append("<changeSet id=\"INSTALL_").append(appId).append("\" author=\"").append(user).append(
				"\" logicalFilePath=\"").append(logicalFilePath).append("\"  %FAILONERROR% %CONTEXTS% %LABELS% %RUNALWAYS% >\n");
		setup.append("    <n0:runApexScript objectName=\"install\" objectType=\"SCRIPT\" ownerName=\"").append(user).append("\" sourceType=\"STRING\" >\n");
		setup.append("        <n0:source><![CDATA[\n");
		setup.append("declare \n\n");
		
		setup.append("  -- sqlcl version      = ").append(ApexMessages.getString("SQLclVersion.VERSION")).append(" \n");
		// These ${...} references and the ones in the variable declarations below are Liquibase
		// properties, so the script ends up showing the override values that were used at update
		// time.
		setup.append("  -- override_schema    = ${lb.apex.schema} \n");
		setup.append("  -- override_alias     = ${lb.apex.alias} \n");
		setup.append("  -- override_workspace = ${lb.apex.workspace} \n");
		setup.append("  -- override_app_id    = ${lb.apex.appId} \n\n");
		
		// The q'[...]' quoting keeps the application id and workspace name as literal text inside
		// the PL/SQL.
		setup.append("  l_app_id apex_applications.application_id%type := q'[").append(appId).append("]';  \n"); // NOTE: number in q
		setup.append("  l_workspace apex_workspaces.workspace%type := q'[").append(workspace).append("]'; \n\n");
		setup.append("  l_override_workspace apex_workspaces.workspace%type := q'[${lb.apex.workspace}]'; \n");
		setup.append("  l_override_schema apex_workspace_schemas.schema%type := q'[${lb.apex.schema}]';  \n");
		setup.append("  l_override_alias apex_applications.alias%type := q'[${lb.apex.alias}]';  \n");
		setup.append("  l_override_app_id apex_applications.application_id%type := q'[${lb.apex.appId}]';  \n");
		setup.append("  l_generate_offset boolean := false;\n");
		setup.append("begin  \n");
		setup.append("  apex_application_install.clear_all(); \n");
		
		setup.append("  -- set workspace \n ");
		// The override workspace is used only when it is set and differs from the exported one;
		// otherwise the export's own workspace is used.
		setup.append("  if (l_override_workspace is not null and l_override_workspace != l_workspace) then \n");
		setup.append("      apex_application_install.set_workspace(l_override_workspace);  \n");
		setup.append("  else \n");
		setup.append("      apex_application_install.set_workspace(l_workspace); \n");
		setup.append("  end if; \n");
		setup.append("     commit;  \n");
		
		setup.append("  -- set app id \n");
		// A different application id or any alias override sets l_generate_offset, so
		// generate_offset is called once at the end, and only in those cases.
		setup.append("  if (l_override_app_id is not null and l_override_app_id != l_app_id) then \n");
		setup.append("      apex_application_install.set_application_id(l_override_app_id);  \n");
		setup.append("      l_generate_offset := true;\n");
		setup.append("  else  \n");
		setup.append("      apex_application_install.set_application_id(l_app_id); \n");
		setup.append("  end if; \n");

		setup.append("  -- ensure supporting objects get installed\n");
		setup.append("   apex_application_install.set_auto_install_sup_obj(p_auto_install_sup_obj => true); \n");		
		
		setup.append("  -- set schema if not same \n");
		// The schema override applies whenever it is non-null, even when it names the same schema.
		setup.append("  if (l_override_schema is not null) then \n");
		setup.append("      apex_application_install.set_schema(l_override_schema);  \n");
		setup.append("  end if; \n");

		setup.append("  -- set alias \n");
		setup.append("  if (l_override_alias is not null ) then \n");
		setup.append("      apex_application_install.set_application_alias(l_override_alias); \n");
		setup.append("      l_generate_offset := true;\n");
		setup.append("  end if;         \n");
		setup.append("  -- generate offset if necessary\n");
		setup.append("  if (l_generate_offset)  then\n");
		setup.append("     apex_application_install.generate_offset();\n");
		setup.append("  end if;\n");
		
		setup.append("end;  \n");
		setup.append("/\n");
		
		// Removes the working-directory prefix so that @@ gets a shorter path; for example, with
		// the directory "/work", "/work/app/f100.sql" becomes "/app/f100.sql".
		String cleanFileName = filename;
		if(filename.contains(LbUtils.getCWD())) {
			cleanFileName = filename.replace(LbUtils.getCWD(), "");
		}
		
		setup.append("@@").append(cleanFileName).append("\n");

		setup.append("        ]]></n0:source>\n");
		setup.append("    </n0:runApexScript>\n");
		setup.append("</changeSet>\n");

		String change = setup.toString();
		
		// Each marker is replaced either with its attribute text or with null when the option is
		// off or empty, for example context="dev" when the contexts option is "dev".
		if(fail) {
			change = LiquibaseStringUtils.replaceVal("%FAILONERROR%", "failOnError=\"true\"", change);
		} else {
			change = LiquibaseStringUtils.replaceVal("%FAILONERROR%", null, change);
		}
		
		if(null != context && !context.isEmpty()) {
			change = LiquibaseStringUtils.replaceVal("%CONTEXTS%", "context=\""+context + "\"", change);
		} else {
			change = LiquibaseStringUtils.replaceVal("%CONTEXTS%", null, change);
		}
		
		if(null != label && !label.isEmpty()) {
			change = LiquibaseStringUtils.replaceVal("%LABELS%", "labels=\""+label + "\"", change);
		} else {
			change = LiquibaseStringUtils.replaceVal("%LABELS%", null, change);
		}
		
		if(runalways) {
			change = LiquibaseStringUtils.replaceVal("%RUNALWAYS%", "runAlways=\"true\"", change);
		} else {
			change = LiquibaseStringUtils.replaceVal("%RUNALWAYS%", null, change);
		}
		
		
		return change;
	}
    /**
     * Turns the export path into the changeSet's logicalFilePath. For example,
     * "C:\work\releases\next\f100.sql" becomes "releases/next/f100.xml", and "/work/apex/f100.sql"
     * with the working directory "/work" becomes "apex/f100.xml". A null filename returns null.
     */
    private static String getApexLogicalFilePath(String filename)
    {
        String normalized = filename == null ? null : filename.replace("\\", "/");
        if (normalized == null) {
            return null;
        }

        // Everything before the first "releases/" is dropped, so the path starts there.
        int releaseIndex = normalized.indexOf("releases/");
        if (releaseIndex >= 0) {
            normalized = normalized.substring(releaseIndex);
        }

        // The working directory is normalized to forward slashes as well, so that it can match the
        // already normalized path.
        String cwd = LbUtils.getCWD() == null ? null : LbUtils.getCWD().replace("\\", "/");
        if (cwd != null && normalized.contains(cwd)) {
            normalized = normalized.replace(cwd, "");
        }

        // The leading slash left after removing the directory is stripped, giving a relative path.
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }

        // The .sql extension is swapped for .xml; paths with any other ending are kept as they
        // are.
        if (normalized.endsWith(".sql")) {
            normalized = normalized.substring(0, normalized.length() - 4) + ".xml";
        }

        return normalized;
    }
	/**
	 * Closes the databaseChangeLog element that the header opened.
	 */
	private static String genControllerFooter() {
		return "</databaseChangeLog> \n";
	}

}
