/*
 * Defines the command-line grammar of the Liquibase command: abbreviation strings, Option objects
 * built through Factory with defaults, transformers, required marks and completers, and one Type
 * tree, commandType, whose subcommands each list the options they accept. The option fields are
 * built first, then commandType wires them into subcommands, using the private helpers to append
 * shared groups of global options to a subcommand builder before it is built. Many APEX options
 * are taken from ApexOptions rather than built here. The nested enums Commands and Options supply
 * the Ids behind every type and option, with names rendered hyphenated.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.raptor.liquibase.completer.LbObjectTypeCompleter;
import oracle.dbtools.raptor.liquibase.completer.LbParameterCompleter;
import oracle.dbtools.raptor.liquibase.completer.LbValuesCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.FileCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringList;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.ToUpperCase;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.datetime.DateTransformer;

/**
 * Holds only static state; commandType is assembled during class initialization from fields
 * declared above it, and Java runs static initializers in textual order, so an option declared
 * below commandType would still be null when it is added to a subcommand.
 */
public class LBOptions {
	/**
	 * Values accepted by the SET subcommand's value parameter; input is upper-cased before the
	 * StringEnum check, so "on" matches ON.
	 */
	public static final String values[] = {"JDBC", "SQLCL", "ON", "OFF" };
	/**
	 * Parameter names accepted by the SET subcommand's first parameter, checked after upper-casing
	 * in the same way as values.
	 */
	public static final String parameters[] = {"ENGINE", "SCAN", "SQLBLANKLINES", "SKIP_ROLLBACK", "SAVE_CAPTURE", "RESET", "SHORTEN_SPLIT", "FILE_ENCODING"};
    /**
     * Each of these fields holds the very same Option object as the ApexOptions field it is
     * assigned from, so any setting made there also applies here; most are used only by the
     * generate-apex-object subcommand.
     */
    public static final Option<Boolean> DISABLE_EXP_COMMENTS_O = ApexOptions.DISABLE_EXP_COMMENTS_O;
    public static final Option<BigDecimal> APPLICATIONID_O = ApexOptions.APPLICATIONID_O;
    public static final Option<BigDecimal> WORKSPACEID_O = ApexOptions.WORKSPACEID_O;
    public static final Option<Boolean> INSTANCE_O = ApexOptions.INSTANCE_O;
    public static final Option<Boolean> EXPWORKSPACE_O = ApexOptions.EXPWORKSPACE_O;
    public static final Option<Boolean> EXPMINIMAL_O = ApexOptions.EXPMINIMAL_O;
    public static final Option<Boolean> EXPFILES_O = ApexOptions.EXPFILES_O;
    public static final Option<String> SKIPEXPORTDATE_O = ApexOptions.SKIPEXPORTDATE_O;
    public static final Option<Boolean> EXPPUBREPORTS_O = ApexOptions.EXPPUBREPORTS_O;
    public static final Option<Boolean> EXPSAVEDREPORTS_O = ApexOptions.EXPSAVEDREPORTS_O;
    /**
     * Taken through a getter on ApexOptions rather than a field, unlike its neighbours, so its
     * value is whatever that call returns when this class initializes.
     */
    public static final Option<List<String>> EXPTYPE_O = ApexOptions.getEXPTYPE_O();
    public static final Option<String>AUDITTYPE_O = ApexOptions.AUDITTYPE_O;
    public static final Option<Boolean> EXPIRNOTIF_O = ApexOptions.EXPIRNOTIF_O;
    public static final Option<Boolean> LIST_O = ApexOptions.LIST_O;
    public static final Option<Boolean> EXPTRANSLATIONS_O = ApexOptions.EXPTRANSLATIONS_O;
    public static final Option<Boolean> EXPFEEDBACK_O = ApexOptions.EXPFEEDBACK_O;
    public static final Option<Boolean> EXPTEAMDEVDATA_O = ApexOptions.EXPTEAMDEVDATA_O;
    public static final Option<String> DEPLOYMENTSYSTEM_O = ApexOptions.DEPLOYMENTSYSTEM_O;
    /**
     * Date-typed APEX option; its parsing rules come from ApexOptions, not from the
     * DateTransformer pattern used by DATE_O here.
     */
    public static final Option<Date>  EXPFEEDBACKSINCE_O = ApexOptions.EXPFEEDBACKSINCE_O;
    public static final Option<Boolean> EXPORIGINALIDS_O = ApexOptions.EXPORIGINALIDS_O;
    public static final Option<Boolean> EXPNOSUBSCRIPTIONS_O = ApexOptions.EXPNOSUBSCRIPTIONS_O;
    public static final Option<Boolean> EXPCOMMENTS_O = ApexOptions.EXPCOMMENTS_O;
    public static final Option<String> EXPSUPPORTINGOBJECTS_O = ApexOptions.EXPSUPPORTINGOBJECTS_O;
    public static final Option<Boolean> EXPACLASSIGNMENTS_O = ApexOptions.EXPACLASSIGNMENTS_O;
    public static final Option<String> DIR_O = ApexOptions.DIR_O;
    public static final Option<Date>  CHANGESSINCE_O = ApexOptions.CHANGESSINCE_O;
    public static final Option<String> CHANGESBY_O = ApexOptions.CHANGESBY_O;
    public static final Option<String> EXPCOMPONENTS_O = ApexOptions.EXPCOMPONENTS_O;
    /**
     * Added by addMinGlobals and directly by every subcommand that uses no globals helper, so each
     * subcommand in commandType accepts it.
     */
    public static final Option<Boolean> DEBUG_O = ApexOptions.DEBUG_O;
    public static final Option<Boolean> SPLIT_O = ApexOptions.SPLIT_O;
    /**
     * The four override options are added to the update and update-sql subcommands.
     */
    public static final Option<String> OVERRIDE_APP_WORKSPACE_O = ApexOptions.OVERRIDE_APP_WORKSPACE_O;
    public static final Option<BigDecimal> OVERRIDE_APP_ID_O = ApexOptions.OVERRIDE_APP_ID_O;
    public static final Option<String> OVERRIDE_APP_ALIAS_O = ApexOptions.OVERRIDE_APP_ALIAS_O;
    public static final Option<String> OVERRIDE_APP_SCHEMA_O = ApexOptions.OVERRIDE_APP_SCHEMA_O;

