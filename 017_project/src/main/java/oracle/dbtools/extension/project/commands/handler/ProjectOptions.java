/*
 * Defines the command-line options for the project commands as static constants: short
 * abbreviation strings, typed Option objects built through the parser Factory, and the Options
 * enum of ids they are keyed on. Each Option is built by chaining an id, one abbreviation and a
 * data type, and optionally a transformer chain, a completer, a default, a flag marker or a
 * required marker, before build(). A few Boolean flags are wrapped in Share objects. Several ids
 * are built more than once with different required, completer or help settings, so each command
 * can register the variant it needs. The enum turns its constant names into hyphenated option
 * names.
 */
package oracle.dbtools.extension.project.commands.handler;

import java.util.List;

import oracle.dbtools.extension.project.core.completers.ArtifactFormatCompleter;
import oracle.dbtools.extension.project.core.completers.ConfigKeyCompleter;
import oracle.dbtools.extension.project.core.completers.ConfigValueCompleter;
import oracle.dbtools.extension.project.core.completers.NamedConnectionsCompleter;
import oracle.dbtools.extension.project.core.completers.VerifyGroupCompleter;
import oracle.dbtools.extension.project.core.completers.VerifyServiceCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.FileCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.ObjectCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SchemaCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Share;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringList;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.ToLowerCase;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.ToUpperCase;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.database.CanonicalDbNamesTransformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.file.DirectoryExists;

/**
 * Holds only static constants and the nested id enum, so there is no instance state to set up or
 * share.
 */
public class ProjectOptions {
	
	// format: keyword1_keyword2_keywordN_s
	
	// Options for command
	public static final String PROJECT_S = "proj";
	public static final String INIT_S = "in";
	public static final String EXPORT_S = "ex";
	public static final String DML_DIFF_S = "dml";
	public static final String CONFIG_S = "cfg";
	public static final String VERSION_S = "ve";
	public static final String INCLUDE_S = "inc";
	public static final String EXCLUDE_S = "exc";
	public static final String NAME_S = "n";
	/**
	 * Abbreviation values are not unique: "s" serves CFG_SET_S and SCHEMAS_S, "d" serves
	 * CFG_DELETE_S and DIRECTORY_S, "v" serves VERIFY_S and VERBOSE_S, and "n" serves NAME_S,
	 * CONFIG_SET_NAME_S and CONFIG_NAME_S. Check any change to one of these letters against every
	 * constant that reuses it.
	 */
	public static final String CFG_SET_S = "s";
	public static final String CFG_DELETE_S = "d";
	public static final String VALUE_S = "va";
	public static final String SCHEMAS_S = "s";
	public static final String DIRECTORY_S = "d";
	public static final String CONNECTION_NAME_S = "con";
	public static final String MAKEROOT_S = "mr";
	public static final String PACKAGE_INIT_S = "pi";
	public static final String THREADS_S = "t";
	public static final String DEBUG_S = "de";
	public static final String LOG_S = "lo";
	public static final String LOG_PATH_S = "ld";
	public static final String DEFAULTS_FILE_S = "def";
	public static final String LIST_S = "l";
	public static final String OBJECTS_S = "o";
	public static final String BRANCH_NAME_S = "bn";
	public static final String COMPARED_BRANCH_NAME_S = "cbn";
	public static final String FILE_NAME_S = "fn";
	public static final String RELEASE_NAME_S = "rn";
	public static final String STAGE_NAME_S = "sn";
	public static final String STAGE_S = "st";
	public static final String RELEASE_S = "re";
	public static final String NO_RESORT_S = "nrs";
	public static final String ADD_CUSTOM_S = "ac";
	public static final String CHANGELOG_S = "ch";
	public static final String VERIFY_S = "v";
	public static final String CONDITIONS_S = "c";
	public static final String FILTERS_S = "fi";
	public static final String FORCE_S = "f";
	public static final String VERBOSE_S = "v";
	public static final String GEN_ARTIFACT_S = "ga";
	public static final String DEPLOY_S = "dp";
	public static final String SNAPSHOT_S = "ss";
	public static final String FORMAT_S = "fo";
	public static final String GROUP_S = "gr";
	public static final String TYPE_S = "ty";
	public static final String TEST_S = "se";
    public static final String LIST_GROUPS_S = "lig";
    public static final String LIST_TESTS_S = "lit";

    /**
     * Unlike the surrounding abbreviation constants, VERIFY_STAGE holds a full upper-case word and
     * is not passed to abbrevs() anywhere in this class.
     */
    public static final String VERIFY_STAGE = "VERIFY_STAGE";
	public static final String CONFIG_SET_NAME_S = "n";
	public static final String CONFIG_NAME_S = "n";
	/**
	 * CONFIG_LIST_S gives LIST_CFG_0 the two-letter "li", while LIST_O keeps the single-letter
	 * LIST_S "l".
	 */
	public static final String CONFIG_LIST_S = "li";
	public static final String SQL_S = "sq";

