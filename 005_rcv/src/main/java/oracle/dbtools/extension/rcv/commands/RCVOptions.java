/*
 * Defines the options that the recovery-service commands parse. The Options enum supplies the Id
 * for each option. Every Option is built through the Factory.option builder, which sets its data
 * type, completer, transformer, default, help id and whether it is required. The static final
 * fields are built once, when the class loads, and are shared by every command that uses them. The
 * static methods build a fresh Option on each call, so each caller can choose its own help id or
 * required setting. Some Ids back several Options with different settings, such as NAME, GROUP,
 * COMPARTMENT_ID, JOB_TYPE, RECOVERY_SERVICE_SUBNETS, WALLET and ALIAS.
 */
package oracle.dbtools.extension.rcv.commands;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.Group;
import oracle.dbtools.extension.rcv.commands.completer.DbUniqueNameCompleter;
import oracle.dbtools.extension.rcv.commands.completer.ProtectionPolicyCompleter;
import oracle.dbtools.extension.rcv.commands.completer.RCVCompartmentCompleter;
import oracle.dbtools.extension.rcv.commands.completer.RCVRegionCompleter;
import oracle.dbtools.extension.rcv.commands.completer.RecoverySubnetsListCompleter;
import oracle.dbtools.extension.rcv.commands.completer.TaskIdCompleter;
import oracle.dbtools.extension.rcv.commands.transformers.JobTypeListTransformer;
import oracle.dbtools.extension.rcv.commands.transformers.RCVCompartmentTransformer;
import oracle.dbtools.extension.rcv.commands.transformers.RecoverySubnetList;
import oracle.dbtools.extension.rcv.commands.transformers.RegionIdentifierTransformer;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.net.commands.completers.CompartmentCompleter;
import oracle.dbtools.net.commands.completers.CompartmentPathMapper;
import oracle.dbtools.raptor.newscriptrunner.util.completer.FileCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.ChainedTransformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.IntRange;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.PrimitiveTransformers;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringList;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.datetime.SimpleDateTimeTransformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.file.DirectoryExists;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.file.FileExists;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.number.PositiveIntegerTransformer;

public class RCVOptions {
	
	/**
	 * Each constant is passed to Factory.option as the option's Id. One constant can serve several
	 * Option definitions, for example NAME backs CHECK_NAME_O, NAME_O and getNameOption.
	 */
	public enum Options implements Id {
		ALIAS,
		AUTO_DISCOVER,
		BACKGROUND,
		CHANGE_RATE,
		COMPARTMENT_ID,
		COMPRESSION_RATIO,
		CONFIG,
		DATAGUARD_CONFIG,
		CONFIG_NAME,
		CONFIG_VALUE,
		DATABASE_ID,
		DEFINED_TAGS,
		DATABASE_SIZE,
		DB_UNIQUE_NAME,
		ENDPOINT,
		DELETE_AFTER,
		FORCE,
		FOLLOW,
		FULL,
		GENERATE_CONFIG_ONLY,
		GROUP,
		ID,
		INTERVAL,
		JOB_TYPE,
		JSON,
		LEVEL,
		LOCAL,
		LOG_LEVEL,
		METHOD,
		NAME,
		NETWORK_SECURITY_GROUPS, OCI_CONFIG,
		ORACLE_HOME,
		ORACLE_SID,
		PASSWORD,
		PRIMARY_CONNECTION_DESCRIPTOR,
		PRIMARY_SYSDBA_USER,
		POLICY_LOCKED_DATETIME,
		PROFILE_NAME,
		PROTECTION_POLICY_ID,
		PROTECTION_POLICY_NAME,
		REALTIME_REDO,
		REGION,
		RECOVERY_SERVICE_SUBNETS,
		RETENTION_PERIOD,
		SBT_LIBRARY,
		SCHEDULED,
		SOURCE_WALLET,
		START,
		STOP,
		SUBNETS, 
		SUBNET_ID,
		SYNC_PASSWORD_FILE,
		TAIL,
		TASK_ID,
		TYPE,
		VALIDATE,
		VCN_ID,
		WALLET;
	}

	/**
	 * Always marks the option required and attaches the given completers. An empty varargs call
	 * gives a required string option with no completion.
	 */
	public static Option<String> buildRequiredOption(Id optiondID, String helpId, SemanticCompleter... completers) {
		return Factory.option(optiondID)
				.completer(completers)
				.dataType(String.class)
				.helpId(helpId)
				.required()
				.build();
	}
	
