package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.SetTNSAdmin;
import oracle.dbtools.raptor.newscriptrunner.commands.ShowErrors;

/**
 * The SHOW dispatcher for reports that are not settings: "SHO[W] &lt;alias&gt; ..." runs the
 * IShowCommand answering that alias. The show commands are the built-in ones of this package,
 * those registered with registerShow, and every registered command listener that implements
 * IShowCommand (extensions such as "show project"). "SHOW ALL" runs those that are inShowAll.
 * Settings namespaces are shown by the settings SHOW command, which is offered the line first.
 */
public class ShowRegistry extends CommandListener {

	/**
	 * Keeps registration order, so "show all" runs the built-in reports in the order below.
	 */
	private static final Map<String, IShowCommand> registered = new LinkedHashMap<>();

	static {
		registerShow(new ShowConnection());
		registerShow(new ShowErrors());
		registerShow(new ShowJava());
		registerShow(new ShowLevel());
		registerShow(new ShowLogin());
		registerShow(new ShowParameter());
		registerShow(new ShowScripts());
		registerShow(new ShowSqlprompt());
		// Registered last, so any alias it shares with an earlier report points to it.
		registerShow(new SetTNSAdmin());
	}

	/**
	 * Registers a show command under each of its aliases; a later registration of an alias
	 * replaces the earlier one.
	 */
	public static synchronized void registerShow(IShowCommand showCommand) {
		for (String alias : showCommand.getShowAliases()) {
			// Keys are stored lower case, so the lookup ignores case.
			registered.put(alias.toLowerCase(Locale.ROOT), showCommand);
		}
	}

	/**
	 * The show command answering this word, or null.
	 */
	public static synchronized IShowCommand getShowCommand(String alias) {
		if (alias == null) {
			return null;
		}
		String key = alias.toLowerCase(Locale.ROOT);
		// Listeners registered with the command registry come first, so an extension sees its own
		// instance.
		for (CommandListener listener : CommandRegistry.getAllListeners()) {
			if (listener instanceof IShowCommand) {
				for (String listenerAlias : ((IShowCommand) listener).getShowAliases()) {
					if (listenerAlias.equalsIgnoreCase(key)) {
						return (IShowCommand) listener;
					}
				}
			}
		}
		// Reached only when no registered listener answers the alias.
		return registered.get(key);
	}

	/**
	 * True when some show command answers this word.
	 */
	public static boolean get(String alias) {
		return getShowCommand(alias) != null;
	}

	/**
	 * Every known show command, once each.
	 */
	public static synchronized List<IShowCommand> getShowCommands() {
		List<IShowCommand> result = new ArrayList<>();
		for (IShowCommand showCommand : registered.values()) {
			// A command registered under several aliases is listed once.
			if (!result.contains(showCommand)) {
				result.add(showCommand);
			}
		}
		for (CommandListener listener : CommandRegistry.getAllListeners()) {
			if (listener instanceof IShowCommand && !result.contains(listener)
					&& !containsClass(result, listener.getClass())) {
				result.add((IShowCommand) listener);
			}
		}
		return result;
	}

	public static Iterator<IShowCommand> iterator() {
		return getShowCommands().iterator();
	}

	private static boolean containsClass(List<IShowCommand> list, Class<?> cls) {
		for (IShowCommand showCommand : list) {
			if (showCommand.getClass() == cls) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		String[] words = showWords(cmd);
		if (words == null) {
			return false;
		}
		if (words[1].equalsIgnoreCase("all") || words[1].equalsIgnoreCase("all+")) {
			boolean allPlus = words[1].equalsIgnoreCase("all+");
			for (IShowCommand showCommand : getShowCommands()) {
				// Marked reports are skipped even for "show all+".
				if (showCommand instanceof IShowAllNeither) {
					continue;
				}
				// "all+" adds reports that are not inShowAll. Reports needing a database are
				// silently skipped without a connection.
				if ((allPlus || showCommand.inShowAll()) && (conn != null || !showCommand.needsDatabase())) {
					showCommand.handleShow(conn, ctx, cmd);
				}
			}
			return true;
		}
		IShowCommand showCommand = getShowCommand(words[1]);
		if (showCommand == null) {
			// Returning false leaves the line to the other handlers, such as the settings SHOW
			// command.
			return false;
		}
		// A report that needs a connection prints this instead of running.
		if (showCommand.needsDatabase() && conn == null) {
			ctx.write("Not connected.\n");
			return true;
		}
		showCommand.handleShow(conn, ctx, cmd);
		// Handled even when the report printed nothing, so the line never reaches the database.
		return true;
	}

	/**
	 * The first two words of a SHOW command (the second lower case, without a trailing
	 * semicolon), or null when the line is not a SHOW with an argument.
	 */
	private static String[] showWords(ISQLCommand cmd) {
		String sql = cmd.getSql();
		if (sql == null) {
			return null;
		}
		// Splits on whitespace, so "show   login" gives the words "show" and "login".
		String[] words = sql.trim().split("\\s+");
		if (words.length < 2) {
			return null;
		}
		String first = words[0].toLowerCase(Locale.ROOT);
		// Only these three spellings of SHOW are accepted.
		if (!(first.equals("sh") || first.equals("sho") || first.equals("show"))) {
			return null;
		}
		String second = words[1].toLowerCase(Locale.ROOT);
		// All trailing semicolons go: "login;;" becomes "login", and ";" alone becomes empty and
		// so gives null.
		while (second.endsWith(";")) {
			second = second.substring(0, second.length() - 1);
		}
		if (second.isEmpty()) {
			return null;
		}
		return new String[] { first, second };
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}
}
