package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.utils.FleetEngine;
import oracle.dbtools.extension.rcv.utils.JDBCUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Implements the show RMAN configuration command. This command retrieves and prints
 * the RCV backup configuration from the Fleet Engine database.
 */
public class ShowRMANConfig extends ProtectedDatabaseWorkflow<Void> {

  /**
   * flag to indicate if a workflow requires a valid connection
   */
  public static boolean REQUIRES_CONNECTION = false;
  /**
   * Fleet engine connection opened in build(); onFinish() is what closes it.
   */
  private ParsedCommand command;
  private Connection fleetEngineConn;

  // these parameters are ones we need to remove from the show command results
  private static Set<String> excludedParameters = Set.of("backup_level_one_database"
    , "backup_level_zero_database");

  /**
   * Constructor for ShowRMANConfig.
   *
   * @param conn    The database connection.
   * @param ctx     The script runner context.
   */
  private ShowRMANConfig(Connection conn, ScriptRunnerContext ctx) {
    super(RCVCommand.SubCommand.SHOW_RMAN, conn, ctx);
  }

  /**
   * Constructor for ShowRMANConfig. This version of the constructor can be used if the SHOW command
   * was run outside a protected database.
   *
   * @param dbUniqueName The unique name of the protected database to show the configuration for.
   * @param ctx          The script runner context.
   */
  private ShowRMANConfig(String dbUniqueName, ScriptRunnerContext ctx) {
    super(RCVCommand.SubCommand.SHOW_RMAN, dbUniqueName, ctx);
  }

  /**
   * Builder for ShowRMANConfig workflow.
   */
  public static class Builder extends Workflow.Builder<Builder> {
    private ShowRMANConfig showRMANConfig;

    /**
     * Constructs a new Builder for ShowRMANConfig.
     *
     * @param command The parsed command.
     * @param conn    The database connection.
     * @param context The script runner context.
     */
    public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
      super(command, conn, context);
      if (conn == null) {
        showRMANConfig = new ShowRMANConfig((String)null, context);
      } else {
        showRMANConfig = new ShowRMANConfig(conn, context);
      }
    }

    /**
     * Constructs a new Builder for ShowRMANConfig.
     *
     * @param conn    The database connection.
     * @param context The script runner context.
     */
    public Builder(Connection conn, ScriptRunnerContext context) {
      super(conn, context);
      if (conn == null) {
        showRMANConfig = new ShowRMANConfig((String)null, context);
      } else {
        showRMANConfig = new ShowRMANConfig(conn, context);
      }
    }

    /**
     * Builds the ShowRMANConfig workflow.
     *
     * @return The ShowRMANConfig instance.
     */
    @Override
    public ShowRMANConfig build() {
      String dbUniqueName = null;
      ParsedCommand command = getParsedCommand();
      if (command != null) {
        dbUniqueName = (String) command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);
        if (dbUniqueName != null) {
          // An OCID in the cached protected-database entry marks the database as onboarded;
          // without one the command fails before any fleet engine connection is opened.
          if (FleetAgentContext.get(dbUniqueName).getProtectedDatabaseCache().getOcid() == null) {
            throw new FleetAgentException(ErrorCode.PD_DB_NOT_ONBOARDED, RcvMessages.format("PD_DB_NOT_ONBOARDED", dbUniqueName));
          }
          showRMANConfig = new ShowRMANConfig(dbUniqueName, showRMANConfig.getContext());
        }
        // With no option and no connection, nothing supplies a unique name, so the option is
        // required.
        if (showRMANConfig.getDbUniqueName() == null) {
          throw Result.missingOptionException(
                  RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION",
                          RCVOptions.Options.DB_UNIQUE_NAME.getName().toLowerCase()));
        }
        // This connection stays open until onFinish(); a workflow that is built but never finished
        // keeps it open.
        showRMANConfig.fleetEngineConn = FleetEngine.getEngineConnection(showRMANConfig.getDbUniqueName());
      } else{
        Database database = showRMANConfig.getDatabase();
        showRMANConfig.fleetEngineConn = FleetEngine.getEngineConnection(database);
      }

      return showRMANConfig;
    }

    /**
     * Returns this Builder.
     *
     * @return This Builder.
     */
    @Override
    public Builder self() {
      return this;
    }
  }

  /**
   * Runs the ShowRMANConfig workflow.
   *
   * @return Always returns null as no specific object is returned.
   */
  @Override
  public Void run() {
    WorkflowLogger logger = getLogger();
    // print log file
    logger.info("Log file: " + logger.getLogFile());
    GlobalMetadata globalMetadata = GlobalMetadata.load();
    // getRMANConfig opens and closes its own fleet engine connection; it does not use the field
    // set in build().
    Map<String, String> config = getRMANConfig(this.getDbUniqueName());
    // find the longest parameter name and use it for the length of the name field
    int maxNameWidth = Math.max(30, 1 + config.keySet().stream().mapToInt(String::length).max().orElse(0));
    String header = String.format("%-" + maxNameWidth + "s | %-30s", "Config Name", "Config Value");
    logger.log(Level.INFO, header);
    // The separator is always 70 dashes, so it does not stretch with a wider name column.
    logger.log(Level.INFO, "-".repeat(70));
    // The map is a HashMap, so rows print in hash order rather than the query's ORDER BY.
    for (String name: config.keySet()) {
      // for onprem environments skip showing number of cpus
      if (name.equalsIgnoreCase("ocpu_per_node") && !globalMetadata.inOCI()) {
        continue;
      }

      // exclude specific configuration values from the output
      if(excludedParameters.contains(name.toLowerCase())) {
        continue;
      }
      String value = config.get(name);
      String row = String.format("%-" + maxNameWidth + "s | %-30s", name, value);
      logger.log(Level.INFO, row);
    }
    return null;
  }

  /**
   * Closes the fleet engine connection opened when the workflow was built.
   */
  @Override
  public void onFinish() {
    // Resetting the field keeps a later call from closing a connection that was already closed.
    JDBCUtils.close(fleetEngineConn);
    fleetEngineConn = null;
  }

  /**
   * Get the RMAN configuration from the fleet engine for the given dbUniqueName
   * @param dbUniqueName
   * @return map where keys are configuration names and values are denoted as values
   */
  public static Map<String, String> getRMANConfig(String dbUniqueName) {
    // If a configuration name repeats, the later row overwrites the earlier one.
    Map<String, String> config = new HashMap<>();
    final String CONFIGURATION_NAME = "configuration_name";
    final String CONFIGURATION_VALUE = "configuration_value";
    final String GET_CONFIG_SQL = String.format("select %s, %s from ra_ce_site_config order by %s",
            CONFIGURATION_NAME, CONFIGURATION_VALUE, CONFIGURATION_NAME);
    // read configuration values from the fleet engine
    try  (Connection fleetEngineConnection = FleetEngine.getEngineConnection(dbUniqueName); ResultSet rs = DBUtil.getInstance(fleetEngineConnection).executeOracleQuery(GET_CONFIG_SQL, null)) {
      // A null result set yields an empty map, so the caller prints only the header and separator.
      if (rs != null) {
        while (rs.next()) {
          String name = rs.getString(CONFIGURATION_NAME);
          String value = rs.getString(CONFIGURATION_VALUE);
          config.put(name, value);
        }
      }
    } catch (SQLException e) {
      // SQL failures surface as a fleet engine error carrying the original exception as the cause.
      throw new FleetAgentException(
              ErrorCode.FENG_DATABASE_SQL_ERROR, RcvMessages.format("FENG_GET_BACKUP_CONFIG_VALUES_ERROR_MSG"), e);
    }
    return config;
  }

}
