/*
 * Changes fleet engine settings for one protected database, sending one parameter per request. A
 * builder gathers the parameter map, the db unique name and the instance id, either from parsed
 * command options or from constructor arguments. When building from options, it checks the name
 * and rewrites a start time to carry a zone. When a connection is present, both identifiers are
 * read from the database instead. run() can first refresh the cached configuration and wallet,
 * then stores the engine connection in a field. For each non-null parameter it sends an init
 * request to get an agent id, then a configure request; a non-success response or SQL failure
 * throws and stops the loop.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentInternalException;
import oracle.dbtools.extension.rcv.models.commandengine.ConfigureRequest;
import oracle.dbtools.extension.rcv.models.commandengine.FleetEngineResponse;
import oracle.dbtools.extension.rcv.models.commandengine.InitRequest;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.FleetEngine;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateConfigurationStep;
import oracle.dbtools.extension.rcv.workflows.updateconfiguration.UpdateWalletStep;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * Updates RMAN configuration parameters through the fleet engine.
 */
public class ConfigureRMAN extends ProtectedDatabaseWorkflow<Void> {
    /**
     * Used to check preferred_backup_start_time input and to show the expected form in the error
     * message; hours, minutes and seconds each need two digits.
     */
    private static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * Static flag set to false, which fits the builders that create the workflow from a db unique
     * name with no connection.
     */
    public static boolean REQUIRES_CONNECTION = false;
    private String dbUniqueName;
    /**
     * Maps parameter name to value; run() skips entries whose value is null. Some builders replace
     * this map with the caller's own map instead of copying it.
     */
    private Map<String, String> parameters = new HashMap<>();
    private int instanceId;
    /**
     * Set in run() before the loop and read by updateParameter, so updateParameter depends on
     * run() having set it.
     */
    private Connection fleetEngineConnection;
    /**
     * When true, run() refreshes the cached configuration and wallet before sending any parameter.
     */
    private boolean fetchLatestConfig = true;
    /**
     * Captured at construction; updateParameter logs through it and passes its underlying logger
     * to each request.
     */
    private WorkflowLogger logger = getLogger();
    /**
     * build() rejects these names after lower-casing the given name. A name found in neither set
     * is still accepted and sent unchanged.
     */
    private static Set<String> nonConfigurableParameters = Set.of("credential_alias", "db_version", "backup_level_one_database", "backup_level_zero_database", "node_count", "ocpu_per_node","rman_version","wallet_location");
    /**
     * Appears only in the rejection message, as the list of names that may be set.
     */
    private static Set<String> configurableParameters =
            Set.of("archive_log_backup_interval", "client_max_channels", "compression_algorithm", "encryption_algorithm", "preferred_backup_db_unique_name", "preferred_backup_start_time");