	/**
	 * Builds a new string option on each call with no completer or transformer. It is marked
	 * required only when required is true; otherwise it stays optional.
	 */
	public static Option<String> buildOption(Id optionID, String helpId, boolean required) {
		OptionBuilder builder = Factory.option(optionID)
			    .dataType(String.class)
			    .helpId(helpId);
		if (required)
			builder.required();
		return builder.build();
	}
	
	/**
	 * Builds an optional string option with the given completers and no help id, unlike the helpId
	 * overloads.
	 */
	public static Option<String> buildOption(Id optiondID, SemanticCompleter... completers) {
		return Factory.option(optiondID)
				.completer(completers)
				.dataType(String.class)
				.build();
	}

	public static final Option<String> ALIAS_O = Factory.option(Options.ALIAS)
		.dataType(String.class)
		.build();
	
	public static final Option<String> AUTO_DISCOVER_O = Factory.option(Options.AUTO_DISCOVER)
		.flag()
		.build();
	 
	public static final Option<Double> CHANGE_RATE_O = Factory.option(Options.CHANGE_RATE)
	    .dataType(Double.class)
	    .build(); 

    /**
     * The accepted values come from the constant names of CheckId, so adding a constant there
     * widens what this option accepts without any change here.
     */
    public static final Option<String> CHECK_NAME_O = Factory.option(Options.NAME)
    		.dataType(String.class)
    		.helpId("check_name")
    		.transformer(new StringEnum(Arrays.stream(CheckId.values())
    				.map(CheckId::name)
    				.toArray(String[]::new)))
            .build();
	
	/**
	 * Builds its accepted values from Group the same way. It uses the same GROUP Id as
	 * GROUP_FLAG_O, which is a flag that takes no value.
	 */
	public static final Option<String> CHECK_GROUP_O = Factory.option(Options.GROUP)
    		.dataType(String.class)
    		.transformer(new StringEnum(Arrays.stream(Group.values())
    				.map(Group::name)
    				.toArray(String[]::new)))
            .build();
	
	// compartment
	private static final CompartmentPathMapper compartmentPathMapper = new CompartmentPathMapper();
	/**
	 * This completer is built from compartmentPathMapper. The two are always passed together to
	 * each RCVCompartmentTransformer, so completion and transformation work from the same mapper
	 * instance.
	 */
	private static final CompartmentCompleter compartmentCompleter = RCVCompartmentCompleter.ofDisplayNames(compartmentPathMapper);

	/**
	 * Builds the same compartment option as COMPARTMENT_ID_O, but new on each call, with a
	 * caller-chosen help id and optional required marking.
	 */
	public static Option<String> getCompartmentIdOption(String helpId, boolean required) {
		OptionBuilder builder = Factory.option(Options.COMPARTMENT_ID)
	    .completer(compartmentCompleter)
	    .transformer(new RCVCompartmentTransformer(compartmentPathMapper, compartmentCompleter))
	    .dataType(String.class)
	    .helpId(helpId);
		if (required)
			builder.required();
		return builder.build();
	}
	
	/**
	 * Works like buildOption(Id, String, boolean), with the Id fixed to Options.NAME.
	 */
	public static Option<String> getNameOption(String helpId, boolean required) {
		OptionBuilder builder = Factory.option(Options.NAME)
			    .dataType(String.class)
			    .helpId(helpId);
		if (required)
			builder.required();
		return builder.build();
	}

	/**
	 * Shared, optional compartment option with no help id. It uses the same shared mapper and
	 * completer as getCompartmentIdOption.
	 */
	public static final Option<String> COMPARTMENT_ID_O = Factory.option(Options.COMPARTMENT_ID)
	    .completer(compartmentCompleter)
	    .transformer(new RCVCompartmentTransformer(compartmentPathMapper, compartmentCompleter))
	    .dataType(String.class)
	    .build(); 
	
	public static final Option<Double> COMPRESSION_RATIO = Factory.option(Options.COMPRESSION_RATIO)
	    .dataType(Double.class)
	    .build();

	/**
	 * FileExists is applied as the transformer, so the value is checked as an existing file path.
	 * FileCompleter offers path completion.
	 */
	public static final Option<String> CONFIG_JSON_O = Factory.option(Options.CONFIG)
			.dataType(String.class)
			.transformer(new FileExists())
			.completer(new FileCompleter())
			.build();
	
