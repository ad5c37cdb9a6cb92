/*
 * Static helpers for the project commands, built around a ScriptRunnerContext: output with a level
 * prefix or gated by a verbose flag, finding a database connection from the session or the stored
 * sqlcl.connectionName setting, cleaning names, debug dumps of arguments, bordered text tables,
 * checking schema names against all_users, and building schema substitution text. getConnection
 * falls back to connect, which runs a parsed "connect -name" command and then reads the context's
 * current connection back. printTable and its helpers fetch the context from ProjectConfig instead
 * of taking it as a parameter, so a current context must exist before printing. The stage format
 * from StageHelpers picks the marker style for both getSubstitutedSchema and
 * getDefaultPropertiesFileContent, so the two stay consistent for one stage.
 */
package oracle.dbtools.extension.project.core.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.core.connections.util.ConnectionsSupport;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectConnectionException;
import oracle.dbtools.extension.project.core.exceptions.ProjectExistsException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.raptor.liquibase.core.CommandGenerator;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.util.Logger;

public class ProjectUtils {

	/**
	 * Writes only when verbose is true. The flush pushes the line out at once, and if writing or
	 * flushing throws, the message goes to standard output instead so it is not lost.
	 */
	static void writeln(ScriptRunnerContext ctx, String msg, boolean verbose) {
		if (verbose) {
			try {
				ctx.writeln(msg);
				ctx.getOutputStream().getMainStream().flush();
			} catch (Exception e) {
				System.out.println(msg);
			}
		}
	}

