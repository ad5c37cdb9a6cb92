/*
 * Implements the DIRS command, which prints or clears the directory stack held by the
 * DirectoryManager service in the script context. handleEvent claims a line whose first word is
 * DIRS and parses its -c, -p and -v flags with the shared parser. It passes the result to
 * handelOptions, which reads the stack and writes it to the console. The same parser Type also
 * feeds the help pages, so help and parsing list the same flags.
 */
package oracle.dbtools.extension.pushdpopddirs.commands.dirs;

import java.sql.Connection;
import java.util.Deque;
import java.util.Optional;

import oracle.dbtools.extension.pushdpopddirs.commands.Messages;
import oracle.dbtools.extension.pushdpopddirs.service.DirectoryManager;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class DirsCommand extends CommandListener implements IHelp {

	private final String DIRS_CMD = "DIRS";

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

		// Returns false for any line whose first word is not DIRS, and nothing is parsed in that
		// case.
		if (!matches(cmd.getSql())) {
			return false;
		} 
		
		Type type = getParserType();
		Parser parser = new Parser(type, ctx.getEnvironment());
		// Parse errors go to the console through ctx::writeln. An empty Optional skips handling,
		// yet true is still returned.
		Optional<ParsedCommand> parsedCommand = parser.parse(cmd.getSql(), ctx::writeln);
		parsedCommand.ifPresent(command -> handelOptions(command, ctx));
		return true;
	}

	private void handelOptions(ParsedCommand parsedCommand, ScriptRunnerContext ctx) {

		DirectoryManager directoryManager = ctx.getService(DirectoryManager.class);

		boolean isIndexesMustBePrinted = parsedCommand.isFlagSet(Symbol.V);
		boolean isShouldBeIndifferentLine = parsedCommand.isFlagSet(Symbol.P);
		boolean isStackShouldBeCleaned = parsedCommand.isFlagSet(Symbol.C);


		// -c wins over -v and -p: the stack is cleared and nothing is printed.
		if (isStackShouldBeCleaned) {
			directoryManager.clearDirectories();
			return;
		}

		Deque<String> directories = directoryManager.getDirectories();
		int dirSize = directories.size();
		// With an empty stack, only the current directory is printed, taken from the _PWD
		// variable.
		if (dirSize == 0) {
			ctx.writeln(ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._PWD.toString()));
			return;
		}

		// dirSize is read once before the loop because each pop shrinks the deque. The loop
		// therefore takes every entry from the head in order.
		for (int i = 0; i < dirSize; i++) {		
			String currentDir = directories.pop();
			// Entries share one tab-separated line unless -p or -v is set, which puts each entry
			// on its own line; -v also prefixes a zero-based index. Example with /a and /b and -v:
			// "0\t/a\n1\t/b\n", then the final newline.
			ctx.write((isIndexesMustBePrinted ? i + "\t" : "")
					+ currentDir
					+ (!isShouldBeIndifferentLine && !isIndexesMustBePrinted
							? "\t"
							: "\n"));
		}	
		// Ends the tab-separated line; in -p or -v mode this adds a blank line.
		ctx.write("\n");	
	}

	public enum Symbol implements Id { DIRS, C, V, P, L}

	@Override
	public Type getParserType() {
		return createType();
	} 

	public Type createType() {
		return Factory.type(Symbol.DIRS)
				.add(Factory.option(Symbol.C).name("c").flag().build())
				.add(Factory.option(Symbol.P).name("p").flag().build())
				.add(Factory.option(Symbol.V).name("v").flag().build()).build();

	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public String getCommand() {
		return "DIRS";
	}

	@Override
	public boolean isSqlPlus() {
		return false;
	}

	@Override
	public String getDescription() {
		return Messages.getString("DIRS_DESCRIPTION");
	}

	@Override
	public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
		// Help is built from a fresh Type, so it shows the same c, p and v flags the parser
		// accepts.
		HelpPages help = createHelpPages(ctx, createType());
		return help.get(pagePath);
	}

	private HelpPages createHelpPages(ScriptRunnerContext ctx, Type type) {
		return new HelpPagesBuilder(ctx.getEnvironment())
				.enableColorCode(ctx.isCommandLine())
				.addHelpContainerFor(this)
				.addPages(new CommandPageAssemblers(type))
				.build();
	}

	/**
	 * Matches, ignoring case, either the whole trimmed line or the text before its first space.
	 * For example, "  dirs -v" matches and "dirsx" does not.
	 */
	private boolean matches(String line) {
		String trimmed = line.trim();
		if (trimmed.equalsIgnoreCase(DIRS_CMD)) {
			return true;
		}

		int firstSpace = trimmed.indexOf(" ");
		if (firstSpace > 0) {
			String firstWord = trimmed.substring(0, firstSpace);
			return firstWord.equalsIgnoreCase(DIRS_CMD);
		}
		return false;
	}
}