    //verify options
	public static final Option<String> GROUP_O = Factory.option(Options.GROUP).abbrevs(GROUP_S).dataType(String.class).completer(new VerifyGroupCompleter()).build();
    /**
     * LISTGROUPS_O and LIST_TESTS_O are bare flags with no data type or default of their own,
     * unlike NO_RESORT_O, which declares Boolean and an explicit FALSE default.
     */
    public static final Option<Boolean> LISTGROUPS_O = Factory.option(Options.LIST_GROUPS).abbrevs(LIST_GROUPS_S).flag().build();
    public static final Option<Boolean> LIST_TESTS_O = Factory.option(Options.LIST_TESTS).abbrevs(LIST_TESTS_S).flag().build();
    public static final Option<Boolean> NO_RESORT_O = Factory.option(Options.NO_RESORT).abbrevs(NO_RESORT_S).flag().dataType(Boolean.class).defaultValue(Boolean.FALSE).build();
    /**
     * Test names are offered by VerifyServiceCompleter, and group names in GROUP_O by
     * VerifyGroupCompleter.
     */
    public static final Option<String> TEST_O = Factory.option(Options.TEST).abbrevs(TEST_S).dataType(String.class).completer(new VerifyServiceCompleter()).build();

	public static final String FILE_S = "fs";
    public static final String CONNECTION_S = "conn";
	