	public static final String LB_PARMS = "lb.parameters";
    public final static String COMMAND_LONGNAME = "Liquibase";
    /**
     * Given to abbrevs() of the root type in commandType.
     */
    public final static String COMMAND_SHORTNAME = "lb";
	/**
	 * Subcommand abbreviations; each is passed to abbrevs() of its matching Factory.type in
	 * commandType, which sits one level below the root type.
	 */
	public final static String CALCULATE_CHECKSUM_S = "cac";
	public final static String CHANGELOG_SYNC_S = "chs";
	public final static String DROP_ALL_S = "dra";
	public final static String CHANGELOG_SYNC_SQL_S = "chss";
	public final static String CHANGELOG_SYNC_TO_TAG_S = "chstt";
	public final static String CHANGELOG_SYNC_TO_TAG_SQL_S = "chstts";
	public final static String CLEAR_CHECKSUMS_S = "clc";
	/**
	 * Holds the same string as DATE_S; this one is given to the data subcommand, that one to the
	 * DATE_O option.
	 */
	public final static String DATA_S = "da";
	public final static String DB_DOC_S = "dbd";
	public final static String DIFF_S = "di";
	public final static String DIFF_CHANGELOG_S = "dic";
	public final static String FUTURE_ROLLBACK_COUNT_SQL_S = "furcs";
	public final static String FUTURE_ROLLBACK_FROM_TAG_SQL_S = "furfts";
	public final static String FUTURE_ROLLBACK_SQL_S = "furs";
	public final static String GENERATE_CHANGELOG_S = "gec";
	public final static String GENERATE_CONTROLFILE_S = "gecf";
	public final static String GENERATE_DB_OBJECT_S = "geo";
	public final static String GENERATE_ORDS_MODULE_S = "geom";
	public final static String GENERATE_ORDS_SCHEMA_S = "geos";
	public final static String GENERATE_APEX_OBJECT_S = "geao";
	public final static String GENERATE_SCHEMA_S = "ges";
	public final static String HISTORY_S = "hi";
	public final static String LIST_LOCKS_S = "lil";
	public final static String MARK_NEXT_CHANGESET_RAN_S = "mancr";
	public final static String MARK_NEXT_CHANGESET_RAN_SQL_S = "mancrs";
	public final static String RELEASE_LOCKS_S = "rel";
	public final static String ROLLBACK_S = "rb";
	public final static String ROLLBACK_SQL_S = "rbs";
	public final static String ROLLBACK_COUNT_S = "rbc";
	public final static String ROLLBACK_COUNT_SQL_S = "rbcs";
	public final static String ROLLBACK_TO_DATE_S = "rbtd";
	public final static String ROLLBACK_TO_DATE_SQL_S = "rbtds";
	public final static String STATUS_S = "st";
	public final static String SNAPSHOT_S = "sn";
	public final static String TAG_EXISTS_S = "tae";
	public final static String UNEXPECTED_CHANGESETS_S = "unc";
	public final static String UPDATE_S = "up";
	public final static String UPDATE_SQL_S = "ups";
	public final static String SHOW_SUMMARY_S = "shs";
	public final static String UPDATE_COUNT_S = "upc";
	public final static String UPDATE_COUNT_SQL_S = "upcs";
	public final static String UPDATE_TO_TAG_S = "uptt";
	public final static String UPDATE_TO_TAG_SQL_S = "uptts";
	public final static String UPDATE_TESTING_ROLLBACK_S = "uptr";
	public final static String VALIDATE_S = "va";
	/**
	 * Holds the same string as VERBOSE_S; this one is given to the version subcommand, that one to
	 * the VERBOSE_O option.
	 */
	public final static String VERSION_S = "ve";
	public final static String ORDS = "ords";
	public final static String APEX = "apex";
	
	// options (long name) and default abbreviations
	public final static String DATABASE_CHANGELOG_TABLE_NAME_S = "dactn";
	/**
	 * Option abbreviations; each is passed to abbrevs() of the option with the matching name in
	 * the definitions below.
	 */
	public final static String AUTHOR_S = "aut";
	public final static String DEFAULTS_FILE_S = "def";
	public final static String ENGINE_S = "eng";
	public final static String LIQUIBASE_SCHEMA_NAME_S = "lbsn";
	public final static String LIQUIBASE_TABLESPACE_NAME_S = "lbtn";
    public final static String SEARCH_PATH_S = "sep";
    public final static String SECURE_PARSING_S = "scp";
    public final static String CHANGESET_IDENTIFIER_S = "chi";
    public final static String CHANGELOG_FILE_S = "chf";
    public final static String CONTEXTS_S = "co";
    public final static String LABELS_S = "la";
    public final static String SNAPSHOT_FORMAT_S = "snf";
    public final static String REFERENCE_USERNAME_S = "reu";
    public final static String REFERENCE_PASSWORD_S = "rep";
    public final static String REFERENCE_URL_S = "reur";
    public final static String URL_S = "ur";
    public final static String USERNAME_S = "us";
    public final static String CHANGE_TYPE_S = "cht";
    public final static String PASSWORD_S = "pa";
    public final static String REFERENCE_DEFAULT_SCHEMA_NAME_S = "redsn";
    public final static String DEFAULT_SCHEMA_NAME_S = "desn";
    public final static String OUTPUT_DEFAULT_SCHEMA_S = "ouds";
    public final static String OUTPUT_DIRECTORY_S = "oud";
    public final static String ROLLBACK_SCRIPT_S = "ros";
    public final static String DATA_OUTPUT_DIRECTORY_S = "daod";
    public final static String DIFF_TYPES_S = "dit";
    public final static String EXCLUDE_OBJECTS_S = "exo";
    public final static String INCLUDE_OBJECTS_S = "ino";
    public final static String INCLUDE_SCHEMA_S = "ins";
    public final static String INCLUDE_TABLESPACE_S = "int";
    public final static String SCHEMAS_S = "sc";
    public final static String OUTPUT_FILE_S = "ouf";
    public final static String OVERWRITE_OUTPUT_FILE_S = "ovof";
	public final static String OVERWRITE_FILES_S = "ovf";
    public final static String REPLACE_S = "re";
    public final static String RUNONCHANGE_S = "rc";
    public final static String RUNALWAYS_S = "ra";
    public final static String PERFORM_DETAIL_PARSE_S = "pdp";
    public final static String FAIL_ON_ERROR_S = "foe";
    /**
     * Same string as VERSION_S, but used at option level, inside the status and
     * unexpected-changesets subcommands.
     */
    public final static String VERBOSE_S = "ve";
    public final static String COUNT_S = "cu";
    public final static String LOG_PATH_S = "lop";
    public final static String LOG_S = "lo";
    public final static String DATE_S = "da";
    /**
     * Used twice: as the abbreviation of TAG_O and, in commandType, of the tag subcommand itself.
     */
    public final static String TAG_S = "ta";
    public final static String OBJECT_NAME_S = "obn";
    public final static String OBJECT_TYPE_S = "obt";
    public final static String SQL_S = "sq";
    public static final String FILTER_S = "fi";
    public final static String SYNONYMS_S = "syn";
    public final static String GRANTS_S = "gr";
    public final static String EXCLUDE_ENABLE_SCHEMA_S = "exes";
    public final static String EXCLUDE_PRIVS_S = "exp";
    public final static String MODULE_NAME_S = "mon";
    /**
     * The one single-letter abbreviation here; it belongs to FORCE_O, which only drop-all accepts.
     */
    public final static String FORCE_S = "f";

    //default output file names
    public static final String DEFAULT_SCREEN_OUTPUT_NAME = "screenoutput.log";
    public static final String DEFAULT_CONTROLLER_NAME = "controller.xml";
    public static final String APEX_CONTROLLER_NAME = "apex_install.xml";