	/**
	 * Uses the DATAGUARD_CONFIG Id but the help id "realtime_redo_config", so its help text is
	 * looked up under a name that differs from the Id.
	 */
	public static final Option<String> REALTIME_REDO_CONFIG_O = Factory.option(Options.DATAGUARD_CONFIG)
			.helpId("realtime_redo_config")
			.dataType(String.class)
			.transformer(new FileExists())
			.completer(new FileCompleter())
			.build();
	
	/**
	 * Required, with no transformer, so any string value is accepted.
	 */
	public static final Option<String> CONFIG_NAME_O = Factory.option(Options.CONFIG_NAME)
			.dataType(String.class)
			.required()
			.build();
	
	public static final Option<String> CONFIG_VALUE_O = Factory.option(Options.CONFIG_VALUE)
			.dataType(String.class)
			.required()
			.build();
	
	public static final Option<String> DATABASE_ID_O = Factory.option(Options.DATABASE_ID)
		.dataType(String.class)
		.build();
	
	public static final Option<String> DEFINED_TAGS_O = Factory.option(Options.DEFINED_TAGS)
			.dataType(String.class)
			.build();
	
	public static final Option<String> DATABASE_SIZE_O = Factory.option(Options.DATABASE_SIZE)
		.dataType(Integer.class)
		.build();
	
	public static final Option<String> DB_UNIQUE_NAME_O = Factory.option(Options.DB_UNIQUE_NAME)
		.dataType(String.class)
	    .completer(new DbUniqueNameCompleter())
		.build();
	
	/**
	 * StringEnum limits the value to "72_hours" or "retention_period". When the option is omitted,
	 * the default "retention_period" applies.
	 */
	public static final Option<String> DELETE_AFTER_O = Factory.option(Options.DELETE_AFTER)
			.dataType(String.class)
		    .transformer(new StringEnum("72_hours", "retention_period"))
		    .defaultValue("retention_period")
		    .build();
	
	public static final Option<String> ENDPOINT_O = Factory.option(Options.ENDPOINT)
			.dataType(String.class)
			.build();
	
	public static final Option<String> FORCE_O = Factory.option(Options.FORCE)
			.flag()
			.build();
	
	public static final Option<String> FOLLOW_O = Factory.option(Options.FOLLOW)
			.flag()
			.build();
	
	public static final Option<String> FULL_O = Factory.option(Options.FULL)
			.flag()
			.helpId()
			.build();
	
	public static final Option<String> GENERATE_CONFIG_ONLY_O = Factory.option(Options.GENERATE_CONFIG_ONLY)
			.flag()
			.build();
	
	public static final Option<String> GROUP_FLAG_O = Factory.option(Options.GROUP)
			.flag()
			.build();
	
	/**
	 * PositiveIntegerTransformer is applied to the value. No default is set, so an omitted
	 * interval stays unset.
	 */
	public static final Option<String> INTERVAL_O = Factory.option(Options.INTERVAL)
		.dataType(Integer.class)
		.transformer(new PositiveIntegerTransformer())
		.build();
	
	/**
	 * Accepts the names of JobType constants. The default is the upper-cased name of
	 * JobType.BACKUP.
	 */
	public static final Option<String> JOB_TYPE_O = Factory.option(Options.JOB_TYPE)
			.dataType(String.class)
			.defaultValue(JobType.BACKUP.name().toUpperCase())
			.transformer(new StringEnum(Arrays.stream(JobType.values()).map(JobType::name).toArray(String[]::new)))
			.build();
	
	public static final Option<String> JSON_O = Factory.option(Options.JSON)
			.flag()
			.helpId()
			.build();
	
	/**
	 * The chain runs in order: StringEnum first limits the text to "0" or "1", then the Integer
	 * transformer converts it. For example, "1" passes the check and becomes the integer 1. When
	 * the option is omitted, the default is 1.
	 */
	public static final Option<Boolean> LEVEL_O = Factory.option(Options.LEVEL)
			.dataType(Integer.class)
			.defaultValue(1)
			.transformer(new ChainedTransformer<>(new StringEnum("0", "1"), PrimitiveTransformers.get(Integer.class)))
			.build();

	public static final Option<List<String>> LOCAL_O = Factory.option(Options.LOCAL)
			.flag()
			.helpId()
			.build();
	
	public static final Option<List<String>> BACKGROUND_O = Factory.option(Options.BACKGROUND)
			.flag()
			.helpId()
			.build();
	
	public static final Option<List<String>> STOP_O = Factory.option(Options.STOP)
			.flag()
			.helpId()
			.build();
	