	/**
	 * Case-insensitive membership test: null entries in the list never match, and the first match
	 * ends the scan.
	 */
	public static boolean ignoreCaseContains(List<String> theList, String searchStr) {
		for (String s : theList) {
			if (searchStr.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects each entry that contains searchStr as a case-sensitive substring and maps it to its
	 * value in the user config map, which is null when the key is absent. For example, "stage"
	 * picks "stage.substituteSchemas". The LinkedHashMap keeps list order, and a repeated entry is
	 * stored once.
	 */
	public static LinkedHashMap<String, Object> getMatchingSettings(List<String> theList, String searchStr) {
		LinkedHashMap<String, Object> matchingSettings =new LinkedHashMap<>();
		for (String s : theList) {
			if (s.contains(searchStr)) {
				matchingSettings.put(s, ProjectSettings.getUserConfigMap().get(s));
			}
		}
		return matchingSettings;
	}
	/**
	 * These four helpers differ only in the level prefix, and they write whatever the verbose
	 * setting is.
	 */
	public static void writeInfo(ScriptRunnerContext ctx, String msg) {
		ctx.writeln("INFO: " + msg);
	}

	public static void writeError(ScriptRunnerContext ctx, String msg) {
		ctx.writeln("ERROR: " + msg);
	}

	public static void writeWarn(ScriptRunnerContext ctx, String msg) {
		ctx.writeln("WARN: " + msg);
	}

	public static void writeDebug(ScriptRunnerContext ctx, String msg) {
		ctx.writeln("DEBUG: " + msg);
	}


	/**
	 * <p>
	 * Connect to the database using the given named connection
	 * </p>
	 * 
	 * @param ctx
	 * @param connName
	 * @return the current connection after connecting
	 * @throws IOException
	 * @throws ProjectConnectionException
	 */
	private static Connection connect(ScriptRunnerContext ctx, String connName) throws IOException, ProjectConnectionException {
		// Builds the connect command as script text so the normal parser produces the ISQLCommand
		// that ConnectCommand expects. The name is appended exactly as given.
		try (Reader reader = new StringReader("connect -name " + connName)) {
			ScriptParser parser = new ScriptParser(reader);
			// parse the command
		  ISQLCommand sqlCommand;
			// Only the first parsed statement runs. The result is whatever the context holds after
			// the command, which can still be null, so callers check it. If the parser yields
			// nothing, control falls through to the NO_CONNECTION exception.
			if ((sqlCommand = parser.next()) != null) {
				new ConnectCommand().handleEvent(ctx.getCurrentConnection(), ctx, sqlCommand);
				return ctx.getCurrentConnection();
			}
		}
		throw new ProjectConnectionException(ProjectMessages.getString("NO_CONNECTION"));
	}

	/**
	 * <p>
	 * get the current connection if is exists and open otherwise check current user setting for connection name
	 * </p>
	 * 
	 * @param ctx
	 * @return
	 */
	public static Connection getConnection(ScriptRunnerContext ctx) {
		// Delegates with verbose on, so the informational connection messages are printed.
		return getConnection(ctx, true);
	}

	/**
	 * <p>
	 * get the current connection if is exists and open otherwise check current user setting for connection name
	 * </p>
	 * 
	 * @param ctx
	 * @return
	 */
	public static Connection getConnection(ScriptRunnerContext ctx, boolean verbose) {
		// A closed connection is treated like no connection. An exception from isClosed is ignored
		// and leaves the connection as it was.
		Connection activeConnection = ctx.getCurrentConnection();
		try {
			if ((activeConnection != null) && (activeConnection.isClosed()))
				activeConnection = null;
		} catch (Exception e) {
		}
		if (activeConnection == null) {
			// no connection on ctx
			String connectionIsNull = "ctx.getCurrentConnection()==null";
			// With no open connection, the stored sqlcl.connectionName setting is tried. A null or
			// empty setting goes straight to the NO_CONNECTION check below.
			String connectionName = ProjectSettings.getSettingAsString("sqlcl.connectionName");
			if ((connectionName != null) && (!connectionName.isEmpty())) {
				try {
					writeln(ctx, MessageFormat.format(ProjectMessages.getString("STORED_CONNECTION"), connectionName), verbose);
					activeConnection = connect(ctx, connectionName);
					// connect can return without throwing yet leave the context without a
					// connection. This marker exception routes that case into the failure branch,
					// and the marker text is compared there so only real errors print their own
					// message.
					if (ctx.getCurrentConnection() == null) {
						throw new Exception(connectionIsNull);
					}
				} catch (Exception e) {
					// Failure messages are written even when verbose is false.
					writeln(ctx, MessageFormat.format(ProjectMessages.getString("STORED_CONNECTION_FAILED"), connectionName), true);
					if (!connectionIsNull.equals(e.getMessage())) {
						writeln(ctx, e.getLocalizedMessage(), true);
					}
					restoreConnection(ctx, activeConnection);
					return activeConnection;
				}
			}
			// Reached when no name was stored or when connect succeeded; only the first case still
			// lacks a current connection and reports NO_CONNECTION.
			if (ctx.getCurrentConnection() == null) {
				writeln(ctx, ProjectMessages.getString("NO_CONNECTION"), true);
				restoreConnection(ctx, activeConnection);
				return activeConnection;
			}
		} else {
			// connection ok
			String url = "";
			String user = "";
			try {
				url = activeConnection.getMetaData().getURL();
				user = activeConnection.getSchema();
			} catch (SQLException ignored) {
				final int i = 0;
			}
			// The displayed text drops the thin-driver prefix and appends the schema. For example,
			// jdbc:oracle:thin:@host:1521/svc with schema HR shows "host:1521/svc HR". If the
			// metadata calls fail, the missing pieces stay empty.
			String prefix = "jdbc:oracle:thin:@";
			if (url.startsWith(prefix))
				url = url.substring(prefix.length());
			url = url + " " + user;
			writeln(ctx, MessageFormat.format(ProjectMessages.getString("CURRENT_CONNECTION"), url), verbose);
		}
		return activeConnection;
	}

	private static void restoreConnection(ScriptRunnerContext ctx, Connection old) {
	}

	/**
	 * <p>
	 * Remove illegal character
	 * </p>
	 * 
	 * @param name
	 * @param singleSpaces
	 *          - check for spaces
	 * @param replaceWhitespace
	 *          - replaces spaces
	 * @return
	 */
	public static String removeIllegalCharacters(String name, boolean singleSpaces, boolean replaceWhitespace) {
		// Null or empty input gives null, not an empty string. A name made only of removed
		// characters comes back as an empty string.
		if ((name == null) || (name.isEmpty()))
			return null;
		String safe = name.trim();
		// Inside the character class the '|' separators are literal, so the pipe is removed along
		// with / \ * : " ' < > { } ? % and @. Example with both flags on: " my:proj  name " trims
		// to "my:proj  name", loses the colon, collapses to "myproj name" and ends as
		// "myproj_name".
		safe = safe.replaceAll("[\\/|\\\\|\\*|\\:|\\||\"|'|\\<|\\>|\\{|\\}|\\?|\\%|@]", "");
		// Only runs of plain spaces are collapsed; tabs and other whitespace stay unless
		// replaceWhitespace is set.
		if (singleSpaces)
			safe = safe.replaceAll(" {2,}", " ");
		if (replaceWhitespace)
			safe = safe.replaceAll("\\s+", "_");
		return safe.trim();
	}

	/**
	 * <p>
	 * Get the current project root folder
	 * </p>
	 * 
	 * @return
	 * @throws ProjectExistsException
	 */
	public static Path getProjectRootFolder() throws ProjectExistsException {
		// A null root means the working directory is not inside a project. That is reported as
		// ProjectExistsException with the NOT_PROJECT_ERR message.
		Path root = ProjectConfig.getCurrentWorkingProjectRoot();

		if (root == null) {
			throw new ProjectExistsException(ProjectMessages.getString("NOT_PROJECT_ERR"));
		}
		return root;
	}

	/**
	 * <p>
	 * Display the actual settings for the given command
	 * </p>
	 * 
	 * @param _ctx
	 * @param _sqlclCommand
	 */
	public static void displayArgs(ScriptRunnerContext _ctx, ParsedCommand _sqlclCommand) {
		// Output appears only when the DEBUG flag is set on the parsed command.
		if (!_sqlclCommand.isFlagSet(ProjectOptions.Options.DEBUG)) {
			return;
		}
		try {
			final List<Option<?>> options = _sqlclCommand.getType().getOptions();
			if (options.isEmpty())
				return;
			_ctx.writeln("");
			_ctx.write("-----  DISPLAY ARGUMENTS  -----" + System.lineSeparator() + System.lineSeparator());
			for (final Option<?> option : options) {
				// Unset options and options the command does not accept both print as the text
				// null.
				Object val = getOptionValue(option.getId(), _sqlclCommand);
				if (val == null)
					val = "null";
				String req = (option.isRequired()) ? "REQUIRED  " : "";
				// Labels are padded so values start 15 characters after the two-space indent,
				// counting the REQUIRED prefix. For example, a non-required 4-character name gets
				// 11 spaces. Longer labels get no padding, since pad never goes below zero.
				_ctx.write("  " + req + option.getName() + ":" + pad(15 - (option.getName().length() + req.length())) + val + System.lineSeparator());
			}
			_ctx.write(System.lineSeparator() + "-----  END ARGUMENTS -----" + System.lineSeparator() + System.lineSeparator());
		} catch (RuntimeException e) {
			// A runtime failure while listing options is only logged as a warning, so the debug
			// dump never stops the command.
			Logger.warn(CommandGenerator.class, e);
		}
	}

	/**
	 * <p>
	 * Get the value of an Id, or null if it is not set or not valid for the command
	 * </p>
	 * 
	 * @param <T>
	 * @param optionId
	 * @param _sqlclCommand
	 * @return
	 */
	private static <T> T getOptionValue(Id optionId, ParsedCommand _sqlclCommand) {

		// An Id the command does not define raises IllegalArgumentException, which becomes null.
		// The cast is unchecked, so a wrong T fails only where the caller uses the value.
		try {
			if (null == _sqlclCommand.getOptionValue(optionId)) {
				return null;
			} else {
				return (T) _sqlclCommand.getOptionValue(optionId);
			}
		} catch (IllegalArgumentException e) {
			// ignore
		}
		return null;
	}
	
	/**
	 * <p>
	 * Pad spaces
	 * </p>
	 * 
	 * @param howMany
	 * @return
	 */
	private static String pad(int howMany) {
		return " ".repeat(Math.max(0, howMany));
	}

	// ----------------------------------------------------------------------------------------------------
	// Generic table formatter for 2D String List
	// ----------------------------------------------------------------------------------------------------
	public static void printTable(List<List<String>> table) {
		// Nothing is printed for a missing table or an empty first row. The first row is the
		// header and fixes the column count.
		if (table == null || table.isEmpty() || table.get(0) == null || table.get(0).isEmpty()) {
			return;
		}
		ScriptRunnerContext context = ProjectConfig.getCurrentContext();
		int terminalWidth = context.getSQLPlusConsoleReader().getWidth();
		int columns = table.get(0).size();
		// Subtracts border and padding characters from the terminal width and shares the rest
		// among columns, e.g. width 80 with 3 columns gives (80-5-6)/3 = 23; a very narrow
		// terminal is held to a width of at least one.
		int maxColumnWidth = Math.max(1, (terminalWidth - (columns + 2) - (columns * 2)) / columns);
		List<Integer> maxWidths = longestValPerCol(table);
		// Each column takes its capped width plus three for the " | " before it, and both
		// separators are built from this total so they line up with rows. For example, widths 5
		// and 8 give 19; the separator is " +", 18 dashes and "+", which is 21 characters, the
		// same as " | " + 5 + " | " + 8 + " |".
		int wholeWidth = maxWidths.stream().mapToInt(width -> Math.min(width, maxColumnWidth) + 3).sum();


		String headerSeparator = " +" + "=".repeat(wholeWidth-1) + "+";
		String rowSeparator = " +" + "-".repeat(wholeWidth-1) + "+";

		context.writeln(headerSeparator);
		for (int rowIndex = 0; rowIndex < table.size(); rowIndex++) {
			List<String> row = table.get(rowIndex);
			printRow(row, maxWidths, maxColumnWidth);
			// A line of '=' follows the header row, and a line of '-' follows every other row.
			if (rowIndex == 0) {
				context.writeln(headerSeparator);
			} else {
				context.writeln(rowSeparator);
			}
		}
	}
	/**
	 * Each cell is wrapped first so the tallest cell decides how many physical lines the row
	 * takes. Shorter cells are filled with blanks on the extra lines.
	 */
	private static void printRow(List<String> row, List<Integer> maxWidths, int maxColumnWidth) {
		int maxLines = 1;
		List<List<String>> splitRows = new ArrayList<>();
		for (int i = 0; i < row.size(); i++) {
			String col = row.get(i);
			// Wraps at the smaller of the column's longest value and the shared cap, the same
			// width used for padding, so wrapped pieces never overrun their column.
			List<String> splitCol = splitCell(col, Math.min(maxWidths.get(i), maxColumnWidth));
			maxLines = Math.max(maxLines, splitCol.size());
			splitRows.add(splitCol);
		}
		for (int line = 0; line < maxLines; line++) {
			final ScriptRunnerContext context = ProjectConfig.getCurrentContext();
			for (int i = 0; i < row.size(); i++) {
				List<String> splitCol = splitRows.get(i);
				String cellLine = (line < splitCol.size()) ? splitCol.get(line) : "";
				context.write(" | " + padRight(cellLine, Math.min(maxWidths.get(i), maxColumnWidth)));
			}
			context.writeln(" |");
		}
	}
	// Splits a cell into multiple lines based on the maximum column width
	private static List<String> splitCell(String cell, int width) {
		if (cell == null) {
			cell = "";
		}
		List<String> lines = new ArrayList<>();
		// One trailing newline is dropped so it adds no empty line, then the text is split on
		// every kind of line break. Each piece is cut into chunks of width; for example, width 4
		// turns "abcdefghij" into "abcd", "efgh" and "ij". An empty piece yields no chunks.
		final String trimmedCell =cell.endsWith("\n") ? cell.substring(0, cell.length() - 1) : cell; 
		String[] brokeLines = trimmedCell.split("\\R");
		for (String s : brokeLines) {
			int numLines = (int) Math.ceil((double) s.length() / width);
			for (int j = 0; j < numLines; j++) {
				int start = j * width;
				int end = Math.min(start + width, s.length());
				lines.add(s.substring(start, end));
			}
		}
		return lines;
	}
	/**
	 * Columns are counted from the first row. Null cells count as length zero, and null or empty
	 * rows are skipped. For null or empty input the shared immutable empty list is returned;
	 * otherwise the list is a new mutable one.
	 */
	public static List<Integer> longestValPerCol(List<List<String>> table) {
		if (table == null || table.isEmpty()) {
			return Collections.emptyList();
		}
		int columnCount = table.get(0).size();
		List<Integer> maxWidths = new ArrayList<>(Collections.nCopies(columnCount, 0));
		for (List<String> row : table) {
			if (row != null && !row.isEmpty()) {
				for (int j = 0; j < row.size(); j++) {
					String col = row.get(j);
					if (col == null) {
						col = "";
					}
					maxWidths.set(j, Math.max(maxWidths.get(j), col.length()));
				}
			}
		}
		return maxWidths;
	}

	private static String padRight(String s, int n) {
		// Builds a format such as %-12s, which pads s with spaces on the right to n characters and
		// leaves longer text uncut.
		return String.format("%-" + n + "s", s);
	}

	public static String checkValidSchemas(String schs, ScriptRunnerContext ctx) {
		try {
			// Without an open connection nothing can be checked, so the input is returned
			// unchanged.
			if ((ctx.getCurrentConnection() == null) || ((ctx.getCurrentConnection() != null) && (ctx.getCurrentConnection().isClosed())))
				return schs;
			final String query = "select count(*) from all_users where username = :schema";
			String validSchemas = "";
			// Each comma-separated name is uppercased and kept only if all_users has a row for it;
			// the name is trimmed first, so "HR, SCOTT" checks "SCOTT". Duplicates are kept.
			for (final String usch : schs.split(",")) {
				final HashMap<String, String> binds = new HashMap<>();
				final DBUtil dbUtil = DBUtil.getInstance(ctx.getCurrentConnection());
				String sch = usch.trim();
				try {
					sch = sch.toUpperCase();
				} catch (Exception ignored) {
					sch = ProjectConfig.getCurrentContext().getCurrentConnection().getSchema();
				}
				binds.put("schema", sch);
				// The bound query returns the row count as text. A null result drops the name,
				// just like a zero count.
				final String count = dbUtil.executeOracleReturnOneCol(query, binds);
				if (count != null)
					if (Integer.parseInt(count) > 0)
						validSchemas += sch + ",";
			}
			// Strips the trailing comma, e.g. "HR,SCOTT," becomes "HR,SCOTT". If no name matched,
			// the result is an empty string. A SQLException is rethrown wrapped in a
			// RuntimeException.
			if (!validSchemas.isEmpty())
				validSchemas = validSchemas.substring(0, validSchemas.lastIndexOf(","));
			return validSchemas;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Compares the sqlcl.connectionName setting with the current named connection and, depending
	 * on sqlcl.autoConnect, reports the state, connects or switches. The Optional holds the chosen
	 * connection or the context's current one, and may be empty.
	 */
	public static Optional<Connection> displayErrorMessageForConnectionStatusOrConnectAutomatically(ScriptRunnerContext ctx, boolean verbose) throws Exception {
	    final String settingConnectionName = ProjectSettings.getSettingAsString("sqlcl.connectionName");
	    final boolean autoConnect = ProjectSettings.getSettingAsBoolean("sqlcl.autoConnect");
	    final String currentConnectionName = NamedConnections.getCurrentConnectionName();
	    if (settingConnectionName == null || settingConnectionName.isEmpty()) {
	    	// No connection name setting: error when auto connect is on, otherwise a warning in verbose mode
	        if (autoConnect) {
	            GeneralMessages.errorMessage(ProjectMessages.getString("PROJECTCONNECTION_AUTOCONNECT_NOCONNECTIONNAME"));
	        } else if (ProjectConfig.isVerbose()) {
	            GeneralMessages.warnMessage(ProjectMessages.getString("PROJECTCONNECTION_NOAUTOCONNECT_NOCONNECTIONNAME"));
	        }
	        return Optional.ofNullable(ctx.getCurrentConnection());
	    } else {
	    	// There is a connection name setting
		     if (currentConnectionName == null || currentConnectionName.isEmpty()) {
		    	 // No current named connection: connect only when auto connect is on
			     if (autoConnect) {
			        GeneralMessages.generalMessage(ProjectMessages.format("PROJECTCONNECTION_AUTOCONNECT_CONNECTIONNAME", settingConnectionName));
			        return Optional.ofNullable(getConnection(ctx, verbose));
			     } else {
			        GeneralMessages.generalMessage(ProjectMessages.format("PROJECTCONNECTION_NOAUTOCONNECT_CONNECTIONNAME", settingConnectionName));
			        return Optional.ofNullable(ctx.getCurrentConnection());
			     }
		     } else if (!currentConnectionName.equals(settingConnectionName)) {
		    	 // The current connection differs from the setting: switch when auto connect is on, otherwise warn
		        if (autoConnect) {
		           ConnectionsSupport support = ConnectionsSupport.builder().build();
		           try {
		              GeneralMessages.generalMessage(ProjectMessages.format("PROJECTCONNECTION_AUTOCONNECT_CONNECTIONNAME_SWITCH", settingConnectionName));
		              Connection newConnection = support.openConnection(settingConnectionName);

		              // The setting name is stored as the NAME property of the context's current
		              // connection properties. The method returns the connection just opened.
		              ctx.getService(ConnectionContext.class).getCurrentPropertyValues().setValueOf(NamedConnectionProperty.NAME, settingConnectionName);
		              
		              return Optional.ofNullable(newConnection);
		           } catch (SQLException e) {
		              GeneralMessages.errorMessage(ProjectMessages.format("PROJECTCONNECTION_CONNECTION_ERROR", settingConnectionName, e));
		              return Optional.ofNullable(ctx.getCurrentConnection());
		           }
		        } else {
		           GeneralMessages.warnMessage(ProjectMessages.format("PROJECTCONNECTION_NOAUTOCONNECT_CONNECTIONNAME_SWITCH", settingConnectionName));
		           return Optional.ofNullable(ctx.getCurrentConnection());
		        }
		     } else {
		        // The names already match, so the current connection is reused and its schema is
		        // shown.
		        Optional<Connection> currentConnection = Optional.ofNullable(ctx.getCurrentConnection());
		        if (currentConnection.isPresent()) {
		           GeneralMessages.generalMessage(ProjectMessages.format("PROJECTCONNECTION_CURRENT_CONNECTION", currentConnection.get().getSchema()));
		        }
		        return currentConnection;
		     }
	    }
	}
	/**
	 * methods if a source contains schemas and substitution is on then emitSchema has to be on too
	 */
	public static boolean isEmitSchemaAndSubstituteSchemaCompatible() {
		// False only when stage.substituteSchemas is on and export.setTransform.emitSchema is off.
		// With substitution off, any emitSchema value passes.
		return !ProjectSettings.getSettingAsBoolean("stage.substituteSchemas") ||
				ProjectSettings.getSettingAsBoolean("export.setTransform.emitSchema");
	}
	public static String getSubstitutedSchema(String input) {
		if (StageHelpers.isSqlStage()) {
			// The SQL stage passes '&' with no suffix; other stages pass '${' and '}'. These match
			// the DEFINE and parameter. entries that getDefaultPropertiesFileContent writes for
			// the same stage.
			return  new SqlRecognizer(input).sugarcoatOwners("&","");
		}
		return new SqlRecognizer(input).sugarcoatOwners("${","}");
	}
	public static String getDefaultPropertiesFileContent(List<String> schemas) {
		StringBuilder resultSB = new StringBuilder();
		// For the SQL stage the output is a script. For example, schemas [HR] give "SET CONCAT
		// OFF;", "SET DEFINE &;" and "DEFINE hr=hr;", and CONCAT OFF keeps a period after a
		// substitution variable as plain text. Other stages get lines such as parameter.hr=hr.
		// Names are lowercased on both sides.
		if (StageHelpers.isSqlStage()) {
			resultSB.append("SET CONCAT OFF;\n");
			resultSB.append("SET DEFINE &;\n");
		}
		for(String schema:schemas) {
			if (StageHelpers.isSqlStage()) {
				resultSB.append("DEFINE ").append(schema.toLowerCase()).append("=").
						append(schema.toLowerCase()).append(";\n");
			} else {
				resultSB.append("parameter.").append(schema.toLowerCase()).append("=").
						append( schema.toLowerCase()).append("\n");
			}
		}
		return resultSB.toString();
	}
	public static String getUndefineDefaultPropertiesFileContent(List<String> schemas) {
		StringBuilder resultSB = new StringBuilder();
		for(String schema:schemas) {
			// Writes one UNDEFINE per lowercased schema, undoing the SQL-stage DEFINE lines. An
			// empty list yields an empty string.
			resultSB.append("UNDEFINE ").append(schema.toLowerCase()).append(";\n");
		}
		return resultSB.toString();
	}
}