    // Supported options
    public final static Option<String> AUTHOR_O           = Factory.option(Options.AUTHOR).abbrevs(AUTHOR_S).build();
    /**
     * Part of addMinGlobals, so every subcommand built through a globals helper accepts it; a
     * given value is upper-cased, so "my_log" becomes "MY_LOG", and "DATABASECHANGELOG" is used
     * when it is left out.
     */
    public final static Option<String> DATABASE_CHANGELOG_TABLE_NAME_O    = Factory.option(Options.DATABASE_CHANGELOG_TABLE_NAME).abbrevs(DATABASE_CHANGELOG_TABLE_NAME_S).
    		defaultValue("DATABASECHANGELOG").
    		transformer(new ToUpperCase()).
    		build();
    /**
     * Built with required(); URL_O, USERNAME_O and PASSWORD_O are not placed into commandType by
     * the code in this class.
     */
    public final static Option<String> URL_O              = Factory.option(Options.URL).abbrevs(URL_S).required().build();
    /**
     * Boolean with a false default, set up through dataType rather than flag(); only the drop-all
     * subcommand adds it.
     */
    public final static Option<Boolean> FORCE_O           = Factory.option(Options.FORCE).abbrevs(FORCE_S).dataType(Boolean.class).defaultValue(false).build();
    public final static Option<String> USERNAME_O         = Factory.option(Options.USERNAME).abbrevs(USERNAME_S).required().build();
    /**
     * Upper-cased first, then checked against XML and SQL, so "sql" is accepted as SQL; XML
     * applies when omitted. Used by generate-db-object and generate-schema.
     */
    public final static Option<String> CHANGE_TYPE_O      = Factory.option(Options.CHANGE_TYPE)
            .abbrevs(CHANGE_TYPE_S)
            .dataType(String.class)
            .transformer(new ToUpperCase(), new StringEnum(true, "XML", "SQL"))
            .defaultValue("XML")
            .build();
	public final static Option<String> PASSWORD_O         = Factory.option(Options.PASSWORD).abbrevs(PASSWORD_S).required().build();
    /**
     * Part of addMinGlobals; it has no default or transformer, so a given value is kept as typed.
     */
    public final static Option<String> DEFAULTS_FILE_O    = Factory.option(Options.DEFAULTS_FILE).abbrevs(DEFAULTS_FILE_S).build();
    /**
     * Upper-casing happens before the enum check, so "jdbc" is accepted as JDBC. Any value other
     * than JDBC or SQLCL is rejected, and JDBC is used when the option is left out.
     */
    public final static Option<String> ENGINE_O           = Factory.option(Options.ENGINE).
			abbrevs(ENGINE_S).
			transformer(new ToUpperCase(), new StringEnum(true, "JDBC", "SQLCL")).
    		defaultValue("JDBC").
    		build();
    /**
     * Upper-cased with no default; added by addAllGlobals and addLbSchNameGlobals but not
     * addMinGlobals, so calculate-checksum and drop-all do not accept it.
     */
    public final static Option<String> LIQUIBASE_SCHEMA_NAME_O            = Factory.option(Options.LIQUIBASE_SCHEMA_NAME).
            abbrevs(LIQUIBASE_SCHEMA_NAME_S).
            transformer(new ToUpperCase()).
            build();
    /**
     * Follows the same rules and helpers as LIQUIBASE_SCHEMA_NAME_O.
     */
    public final static Option<String> LIQUIBASE_TABLESPACE_NAME_O        = Factory.option(Options.LIQUIBASE_TABLESPACE_NAME).
            abbrevs(LIQUIBASE_TABLESPACE_NAME_S).
            transformer(new ToUpperCase()).
            build();
    /**
     * Declared with a List data type and run through StringList, so the typed text is turned into
     * a list although the field is typed Option<String>; part of addMinGlobals.
     */
    public final static Option<String> SEARCH_PATH_O      = Factory.option(Options.SEARCH_PATH).
    		abbrevs(SEARCH_PATH_S).
            dataType(List.class).
            transformer(new StringList()).
    		build();
    /**
     * Defaults to TRUE when omitted; part of addMinGlobals.
     */
    public final static Option<Boolean> SECURE_PARSING_O  = Factory.option(Options.SECURE_PARSING).
    		abbrevs(SECURE_PARSING_S).
    		defaultValue(Boolean.TRUE).
    		dataType(Boolean.class).
    		build();
    /**
     * Required and added only by calculate-checksum.
     */
    public final static Option<String> CHANGESET_IDENTIFIER_O  = Factory.option(Options.CHANGESET_IDENTIFIER).
    		abbrevs(CHANGESET_IDENTIFIER_S).
    		required().
    		build();
    /**
     * Offers file-name completion through FileCompleter; most subcommands that take a changelog
     * use this variant.
     */
    public final static Option<String> CHANGELOG_FILE_O         = Factory.option(Options.CHANGELOG_FILE).
    		abbrevs(CHANGELOG_FILE_S).
    		completer(new FileCompleter()).
    		build();
    /**
     * Same Id and abbreviation as CHANGELOG_FILE_O but without a completer; only the history
     * subcommand adds it, and no subcommand adds both.
     */
    public final static Option<String> CHANGELOG_FILE_NR         = Factory.option(Options.CHANGELOG_FILE).
            abbrevs(CHANGELOG_FILE_S).
            build();
    /**
     * No transformer, so contexts keep the case they were typed in, unlike the schema and object
     * options.
     */
    public final static Option<String> CONTEXTS_O               = Factory.option(Options.CONTEXTS).
    		abbrevs(CONTEXTS_S).
    		build();
    /**
     * Like CONTEXTS_O, labels keep their case.
     */
    public final static Option<String> LABELS_O                 = Factory.option(Options.LABELS).
    		abbrevs(LABELS_S).
    		build();
    /**
     * Upper-cased, then limited to JSON, YAML or TXT; there is no default. Only snapshot adds it.
     */
    public final static Option<String> SNAPSHOT_FORMAT_O          = Factory.option(Options.SNAPSHOT_FORMAT).
    		abbrevs(SNAPSHOT_FORMAT_S).
			transformer(new ToUpperCase(), new StringEnum(true, "JSON", "YAML", "TXT")).
    		build();
	/**
	 * Required and upper-cased; REFERENCE_USERNAME_O, REFERENCE_PASSWORD_O and REFERENCE_URL_O are
	 * added together by diff and diff-changelog.
	 */
	public final static Option<String> REFERENCE_USERNAME_O     = Factory.option(Options.REFERENCE_USERNAME).
    		abbrevs(REFERENCE_USERNAME_S).
    		required().
			transformer(new ToUpperCase()).
    		build();
    /**
     * Required but not upper-cased, so the password keeps its case.
     */
    public final static Option<String> REFERENCE_PASSWORD_O     = Factory.option(Options.REFERENCE_PASSWORD).
    		abbrevs(REFERENCE_PASSWORD_S).
    		required().
    		build();
    public final static Option<String> REFERENCE_URL_O          = Factory.option(Options.REFERENCE_URL).
    		abbrevs(REFERENCE_URL_S).
    		required().
    		build();
    /**
     * Same Id and abbreviation as REFERENCE_URL_O without required(); the commandType tree in this
     * class uses REFERENCE_URL_O.
     */
    public final static Option<String> REFERENCE_URL_NR         = Factory.option(Options.REFERENCE_URL).
            abbrevs(REFERENCE_URL_S).
            build();
	/**
	 * Upper-cased; only the diff subcommand adds it.
	 */
	public final static Option<String> REFERENCE_DEFAULT_SCHEMA_NAME_O           = Factory.option(Options.REFERENCE_DEFAULT_SCHEMA_NAME).
    		abbrevs(REFERENCE_DEFAULT_SCHEMA_NAME_S).
    		transformer(new ToUpperCase()).
            build();
	/**
	 * Upper-cased; reaches subcommands through addAllGlobals and addDefSchNameGlobals, and is
	 * added directly by generate-db-object and generate-schema.
	 */
	public final static Option<String> DEFAULT_SCHEMA_NAME_O              = Factory.option(Options.DEFAULT_SCHEMA_NAME).
    		abbrevs(DEFAULT_SCHEMA_NAME_S).
    		transformer(new ToUpperCase()).
            build();
	/**
	 * Boolean defaulting to FALSE; it travels with DEFAULT_SCHEMA_NAME_O in each subcommand that
	 * takes either one.
	 */
	public final static Option<Boolean> OUTPUT_DEFAULT_SCHEMA_O           = Factory.option(Options.OUTPUT_DEFAULT_SCHEMA).
			abbrevs(OUTPUT_DEFAULT_SCHEMA_S).
			defaultValue(Boolean.FALSE).
			dataType(Boolean.class).
            build();
	/**
	 * Required, with file completion; only db-doc adds it.
	 */
	public final static Option<String> OUTPUT_DIRECTORY_O           = Factory.option(Options.OUTPUT_DIRECTORY).
			abbrevs(OUTPUT_DIRECTORY_S).
            required().
			completer(new FileCompleter()).
            build();
	/**
	 * No default or transformer; added by the six rollback subcommands.
	 */
	public final static Option<String> ROLLBACK_SCRIPT_O            = Factory.option(Options.ROLLBACK_SCRIPT).
			abbrevs(ROLLBACK_SCRIPT_S).
            build();
	/**
	 * Used by data and generate-changelog; no default, so the value is absent unless given.
	 */
	public final static Option<String> DATA_OUTPUT_DIRECTORY_O     = Factory.option(Options.DATA_OUTPUT_DIRECTORY).
			abbrevs(DATA_OUTPUT_DIRECTORY_S).
            build();
	/**
	 * The default is one comma-separated string covering eight object kinds; no transformer runs,
	 * so a given value replaces the whole list as typed. Used by diff, diff-changelog and
	 * generate-changelog.
	 */
	public final static Option<String> DIFF_TYPES_O                 = Factory.option(Options.DIFF_TYPES).
			abbrevs(DIFF_TYPES_S).
			dataType(String.class).
			defaultValue("columns,foreignkeys,indexes,primarykeys,tables,sequences,uniqueconstraints,views").
            build();
	/**
	 * The whole value is upper-cased, so any object names or patterns in it are matched in upper
	 * case; EXCLUDE_OBJECTS_O and INCLUDE_OBJECTS_O appear together in diff, diff-changelog, data
	 * and generate-changelog.
	 */
	public final static Option<String> EXCLUDE_OBJECTS_O            = Factory.option(Options.EXCLUDE_OBJECTS).
			abbrevs(EXCLUDE_OBJECTS_S).
			transformer(new ToUpperCase()).
            build();
	public final static Option<String> INCLUDE_OBJECTS_O            = Factory.option(Options.INCLUDE_OBJECTS).
			abbrevs(INCLUDE_OBJECTS_S).
			transformer(new ToUpperCase()).
            build();
	/**
	 * Boolean defaulting to FALSE; added alongside INCLUDE_TABLESPACE_O wherever the object
	 * filters are added.
	 */
	public final static Option<Boolean> INCLUDE_SCHEMA_O            = Factory.option(Options.INCLUDE_SCHEMA).
			abbrevs(INCLUDE_SCHEMA_S).
			defaultValue(Boolean.FALSE).
			dataType(Boolean.class).
            build();
	public final static Option<Boolean> INCLUDE_TABLESPACE_O            = Factory.option(Options.INCLUDE_TABLESPACE).
			abbrevs(INCLUDE_TABLESPACE_S).
			defaultValue(Boolean.FALSE).
			dataType(Boolean.class).
            build();
	/**
	 * Upper-cased; used by diff, diff-changelog, data, generate-changelog, snapshot and drop-all.
	 */
	public final static Option<String> SCHEMAS_O                    = Factory.option(Options.SCHEMAS).
			abbrevs(SCHEMAS_S).
			transformer(new ToUpperCase()).
            build();
    /**
     * Optional output file; each subcommand that adds it also adds OVERWRITE_OUTPUT_FILE_O.
     */
    public final static Option<String> OUTPUT_FILE_O                = Factory.option(Options.OUTPUT_FILE).
            abbrevs(OUTPUT_FILE_S).
            build();
    /**
     * Required variant sharing the OUTPUT_FILE Id and abbreviation; only generate-controlfile adds
     * it, in place of OUTPUT_FILE_O.
     */
    public final static Option<String> OUTPUT_FILE_OR                = Factory.option(Options.OUTPUT_FILE).
            abbrevs(OUTPUT_FILE_S).
            required().
            build();
    /**
     * Built with flag() and a FALSE default, unlike FAIL_ON_ERROR_O and VERBOSE_O, which use
     * dataType(Boolean.class).
     */
    public final static Option<Boolean> REPLACE_O                   = Factory.option(Options.REPLACE).
			abbrevs(REPLACE_S).
			defaultValue(Boolean.FALSE).
			flag().
			build();
	//DDL param for generate-db-object option
    public final static Option<Boolean> RUNONCHANGE_O               = Factory.option(Options.RUNONCHANGE).
            abbrevs(RUNONCHANGE_S).
            defaultValue(Boolean.FALSE).
            flag().
            build();
    /**
     * Flag defaulting to FALSE; only generate-schema adds it.
     */
    public final static Option<Boolean> PERFORM_DETAIL_PARSE_O     = Factory.option(Options.PERFORM_DETAIL_PARSE)
            .abbrevs(PERFORM_DETAIL_PARSE_S)
            .defaultValue(Boolean.FALSE)
            .flag().build();
    /**
     * Added by diff-changelog and the generate-db-object, generate-ords-module,
     * generate-ords-schema, generate-apex-object and generate-schema subcommands.
     */
    public final static Option<Boolean> OVERWRITE_FILES_O           = Factory.option(Options.OVERWRITE_FILES).
			abbrevs(OVERWRITE_FILES_S).
			defaultValue(Boolean.FALSE).
			flag().
			build();
    /**
     * Every subcommand that adds OUTPUT_FILE_O or OUTPUT_FILE_OR also adds this, and none adds it
     * without one of them.
     */
    public final static Option<Boolean> OVERWRITE_OUTPUT_FILE_O     = Factory.option(Options.OVERWRITE_OUTPUT_FILE).
            abbrevs(OVERWRITE_OUTPUT_FILE_S).
            defaultValue(Boolean.FALSE).
            flag().
            build();
    //DDL param for generate-db-object option
    public final static Option<Boolean> RUNALWAYS_O                 = Factory.option(Options.RUNALWAYS).
			abbrevs(RUNALWAYS_S).
			defaultValue(Boolean.FALSE).
			flag().
            build();
    /**
     * Defaults to true, so without the option errors are treated as failures; used by
     * generate-db-object, generate-apex-object and generate-schema.
     */
    public final static Option<Boolean> FAIL_ON_ERROR_O     = Factory.option(Options.FAIL_ON_ERROR).
			abbrevs(FAIL_ON_ERROR_S).
			dataType(Boolean.class).
            defaultValue(true).
            build();
    /**
     * Defaults to true; added by status and unexpected-changesets.
     */
    public final static Option<Boolean> VERBOSE_O     = Factory.option(Options.VERBOSE).
			abbrevs(VERBOSE_S).
			dataType(Boolean.class).
            defaultValue(true).
            build();
    /**
     * Integer-typed and required; added by rollback-count, rollback-count-sql, update-count,
     * update-count-sql and future-rollback-count-sql.
     */
    public final static Option<Integer> COUNT_O     = Factory.option(Options.COUNT).
            abbrevs(COUNT_S).
            dataType(Integer.class).
            required().
            build();
    /**
     * Flag defaulting to FALSE; part of addMinGlobals and also added directly by the generate
     * subcommands that skip the globals helpers.
     */
    public final static Option<Boolean> LOG_O       = Factory.option(Options.LOG).
            abbrevs(LOG_S).
            defaultValue(Boolean.FALSE).
            flag().
            build();
    /**
     * Plain string with no default; it appears next to LOG_O in each subcommand that adds LOG_O.
     */
    public final static Option<String> LOG_PATH_O   = Factory.option(Options.LOG_PATH).
            abbrevs(LOG_PATH_S).
            dataType(String.class).
            build();
	/**
	 * Required Date; text is parsed by DateTransformer with a pattern that has both date and time
	 * fields. Added by rollback-to-date and rollback-to-date-sql.
	 */
	public final static Option<Date> DATE_O     = Factory.option(Options.DATE)
    		.dataType(Date.class).
			abbrevs(DATE_S).
			required().
    		transformer(new DateTransformer("yyyy-MM-dd HH:mm:ss")).
    		build();
	/**
	 * Sets an explicit help id instead of relying only on the Id of Options.TAG; required wherever
	 * it is added, including the tag and tag-exists subcommands.
	 */
	public final static Option<String> TAG_O            = Factory.option(Options.TAG)
			.helpId("TAGO").
			abbrevs(TAG_S).
			required().
			build();
	/**
	 * Required and upper-cased; OBJECT_NAME_O and OBJECT_TYPE_O are added only by
	 * generate-db-object.
	 */
	public final static Option<String> OBJECT_NAME_O            = Factory.option(Options.OBJECT_NAME).
			abbrevs(OBJECT_NAME_S).
			required().
			transformer(new ToUpperCase()).
			build();
	/**
	 * Completion of object types comes from LbObjectTypeCompleter; typed values are upper-cased
	 * before use.
	 */
	public final static Option<String> OBJECT_TYPE_O            = Factory.option(Options.OBJECT_TYPE).
			abbrevs(OBJECT_TYPE_S).
			required().
			transformer(new ToUpperCase()).
			completer(new LbObjectTypeCompleter()).
			build();
	/**
	 * Flag defaulting to FALSE; added by generate-db-object and generate-schema.
	 */
	public final static Option<Boolean> SQL_O         = Factory.option(Options.SQL).
			abbrevs(SQL_S).
			defaultValue(Boolean.FALSE).
			flag().
            build();
    /**
     * No transformer, so the filter text keeps its case; only generate-schema adds it.
     */
    public final static Option<String> FILTER_O = Factory.option(Options.FILTER).
            abbrevs(FILTER_S).
            build();
	/**
	 * SYNONYMS_O and GRANTS_O are flags defaulting to FALSE, added only by generate-schema.
	 */
	public final static Option<Boolean> SYNONYMS_O                 = Factory.option(Options.SYNONYMS).
			abbrevs(SYNONYMS_S).
			defaultValue(Boolean.FALSE).
			flag().
			build();
	public final static Option<Boolean> GRANTS_O                 = Factory.option(Options.GRANTS).
			abbrevs(GRANTS_S).
			defaultValue(Boolean.FALSE).
			flag().
			build();
	/**
	 * EXCLUDE_ENABLE_SCHEMA_O and EXCLUDE_PRIVS_O are flags defaulting to FALSE, added by
	 * generate-ords-module and generate-ords-schema.
	 */
	public final static Option<Boolean> EXCLUDE_ENABLE_SCHEMA_O                 = Factory.option(Options.EXCLUDE_ENABLE_SCHEMA).
			abbrevs(EXCLUDE_ENABLE_SCHEMA_S).
			defaultValue(Boolean.FALSE).
			flag().
			build();
	public final static Option<Boolean> EXCLUDE_PRIVS_O                 = Factory.option(Options.EXCLUDE_PRIVS).
			abbrevs(EXCLUDE_PRIVS_S).
			defaultValue(Boolean.FALSE).
			flag().
			build();
	/**
	 * Required; only generate-ords-module adds it.
	 */
	public final static Option<String> MODULE_NAME_O                    = Factory.option(Options.MODULE_NAME).
			abbrevs(MODULE_NAME_S).
			required().
			build();
	/**
	 * Upper-cased, then limited to OFF, SUMMARY or VERBOSE, with SUMMARY when omitted; added by
	 * update, update-count and update-to-tag.
	 */
	public final static Option<String> SHOW_SUMMARY_O           = Factory.option(Options.SHOW_SUMMARY)
            .abbrevs(SHOW_SUMMARY_S)
            .defaultValue("SUMMARY")
            .transformer(new ToUpperCase(), new StringEnum(true, "OFF", "SUMMARY", "VERBOSE"))
            .build();