	/**
	 * Required, and limited by StringEnum to "INFO" or "TRACE".
	 */
	public static final Option<String> LOG_LEVEL_O = Factory.option(Options.LOG_LEVEL)
		.dataType(String.class)
		.transformer(new StringEnum("INFO", "TRACE"))
		.required()
		.build();
	
	/**
	 * Limited to "RESOURCE_PRINCIPAL" or "API_KEY". When the option is omitted, "API_KEY" applies.
	 */
	public static final Option<String> METHOD_O = Factory.option(Options.METHOD)
		.dataType(String.class)
		.transformer(new StringEnum("RESOURCE_PRINCIPAL", "API_KEY"))
		.defaultValue("API_KEY")
		.build();
	
	public static final Option<String> NAME_O = Factory.option(Options.NAME)
			.dataType(String.class)
			.build();
	
	/**
	 * Can also be given by the abbreviation "nsgs". StringList turns the value into a List, which
	 * matches the List data type.
	 */
	public static final Option<String> NETWORK_SECURITY_GROUPS_O = Factory.option(Options.NETWORK_SECURITY_GROUPS)
		.abbrevs("nsgs")
		.transformer(new StringList())
		.dataType(List.class)
		.build();
	
	/**
	 * Checked as an existing file through FileExists, with path completion.
	 */
	public static final Option<String> OCI_CONFIG_O = Factory.option(Options.OCI_CONFIG)
		.transformer(new FileExists())
		.completer(new FileCompleter())
		.dataType(String.class)
		.build();
	
	/**
	 * Builds a new option on each call. DirectoryExists checks the value as a directory, and the
	 * help id is chosen by the caller.
	 */
	public static Option<String> getOracleHomeOption(String helpId) {
		return Factory.option(Options.ORACLE_HOME)
			.transformer(new DirectoryExists())
			.dataType(String.class)
			.helpId(helpId)
			.build();
	}
	
	public static final Option<String> ORACLE_SID_O = Factory.option(Options.ORACLE_SID)
		.dataType(String.class)
		.build();

	public static final Option<Boolean> PASSWORD_O = Factory.option(Options.PASSWORD)
			.flag()
			.build();
	
	/**
	 * Builds a new option on each call, so each command can attach its own help id.
	 */
	public static Option<String> getPrimaryConnectionDescriptorOption(String helpId) {
		return Factory.option(Options.PRIMARY_CONNECTION_DESCRIPTOR)
				.dataType(String.class)
				.helpId(helpId)
				.build();
	}
	
	public static Option<String> getPrimarySYSDBAUserOption(String helpId) {
		return Factory.option(Options.PRIMARY_SYSDBA_USER)
				.dataType(String.class)
				.helpId(helpId)
				.build();
	}
	
	/**
	 * Shares the WALLET Id with WALLET_O but has no FileExists check or file completion.
	 */
	public static Option<String> getPrimaryWalletOption(String helpId) {
		return Factory.option(Options.WALLET)
				.dataType(String.class)
				.helpId(helpId)
				.build();
	}
	
	/**
	 * Shares the ALIAS Id with ALIAS_O and differs only in carrying a caller-chosen help id.
	 */
	public static Option<String> getPrimaryAliasOption(String helpId) {
		return Factory.option(Options.ALIAS)
				.dataType(String.class)
				.helpId(helpId)
				.build();
	}
	
	/**
	 * Parsed by SimpleDateTimeTransformer into the Date data type.
	 */
	public static final Option<String> POLICY_LOCKED_DATETIME_O = Factory.option(Options.POLICY_LOCKED_DATETIME)
			.dataType(Date.class)
			.transformer(new SimpleDateTimeTransformer())
			.build();

	public static final Option<String> PROFILE_NAME_O = Factory.option(Options.PROFILE_NAME)
		.dataType(String.class)
		.build();
	
	public static final Option<String> PROTECTION_POLICY_ID_O = Factory.option(Options.PROTECTION_POLICY_ID)
			.dataType(String.class)
			.build();
	
	/**
	 * Completion comes from ProtectionPolicyCompleter.ofNames. There is no transformer, so any
	 * string is accepted.
	 */
	public static final Option<String> PROTECTION_POLICY_NAME_O = Factory.option(Options.PROTECTION_POLICY_NAME)
            .completer(ProtectionPolicyCompleter.ofNames())
			.dataType(String.class)
			.build();
	
	public static final Option<String> REALTIME_REDO_O = Factory.option(Options.REALTIME_REDO)
			.flag()
			.build();
	
