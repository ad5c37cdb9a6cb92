/*
 * Builds the parser type for the rcv command as a three-level tree: an rcv root, one child per
 * RCVVerbs value, and under each verb one child per RCVObjects value. createType first gets the
 * option lists from options, then uses find to match each verb and object pair to a SubCommand. It
 * attaches that SubCommand's options to the object node. A pair with no SubCommand, or a
 * SubCommand without a list, still gets a bare object node. Options come from the statically
 * imported RCVOptions constants and builder methods, and each createType call builds a new map and
 * a new Type.
 */
package oracle.dbtools.extension.rcv.commands;

import static oracle.dbtools.extension.rcv.commands.RCVOptions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.rcv.commands.RCVCommand.SubCommand;
import oracle.dbtools.extension.rcv.commands.completer.ProtectionPolicyCompleter;
import oracle.dbtools.extension.rcv.commands.completer.TaskIdCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.number.PositiveIntegerTransformer;

/**
 * Grammar of "rcv VERB OBJECT [-option [value] ...]". Every verb accepts every object word, so a
 * pair that names no sub-command still parses and is then reported as an invalid command by the
 * handler lookup; the options of a pair are the ones its workflow reads.
 */
public class RCVGrammar {

    /**
     * Only static members, so the class is never instantiated.
     */
    private RCVGrammar() {
    }

    public enum Base implements Id {
        RCV;