	// Options for command
	public static final Option<String> NAME_O = Factory.option(Options.NAME).abbrevs(NAME_S).dataType(String.class).required().build();
    public static final Option<Boolean> SQL_O = Factory.option(Options.SQL).abbrevs(SQL_S).dataType(Boolean.class).flag().build();
    /**
     * VALUE_O is required and completes from ConfigValueCompleter; its abbreviation "va" keeps it
     * apart from the "v" shared by VERIFY_S and VERBOSE_S.
     */
    public static final Option<String> VALUE_O = Factory.option(Options.VALUE).abbrevs(VALUE_S).dataType(String.class).completer(new ConfigValueCompleter()).required().build();
	/**
	 * SCHEMAS_O and SCHEMAS_OR share id SCHEMAS, abbreviation "s", CanonicalDbNamesTransformer and
	 * SchemaCompleter, and differ only in the required() that SCHEMAS_OR adds. A command picks the
	 * one that matches whether schemas must be given.
	 */
	public static final Option<List<String>> SCHEMAS_O = Factory.option(Options.SCHEMAS).abbrevs(SCHEMAS_S).dataType(List.class).transformer(new CanonicalDbNamesTransformer()).completer(new SchemaCompleter()).build();
	public static final Option<List<String>> SCHEMAS_OR = Factory.option(Options.SCHEMAS).abbrevs(SCHEMAS_S).dataType(List.class).transformer(new CanonicalDbNamesTransformer()).completer(new SchemaCompleter()).required().build();
    /**
     * OBJECTS_O reuses the canonical database-name transformer from the schema options but
     * completes from ObjectCompleter.
     */
    public static final Option<List<String>> OBJECTS_O = Factory.option(Options.OBJECTS).abbrevs(OBJECTS_S).dataType(List.class).transformer(new CanonicalDbNamesTransformer()).completer(new ObjectCompleter()).build();
	/**
	 * FILTERS_O splits its value with StringList instead of canonicalizing names, and completes
	 * file paths.
	 */
	public static final Option<List<String>> FILTERS_O = Factory.option(Options.FILTERS).abbrevs(FILTERS_S).dataType(List.class).transformer(new StringList()).completer(new FileCompleter()).build();
	/**
	 * DIRECTORY_0 and LOG_PATH_O are built the same way, with DirectoryExists(true) as the
	 * transformer and FileCompleter for completion.
	 */
	public static final Option<String> DIRECTORY_0 = Factory.option(Options.DIRECTORY).abbrevs(DIRECTORY_S).dataType(String.class).transformer(new DirectoryExists(true)).completer(new FileCompleter()).build();
	public static final Option<String> CONNECTION_NAME_0 = Factory.option(Options.CONNECTION_NAME).abbrevs(CONNECTION_NAME_S).dataType(String.class).completer(new NamedConnectionsCompleter()).build();
    public static final Option<String> CONDITIONS_O = Factory.option(Options.CONDITIONS).abbrevs(CONDITIONS_S).dataType(String.class).build();
    /**
     * THREADS_O declares Integer with no default and no range check here, so handling a missing or
     * out-of-range count is left to the command that reads it.
     */
    public static final Option<Integer> THREADS_O = Factory.option(Options.THREADS).abbrevs(THREADS_S).dataType(Integer.class).build();
    public static final Option<String> BRANCH_NAME_O = Factory.option(Options.BRANCH_NAME).abbrevs(BRANCH_NAME_S).dataType(String.class).build();
    public static final Option<String> COMPARED_BRANCH_NAME_O = Factory.option(Options.COMPARED_BRANCH_NAME).abbrevs(COMPARED_BRANCH_NAME_S).dataType(String.class).build();
    public static final Option<String> STAGE_NAME_O = Factory.option(Options.STAGE_NAME).abbrevs(STAGE_NAME_S).dataType(String.class).build();
    /**
     * When the option is omitted, the release name falls back to "next".
     */
    public static final Option<String> RELEASE_NAME_O = Factory.option(Options.RELEASE_NAME).abbrevs(RELEASE_NAME_S).dataType(String.class).defaultValue("next").build();
	public static final Option<String> FILE_NAME_O = Factory.option(Options.FILE_NAME).abbrevs(FILE_NAME_S).dataType(String.class).required().build();
    /**
     * ToUpperCase is listed before StringEnum, so an entry such as release becomes RELEASE before
     * it is checked against CODE, STAGE, RELEASE and MAIN. When the option is omitted, the default
     * STAGE applies.
     */
    public static final Option<String> CHANGELOG_O = Factory.option(Options.CHANGELOG).abbrevs(CHANGELOG_S).dataType(String.class).defaultValue("STAGE").transformer(new ToUpperCase(), new StringEnum("CODE","STAGE","RELEASE","MAIN")).build();
    /**
     * Follows the same upper-case-then-enum chain as CHANGELOG_O, but it is required and has no
     * default, so one of the five type words must always be supplied.
     */
    public static final Option<String> TYPE_O = Factory.option(Options.TYPE).abbrevs(TYPE_S).dataType(String.class).required().transformer(new ToUpperCase(), new StringEnum("OBJECT","BOOLEAN","STRING","ARRAY","INTEGER")).build();
	/**
	 * MAKEROOT_O and PACKAGE_INIT_O are flags that read FALSE unless given.
	 */
	public static final Option<Boolean> MAKEROOT_O = Factory.option(Options.MAKEROOT).abbrevs(MAKEROOT_S).dataType(Boolean.class).defaultValue(Boolean.FALSE).flag().build();
    public static final Option<Boolean> PACKAGE_INIT_O = Factory.option(Options.PACKAGE_INIT).abbrevs(PACKAGE_INIT_S).dataType(Boolean.class).defaultValue(Boolean.FALSE).flag().build();
   //ProjOptions to be shared
	public static final Option<String> REL_VERSION = Factory.option(Options.VERSION).abbrevs(VERSION_S).dataType(String.class).required().helpId("REL_VERION").build();
	public static final Option<String> REL_INCLUDE = Factory.option(Options.INCLUDE).abbrevs(INCLUDE_S).dataType(List.class).transformer(new StringList()).helpId("REL_INCLUDE").build();
	public static final Option<String> REL_EXCLUDE = Factory.option(Options.EXCLUDE).abbrevs(EXCLUDE_S).dataType(List.class).transformer(new StringList()).helpId("REL_EXCLUDE").build();
	/**
	 * DEBUG_O is a Share holding a single Boolean flag that defaults to FALSE, rather than a bare
	 * Option; LOG_O and VERBOSE_O have the same shape.
	 */
	public static final Share DEBUG_O = Factory.share().add(Factory.option(Options.DEBUG).abbrevs(DEBUG_S).dataType(Boolean.class).defaultValue(Boolean.FALSE).flag().build()).build();

	//ProjOptions to be shared
	public static final Option<String> ARTIFACT_NAME_O = Factory.option(Options.NAME).abbrevs(NAME_S).dataType(String.class).helpId("ARTIFACT_NAME").build();
	/**
	 * Input is lower-cased, so ZIP and zip both give "zip", which is also the value used when the
	 * option is omitted.
	 */
	public static final Option<String> ARTIFACT_FORMAT_O = Factory.option(Options.FORMAT).abbrevs(FORMAT_S).dataType(String.class).defaultValue("zip").transformer(new ToLowerCase()).completer(new ArtifactFormatCompleter()).build();
	public static final Option<String> ARTIFACT_VERSION_O = Factory.option(Options.VERSION).abbrevs(VERSION_S).dataType(String.class).helpId("ARTIFACT_VERSION").build();
    /**
     * FILE_O is required and completes file paths under the abbreviation "fs", whereas FILE_NAME_O
     * ("fn") is required but offers no completer.
     */
    public static final Option<String> FILE_O = Factory.option(Options.FILE).abbrevs(FILE_S).dataType(String.class).completer(new FileCompleter()).required().build();
    /**
     * CONNECTION_O takes a plain string with no completer, while CONNECTION_NAME_0 completes from
     * NamedConnectionsCompleter.
     */
    public static final Option<String> CONNECTION_O = Factory.option(Options.CONNECTION).abbrevs(CONNECTION_S).dataType(String.class).build();