	/**
	 * Pairs region completion with RegionIdentifierTransformer, which is applied to the value that
	 * is typed.
	 */
	public static final Option<String> REGION_O = Factory.option(Options.REGION)
		.completer(new RCVRegionCompleter())
		.transformer(new RegionIdentifierTransformer())
		.dataType(String.class)
		.build();

	
	
	/**
	 * Required variant. RecoverySubnetList turns the value into a List, and
	 * RecoverySubnetsListCompleter supplies completion.
	 */
	public static final Option<List<String>> RECOVERY_SERVICE_SUBNETS_O = Factory.option(Options.RECOVERY_SERVICE_SUBNETS)
		.completer(new RecoverySubnetsListCompleter())
		.transformer(new RecoverySubnetList())
		.dataType(List.class)
	    .required()
		.build();

	
	/**
	 * Optional variant of the same Id. It uses a plain StringList and has no completer.
	 */
	public static final Option<List<String>> RECOVERY_SERVICE_SUBNETS_OPTIONAL_O = Factory.option(Options.RECOVERY_SERVICE_SUBNETS)
		.transformer(new StringList())
		.dataType(List.class)
		.build();

	/**
	 * Shares the JOB_TYPE Id with JOB_TYPE_O, but is required, has no default, and parses a List
	 * through JobTypeListTransformer.
	 */
	public static final Option<String> REMOVE_JOB_TYPE_O = Factory.option(Options.JOB_TYPE)
			.dataType(List.class)
			.transformer(new JobTypeListTransformer())
			.required()
			.build();
	
	/**
	 * Optional positive integer with no default.
	 */
	public static final Option<Integer> RETENTION_PERIOD_O = Factory.option(Options.RETENTION_PERIOD)
			.dataType(Integer.class)
			.transformer(new PositiveIntegerTransformer())
			.build();
	
	/**
	 * Same as RETENTION_PERIOD_O but marked required.
	 */
	public static final Option<Integer> RETENTION_PERIOD_REQUIRED_O = Factory.option(Options.RETENTION_PERIOD)
			.dataType(Integer.class)
		    .required()
			.transformer(new PositiveIntegerTransformer())
			.build();
	
	public static final Option<String> SBT_LIBRARY_O = Factory.option(Options.SBT_LIBRARY)
		.transformer(new FileExists())
		.completer(new FileCompleter())
		.dataType(String.class)
		.build();
	
	public static final Option<String> SCHEDULED_O = Factory.option(Options.SCHEDULED)
			.flag()
			.helpId()
			.build();
	
	// integer start value restricted to 0..59
	public static final Option<String> START_O = Factory.option(Options.START)
		.dataType(Integer.class)
		.transformer(new IntRange(0, 59))
		.helpId()
		.build();

	/**
	 * Required string with no check on its form.
	 */
	public static final Option<String> SUBNET_ID_O = Factory.option(Options.SUBNET_ID)
			.dataType(String.class)
		    .required()
			.build();
	
	/**
	 * Positive integer that defaults to 25 when the option is omitted.
	 */
	public static final Option<Integer> TAIL_O = Factory.option(Options.TAIL)
			.dataType(Integer.class)
			.defaultValue(25)
			.transformer(new PositiveIntegerTransformer())
			.build();

	/**
	 * Required positive integer, with TaskIdCompleter supplying candidate ids.
	 */
	public static final Option<Integer> TASK_ID_O = Factory.option(Options.TASK_ID)
			.dataType(Integer.class)
		    .required()
		    .completer(new TaskIdCompleter())
			.transformer(new PositiveIntegerTransformer())
			.build();
	
	/**
	 * StringList turns the value into a List.
	 */
	public static final Option<String> SUBNETS_O = Factory.option(Options.SUBNETS)
		.transformer(new StringList())
		.dataType(List.class)
		.build();
	
	/**
	 * Builds a new flag option on each call, with a caller-chosen help id.
	 */
	public static Option<String> getSyncPasswordFileOption(String helpId){
		return Factory.option(Options.SYNC_PASSWORD_FILE)
			.flag()
			.helpId(helpId)
			.build();
	}

	public static final Option<Boolean> VALIDATE_O = Factory.option(Options.VALIDATE)
			.flag()
			.build();
	
	public static final Option<String> VCN_ID_O = Factory.option(Options.VCN_ID)
			.dataType(String.class)
			.build();
	
	/**
	 * Checked as an existing file, with path completion, unlike getPrimaryWalletOption.
	 */
	public static final Option<String> WALLET_O = Factory.option(Options.WALLET)
		.transformer(new FileExists())
		.completer(new FileCompleter())
		.dataType(String.class)
		.build();
}