        @Override
        public String getName() {
            // The same word is the grammar's root node and the first token of RCVCommand.toString.
            return "rcv";
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    public static Type createType() {
        // Rebuilt on every call, so each Type gets its own option lists.
        Map<SubCommand, List<Option<?>>> options = options();
        TypeBuilder rcv = Factory.type(Base.RCV).base();
        for (RCVVerbs verb : RCVVerbs.values()) {
            TypeBuilder verbType = Factory.type(verb).base();
            for (RCVObjects object : RCVObjects.values()) {
                TypeBuilder objectType = Factory.type(object);
                // find scans every SubCommand for each pair, so one createType does verbs ×
                // objects × constants comparisons.
                SubCommand subCommand = find(verb, object);
                if (subCommand != null) {
                    // REMOVE_LOG and SHOW_AUTHENTICATION have no entry in the map, so getOrDefault
                    // gives them an object node with no options.
                    for (Option<?> option : options.getOrDefault(subCommand, Collections.emptyList())) {
                        objectType.add(option);
                    }
                }
                // Every object node is added, matched or not, which is why any verb followed by
                // any object word parses.
                verbType.add(objectType.build());
            }
            rcv.add(verbType.build());
        }
        return rcv.build();
    }

    private static SubCommand find(RCVVerbs verb, RCVObjects object) {
        for (SubCommand subCommand : SubCommand.values()) {
            // Enum constants are singletons, so == compares them exactly.
            if (subCommand.getVerb() == verb && subCommand.getObject() == object) {
                return subCommand;
            }
        }
        return null;
    }

    private static Map<SubCommand, List<Option<?>>> options() {
        // An EnumMap keyed by SubCommand. Each put replaces any earlier list for the same key.
        Map<SubCommand, List<Option<?>>> m = new EnumMap<>(SubCommand.class);
        // The options are added to the object node in the order listed here. Some are shared
        // constants, and others are built by helper calls with a name string.
        put(m, SubCommand.ADD_DATABASE, RECOVERY_SERVICE_SUBNETS_OPTIONAL_O, CONFIG_JSON_O, AUTO_DISCOVER_O,
                GENERATE_CONFIG_ONLY_O, getOracleHomeOption("oracle_home"), DATABASE_ID_O, ENDPOINT_O, VALIDATE_O,
                REALTIME_REDO_O, PROTECTION_POLICY_ID_O, PROTECTION_POLICY_NAME_O, COMPARTMENT_ID_O, NAME_O, REGION_O,
                SBT_LIBRARY_O, COMPRESSION_RATIO, CHANGE_RATE_O, DEFINED_TAGS_O, WALLET_O, ALIAS_O);
        put(m, SubCommand.ADD_PROTECTION_POLICY, RETENTION_PERIOD_REQUIRED_O, getNameOption("protection_policy_name", false),
                getCompartmentIdOption("compartment_id", false), POLICY_LOCKED_DATETIME_O, ENDPOINT_O);
        put(m, SubCommand.ADD_REALTIME_REDO, REALTIME_REDO_CONFIG_O, LOCAL_O);
        put(m, SubCommand.ADD_RECOVERY_SERVICE_SUBNET, SUBNET_ID_O, VCN_ID_O, COMPARTMENT_ID_O, NAME_O, ENDPOINT_O);
        // ADD_SCHEDULE and CONFIGURE_SCHEDULE take the same four options.
        put(m, SubCommand.ADD_SCHEDULE, JOB_TYPE_O, INTERVAL_O, START_O, LOCAL_O);
        put(m, SubCommand.CONFIGURE_SCHEDULE, JOB_TYPE_O, INTERVAL_O, START_O, LOCAL_O);
        put(m, SubCommand.ADD_SYSBACKUP_USER, DB_UNIQUE_NAME_O, ORACLE_SID_O, getOracleHomeOption("oracle_home"),
                getPrimaryConnectionDescriptorOption("primary_connection_descriptor"),
                getPrimarySYSDBAUserOption("primary_sysdba_user"), getPrimaryWalletOption("wallet"),
                getPrimaryAliasOption("alias"), getSyncPasswordFileOption("sync_password_file"));
        put(m, SubCommand.BACKUP_DATABASE, DB_UNIQUE_NAME_O, LEVEL_O);
        put(m, SubCommand.CONFIGURE_AUTHENTICATION, METHOD_O, OCI_CONFIG_O, PROFILE_NAME_O);
        put(m, SubCommand.CONFIGURE_DATABASE, DB_UNIQUE_NAME_O, PASSWORD_O, SCHEDULED_O);
        put(m, SubCommand.CONFIGURE_HOST, BACKGROUND_O, STOP_O);
        put(m, SubCommand.CONFIGURE_LOG, LOG_LEVEL_O);
        // Here the ID option is required and completed from ProtectionPolicyCompleter.ofIds.
        // REMOVE_PROTECTION_POLICY uses the same form, and SHOW_PROTECTION_POLICY uses buildOption
        // with the same completer.
        put(m, SubCommand.CONFIGURE_PROTECTION_POLICY,
                buildRequiredOption(Options.ID, "protection_policy_id", ProtectionPolicyCompleter.ofIds()),
                getNameOption("protection_policy_name", false), RETENTION_PERIOD_O,
                getCompartmentIdOption("compartment_id", false), POLICY_LOCKED_DATETIME_O, ENDPOINT_O);
        // The subnet id is required but has no completer.
        put(m, SubCommand.CONFIGURE_RECOVERY_SERVICE_SUBNET, buildRequiredOption(Options.ID, "recovery_service_subnet_id"),
                NAME_O, SUBNETS_O, NETWORK_SECURITY_GROUPS_O, COMPARTMENT_ID_O, ENDPOINT_O);
        put(m, SubCommand.CONFIGURE_RMAN, CONFIG_NAME_O, CONFIG_VALUE_O, DB_UNIQUE_NAME_O);
        put(m, SubCommand.CONFIGURE_RMAN_ENV, DB_UNIQUE_NAME_O, ORACLE_SID_O);
        put(m, SubCommand.FETCH_TASK, SCHEDULED_O);
        put(m, SubCommand.FETCH_CONFIG, DB_UNIQUE_NAME_O);
        // IMPORT_DATABASE requires the ID, while SHOW_DATABASE builds it with buildOption and
        // false.
        put(m, SubCommand.IMPORT_DATABASE, buildRequiredOption(Options.ID, "protected_database_id"), ENDPOINT_O);
        put(m, SubCommand.REMOVE_DATABASE, DELETE_AFTER_O, FORCE_O, LOCAL_O, SCHEDULED_O);
        put(m, SubCommand.REMOVE_PROTECTION_POLICY,
                buildRequiredOption(Options.ID, "protection_policy_id", ProtectionPolicyCompleter.ofIds()), ENDPOINT_O);
        put(m, SubCommand.REMOVE_REALTIME_REDO, LOCAL_O);
        put(m, SubCommand.REMOVE_RECOVERY_SERVICE_SUBNET, buildRequiredOption(Options.ID, "recovery_service_subnet_id"),
                ENDPOINT_O);
        put(m, SubCommand.REMOVE_SCHEDULE, REMOVE_JOB_TYPE_O, LOCAL_O);
        put(m, SubCommand.RUN_CHECKS, CHECK_NAME_O, CHECK_GROUP_O, LOCAL_O);
        put(m, SubCommand.SHOW_CHECKS, GROUP_FLAG_O);
        put(m, SubCommand.SHOW_DATABASE, DB_UNIQUE_NAME_O, buildOption(Options.ID, "protected_database_id", false),
                ENDPOINT_O, JSON_O);
        put(m, SubCommand.SHOW_PROTECTION_POLICY, buildOption(Options.ID, ProtectionPolicyCompleter.ofIds()),
                getNameOption("protection_policy_name", false), COMPARTMENT_ID_O, ENDPOINT_O, JSON_O);
        put(m, SubCommand.SHOW_RECOVERY_SERVICE_SUBNET, buildOption(Options.ID, "recovery_service_subnet_id", false),
                NAME_O, COMPARTMENT_ID_O, ENDPOINT_O, JSON_O);
        put(m, SubCommand.SHOW_RESTORE_RANGE, DB_UNIQUE_NAME_O);
        put(m, SubCommand.SHOW_RMAN, DB_UNIQUE_NAME_O);
        put(m, SubCommand.SHOW_SCHEDULE, DB_UNIQUE_NAME_O);
        // Without -task_id the recent tasks are listed, so the id is optional here.
        put(m, SubCommand.SHOW_TASK, DB_UNIQUE_NAME_O, Factory.option(Options.TASK_ID)
                .dataType(Integer.class)
                .completer(new TaskIdCompleter())
                .transformer(new PositiveIntegerTransformer())
                .build(), TAIL_O, FOLLOW_O);
        return m;
    }

    private static void put(Map<SubCommand, List<Option<?>>> m, SubCommand subCommand, Option<?>... options) {
        // The varargs array is copied into a new ArrayList, so each map value is a list of its
        // own.
        List<Option<?>> list = new ArrayList<>();
        Collections.addAll(list, options);
        m.put(subCommand, list);
    }
}
