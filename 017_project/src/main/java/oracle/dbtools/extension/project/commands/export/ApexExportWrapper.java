/*
 * Exports an APEX application using options built from the project settings under "export.apex",
 * and returns the per-file results of that export. ExportApplication turns the id into a number
 * and creates a MutableCommand whose flag lookups read a map shared with applyApexSettings. It
 * then fills that map and the command's option values from each applicable setting, sets the
 * subscription option and runs APEXExport. The flags map must be filled before the export runs,
 * because the command reads it only when it is asked. match maps a setting name onto an option
 * symbol.
 */
package oracle.dbtools.extension.project.commands.export;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.extension.apex.command.ApexOptions.Symbol;
import oracle.dbtools.extension.apex.command.MutableCommand;
import oracle.dbtools.extension.apex.core.APEXExport;
import oracle.dbtools.extension.apex.core.APEXExport.RowDetails;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.exceptions.InvalidApexExportException;
import oracle.dbtools.extension.apex.exceptions.OutputBufferNotInitialized;
import oracle.dbtools.extension.project.core.apex.ProjectApexLangSupport;
import oracle.dbtools.extension.project.core.exceptions.ProjectNotIdentifiedException;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.settings.SettingTypes;
import oracle.dbtools.extension.project.core.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public class ApexExportWrapper{
	
	/**
	 * Builds a script context that writes to buffered standard output and exports application 100
	 * through the connection it opens.
	 */
	public static void main(String args[]) throws Exception {
        String driver =  "oracle.dbtools.jdbc.Driver";
        String DB_URL = "jdbc:oracle:thin:demo_user/<password>@db.example:1522/orcl21pdb";
        Connection conn = DriverManager.getConnection (DB_URL);
        
        ScriptRunnerContext ctx = new ScriptRunnerContext();
        ctx.setCurrentConnection(conn);
        ctx.setOutputStreamWrapper(new BufferedOutputStream(System.out));
        
        ExportApplication("100",ctx,ctx.getBaseConnection());
    }
	
	public static Map<String,RowDetails> ExportApplication(String api,
            ScriptRunnerContext ctx,
            Connection conn) throws SQLException, InvalidApexExportException, OutputBufferNotInitialized, IOException, ProjectNotIdentifiedException, ProjectSettingsException, AppNotInstalledException, ApexQueryException {
		// Delegates with APEXLang mode off, so legacy export settings are applied too.
		return ExportApplication(api,ctx,conn, false);
	}

	public static Map<String,RowDetails> ExportApplication(String api,
            ScriptRunnerContext ctx,
            Connection conn, boolean apexLangMode) throws SQLException, InvalidApexExportException, OutputBufferNotInitialized, IOException, ProjectNotIdentifiedException, ProjectSettingsException, AppNotInstalledException, ApexQueryException {
	
		String ret=null;
		// Long.valueOf throws NumberFormatException for a non-numeric id; for example, "100"
		// becomes the BigDecimal 100.
		BigDecimal value = BigDecimal.valueOf(Long.valueOf(api).longValue());
		
		// Keys are upper-cased setting names. The anonymous command below reads this map, and
		// applyApexSettings fills it, so both see the same values.
		final HashMap<String,Boolean> flags = new HashMap();
		MutableCommand command = new MutableCommand(null){

            @Override
            public boolean isFlagSet(Id flagId) {
                // Upper-casing the flag name matches the keys stored by applyApexSettings; any
                // flag with no entry counts as not set.
                Boolean ret = flags.get(flagId.getName().toUpperCase());
                if (ret != null) {
                    return ret;
                }
                return false;
            }
			
		
		};
        command.setOptionValue(Symbol.APPLICATIONID, value);
        command.setOptionValue(Symbol.SPLIT,ApexOptions.SPLIT_O.getDefaultValue() );
		applyApexSettings(command, ctx, flags, apexLangMode);
		// This comes after applyApexSettings, so in APEXLang mode it is the last value written for
		// the export type option.
		if (apexLangMode) {
			command.setOptionValue(ApexOptions.Symbol.EXPTYPE, List.of("APEXLANG"));
		}
        String apexOptionsPath = "export.apex";
        // The expSubscriptions setting is skipped in applyApexSettings and handled here, inverted:
        // a true setting sets EXPNOSUBSCRIPTIONS to false.
        boolean withSubscriptions = ProjectSettings.getSettingAsBoolean(apexOptionsPath + ".expSubscriptions");
        command.setOptionValue(Symbol.EXPNOSUBSCRIPTIONS, !withSubscriptions);
		APEXExport exp = new APEXExport(command, ctx, conn, true);
        exp.setDisableConsistency(ProjectSettings.getSettingAsBoolean("export.disableApexConsistency"));
		exp.exportApplication(false);
		return exp.getResults();
		
	}

	private static void applyApexSettings(MutableCommand command, ScriptRunnerContext ctx,
			Map<String, Boolean> flags, boolean apexLangMode) throws ProjectSettingsException {
		String apexOptionsPath = "export.apex";
        Settings apex=ProjectSettings.getSettingsNode(apexOptionsPath);
		// A setting is skipped if it is marked unpublished ("N"), is named path, expPkgAppMapping
		// or expSubscriptions, or is a legacy setting while in APEXLang mode.
		for(Settings settings: apex.getChildren()) {
            if ("N".equals(settings.getPub())) {
                continue;
            }
            if ("path".equals(settings.getName())) {
                continue;
            }
            if ("expPkgAppMapping".equalsIgnoreCase(settings.getName())) {
            	continue;
            }
            if ("expsubscriptions".equalsIgnoreCase(settings.getName())) {
            	continue;
            }
            String settingKey = apexOptionsPath + ".";
            if (apexLangMode && ProjectApexLangSupport.isLegacyExportSetting(settingKey + settings.getName())) {
            	continue;
            }
			// Only boolean settings go into the flags map as well as the command; settings of any
			// type other than these three are ignored.
			if(settings.getType()==SettingTypes.BOOLEAN) {
				Boolean val = ProjectSettings.getSettingAsBoolean(settingKey+settings.getName());
				Report.debug(ctx,settings.getName()+"="+val);
				flags.put(settings.getName().toUpperCase(), val);
				command.setOptionValue(match(settings.getName(), ctx), val);
			} else if(settings.getType()==SettingTypes.ARRAY) {
				List<String> val = ProjectSettings.getSettingAsList(settingKey+settings.getName());
				Report.debug(ctx,settings.getName()+"="+val);
				command.setOptionValue(match(settings.getName(), ctx), val);
			} else if(settings.getType()==SettingTypes.STRING) {
				String val = ProjectSettings.getSettingAsString(settingKey+settings.getName());
				Report.debug(ctx,settings.getName()+"="+val);
				command.setOptionValue(match(settings.getName(), ctx), val);
			}
			
		}
	}

	/**
	 * Returns the first Symbol whose name equals the setting name, ignoring case; if none does, it
	 * reports an error and returns null.
	 */
	static Symbol match(String name, ScriptRunnerContext ctx) {
		for(Symbol obj: Symbol.values()) {
			if(obj.toString().equalsIgnoreCase(name)) {
				return obj;
			}
		}
		Report.error(ctx, "Error: "+name+" has no matches");
		return null;
	}
	
}
