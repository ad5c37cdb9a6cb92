/*
 * Handles the config command: it applies the debug and verbose settings from the parsed command,
 * loads the saved model configuration as a map, and prints it as a two-column table only when the
 * LIST flag is set. Without that flag the map is still loaded but nothing is printed. Errors are
 * caught rather than thrown, so a failed load or print reports a message instead of ending the
 * script.
 */
package oracle.dbtools.extension.model.commands.config;

import com.google.common.base.Throwables;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.model.core.config.ModelConfig;
import oracle.dbtools.extension.model.core.utils.ModelUtils;
import oracle.dbtools.extension.model.handler.ModelOptions;
import oracle.dbtools.extension.model.interfaces.ModelCommandInterface;
import oracle.dbtools.extension.model.messages.ModelMessages;
import oracle.dbtools.rag.core.config.ModelsConfigManager;
import oracle.dbtools.rag.exceptions.ConfigurationMissingException;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * core model:config instruction
 *
 */
@SuppressWarnings("unused")
public class ConfigCommand implements ModelCommandInterface {

    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        try {
            ModelConfig.setDebugVerboseProperties(parsedCommand);

            // The flag is read before the load, but the load below runs whether or not the flag is
            // set.
            boolean list = parsedCommand.isFlagSet(ModelOptions.Options.LIST);

            Map<String, Object> configMap = ModelsConfigManager.loadConfigAsMap();
            
            if(list) {
                // Both a null map and an empty map count as missing, so listing with no saved
                // settings reports an error instead of printing a header-only table.
                if(configMap == null || configMap.isEmpty()) {
                    throw new ConfigurationMissingException(
                        ConfigMessages.get("MODEL_CONFIG_MISSING")
                        );
                }
                printConfig(configMap);
            } 
        } catch (ConfigurationMissingException e) {
            // A missing configuration is an expected user error, so only its message is shown;
            // other failures also write the stack trace at debug level.
            ModelMessages.errorMsg(e.getMessage());
        } 
        catch (Exception e) {
            ModelMessages.errorMsg(e.getMessage());
            ModelMessages.debugMsg(Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Builds the table with the header row first and one row per entry, in the map's iteration
     * order. A null value prints as an empty cell, so an entry k with a null value becomes the row
     * [k, ""].
     */
    private void printConfig(Map<String, Object> config) {
        List<String> header = new ArrayList<String>();
        header.add("CONFIG NAME");
        header.add("VALUE");
        List<List<String>> table = new ArrayList<List<String>>();
        table.add(header);
        config.forEach((k, v) -> {
            List<String> row = new ArrayList<String>();
            row.add(k);
            if (v == null) {
                row.add("");
            } else  {
                row.add(v.toString());
            }
            table.add(row);
        });
        ModelUtils.printTable(table);
    }
}
