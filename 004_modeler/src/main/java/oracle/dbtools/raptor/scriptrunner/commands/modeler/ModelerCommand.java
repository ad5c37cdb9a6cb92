/*
 * Implements the MODELER command, which turns command text into calls to the DDL and report
 * generators and also supplies help pages and tab completion for it. Execution and help use
 * separate paths. handleEvent splits the raw text with splitArgs, and handleModelerCommand matches
 * option/value pairs by hand, checks the required ones and passes a map of them to
 * ModelerDDLGenerator or ModelerReportGenerator. createType builds an option tree that getHelp
 * uses for help pages and whose completers offer report types and file paths. Path values and path
 * completion resolve "~" and relative paths against the user's home and the context's working
 * directory.
 */
package oracle.dbtools.raptor.scriptrunner.commands.modeler;

import java.io.File;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.util.string.StringUtilities;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.OptionBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class ModelerCommand extends ParsedCommandListener implements IHelp, SQLCLService {
	private static final String MODELER = "modeler";
	private static final String HELP = "help";
	private static final String DDL = "ddl";
	private static final String REPORT = "report";

	private static final String NAME = "Modeler";

	private static final String MODELER_HELP_PATH = "modeler";
	private static final String MODELER_DDL_HELP_PATH = "modeler/ddl";
	private static final String MODELER_REPORT_HELP_PATH = "modeler/report";

	/**
	 * Read once when the class loads; on Windows both path normalization and path completion turn
	 * '/' into the platform separator.
	 */
	private static final boolean OS_IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");


	enum Symbol implements Id {
		MODELER, DDL, REPORT, HELP, START, HELP_COMMAND,
		DESIGN, RELMODEL, DBSITE, OUTPUTFILE, SYSTEMTYPESDIR, SETTINGSFILE, DDLCONFIGFILE,
		TYPE, FILENAME, OUTPUTPATH, TITLE, STANDARDTEMPLATE, CUSTOMTEMPLATE, REPORTCONFTEMPLATE, COMPANYNAME;
		@Override
		public String getHelpId() {
			// Only the four command-level symbols keep the inherited help id; every option symbol
			// gets a "MODELER_" prefix in front of it.
			return this == MODELER || this == DDL || this == REPORT || this == HELP ? Id.super.getHelpId() : "MODELER_" + Id.super.getHelpId();
		}
	}

	public String getCommand() {
		return "MODELER";
	}

	/**
	 * Rebuilds the whole option tree on each call, so a help lookup always reflects createType as
	 * it stands now.
	 */
	public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
		// help pages are keyed by modeler, modeler/ddl etc. and built from the command tree
		Type markerType = createType();
		return createHelpPages(ctx, markerType).get(pagePath);
	}

	public String getDescription() {
		return Messages.getString("EXT_DESC");
	}

	/**
	 * Runs before any parsed form is used: a bare "modeler" with no further token prints the
	 * top-level help page and counts as handled, and anything longer goes to the parent's
	 * handling.
	 */
	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		// return true if handled
		
		if (!matches(cmd)) {
			return false;
        }
        String sql = cmd.getSql();
	    ArrayList<String> cmdParts = new ArrayList<>();
	    splitArgs(sql, cmdParts);
	    int len = cmdParts.size();
		// splitArgs never yields an empty token, so fewer than two tokens means nothing followed
		// the command word.
		if(len < 2) {
			writeHelp(ctx, MODELER_HELP_PATH);
			return true;
		} else {
			return super.handleEvent(conn, ctx, cmd);
		}
	}

	/**
	 * The ParsedCommand is ignored; handleModelerCommand re-splits the raw SQL and matches options
	 * itself.
	 */
	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
		// only handle commands starting with modeler
		if (!cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith(MODELER)) {
			return false;
        }
		return handleModelerCommand(ctx, cmd);
	}

	/**
	 * Returns true on every path, including usage errors and generator failures, so the runner
	 * never treats a modeler line as unhandled once it gets here.
	 */
	private boolean handleModelerCommand(ScriptRunnerContext ctx, ISQLCommand cmd) {
		String sql = cmd.getSql();
	    ArrayList<String> cmdParts = new ArrayList<>();
	    splitArgs(sql, cmdParts);
	    int len = cmdParts.size();
	    // Lists the subcommands that are accepted; the second token is lowercased before it is
	    // compared, so "DDL" and "Report" also match.
	    List<String> commands = new ArrayList<String>() {{
	    	add(DDL);
	    	add(REPORT);	    	
	    }};
		if(matches(MODELER, cmdParts.get(0).toLowerCase())) {	//modeler
		    if(len < 2) {
		    	writeHelp(ctx, MODELER_HELP_PATH);
			    return true;
		    }

		    if(!commands.contains(cmdParts.get(1).toLowerCase())){
		    	writeHelp(ctx, MODELER_HELP_PATH);
			    return true;
		    }

		    // Sets a static flag on MetaFileLoader before either generator runs; nothing in this
		    // class resets it afterwards.
		    MetaFileLoader.DMWEB = true;
		    if(cmdParts.get(1).equalsIgnoreCase("ddl")) {	// modeler ddl
		    	// Six tokens is the shortest valid line: "modeler ddl -d x -rm y" carries the two
		    	// required pairs.
		    	if(len < 6) {
		    		writeHelp(ctx, MODELER_DDL_HELP_PATH);
				    return true;
		    	}
		    	String designFileName 		= null;
		    	String relModelName			= null;
		    	String outputFileName		= null;
		    	String systemTypesDir 		= null;
		    	String settingsFileName 	= null;
		    	String ddlConfigFileName 	= null;
		    	String dbSiteName 			= null;
		    	// Reads the tokens after the subcommand as option/value pairs, so i advances twice
		    	// per pass. For "modeler ddl -d a.dmd -rm R", i=2 reads "-d" with "a.dmd", and i=4
		    	// reads "-rm" with "R". If the same option appears twice, the later value wins.
		    	for(int i = 2; i < len; i++) {
		    		
		    		// option
		    		String option = cmdParts.get(i);
		    		// A trailing option with no value runs past the end of the list and is
		    		// reported as an invalid argument naming that option.
		    		++i;
		    		if (i >= len) {
						// invalid input
						ctx.write(MessageFormat.format(
								Messages.getString("INVALID_ARGUMENT"),
								option));
						return true;
					}

		    		// value
		    		String value  = cmdParts.get(i);

		    		// Long and short forms match case-insensitively. Path-like values are unquoted
		    		// and then made absolute, while names such as the relational model and db site
		    		// are only unquoted.
		    		if("-DESIGN".equalsIgnoreCase(option) || "-D".equalsIgnoreCase(option)) {
		    			designFileName = normalizePathArgument(ctx, StringUtilities.removeQuotes(value.trim()));
		    		}  else if("-RELMODEL".equalsIgnoreCase(option) || "-RM".equalsIgnoreCase(option)) {
		    			relModelName = StringUtilities.removeQuotes(value.trim());
		    		} else if("-OUTPUTFILE".equalsIgnoreCase(option) || "-O".equalsIgnoreCase(option)) {
		    			outputFileName = normalizePathArgument(ctx, StringUtilities.removeQuotes(value.trim()));
		    		} else if("-SYSTEMTYPESDIR".equalsIgnoreCase(option) || "-TD".equalsIgnoreCase(option)) {
		    			systemTypesDir = normalizePathArgument(ctx, StringUtilities.removeQuotes(value.trim()));
		    		} else if("-SETTINGSFILE".equalsIgnoreCase(option) || "-S".equalsIgnoreCase(option)) {
		    			settingsFileName = normalizePathArgument(ctx, StringUtilities.removeQuotes(value.trim()));
		    		} else if("-DDLCONFIGFILE".equalsIgnoreCase(option) || "-C".equalsIgnoreCase(option)) {
		    			ddlConfigFileName = normalizePathArgument(ctx, StringUtilities.removeQuotes(value.trim()));
		    		} else if("-DBSITE".equalsIgnoreCase(option) || "-DS".equalsIgnoreCase(option)) {
		    			dbSiteName = StringUtilities.removeQuotes(value.trim());
		    		} else {
		    			// invalid input
						ctx.write(MessageFormat.format(
								Messages.getString("INVALID_ARGUMENT"),
								option));
						return true;
		    		}
		    	}

		    	// Only design and relmodel are required for DDL; the other options can stay null.
		    	if(designFileName == null) {
					ctx.write(MessageFormat.format(
							Messages.getString("INVALID_ARGUMENT"),
							"-DESIGN"));
					return true;
		    	}

		    	if(relModelName == null) {
					ctx.write(MessageFormat.format(
							Messages.getString("INVALID_ARGUMENT"),
							"-RELMODEL"));
					return true;
		    	}

	    		// Every key is put into the map even when its value is null, so the generator sees
	    		// unset options as null entries and not as missing keys.
	    		Map<String, String> arguments = new HashMap<String, String>();
	    		arguments.put("-DESIGN", designFileName);
	    		arguments.put("-RELMODEL", relModelName);
	    		arguments.put("-OUTPUTFILE", outputFileName);
		    	arguments.put("-SYSTEMTYPESDIR", systemTypesDir);
		    	arguments.put("-SETTINGSFILE", settingsFileName);
		    	arguments.put("-DDLCONFIGFILE", ddlConfigFileName);
		    	arguments.put("-DBSITE", dbSiteName);

		    	ModelerDDLGenerator gen;
				try {
					gen = new ModelerDDLGenerator( ctx, arguments );
					gen.generateDDL();
				} catch (Exception e) {
					// A generator failure shows only the exception message inside the generic
					// error text, and the command still counts as handled.
					ctx.write(
							MessageFormat.format(Messages.getString("MODELER_GENERIC_ERROR"),
									e.getMessage()));
				}
	    	} else if(cmdParts.get(1).equalsIgnoreCase("report")) { // modeler report
    			// Ten tokens is the minimum: the subcommand pair plus the four required pairs for
    			// design, type, filename and outputpath.
    			if(len < 10) {
    	    		writeHelp(ctx, MODELER_REPORT_HELP_PATH);
				    return true;
    			}

    			String designFileName 			= null;
    			String reportType				= null;
		    	String reportFileName 			= null;
		    	String outputPath 				= null;
	    		String relModelName				= null;
	    		String reportTitle 				= null;
	    		String standardReportTemplate 	= null;
	    		String customReportTemplate 	= null;
	    		String reportConfTemplate 		= null;
	    		String reportCompanyName 		= null;
		    	String systemTypesDir 			= null;
		    	String settingsFileName 		= null;

		    	// Works like the DDL loop, but "-O" here means the output directory and "-C" means
		    	// the report configuration template, not the DDL output file and config file.
		    	for(int i = 2; i < len; i++) {
		    		// option
		    		String option = cmdParts.get(i);
		    		++i;
		    		if (i >= len) {
						// invalid input
						ctx.write(MessageFormat.format(
								Messages.getString("INVALID_ARGUMENT"),
								option));
						return true;
					}
		    		// value
		    		String value  = cmdParts.get(i);

		    		if("-DESIGN".equalsIgnoreCase(option) || "-D".equalsIgnoreCase(option)) {
		    			designFileName = normalizePathArgument(ctx, StringUtilities.removeQuotes(value.trim()));
		    		} else if("-TYPE".equalsIgnoreCase(option) || "-TP".equalsIgnoreCase(option)) {
		    			reportType = StringUtilities.removeQuotes(value.trim());
		    		} else if("-FILENAME".equalsIgnoreCase(option) || "-F".equalsIgnoreCase(option)) {
		    			// The report file name is only unquoted and not resolved as a path, since
		    			// it is paired with the separate output path.
		    			reportFileName = StringUtilities.removeQuotes(value.trim());
		    		} else if("-OUTPUTPATH".equalsIgnoreCase(option) || "-O".equalsIgnoreCase(option)) {
		    			outputPath = normalizePathArgument(ctx, StringUtilities.removeQuotes(value.trim()));
		    		} else if("-RELMODEL".equalsIgnoreCase(option) || "-RM".equalsIgnoreCase(option)) {
		    			relModelName = StringUtilities.removeQuotes(value.trim());
		    		} else if("-TITLE".equalsIgnoreCase(option) || "-TT".equalsIgnoreCase(option)) {
		    			reportTitle = StringUtilities.removeQuotes(value.trim());
		    		} else if("-STANDARDTEMPLATE".equalsIgnoreCase(option) || "-ST".equalsIgnoreCase(option)) {
		    			standardReportTemplate = StringUtilities.removeQuotes(value.trim());
		    		} else if("-CUSTOMTEMPLATE".equalsIgnoreCase(option) || "-CT".equalsIgnoreCase(option)) {
		    			customReportTemplate = StringUtilities.removeQuotes(value.trim());
		    		} else if("-REPORTCONFTEMPLATE".equalsIgnoreCase(option) || "-C".equalsIgnoreCase(option)) {
		    			// Template values are passed on as given after unquoting and are not
		    			// resolved against the working directory.
		    			reportConfTemplate = StringUtilities.removeQuotes(value.trim());
		    		} else if("-COMPANYNAME".equalsIgnoreCase(option) || "-CN".equalsIgnoreCase(option)) {
		    			reportCompanyName = StringUtilities.removeQuotes(value.trim());
		    		} else if("-SYSTEMTYPESDIR".equalsIgnoreCase(option) || "-TD".equalsIgnoreCase(option)) {
		    			systemTypesDir = normalizePathArgument(ctx, StringUtilities.removeQuotes(value.trim()));
		    		} else if("-SETTINGSFILE".equalsIgnoreCase(option) || "-S".equalsIgnoreCase(option)) {
		    			settingsFileName = normalizePathArgument(ctx, StringUtilities.removeQuotes(value.trim()));
		    		} else {
		    			// invalid input
		    			ctx.write(MessageFormat.format(
								Messages.getString("INVALID_ARGUMENT"),
								option));
			    		return true;
		    		}
		    	}

		    	if(designFileName == null) {
					ctx.write(MessageFormat.format(
							Messages.getString("INVALID_ARGUMENT"),
							"-DESIGN"));
					return true;
		    	}

		    	if(reportType == null) {
					ctx.write(MessageFormat.format(
							Messages.getString("INVALID_ARGUMENT"),
							"-TYPE"));
					return true;
		    	}

		    	if(reportFileName == null) {
					ctx.write(MessageFormat.format(
							Messages.getString("INVALID_ARGUMENT"),
							"-FILENAME"));
					return true;
		    	}
		    	
		    	if(outputPath == null) {
					ctx.write(MessageFormat.format(
							Messages.getString("INVALID_ARGUMENT"),
							"-OUTPUTPATH"));
					return true;
		    	}

		    	// Relmodel is required only for the three table-based report types, compared
		    	// case-insensitively; entity and domain reports can run without it.
		    	if((reportType.equalsIgnoreCase("TablesAndViews") || reportType.equalsIgnoreCase("Tables") || reportType.equalsIgnoreCase("TableViews")) &&
		    			relModelName == null) {
					ctx.write(MessageFormat.format(
							Messages.getString("INVALID_ARGUMENT"),
							"-RELMODEL"));
					return true;
		    	}

	    		// As with DDL, every option is put into the map, and unset ones appear as null
	    		// values.
	    		Map<String, String> arguments = new HashMap<String, String>();
		    	arguments.put("-DESIGN", designFileName);
	    		arguments.put("-TYPE", reportType);
		    	arguments.put("-FILENAME", reportFileName);
		    	arguments.put("-OUTPUTPATH", outputPath);
		    	arguments.put("-RELMODEL", relModelName);
		    	arguments.put("-TITLE", reportTitle);
		    	arguments.put("-STANDARDTEMPLATE", standardReportTemplate);
		    	arguments.put("-CUSTOMTEMPLATE", customReportTemplate);
		    	arguments.put("-REPORTCONFTEMPLATE", reportConfTemplate);
		    	arguments.put("-COMPANYNAME", reportCompanyName);
		    	arguments.put("-SYSTEMTYPESDIR", systemTypesDir);
		    	arguments.put("-SETTINGSFILE", settingsFileName);
		    	
	    		ModelerReportGenerator gen;
				try {
					gen = new ModelerReportGenerator(ctx ,arguments);
					gen.generateReport();
				} catch (Exception e) {
					ctx.write(
							MessageFormat.format(Messages.getString("MODELER_GENERIC_ERROR"),
									e.getMessage()));
				}
	    	} 
		} else {
			// Reached when the first token does not match the command word; the top-level help is
			// shown as the response.
			writeHelp(ctx, MODELER_HELP_PATH);
			return true;
		}
		// Shared exit after either generator path; it is also the result when the subcommand is
		// neither ddl nor report after the whitelist check.
		return true;
	}

	@Override
	public Class<? extends CommandListener> getCommandListener() {
		// Reports the runtime class, so a subclass registers under its own class.
		return this.getClass();
	}

	/**
     * Splits the supplied command line into arguments, keeping quoted text together.
     *  
     * @param commandline the command line to split
     * @param args receives the arguments
     */
    protected boolean splitArgs(String commandline, ArrayList<String> args) {
		// Tokens keep their quote characters, and callers strip them later with removeQuotes. For
		// example, -d "my file.dmd" gives the two tokens -d and "my file.dmd" with the quotes
		// still on it. The method returns true in every case, and an empty line adds nothing.
		int lineLength = commandline.length();
		int terminalIndex = lineLength - 1;

		// The NUL character marks "not inside quotes".
		char nullChar = (char) 0;

		StringBuilder arg = new StringBuilder();
		StringBuilder quoted = new StringBuilder();
		char quoteChar = nullChar;
		char ch;
		// Quoted text is buffered separately and joined to the current token only when the
		// matching quote closes it, so a quote can start in the middle of a token as in a"b c".
		for (int i = 0; i < lineLength; i++) {
            ch = commandline.charAt(i);
                        
            // Inside quotes every character, whitespace included, goes to the quote buffer until
            // the same quote character appears again.
            if (quoteChar != nullChar) { // special case if needs close quotes
	
                quoted.append(ch);
                if (ch == quoteChar) {
                    arg.append(quoted);
                    quoted = new StringBuilder();
                    quoteChar = nullChar;
                }
            } else if (ch == '"' || ch == '\'') { // special case to see if quotes are present
                // Either a double or a single quote opens a quoted run, and only that same
                // character closes it.
                quoted.append(ch);
                quoteChar = ch;
            } else if (Character.isWhitespace(ch)) {
                // space so check if arg exists, if so add to list
                if(arg.length() > 0) {
                    // Whitespace outside quotes ends a token, and runs of whitespace produce no
                    // empty tokens.
                    args.add(arg.toString());
                    arg = new StringBuilder();
                }               
            } else {
                // regular character so append to the current arg
                 arg.append(ch);
            }
            
            // final checks for dangling quotes
            if (i == terminalIndex && quoteChar != nullChar) {
                // The stream ended but the quotes didn't have a terminal match
                arg.append(quoteChar);
                // An unclosed quote keeps its quote character as a literal, and the loop goes back
                // to rescan what followed it as plain text. For "a 'bc", at i=4 the buffer holds
                // 'bc (length 3), so i becomes 2 and the loop's i++ resumes at 'b'. The result is
                // the tokens a and 'bc.
                i = i - (quoted.length() - 1); // rewind the parser back to this point
                quoted = new StringBuilder();
                quoteChar = nullChar;
            }
        }
        // Flushes the last token, since the line need not end with whitespace.
        if(arg.length() > 0) { args.add(arg.toString());}
        return true;
    }

	@Override
	public String getExtensionDescription() {
		return Messages.getString("EXT_DESC");
	}

	@Override
	public String getExtensionName() {
		return NAME;
	}

	@Override
	public String getExtensionVersion() {
		return Messages.getString("SQLclVersion.VERSION");
	}
	
    /**
     * The tree mirrors the flags that handleModelerCommand parses by hand, so an option renamed or
     * added in one place must also change in the other.
     */
    protected Type createType() {
        // Built once here and attached to the ddl subcommand only; report has no db site option.
        final Option<String> dbsites = Factory.option(Symbol.DBSITE).name("dbsite").abbrevs(new String[]{"ds"}).build();
        // Every option below is chained onto its subcommand builder despite the uneven
        // indentation: report's options all hang off the REPORT type before its build().
        return
        	Factory.type(Symbol.MODELER).name(MODELER)
        	.addHelpContainerFor(this)
        		.add(
        				Factory.type(Symbol.DDL).name(DDL)
        				.add(fileOption(Symbol.DESIGN, "design", "d"))
        				.add(       					
        						Factory.option(Symbol.RELMODEL).name("relmodel").abbrevs(new String[]{"rm"})
        						.build())    					
        				.add(dbsites)   					
        				.add(fileOption(Symbol.OUTPUTFILE, "outputfile", "o"))
        				.add(directoryOption(Symbol.SYSTEMTYPESDIR, "systemTypesDir", "td"))
        				.add(fileOption(Symbol.SETTINGSFILE, "settingsFile", "s"))
        				.add(fileOption(Symbol.DDLCONFIGFILE, "ddlConfigFile", "c"))

        				.build()
        		)
        		.add(
        				Factory.type(Symbol.REPORT).name(REPORT)
        				.add(fileOption(Symbol.DESIGN, "design", "d"))
        				.add(
        						Factory.option(Symbol.TYPE).name("type")
        									.abbrevs(new String[]{"tp"})
        									.completer(new ReportTypeCompleter())
        									.build())
        									.add(Factory.option(Symbol.FILENAME).name("filename").abbrevs(new String[]{"f"}).build())
        									.add(directoryOption(Symbol.OUTPUTPATH, "outputpath", "o"))
        									.add(
        											Factory.option(Symbol.RELMODEL).name("relmodel").abbrevs(new String[]{"rm"}).build())
        											.add(Factory.option(Symbol.TITLE).name("title").abbrevs(new String[]{"tt"}).build())
        											.add(Factory.option(Symbol.STANDARDTEMPLATE).name("standardTemplate").abbrevs(new String[]{"st"}).build())
        											.add(Factory.option(Symbol.CUSTOMTEMPLATE).name("customTemplate").abbrevs(new String[]{"ct"}).build())
        											.add(Factory.option(Symbol.REPORTCONFTEMPLATE).name("reportConfTemplate").abbrevs(new String[]{"c"}).build())
        											.add(Factory.option(Symbol.COMPANYNAME).name("companyname").abbrevs(new String[]{"cn"}).build())
        											.add(directoryOption(Symbol.SYSTEMTYPESDIR, "systemTypesDir", "td"))
        											.add(fileOption(Symbol.SETTINGSFILE, "settingsFile", "s"))
        											.build()
        				)
        		.build();
    }

    /**
     * Builds a one-abbreviation option whose completer offers both files and directories.
     */
    private static Option<String> fileOption(final Symbol sym, final String name, final String abbr){
        return Factory.option(sym).name(name).abbrevs(new String[]{abbr}).completer(new ModelerPathCompleter(false)).build();
    }

    /**
     * Same as fileOption, but completion lists only directories, as for output paths and the
     * system types directory.
     */
    private static Option<String> directoryOption(final Symbol sym, final String name, final String abbr){
        return Factory.option(sym).name(name).abbrevs(new String[]{abbr}).completer(new ModelerPathCompleter(true)).build();
    }

	/**
	 * Writes nothing when no help page exists for the path.
	 */
	private void writeHelp(ScriptRunnerContext ctx, String pagePath) {
        Optional<String> maybe = getHelp(ctx, pagePath);
        maybe.ifPresent(ctx::write);
    }

    /**
     * Resolves a user-typed path to an absolute one. Null or empty is returned unchanged, "~" and
     * "~/..." expand against the user's home, and other relative paths resolve against the script
     * context's working directory. For example, with working directory /work, "out/ddl.sql"
     * becomes /work/out/ddl.sql.
     */
    static String normalizePathArgument(ScriptRunnerContext ctx, String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // Done first so that the "~" + separator test below also catches "~/x" typed on Windows.
        String normalizedValue = OS_IS_WINDOWS ? value.replace('/', File.separatorChar) : value;
        // Only a bare "~" or "~" followed by a separator is expanded; a value like "~bob" is
        // treated as an ordinary relative name.
        if (normalizedValue.equals("~")) {
            return System.getProperty("user.home");
        }
        // substring(1) keeps the leading separator, so "~/d.dmd" becomes the home path plus
        // "/d.dmd".
        if (normalizedValue.startsWith("~" + File.separator)) {
            return System.getProperty("user.home") + normalizedValue.substring(1);
        }
        // Already-absolute paths are returned without going through File, so no further
        // canonicalization happens.
        File file = new File(normalizedValue);
        if (!file.isAbsolute()) {
            return new File(FileUtils.getCWD(ctx), normalizedValue).getAbsolutePath();
        }
        return normalizedValue;
    }

    /**
     * Completes the -type value from a fixed list, matching the prefix without regard to case.
     */
    private static final class ReportTypeCompleter implements SemanticCompleter {
        /**
         * The three table names here are the types that handleModelerCommand requires relmodel
         * for.
         */
        private static final List<String> REPORT_TYPES = Arrays.asList(
                "Tables",
                "TableViews",
                "TablesAndViews",
                "Entities",
                "EntityViews",
                "EntitiesAndViews",
                "Domains");

        @Override
        public List<CompletionItem> complete(String prefix,
                                             ScriptRunnerContext ctx,
                                             Map<String, Object> transformedOptionsMap) {
            List<CompletionItem> completions = new LinkedList<>();
            for (String reportType : REPORT_TYPES) {
                // A null or empty prefix offers all seven types; "ta" offers Tables, TableViews
                // and TablesAndViews.
                if (prefix == null || prefix.isEmpty()
                        || reportType.toLowerCase().startsWith(prefix.toLowerCase())) {
                    completions.add(new CompletionItem(reportType, CompletionItem.Type.STRING));
                }
            }
            return completions;
        }
    }

    /**
     * Completes file and directory paths by listing the directory the typed text points into and
     * keeping the entries whose absolute path starts with the resolved text.
     */
    private static final class ModelerPathCompleter implements SemanticCompleter {
        /**
         * When true, plain files are skipped and only directories are offered.
         */
        private final boolean directoriesOnly;

        private ModelerPathCompleter(boolean directoriesOnly) {
            this.directoriesOnly = directoriesOnly;
        }

        @Override
        public List<CompletionItem> complete(String prefix,
                                             ScriptRunnerContext ctx,
                                             Map<String, Object> transformedOptionsMap) {
            // A null prefix yields no suggestions, while an empty prefix lists the working
            // directory.
            List<CompletionItem> completions = new LinkedList<>();
            if (prefix == null) {
                return completions;
            }

            // The typed text is kept for display, and translated holds the absolute form that is
            // used to find and filter entries.
            String displayPrefix = OS_IS_WINDOWS ? prefix.replace('/', File.separatorChar) : prefix;
            String translated = displayPrefix;
            // The position of the last separator in what the user typed decides how much of it is
            // put back in front of each suggested name.
            int index = displayPrefix.lastIndexOf(File.separator);
            File homeDir = new File(System.getProperty("user.home"));
            File userDir = new File(FileUtils.getCWD(ctx));

            // "~/..." maps to the home directory, while "~" with no separator maps to the parent
            // of the home directory, and anything else not absolute is appended to the working
            // directory.
            if (translated.startsWith("~" + File.separator)) {
                translated = homeDir.getPath() + translated.substring(1);
            } else if (translated.startsWith("~")) {
                translated = homeDir.getParentFile().getAbsolutePath();
            } else if (!new File(translated).isAbsolute()) {
                // An empty prefix becomes the working directory plus a trailing separator, so the
                // next step lists that directory itself.
                translated = userDir.getAbsolutePath() + File.separator + translated;
            }

            // Text ending in a separator names the directory to list; otherwise its parent is
            // listed and the last part acts as a name filter.
            File dir = translated.endsWith(File.separator)
                    ? new File(translated)
                    : new File(translated).getParentFile();
            File[] files = dir == null ? null : dir.listFiles();
            // listFiles returns null when the directory does not exist
            if (files == null) {
                files = new File[0];
            }

            for (File file : files) {
                if (directoriesOnly && !file.isDirectory()) {
                    continue;
                }
                // The match is a plain case-sensitive string prefix on absolute paths. With
                // working directory /work, "out/d" becomes /work/out/d, so /work/out/ddl.sql is
                // kept.
                if (!file.getAbsolutePath().startsWith(translated)) {
                    continue;
                }
                String name = file.getName();
                // Puts back the typed directory part, so the /work/out/ddl.sql example is offered
                // as out/ddl.sql rather than as an absolute path.
                if (index >= 0) {
                    name = displayPrefix.substring(0, index) + File.separator + name;
                }
                // Directories get a trailing separator, so taking one and pressing tab again lists
                // its contents.
                completions.add(new CompletionItem(file.isDirectory() ? name + File.separator : name,
                        CompletionItem.Type.FILE));
            }
            return completions;
        }
    }
	
}