	public static final Share LOG_O = Factory.share().add(Factory.option(Options.LOG).abbrevs(LOG_S).dataType(Boolean.class).defaultValue(Boolean.FALSE).flag().build()).build();
	public static final Option<String> LOG_PATH_O = Factory.option(Options.LOG_PATH).abbrevs(LOG_PATH_S).dataType(String.class).transformer(new DirectoryExists(true)).completer(new FileCompleter()).build();
	public static final Option<String> DEFAULTS_FILE_O = Factory.option(Options.DEFAULTS_FILE).abbrevs(DEFAULTS_FILE_S).dataType(String.class).completer(new FileCompleter()).build();
	public static final Share VERBOSE_O = Factory.share().add(Factory.option(Options.VERBOSE).abbrevs(VERBOSE_S).dataType(Boolean.class).defaultValue(Boolean.FALSE).flag().build()).build();

    /**
     * VERBOSE_CFG_O repeats VERBOSE_O's id, "v" abbreviation, type and FALSE default, and differs
     * only in the help id VERBOSE_CFG.
     */
    public static final Share VERBOSE_CFG_O = Factory.share().add(Factory.option(Options.VERBOSE).abbrevs(VERBOSE_S).dataType(Boolean.class).defaultValue(Boolean.FALSE).flag().helpId("VERBOSE_CFG").build()).build();

    public static final Option<Boolean> LIST_O = Factory.option(Options.LIST).abbrevs(LIST_S).dataType(Boolean.class).flag().build();

    public static final Option<Boolean> FORCE_0 = Factory.option(Options.FORCE).abbrevs(FORCE_S).dataType(Boolean.class).flag().build();


	/**
	 * LIST_CFG_0 is a flag that is also marked required, under the abbreviation "li".
	 */
	public static final Option<Boolean> LIST_CFG_0 = Factory.option(Options.LIST).dataType(Boolean.class).flag().helpId("LIST_CFG_SH").abbrevs(CONFIG_LIST_S).required().build();
	/**
	 * NAME_CFG_0 and NAME_CFG_SET_0 share id NAME, abbreviation "n" and ConfigKeyCompleter; only
	 * the set variant is required, and each has its own help id.
	 */
	public static final Option<String> NAME_CFG_0 = Factory.option(Options.NAME).dataType(String.class).helpId("NAME_CFG_SH").abbrevs(CONFIG_NAME_S).completer(new ConfigKeyCompleter()).build();
	public static final Option<String> NAME_CFG_SET_0 = Factory.option(Options.NAME).dataType(String.class).helpId("NAME_CFG_SET_SH").abbrevs(CONFIG_NAME_S).completer(new ConfigKeyCompleter()).required().build();

	//individual command ids
	public enum Options implements Id {
		/**
		 * Each constant is the Id that options are keyed on, and it becomes an option name through
		 * getName below. SCHEMA, BRANCH and SET have no Option built from them in this class.
		 */
		DEBUG,
		LOG,
		NAME,      
		SCHEMAS,
		SCHEMA,
		DIRECTORY,
		CONNECTION_NAME,
		THREADS,
		LIST,
		OBJECTS,
		BRANCH,
		FILE_NAME,
		CHANGELOG,
		BRANCH_NAME,
		COMPARED_BRANCH_NAME,
		STAGE_NAME,
		RELEASE_NAME,
		CONDITIONS,
		FILTERS,
		FORCE,
		VERBOSE,
		VERSION,
		INCLUDE,
		EXCLUDE,
		MAKEROOT,
		PACKAGE_INIT,
		FORMAT,
		LIST_GROUPS,
		NO_RESORT,
		GROUP,
		LIST_TESTS,
		TEST,
		FILE,
		LOG_PATH,
		DEFAULTS_FILE,
		CONNECTION,
		SET,
		VALUE,
		TYPE,
		SQL;

		@Override
		public String getName() {
			// Takes whatever Id's default getName returns and replaces every underscore with a
			// hyphen; for example, a default of COMPARED_BRANCH_NAME would become
			// COMPARED-BRANCH-NAME.
			return Id.super.getName().replace("_", "-");
		}

		@Override
		public String getHelpId() {
			// Applies the opposite substitution to Id's default help id, replacing every hyphen
			// with an underscore, so the help id keeps the underscore form that getName removes
			// from the name.
			return Id.super.getHelpId().replace("-","_");
		}
	}
}