	/**
	 * type - full command
	 * 
	 */
	public final static Type commandType = 
			Factory.type(Commands.LIQUIBASE).base().
			abbrevs(COMMAND_SHORTNAME)
			
			// liquibase calculate-checksum
			.add(addMinGlobals( Factory.type(Commands.CALCULATE_CHECKSUM).abbrevs(CALCULATE_CHECKSUM_S)
					.add(CHANGELOG_FILE_O)
					.add(CHANGESET_IDENTIFIER_O))
			.build())
			.add(Factory.type(Commands.SHOW)
					.add(DEBUG_O)
			.build())
			
			.add(Factory.type(Commands.SET)
					.add(Factory.parameter(Options.PARAMETER)
			                .name("parameter")
			                .dataType(String.class)
			                .transformer(new ToUpperCase())
			                .transformer(new StringEnum(parameters))
			                .completer(new LbParameterCompleter())
			                .build()
			        )
					.add(Factory.parameter(Options.VALUE)
			                .name("value")
			                .dataType(String.class)
			                .transformer(new ToUpperCase())
			                .transformer(new StringEnum(values))
			                .completer(new LbValuesCompleter())
			                .build()
			        )
					.add(DEBUG_O)
			.build())
    		// liquibase clear-checksums
			.add(addLbSchNameGlobals( Factory.type(Commands.CLEAR_CHECKSUMS).abbrevs(CLEAR_CHECKSUMS_S))
			.build())
    		// liquibase changelog-sync
			.add(addAllGlobals( Factory.type(Commands.CHANGELOG_SYNC).abbrevs(CHANGELOG_SYNC_S)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O))
			.build() )
    		// liquibase changelog-sync-sql
			.add(addAllGlobals( Factory.type(Commands.CHANGELOG_SYNC_SQL).abbrevs(CHANGELOG_SYNC_SQL_S)
    				.add(OUTPUT_FILE_O)
    				.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O))
			.build() )
    		// liquibase changelog-sync-to-tag
			.add(addAllGlobals( Factory.type(Commands.CHANGELOG_SYNC_TO_TAG).abbrevs(CHANGELOG_SYNC_TO_TAG_S)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(TAG_O))
			.build() )
    		// liquibase changelog-sync-to-tag-sql
			.add(addAllGlobals( Factory.type(Commands.CHANGELOG_SYNC_TO_TAG_SQL).abbrevs(CHANGELOG_SYNC_TO_TAG_SQL_S)
    				.add(OUTPUT_FILE_O)
    				.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(TAG_O))
			.build() )
    		// liquibase db-doc
			.add(addAllGlobals( Factory.type(Commands.DB_DOC).abbrevs(DB_DOC_S)
					.add(CHANGELOG_FILE_O)
					.add(OUTPUT_DIRECTORY_O)
			)
			.build() )
    		// liquibase diff-changelog
			.add(addAllGlobals( Factory.type(Commands.DIFF_CHANGELOG).abbrevs(DIFF_CHANGELOG_S)
					.add(CHANGELOG_FILE_O)
					.add(OVERWRITE_FILES_O)
					.add(DIFF_TYPES_O)
					.add(EXCLUDE_OBJECTS_O)
					.add(INCLUDE_OBJECTS_O)
					.add(INCLUDE_SCHEMA_O)
					.add(INCLUDE_TABLESPACE_O)
					.add(REFERENCE_USERNAME_O)
					.add(REFERENCE_PASSWORD_O)
					.add(REFERENCE_URL_O)
					.add(SCHEMAS_O))
			.build() )
    		// liquibase diff
			.add(addAllGlobals( Factory.type(Commands.DIFF).abbrevs(DIFF_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(DIFF_TYPES_O)
					.add(EXCLUDE_OBJECTS_O)
					.add(INCLUDE_OBJECTS_O)
					.add(INCLUDE_SCHEMA_O)
					.add(INCLUDE_TABLESPACE_O)
					.add(REFERENCE_USERNAME_O)
					.add(REFERENCE_PASSWORD_O)
					.add(REFERENCE_URL_O)
					.add(REFERENCE_DEFAULT_SCHEMA_NAME_O)
					.add(SCHEMAS_O))
			.build() )
    		// liquibase data
			.add(addAllGlobals( Factory.type(Commands.DATA).abbrevs(DATA_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(DATA_OUTPUT_DIRECTORY_O)
					.add(EXCLUDE_OBJECTS_O)
					.add(INCLUDE_OBJECTS_O)
					.add(INCLUDE_SCHEMA_O)
					.add(INCLUDE_TABLESPACE_O)
					.add(SCHEMAS_O))
			.build() )
    		// liquibase future-rollback-count-sql
			.add(addAllGlobals( Factory.type(Commands.FUTURE_ROLLBACK_COUNT_SQL).abbrevs(FUTURE_ROLLBACK_COUNT_SQL_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(COUNT_O))
			.build() )
    		// liquibase future-rollback-from-tag-sql
			.add(addAllGlobals( Factory.type(Commands.FUTURE_ROLLBACK_FROM_TAG_SQL).abbrevs(FUTURE_ROLLBACK_FROM_TAG_SQL_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(TAG_O))
			.build() )
    		// liquibase future-rollback-sql
			.add(addAllGlobals( Factory.type(Commands.FUTURE_ROLLBACK_SQL).abbrevs(FUTURE_ROLLBACK_SQL_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O))
			.build() )
    		// liquibase generate-changelog
			.add(addDefSchNameGlobals( Factory.type(Commands.GENERATE_CHANGELOG).abbrevs(GENERATE_CHANGELOG_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(DIFF_TYPES_O)
					.add(DATA_OUTPUT_DIRECTORY_O)
					.add(EXCLUDE_OBJECTS_O)
					.add(INCLUDE_OBJECTS_O)
					.add(INCLUDE_SCHEMA_O)
					.add(INCLUDE_TABLESPACE_O)
					.add(SCHEMAS_O))
					
			.build() )
			
    		// liquibase generate-db-object
			.add( Factory.type(Commands.GENERATE_DB_OBJECT).abbrevs(GENERATE_DB_OBJECT_S)
					.add(OBJECT_TYPE_O)
					.add(OBJECT_NAME_O)
					.add(SQL_O)
					.add(FAIL_ON_ERROR_O)
					.add(REPLACE_O)
					.add(RUNONCHANGE_O)
					.add(RUNALWAYS_O)
					.add(OVERWRITE_FILES_O)
					.add(CHANGE_TYPE_O)
					.add(LOG_O)
					.add(LOG_PATH_O)
                    .add(DEBUG_O)
					.add(OUTPUT_DEFAULT_SCHEMA_O)
					.add(DEFAULT_SCHEMA_NAME_O)
			.build() )
			.add( Factory.type(Commands.GENERATE_CONTROLFILE).abbrevs(GENERATE_CONTROLFILE_S)
                    .add(OUTPUT_FILE_OR)
                    .add(OVERWRITE_OUTPUT_FILE_O)
                    .add(LOG_O)
                    .add(LOG_PATH_O)
                    .add(DEBUG_O)
            .build() )
			.add( Factory.type(Commands.GENERATE_ORDS_MODULE).abbrevs(GENERATE_ORDS_MODULE_S)
					.add(MODULE_NAME_O)
					.add(EXCLUDE_ENABLE_SCHEMA_O)
					.add(EXCLUDE_PRIVS_O)
					.add(LOG_O)
					.add(LOG_PATH_O)
					.add(DEBUG_O)
					.add(OVERWRITE_FILES_O)
			.build() )
			.add( Factory.type(Commands.GENERATE_ORDS_SCHEMA).abbrevs(GENERATE_ORDS_SCHEMA_S)
					.add(EXCLUDE_ENABLE_SCHEMA_O)
					.add(EXCLUDE_PRIVS_O)
					.add(LOG_O)
					.add(LOG_PATH_O)
					.add(DEBUG_O)
					.add(OVERWRITE_FILES_O)
			.build() )
			.add( Factory.type(Commands.GENERATE_APEX_OBJECT).abbrevs(GENERATE_APEX_OBJECT_S)
					.add(APPLICATIONID_O)
					.add(WORKSPACEID_O)
					.add(INSTANCE_O)
					.add(EXPWORKSPACE_O)
					.add(EXPMINIMAL_O)
					.add(EXPFILES_O)
					.add(EXPTYPE_O)
					.add(EXPPUBREPORTS_O)
					.add(EXPSAVEDREPORTS_O)
					.add(EXPIRNOTIF_O)
					.add(EXPTRANSLATIONS_O)
					.add(EXPFEEDBACK_O)
					.add(EXPTEAMDEVDATA_O)
					.add(EXPFEEDBACKSINCE_O)
					.add(EXPORIGINALIDS_O)
					.add(EXPNOSUBSCRIPTIONS_O)
					.add(EXPSUPPORTINGOBJECTS_O)
					.add(EXPACLASSIGNMENTS_O)
					.add(EXPCOMPONENTS_O)
					.add(SKIPEXPORTDATE_O)
					.add(DEPLOYMENTSYSTEM_O)
					.add(DIR_O)
					.add(CHANGESSINCE_O)
					.add(CHANGESBY_O)
					.add(SPLIT_O)
					.add(DEBUG_O)
					.add(EXPCOMMENTS_O)
					.add(LOG_O)
					.add(LOG_PATH_O)
					.add(RUNALWAYS_O)
					.add(FAIL_ON_ERROR_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(LIST_O)
					.add(OVERWRITE_FILES_O)
					.add(AUDITTYPE_O)
					.add(DISABLE_EXP_COMMENTS_O)
			.build() )
			.add( Factory.type(Commands.GENERATE_SCHEMA).abbrevs(GENERATE_SCHEMA_S)
					.add(SYNONYMS_O)
					.add(GRANTS_O)
					.add(SPLIT_O)
					.add(SQL_O)
					.add(FILTER_O)
					.add(FAIL_ON_ERROR_O)
					.add(REPLACE_O)
					.add(RUNONCHANGE_O)
		    		.add(PERFORM_DETAIL_PARSE_O)
					.add(RUNALWAYS_O)
					.add(LOG_O)
					.add(LOG_PATH_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
                    .add(DEBUG_O)
					.add(OVERWRITE_FILES_O)
					.add(CHANGE_TYPE_O)
					.add(OUTPUT_DEFAULT_SCHEMA_O)
					.add(DEFAULT_SCHEMA_NAME_O)
			.build() )
    		// liquibase list-locks
			.add(addAllGlobals(Factory.type(Commands.LIST_LOCKS).abbrevs(LIST_LOCKS_S))
			.build() )
    		// liquibase release-locks
			.add(addAllGlobals(Factory.type(Commands.RELEASE_LOCKS).abbrevs(RELEASE_LOCKS_S))
			.build() )
    		// liquibase history
			.add(addAllGlobals(Factory.type(Commands.HISTORY).abbrevs(HISTORY_S)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(CHANGELOG_FILE_NR))
			.build() )
    		// liquibase status
			.add(addAllGlobals(Factory.type(Commands.STATUS).abbrevs(STATUS_S)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(VERBOSE_O)
		    )
			.build() )
    		// liquibase validate
			.add(addAllGlobals(Factory.type(Commands.VALIDATE).abbrevs(VALIDATE_S)
					.add(CHANGELOG_FILE_O))
			.build() )
    		// liquibase version
			.add( Factory.type(Commands.VERSION).abbrevs(VERSION_S)
			.add(DEBUG_O)
			.build() )
    		// liquibase mark-next-changeset-ran
			.add(addAllGlobals(Factory.type(Commands.MARK_NEXT_CHANGESET_RAN).abbrevs(MARK_NEXT_CHANGESET_RAN_S)
					.add(CHANGELOG_FILE_O))
			.build() )
    		// liquibase mark-next-changeset-ran-sql
			.add(addAllGlobals(Factory.type(Commands.MARK_NEXT_CHANGESET_RAN_SQL).abbrevs(MARK_NEXT_CHANGESET_RAN_SQL_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O))
			.build() )
    		// liquibase rollback
			.add(addAllGlobals(Factory.type(Commands.ROLLBACK).abbrevs(ROLLBACK_S)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(ROLLBACK_SCRIPT_O)
					.add(TAG_O))
			.build() )
    		// liquibase rollback-sql
			.add(addAllGlobals(Factory.type(Commands.ROLLBACK_SQL).abbrevs(ROLLBACK_SQL_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(ROLLBACK_SCRIPT_O)
					.add(TAG_O))
			.build() )
    		// liquibase rollback-count
			.add(addAllGlobals(Factory.type(Commands.ROLLBACK_COUNT).abbrevs(ROLLBACK_COUNT_S)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(COUNT_O)
					.add(ROLLBACK_SCRIPT_O))
			.build() )
    		// liquibase rollback-count-sql
			.add(addAllGlobals(Factory.type(Commands.ROLLBACK_COUNT_SQL).abbrevs(ROLLBACK_COUNT_SQL_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(COUNT_O)
					.add(ROLLBACK_SCRIPT_O))
			.build() )
    		// liquibase rollback-to-date
			.add(addAllGlobals(Factory.type(Commands.ROLLBACK_TO_DATE).abbrevs(ROLLBACK_TO_DATE_S)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(DATE_O)
					.add(ROLLBACK_SCRIPT_O))
			.build() )
    		// liquibase rollback-to-date-sql
			.add(addAllGlobals(Factory.type(Commands.ROLLBACK_TO_DATE_SQL).abbrevs(ROLLBACK_TO_DATE_SQL_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(DATE_O)
					.add(ROLLBACK_SCRIPT_O))
    		.build())
    		// liquibase snapshot
			.add(addAllGlobals(Factory.type(Commands.SNAPSHOT).abbrevs(SNAPSHOT_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(SCHEMAS_O)
					.add(SNAPSHOT_FORMAT_O))
			.build())
    		// liquibase tag
			.add(addAllGlobals(Factory.type(Commands.TAG).abbrevs(TAG_S)
					.add(TAG_O))
			.build())
    		// liquibase tag-exists
			.add(addAllGlobals(Factory.type(Commands.TAG_EXISTS).abbrevs(TAG_EXISTS_S)
					.add(TAG_O))
			.build())
    		// liquibase unexpected-changesets
			.add(addAllGlobals(Factory.type(Commands.UNEXPECTED_CHANGESETS).abbrevs(UNEXPECTED_CHANGESETS_S)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(VERBOSE_O))
			.build())
    		// liquibase update
			.add(addAllGlobals(Factory.type(Commands.UPDATE).abbrevs(UPDATE_S)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
                    .add(OVERRIDE_APP_ALIAS_O)
                    .add(OVERRIDE_APP_ID_O)
                    .add(OVERRIDE_APP_SCHEMA_O)
                    .add(OVERRIDE_APP_WORKSPACE_O))
                    .add(SHOW_SUMMARY_O)
			.build())
    		// liquibase update-sql
			.add(addAllGlobals(Factory.type(Commands.UPDATE_SQL).abbrevs(UPDATE_SQL_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
                    .add(OVERRIDE_APP_ALIAS_O)
                    .add(OVERRIDE_APP_ID_O)
                    .add(OVERRIDE_APP_SCHEMA_O)
                    .add(OVERRIDE_APP_WORKSPACE_O))
			.build())
    		// liquibase update-count
			.add(addAllGlobals(Factory.type(Commands.UPDATE_COUNT).abbrevs(UPDATE_COUNT_S)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(COUNT_O)
					.add(SHOW_SUMMARY_O))
			.build())
    		// liquibase update-count-sql
			.add(addAllGlobals(Factory.type(Commands.UPDATE_COUNT_SQL).abbrevs(UPDATE_COUNT_SQL_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(COUNT_O))
			.build())
    		// liquibase update-to-tag
			.add(addAllGlobals(Factory.type(Commands.UPDATE_TO_TAG).abbrevs(UPDATE_TO_TAG_S)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(TAG_O)
					.add(SHOW_SUMMARY_O))
			.build())
    		// liquibase update-to-tag-sql
			.add(addAllGlobals(Factory.type(Commands.UPDATE_TO_TAG_SQL).abbrevs(UPDATE_TO_TAG_SQL_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O)
					.add(TAG_O))
			.build())
    		// liquibase update-testing-rollback
			.add(addAllGlobals(Factory.type(Commands.UPDATE_TESTING_ROLLBACK).abbrevs(UPDATE_TESTING_ROLLBACK_S)
					.add(OUTPUT_FILE_O)
					.add(OVERWRITE_OUTPUT_FILE_O)
					.add(CHANGELOG_FILE_O)
					.add(CONTEXTS_O)
					.add(LABELS_O))
			.build())
    		// liquibase drop-all
			.add(addMinGlobals(Factory.type(Commands.DROP_ALL).abbrevs(DROP_ALL_S)
					.add(SCHEMAS_O)
					.add(FORCE_O))
			.build())
    		.build();
    

    
    /**
     * full set of global parameters
     */
	private  static TypeBuilder addAllGlobals(TypeBuilder tb) {
		// Builds the full global set on top of the minimum one: addMinGlobals adds its eight
		// options to tb and returns the same builder, so the four options chained here land on tb
		// as well, twelve in all.
		LBOptions.addMinGlobals(tb).
		add(LIQUIBASE_SCHEMA_NAME_O).
		add(LIQUIBASE_TABLESPACE_NAME_O).
		add(OUTPUT_DEFAULT_SCHEMA_O).
		add(DEFAULT_SCHEMA_NAME_O);
		// Returns the caller's builder, so in commandType the call can be followed directly by
		// build().
		return tb;
	}
	
	/**
	 * minimum set of global parameters
	 */
	private static TypeBuilder addMinGlobals(TypeBuilder tb) {
		// Adds the eight options shared by every subcommand built through a globals helper.
		// calculate-checksum and drop-all use this alone, and the other three helpers start by
		// calling it. Because commandType calls these helpers while the class is still
		// initializing, each option added here must be declared above commandType.
		tb.
		add(DATABASE_CHANGELOG_TABLE_NAME_O).
		add(DEFAULTS_FILE_O).
		add(ENGINE_O).
		add(SEARCH_PATH_O).
		add(SECURE_PARSING_O).
		add(LOG_O).
		add(LOG_PATH_O).
		add(DEBUG_O);
		// Returns the same builder it was given, which lets the other helpers chain further add()
		// calls onto it.
		return tb;
	}
	/**
	 * Minimum globals plus the Liquibase schema and tablespace options, without the default-schema
	 * pair; clear-checksums is the one subcommand built with it.
	 */
	private  static TypeBuilder addLbSchNameGlobals(TypeBuilder tb) {
        // Relies on addMinGlobals returning tb itself, so the two added options go onto the
        // caller's builder.
        LBOptions.addMinGlobals(tb).
        add(LIQUIBASE_SCHEMA_NAME_O).
        add(LIQUIBASE_TABLESPACE_NAME_O);
        return tb;
    }
	/**
	 * Minimum globals plus the default-schema pair, without the Liquibase schema and tablespace
	 * options; generate-changelog is the one subcommand built with it.
	 */
	private  static TypeBuilder addDefSchNameGlobals(TypeBuilder tb) {
        LBOptions.addMinGlobals(tb).
        add(OUTPUT_DEFAULT_SCHEMA_O).
        add(DEFAULT_SCHEMA_NAME_O);
        return tb;
    }


    /**
     * Joined with a literal in DEV_VER; both are constant expressions, so DEV_VER is "24.1.37".
     */
    private static final String REV = "37";
    public final static String DEV_VER =  "24.1." + REV;
	/**
	 * Ids for the root type and its subcommands; LIQUIBASE is the Id given to the base type of
	 * commandType, and each other constant with a matching subcommand is passed to one
	 * Factory.type call.
	 */
	public static enum Commands implements Id{
		  CALCULATE_CHECKSUM, //	liquibase calculate-checksum - Calculates and prints a checksum for a changeset.
		  CHANGELOG_SYNC,
		  CHANGELOG_SYNC_SQL,
		  CHANGELOG_SYNC_TO_TAG,
		  CHANGELOG_SYNC_TO_TAG_SQL,
		  CLEAR_CHECKSUMS,
		  DATA,
		  DB_DOC,
		  DIFF,
		  DIFF_CHANGELOG,
		  DROP_ALL,
		  FUTURE_ROLLBACK_COUNT_SQL,
		  FUTURE_ROLLBACK_FROM_TAG_SQL,
		  FUTURE_ROLLBACK_SQL,
		  GENERATE_APEX_OBJECT,
	  	  GENERATE_CHANGELOG,
          GENERATE_CONTROLFILE,
	  	  GENERATE_DB_OBJECT,
		  GENERATE_ORDS_MODULE,
		  GENERATE_ORDS_SCHEMA,
	  	  GENERATE_SCHEMA,
		  HISTORY,
	  	  LIQUIBASE,
		  LIST_LOCKS,
	  	  MARK_NEXT_CHANGESET_RAN,
		  MARK_NEXT_CHANGESET_RAN_SQL,
		  RELEASE_LOCKS,
		  ROLLBACK,
		  ROLLBACK_COUNT,
		  ROLLBACK_COUNT_SQL,
		  ROLLBACK_SQL,
		  ROLLBACK_TO_DATE,
      	  ROLLBACK_TO_DATE_SQL,
		  SET,
		  SHOW,
		  SNAPSHOT,
		  SNAPSHOT_REFERENCE,
		  STATUS,
		  TAG,
		  TAG_EXISTS,
		  UNEXPECTED_CHANGESETS,
		  UPDATE,
		  UPDATE_COUNT,
		  UPDATE_COUNT_SQL,
		  UPDATE_SQL,  
		  UPDATE_TESTING_ROLLBACK,
		  UPDATE_TO_TAG,
		  UPDATE_TO_TAG_SQL,
		  VALIDATE,
	  	  VERSION;

		/**
		 * Takes the name supplied by the Id interface and turns each underscore into a hyphen.
		 */
		@Override
		public String getName() {
			// For example, whatever default name CHANGELOG_SYNC_TO_TAG yields comes back with "-"
			// wherever it had "_".
			return Id.super.getName().replace("_", "-");
		}

		/**
		 * Reverses the hyphen change on the inherited help id, so whatever that default holds, it
		 * comes back with underscores.
		 */
		@Override
		public String getHelpId() {
			// Replaces each "-" with "_", the opposite of getName.
			return Id.super.getHelpId().replace("-", "_");
		}
	}
	
	/**
	 * Ids for options and positional parameters; each Factory.option or Factory.parameter call
	 * above takes one of these constants.
	 */
	public static enum Options implements Id {
		  AUTHOR,
		  CHANGELOG_FILE,
		  CHANGESET_IDENTIFIER,
		  CONTEXTS,
		  COUNT,
		  DATABASE_CHANGELOG_TABLE_NAME,
		  DATA_OUTPUT_DIRECTORY,
		  DATE,
		  DDL,
		  DEBUG,
		  FORCE,
		  REPORT,
		  DEFAULTS_FILE,
		  DEFAULT_SCHEMA_NAME,
		  DIFF_TYPES,
		  ENGINE,
		  EXCLUDE_OBJECTS,
		  FAIL_ON_ERROR,
		  FILENAME,
		  FILTER,
		  GRANTS,
		  HISTORY,
	  	  INCLUDE_CATALOG,
		  EXCLUDE_ENABLE_SCHEMA,
		  INCLUDE_OBJECTS,
		  EXCLUDE_PRIVS,
		  INCLUDE_SCHEMA,
		  INCLUDE_TABLESPACE,
		  IS_SCLCL,
		  LABELS,
		  LIQUIBASE,
		  LIQUIBASE_SCHEMA_NAME,
		  LIQUIBASE_TABLESPACE_NAME,
		  LIST,
		  LOG,
	      LOG_PATH,
		  MODULE_NAME,
		  OBJECT_NAME,
		  OBJECT_TYPE,
		  OUTPUT_DEFAULT_SCHEMA,
		  OUTPUT_DIRECTORY,
		  OUTPUT_FILE,
		  OVERWRITE_FILES,
		  OVERWRITE_OUTPUT_FILE,
		  PARAMETER,
          PERFORM_DETAIL_PARSE,
		  REFERENCE_DEFAULT_CATALOG_NAME,
		  REFERENCE_DEFAULT_SCHEMA_NAME,
	  	  REFERENCE_PASSWORD,
		  REFERENCE_URL,
		  REFERENCE_USERNAME,
		  REPLACE,
		  ROLLBACK_SCRIPT,
		  ROLLBACK_SQL,
		  ROLLBACK_TO_DATE,
		  ROLLBACK_TO_DATE_SQL,
		  RUNALWAYS,
		  RUNONCHANGE,
		  SCHEMAS,
		  SEARCH_PATH,
		  SECURE_PARSING,
          SHOW_SUMMARY,
		  SNAPSHOT,
          SNAPSHOT_FORMAT,
		  SNAPSHOT_REFERENCE,
		  SQL,
		  SYNONYMS,
		  TAG,
		  URL,
		  USERNAME,
		  VALUE,
	  	  PASSWORD,
	  	  VERBOSE,
	  	  VERSION,
	  	  VERSION_PARAM,
	  	  SQLCLVERSION,
	  	  INCLUDE_ENABLE_SCHEMA,
		CHANGE_TYPE;

		/**
		 * Same hyphenating rule as Commands.getName; the two must be changed together if option
		 * and command names are to keep one style.
		 */
		@Override
		public String getName() {
			// Turns each underscore in the inherited name into a hyphen.
			return Id.super.getName().replace("_", "-");
		}

		/**
		 * Mirrors Commands.getHelpId, turning hyphens back into underscores.
		 */
		@Override
		public String getHelpId() {
			// Replaces each "-" with "_" in the inherited help id.
			return Id.super.getHelpId().replace("-", "_");
		}
	}

}
