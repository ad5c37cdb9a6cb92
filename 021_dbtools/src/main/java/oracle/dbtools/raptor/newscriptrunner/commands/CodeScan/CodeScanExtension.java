/*
 * Runs the CODESCAN command. handleEvent reads the parsed options and builds rule exclusions from
 * the IGNORE list or from a JSON settings file. If rules were requested it prints them; otherwise
 * it lists files under the path up to the allowed depth, runs each registered scanner over the
 * files it supports and merges their findings per file. It then drops ignored and duplicate
 * findings and renders a plain, JSON or Markdown report, which is written to a file or to the
 * context. The static helpers carry the option parsing and formatting; CodeScan.total is shared
 * static state reset on each run.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.CodeScan;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.dbtools.app.BestPractice;
import oracle.dbtools.app.CodeScan;
import oracle.dbtools.app.CodeScanIgnore;
import oracle.dbtools.app.Issue;
import oracle.dbtools.app.PsrChecks;
import oracle.dbtools.app.ScopedIssue;
import oracle.dbtools.codescan.CodescanMessages;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.util.Service;

public class CodeScanExtension extends ParsedCommandListener implements SQLCLService  {

	/**
	 * Used only when writing to the context throws.
	 */
	private final Logger logger = Logger.getLogger(this.getClass().getName());

	@Override
	protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
		final Id command = parsedCommand.getType().getId();

		// Any other command returns false, leaving the event unhandled by this listener.
		if (command == Commands.CODESCAN) {
			final List<CodeScan> scanners = registeredScanners();
			Set<String> ruleExclusions = new HashSet<>();
			List<CodeScanIgnore> ignoredFindings = Collections.emptyList();
			final StringBuilder ret;
			final boolean isJson;
			final boolean isMarkdown;
			String pathDir = (String) parsedCommand.getOptionValue(CodeScanOption.Options.PATH);
			String format = (String) parsedCommand.getOptionValue(CodeScanOption.Options.FORMAT);
			String output = (String) parsedCommand.getOptionValue(CodeScanOption.Options.OUTPUT);
			String ignoreNo = (String) parsedCommand.getOptionValue(CodeScanOption.Options.IGNORE);
			String settingsFile = (String) parsedCommand.getOptionValue(CodeScanOption.Options.SETTINGS);
			Integer requestedDepth = (Integer) parsedCommand.getOptionValue(CodeScanOption.Options.DEPTH);
			Boolean AllRules = (Boolean) parsedCommand.getOptionValue(CodeScanOption.Options.LIST_RULES);
                        
			// The value is split on spaces; each token loses one leading and one trailing double
			// quote and everything from its first colon on, so the tokens "ABC:2" and DEF give the
			// exclusions ABC and DEF.
			if (ignoreNo != null) {
				StringTokenizer st1 = new StringTokenizer(ignoreNo," ");
				while (st1.hasMoreTokens()) {
					String ignoreRule = st1.nextToken();
					if (ignoreRule.startsWith("\""))
						ignoreRule = ignoreRule.substring(1);
					if (ignoreRule.endsWith("\""))
						ignoreRule = ignoreRule.substring(0, ignoreRule.length()-1);
					// if present, drop the subrule specification
					int ic = ignoreRule.indexOf(':');
					// A colon at index 0 is not taken as a subrule separator, so a token like ":x"
					// is kept whole.
					if (0 < ic)
						ignoreRule = ignoreRule.substring(0, ic);
                                        ruleExclusions.add(ignoreRule);
				}
			}
			
			// Without PATH, the scan starts at the _PWD variable held in the context map.
			if (pathDir==null) {
				pathDir=ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._PWD.toString());
			}

			// offense settings
			if (settingsFile != null) {
				// The settings name is resolved against the scanned directory before it is read.
				settingsFile = settingsPath(pathDir, settingsFile);
				try {
					Map<String, Object> map = readSettingsFile(settingsFile);
					if (!map.containsKey("ignore")) {
						log_error(ctx, "Missing attribute \"ignore\"\n");
						return true;
					}
					ignoredFindings = CodeScanIgnore.fromSettings(map);
					// The settings file replaces any exclusions built from IGNORE instead of
					// adding to them.
					ruleExclusions = CodeScanIgnore.globalRuleExclusions(ignoredFindings);
				} catch (IllegalArgumentException e) {
					log_error(ctx, e.getMessage()+"\n");
					return true;
                } catch (SettingsParseException e) {
                    log_error(ctx, e.getMessage() + "\n");
                    return true;
                } catch (AssertionError e) {
					log_error(ctx, e.getMessage()+"\n");
				} catch (java.io.IOException e) {
					log_error(ctx, "File "+settingsFile+" not found \n");
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Listing rules ends the command before any scan runs, even if settings or IGNORE were
			// also given.
			if (AllRules != null) {
				Map<String,String> all;
				try {
					all = CodeScan.listRules();
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
				for (String name : all.values())
					ctx.writeln(name.replaceAll("^\"|\"$", ""));
				return true;
			}

			// "json" is matched case-insensitively, and "markdown" or "md" is matched after
			// trimming; any other value, or none, gives the plain-text report.
			isJson = format != null && "json".equals(format.toLowerCase(Locale.ROOT));
			isMarkdown = format != null && isMarkdownFormat(format);
			// The later empty-report checks compare the buffer length with these format-specific
			// prefixes, so both places must use the same text.
			ret = new StringBuilder(isJson ? "[\n" : isMarkdown ? "# CodeScan report\n\n" : "");

			// The runner is handed to every scanner's reportFiles.
			final ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");
			final int depth;
			try {
				// A negative DEPTH ends the command with the error message before any file is
				// listed.
				depth = traversalDepth(requestedDepth);
			} catch (IllegalArgumentException e) {
				log_error(ctx, e.getMessage() + "\n");
				return true;
			}
			try {
			    // A TreeMap keeps the files sorted by path, which fixes the order of the report
			    // sections.
			    Map<String, Collection<Issue>> issues = new TreeMap<>();
			    CodeScan.total = 0;
			    // Files are listed once, using the union of all scanners' extensions; each scanner
			    // then keeps only the files it supports.
			    List<String> files = CodeScan.listFiles(pathDir, scannedExtensions(scanners), null, depth);
                            for (CodeScan scanner : scanners) {
                                // Every scanner is given the same exclusion set.
                                scanner.ruleExclusions = ruleExclusions;
				List<String> scannerFiles = files.stream().filter(scanner::supports).collect(Collectors.toList());
				mergeIssues(issues, scanner.reportFiles(scannerFiles, sqlcl));
			    }
		        int total = 0;
                for (String file : issues.keySet()) {
		      	    Collection<Issue> report = CodeScanIgnore.filter(file, issues.get(file), ignoredFindings);
		      	    // Duplicate findings are collapsed only for console output; when OUTPUT is
		      	    // given, all findings are kept.
		      	    if (output == null) report = Issue.filterUnique(report);
		      	    total += report.size();
		      	    appendReport(ret, isJson, isMarkdown, file, report);
		      	}
		      	// The file count includes files whose findings were all filtered out, even though
		      	// no section is printed for them.
		      	log_info(ctx, issues.keySet().size()+" files, "+total+" total distinct warnings\n");
		      } catch (NullPointerException e) {
			    log_error(ctx, "Directory "+pathDir+" does not exist\n");
	              } catch (Exception e) {
			    log_error(ctx, e.getMessage());
			    return true;
		      }
			  if (isJson) {
				// Every file block ends in "},\n"; deleting the character at length-2 removes the
				// last comma, so "...]},\n" becomes "...]}\n]\n". A buffer holding only "[\n"
				// means no file had findings, and nothing is printed.
				if (ret.length() <= "[\n".length())
					ret.setLength(0); // nothing logged
				else {
					ret.deleteCharAt(ret.length()-2);
					ret.append("]\n");
				}
			  }
			  // A Markdown report with no file sections gets an explicit no-warnings line.
			  if (isMarkdown && ret.length()==("# CodeScan report\n\n").length())
					ret.append("No warnings found.\n");
			if (output != null) {
			    try {
					// FileWriter replaces any existing file of that name; a failed write is
					// reported through log_error.
					BufferedWriter writer = new BufferedWriter(new FileWriter(output));
				  writer.write(ret.toString());
				  writer.close();
			    } catch (Exception e) {
					log_error(ctx , e.getMessage());
			    }
			} else {
				log_info(ctx, ret.toString());
			}
			return true;
		}
		return false;
	}




    /**
     * Writes to the context and falls back to a SEVERE log entry if that write throws.
     */
    private void log_error(ScriptRunnerContext ctx, String msg) {
        // if no errorlogger in sqlplus just use log
        try {
			ctx.write(msg);
    	} catch (Throwable t) {
   			logger.log(Level.SEVERE,msg);
   		}
    }
    
    /** The scans run by CODESCAN, in fixed, reproducible order. */
    static List<CodeScan> registeredScanners() {
        List<CodeScan> scanners = new ArrayList<>();
        scanners.add(BestPractice.getInstance());
        scanners.add(PsrChecks.getInstance());
        scanners.addAll(CodeScan.apexSecurityScanners());
        // Each call builds a fresh list; List.copyOf makes it unmodifiable and throws if any
        // scanner is null.
        return List.copyOf(scanners);
    }

    /** The file extensions whose files some registered scanner examines. */
    
    static String[] scannedExtensions(List<CodeScan> scanners) {
        // The TreeSet removes extensions that several scanners share and sorts the rest.
        Set<String> extensions = new TreeSet<>();
        for (CodeScan scanner : scanners)
            extensions.addAll(scanner.fileExtensions());
        return extensions.toArray(new String[0]);
    }

    /** Merges one scanner's per-file issues into the accumulated map, collecting each file's
    issues in a sorted set. */
    
    static void mergeIssues(Map<String, Collection<Issue>> sink, Map<String, Collection<Issue>> add) {
        for (String file : add.keySet()) {
			Collection<Issue> issues = sink.get(file);
			if (issues == null) {
				// Because a TreeSet is used, issues that Issue's ordering treats as equal, even
				// from different scanners, are kept only once.
				issues = new TreeSet<Issue>();
				sink.put(file, issues);
			}
			issues.addAll(add.get(file));
		}
	}

    /** The directory traversal depth: an absent DEPTH option means unlimited traversal, a
    non-negative integer limits the recursion depth, and a negative value aborts the run. */
    
    static int traversalDepth(Integer requestedDepth) {
        if (requestedDepth == null)
            return Integer.MAX_VALUE;
        if (requestedDepth < 0)
            throw new IllegalArgumentException("Depth must be a non-negative integer");
        return requestedDepth;
    }

    /** The path the offense settings file should be read from: a relative file name is taken
    relative to the scanned directory (or the directory of the scanned file), while an absolute
    path is used as given. A leading and a trailing double quote on the name are dropped. */
    
    static String settingsPath(String pathDir, String settingsFile) {
        String path = settingsFile;
        if (path.startsWith("\""))
            path = path.substring(1);
        if (path.endsWith("\""))
            path = path.substring(0, path.length() - 1);
        if (pathDir == null)
            return path;
        Path scanPath = Path.of(pathDir);
        // When a single file is scanned, the settings are looked up beside it.
        if (Files.isRegularFile(scanPath))
            scanPath = scanPath.getParent();
        // The parent is null for a bare file name such as "a.sql"; the settings name is then used
        // as given. For example, pathDir "/src" with "\"rules.json\"" gives "/src/rules.json".
        if (scanPath == null)
            return path;
        return scanPath.resolve(path).toString();
    }

    /** Reads the offense settings file and parses it as a JSON object. */
    static Map<String, Object> readSettingsFile(String settingsFile) throws IOException {
        String settings = Service.readFile(settingsFile);
        try {
            return JSON.std.mapFrom(settings);
        } catch (IOException e) {
            // Only parse failures are wrapped; read failures from Service.readFile propagate as
            // plain IOException.
            throw new SettingsParseException(settingsFile, e);
        }
    }

    /** The offense settings file could not be parsed as a JSON object. */
    static final class SettingsParseException extends IOException {
        SettingsParseException(String settingsFile, IOException cause) {
            super("Invalid JSON in " + settingsFile + ": " + cause.getMessage(), cause);
        }
    }

    /** Appends one file's issues to the report in the requested format: a header with the file
    name and the warning count, then the issues. */
    
    static void appendReport(StringBuilder ret, boolean isJson, boolean isMarkdown, String toDisplay, Collection<Issue> toLog) {
		// An empty collection appends nothing, not even the file header.
		if (toLog.isEmpty())
			return;
		if (isJson)
			ret.append("{\"file\": \"").append(toDisplay.replace("\\", "\\\\").replace("\"", "\\\"")).append("\", \"issues\": [\n");
		else if (isMarkdown) {
			ret.append("#### ").append(markdownText(toDisplay)).append("\n\n");
			ret.append(toLog.size()).append(" distinct warning");
			if (toLog.size()!=1)
				ret.append('s');
			ret.append("\n\n");
		} else {
			ret.append("***** ").append(toDisplay).append("\n");
        	ret.append("*** ").append(toLog.size()).append(" distinct warnings\n");
		}
		for (Issue event : toLog) {
			if (isJson)
				ret.append("     ").append(event.toJson().replace("\n", "\n     ")).append(",\n");
			else if (isMarkdown) {
				ret.append("- **").append(markdownText(event.ruleNo)).append("** (line ").append(event.line + 1)
						.append(", column ").append(event.col + 1).append(')');
				if (event instanceof ScopedIssue) {
						String scope = ((ScopedIssue) event).scopeText();
						if (!scope.isEmpty())
								ret.append(" — ").append(markdownText(scope));
				}
				if (event.msg!=null)
					ret.append(": ").append(markdownText(event.msg));
				ret.append('\n');
			} else
				ret.append(event).append("\n");
        }
		if (isJson) {
			ret.deleteCharAt(ret.length()-2);   // remove ","
        	// The comma after this block is removed later by handleEvent, once it is known to be
        	// the last file.
        	ret.append("]},\n");
		} else if (isMarkdown)
			ret.append('\n');
	}

    private static boolean isMarkdownFormat(String format) {
		String normalized = format.trim().toLowerCase(Locale.ROOT);
		return "markdown".equals(normalized) || "md".equals(normalized);
	}

    private static String markdownText(String value) {
		// Backslashes are escaped first, so the backslashes added by the later replacements are
		// not doubled.
		return value.replace("\\", "\\\\")
					.replace("`", "\\`")
					.replace("*", "\\*")
					.replace("_", "\\_")
					.replace("[", "\\[")
					.replace("]", "\\]");
	}

	
	/**
	 * Same fallback as log_error, but the log entry is at INFO level.
	 */
	private void log_info(ScriptRunnerContext ctx, String msg) {
        // if no errorlogger in sqlplus just use log
        try {
			ctx.write(msg);
    	} catch (Throwable t) {
   			logger.log(Level.INFO,msg);
    	}
    }

	@Override
	protected Type createType() {
		// The command's grammar comes from CodeScanType.
		return CodeScanType.commandType();
	}

	@Override
	public Class<? extends CommandListener> getCommandListener() {
		return (Class<? extends CommandListener>) this.getClass();
	}

	@Override
	public String getExtensionDescription() {
            return CodescanMessages.format("CODESCAN_CMD_DESC");
	}


	@Override
	public String getExtensionName() {
            return CodescanMessages.format("CODESCAN_CMD_NAME");
	}

	@Override
	public String getExtensionVersion() {
            return CodescanMessages.format("CODESCAN_VERSION");
	}

	@Override
	public String getDescription() {
            return CodescanMessages.format("CODESCAN_CMD_DESC");

	}


}