    private ConfigureRMAN(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_RMAN, conn, ctx);
    }
    private ConfigureRMAN(String dbUniqueName, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_RMAN, dbUniqueName, ctx);
    }
    public static class Builder extends Workflow.Builder<ConfigureRMAN.Builder> {
        private ConfigureRMAN configureRMAN;

        /**
         * Chooses the constructor by whether a connection was given; with no connection, build()
         * must take the db unique name from the command option.
         */
        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            if( conn == null) {
                configureRMAN = new ConfigureRMAN((String)null, context);
            }
            else {
                configureRMAN = new ConfigureRMAN(conn, context);
            }  
        }
        public Builder(Connection conn,  ScriptRunnerContext context, String configName, String configValue) {
            super(conn, context);
            configureRMAN = new ConfigureRMAN(conn, context);
            configureRMAN.parameters.put(configName, configValue);
        }
        /**
         * Keeps a reference to the caller's map, so changes the caller makes before run() are
         * seen.
         */
        public Builder(Connection conn,  ScriptRunnerContext context, Map<String, String> parameters) {
            super(conn, context);
            configureRMAN = new ConfigureRMAN(conn, context);
            configureRMAN.parameters = parameters;
        }
        public Builder(String dbUniqueName, int instanceId, Map<String, String> parameters) {
            // This Builder allow constructing without connection
            super(null, null);
            configureRMAN = new ConfigureRMAN(dbUniqueName, null);
            configureRMAN.dbUniqueName = dbUniqueName;
            configureRMAN.parameters = parameters;
            configureRMAN.instanceId = instanceId;
        }
        public Builder(String dbUniqueName, int instanceId, String configName, String configValue) {
            // This Builder allow constructing without connection
            super(null, null);
            configureRMAN = new ConfigureRMAN(dbUniqueName, null);
            configureRMAN.dbUniqueName = dbUniqueName;
            configureRMAN.instanceId = instanceId;
            configureRMAN.parameters.put(configName, configValue);
        }
        public Builder fetchLatestConfig(boolean fetch) {
            configureRMAN.fetchLatestConfig = fetch;
            return this;
        }
        @Override
        public ConfigureRMAN build() {
            // Command options apply only to workflows built from a parsed command; the other
            // builders have already filled in their parameters.
            ParsedCommand command = this.getParsedCommand();
            if (command != null) {
                String name = (String) command.getOptionValue(RCVOptions.Options.CONFIG_NAME);
                String value = (String) command.getOptionValue(RCVOptions.Options.CONFIG_VALUE);
                String dbUniqueName = (String) command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);
                // A db unique name option rebuilds the workflow around that name. This drops the
                // instance made in the constructor but keeps its context.
                if (dbUniqueName != null) {
                    configureRMAN = new ConfigureRMAN(dbUniqueName,  configureRMAN.getContext());
                    configureRMAN.dbUniqueName = dbUniqueName;
                }
                // Fails when neither the option nor the connection-based constructor supplied a db
                // unique name.
                if (configureRMAN.getDbUniqueName() == null) {
                    throw Result.missingOptionException(RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION",
                            RCVOptions.Options.DB_UNIQUE_NAME.getName().toLowerCase()));
                }
                // Example: CREDENTIAL_ALIAS is lower-cased to credential_alias, found in the set,
                // and rejected with a message that lists the configurable names.
                if (nonConfigurableParameters.contains(name.toLowerCase())) {
                    throw Result.invalidOptionException(RcvMessages.format("WF_NON_CONFIGURABLE_PARAMETER", name,
                                                                           String.join(", ",configurableParameters)));
                }
                // Example: "23:15:00" passes and is stored with the system zone ID appended.
                // "9:15:00" fails because the hour must have two digits.
                if(name.equalsIgnoreCase("preferred_backup_start_time")) {
                    if(!isValidTimeFormat(value)) {
                        throw Result.invalidOptionException(RcvMessages.format("WF_INVALID_PARAMETER_VALUE_1",name, TIME_FORMAT));
                    }
                    String valid = convertTimeToZonedTime(value);
                    configureRMAN.parameters.put(name, valid);
                }
                else if(name.equalsIgnoreCase("lib_ra_location") && !Files.exists(Paths.get(value))) {
                    String error = RcvMessages.format("WF_NONEXISTENT_FILE", value);
                    throw Result.invalidOptionException(error);
                }
                // Keeps the zoned start time stored above instead of overwriting it with the raw
                // value; for every other name, the raw value is stored here.
                if( !configureRMAN.parameters.containsKey(name) ) {
                    configureRMAN.parameters.put(name, value);
                }
            }
            Connection conn = configureRMAN.getConnection();
            // With a connection, the db unique name and instance id come from the database and
            // replace any values set earlier.
            if(conn != null) {
                configureRMAN.dbUniqueName = RCVCommandBase.getDbUniqueName(conn);
                configureRMAN.instanceId = DatabaseUtils.getNodeId(conn);
            }
            return configureRMAN;
        }

        @Override
        public ConfigureRMAN.Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());
        // FleetAgentContext must already hold this db unique name; its cached OCID is passed to
        // the configuration refresh.
        ProtectedDatabaseCache cache = FleetAgentContext.get(dbUniqueName).getProtectedDatabaseCache();
        // The configuration refresh runs before the wallet refresh, and both finish before the
        // engine connection is fetched.
        if (fetchLatestConfig) {
            new UpdateConfigurationStep(dbUniqueName, cache.getOcid(), logger).run();
            new UpdateWalletStep(dbUniqueName, logger).run();
        }
        fleetEngineConnection = FleetEngine.getEngineConnection(dbUniqueName);
        // HashMap iteration order is unspecified. A thrown exception stops the loop, so earlier
        // parameters have already been sent and later ones are not.
        for (String name : parameters.keySet()) {
            if (parameters.get(name) != null) {
                updateParameter(name, parameters.get(name));
            }
        }
        return null;
    }

    /**
     * Uses two round trips: an init request for the upper-cased db unique name and instance id
     * returns an agent id, and a configure request then carries that id with the name and value.
     */
    private void updateParameter(String configName, String configValue) {
        FleetEngineResponse<Integer> response;
        // Try-with-resources closes the request whether or not the response succeeds.
        try (InitRequest initRequest = new InitRequest.Builder(fleetEngineConnection, dbUniqueName.toUpperCase(), instanceId, logger.getLogger()).build()) {
            // execute the init request with retries
            response = FleetEngine.retry(2, initRequest);
            FleetEngineResponse.Status status = response.getStatus();
            if (!status.equals(FleetEngineResponse.Status.SUCCESS)) {
                throw Result.fengServerResponseException(response.getMessage());
            }
            // A successful status with no data still fails, because the agent id is needed below.
            if (response.getData() == null) {
                throw Result.fengServerResponseException(RcvMessages.format("FENG_SERVER_INITIATE_ERROR_MSG"));
            }
        } catch (SQLException e) {
            logException(e);
            throw new FleetAgentInternalException(RcvMessages.format("FENG_INIT_CONNECTION_ERROR_MSG"), e);
        }
        // The data was checked for null above, so unboxing it to int does not throw.
        int agentId = response.getData();

        try (ConfigureRequest configureRequest =
                     new ConfigureRequest.Builder(fleetEngineConnection, dbUniqueName, agentId, configName, configValue, logger.getLogger()).build()) {
            FleetEngineResponse<Void> configureResponse = configureRequest.execute();
            FleetEngineResponse.Status status = configureResponse.getStatus();
            if (!status.equals(FleetEngineResponse.Status.SUCCESS)) {
                String responseMessage = configureResponse.getMessage();
                // A null engine message is replaced with an empty string so the formatted error
                // never shows "null".
                throw Result.fengServerResponseException(
                        RcvMessages.format("FENG_SERVER_CONFIGURE_ERROR_MSG", configName, status.toString(),
                                (responseMessage == null)? "" : responseMessage));
            }
            logger.log(Level.FINE, "Successfully updated config");

        } catch (SQLException e) {
            logException(e);
            throw new FleetAgentInternalException(RcvMessages.format("FENG_CONFIGURE_ERROR_MSG"), e);
        }

    }
    /**
     * Function to check if the time format is in HH:mm:ss
     *
     * @param timestamp Time sent by the client.
     */
    private static boolean isValidTimeFormat(String timestamp) {
        // Null or blank input fails before parsing. Non-blank input with leading or trailing
        // spaces fails in the parse, since only the emptiness check trims.
        if ((timestamp == null) || (timestamp.trim().isEmpty())) {
            return false;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TIME_FORMAT);
        try {
            // Out-of-range fields such as "12:60:00" make the parse throw, so the method returns
            // false.
            LocalTime.parse(timestamp, formatter);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }

    }
    /**
     * Function to convert local time (HH:mm:ss) to HH:mm:ss followed by the system default zone ID.
     *
     * @param timestamp local time in HH:mm:ss format.
     */
    private static String convertTimeToZonedTime(String timestamp) {
        // Repeats the check so bad input returns null instead of throwing; build() has already
        // checked the value before calling this.
        if (!isValidTimeFormat(timestamp)) {
            return null;
        }
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern(TIME_FORMAT);
        LocalTime localTime = LocalTime.parse(timestamp, inputFormatter);
        // A date is attached only because a zone can be applied to a date-time but not to a bare
        // time. The output prints just the time and zone ID.
        LocalDate arbitraryDate = LocalDate.of(2025, 1, 1);
        LocalDateTime localDateTime = localTime.atDate(arbitraryDate);
        ZoneId zone = ZoneId.systemDefault();
        // The clock fields are labelled with the zone, not converted into another zone.
        ZonedDateTime zonedDateTime = localDateTime.atZone(zone);
        // VV prints the zone ID. For example, "02:30:00" in a JVM whose default zone is
        // Europe/Paris becomes "02:30:00 Europe/Paris".
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("HH:mm:ss VV");
        return zonedDateTime.format(outputFormatter);
    }
}
