/*
 * Implements the POPD command, which removes an entry from the DirectoryManager stack and changes
 * the session's directory to match. handleEvent claims lines whose first word is POPD, rewrites a
 * leading minus argument to an underscore, and parses one NAV parameter. With no argument, the
 * last stack entry is popped. With +N or -N, handleCommandWithParams removes the indexed entry
 * through popPlus or popMinest. Each target is checked for read and execute permission before
 * FileUtils.changeDirectory is called, and the remaining stack is printed afterwards.
 */
package oracle.dbtools.extension.pushdpopddirs.commands.popd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Optional;

import oracle.dbtools.extension.pushdpopddirs.commands.Messages;
import oracle.dbtools.extension.pushdpopddirs.service.DirectoryManager;
import oracle.dbtools.extension.pushdpopddirs.utils.FileUtils;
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

public class PopdCommand extends CommandListener implements IHelp {

	private final String POPD_CMD = "POPD";

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

		if (!matches(cmd.getSql())) {
			return false;
		}

		// Must run before parsing: "popd -2" becomes "POPD _2" in cmd itself, and
		// handleCommandWithParams reads "_" as the minus form.
		String command = handleMinusCase(cmd);

		Type type = getParserType();
		Parser parser = new Parser(type, ctx.getEnvironment());
		Optional<ParsedCommand> parsedCommand = parser.parse(command, ctx::writeln);
		if (parsedCommand.isPresent()) {

			// Null when POPD has no argument, which selects the plain pop below.
			String navParameter = parsedCommand.get().getParameterValue(Symbol.NAV);
			DirectoryManager directoryManager = ctx.getService(DirectoryManager.class);
			try {
				if (navParameter != null) {
					handleCommandWithParams(navParameter, directoryManager, ctx);
					return true;
				}

				// peekLast only looks at the entry; popDirectory is called in both branches below,
				// whether or not the directory is accessible.
				String nextDir = directoryManager.getDirectories().peekLast();

				if (nextDir != null) {
					// On failure, checkDirectoryPermissions has already written its own reason, so
					// the user sees that line and then the "Cannot navigate" line.
					if (checkDirectoryPermissions(ctx, nextDir)) {
						directoryManager.popDirectory();						
						// Changes to whatever getCurrentDirectory reports after the pop, not to
						// nextDir directly.
						FileUtils.changeDirectory(ctx, directoryManager.getCurrentDirectory());
						directoryManager.printDirectories(ctx, directoryManager.getDirectories());
					} else {
						directoryManager.popDirectory();		
						ctx.writeln("popd: Cannot navigate to " + nextDir);
					}
				} else {
					ctx.writeln(Messages.getString("POPD_NO_DIRECTORIES_TO_POP"));
				}
			} catch (IOException e) {
				ctx.writeln( e.getMessage());
			}

		}
		return true;
	}

	/**
	 * Takes the first character as the sign and the rest as the index. "+2" gives "+" and "2"; a
	 * rewritten "-1" gives "_" and "1".
	 */
	private void handleCommandWithParams(String navParameter, DirectoryManager directoryManager, ScriptRunnerContext ctx) {

		String navigationSign = navParameter.substring(0, 1);
		String navigationValue = navParameter.substring(1);

		// isNumber is true for an empty string, so a bare "+" passes here and is caught by the
		// length check below.
		if (!isNumber(navigationValue)) {
			try {
				// Use MessageFormat to format the string with the navigationValue
				String message = Messages.getString("POPD_INVALID_NUMBER_FORMAT");
				ctx.writeln(MessageFormat.format(message, navigationValue));
			} catch (Exception e) {
				ctx.writeln("popd: Invalid number format: " + navigationValue + ". Please use a number (e.g., popd +2)");
			}
			return;
		}

		if (navParameter == null || navParameter.length() < 2) {
			ctx.writeln(Messages.getString("POPD_INVALID_PARAMETER_FORMAT"));
			return;
		}

		// Only "+" and "_" are accepted; "_" is how a typed minus arrives after handleMinusCase.
		if (!navigationSign.equals("+") && !navigationSign.equals("_")) {
			ctx.writeln(Messages.getString("POPD_INVALID_PARAMETER_FORMAT"));
			return;
		}

		int index = Integer.parseInt(navigationValue);
		try {

			if (navigationSign.equals("+") && isNumber(navigationValue)) {

				// +N is checked against the stack size first. With three entries, +3 reports no
				// such entry and popPlus is not called.
				if (index >= directoryManager.getDirectories().size()) {
					ctx.writeln(Messages.getString("DIRS_NO_SUCH_ENTRY"));
					return;
				}

				String targetDir = directoryManager.popPlus(index);

				// popPlus has already run, so on failure the message names the entry as removed
				// and no directory change happens.
				if (!checkDirectoryPermissions(ctx, targetDir)) {
					ctx.writeln(Messages.getString("POPD_PERMISSION_DENIED_REMOVED") + targetDir);
				} else {
					FileUtils.changeDirectory(ctx, targetDir);
				}

				directoryManager.printDirectories(ctx, directoryManager.getDirectories());

			} else if (navigationSign.equals("_") && isNumber(navigationValue)) {
				// This branch has no size check. An IndexOutOfBoundsException from popMinest is
				// turned into the no-such-entry message by the catch below.
				String targetDir = directoryManager.popMinest(index);

				if (!checkDirectoryPermissions(ctx, targetDir)) {
					ctx.writeln(Messages.getString("POPD_PERMISSION_DENIED_REMOVED") + targetDir);
				} else {
					FileUtils.changeDirectory(ctx, targetDir);
				}

				directoryManager.printDirectories(ctx, directoryManager.getDirectories());

			} else {
				ctx.writeln(Messages.getString("POPD_PARAMETER_NOT_RECOGNIZED"));
			}

		} catch (IndexOutOfBoundsException e) {
			ctx.writeln(Messages.getString("DIRS_NO_SUCH_ENTRY"));
			return;

		} catch (NumberFormatException e) {
			ctx.writeln(MessageFormat.format(Messages.getString("POPD_INVALID_NUMBER_FORMAT"), navParameter.substring(1)));
			return;

		} catch (Exception e) {
			ctx.writeln("popd: An error occurred: " + e.getMessage());
			return;
		}
	}

	/**
	 * allMatch on an empty stream is true, so "" counts as a number.
	 */
	private boolean isNumber(String navigationValue) {
		return navigationValue.chars().allMatch(Character::isDigit);
	}

	/**
	 * Takes the argument from index 5, just past "POPD" and one separator. "popd -1" becomes "POPD
	 * _1"; "popd +2" and a bare "popd" are left as typed.
	 */
	private String handleMinusCase(ISQLCommand command) {
		String trimmedCmd = command.getSql().trim();
		if (trimmedCmd.length() > POPD_CMD.length()) {
			int firstSpaceIndex = 5;
			String parameter = trimmedCmd.substring(firstSpaceIndex).trim();
			int minusIndex = 1;
			if (parameter.startsWith("-")) {
				command.setSql("POPD _" + parameter.substring(minusIndex));
			}
		}
		return command.getSql();
	}

	public enum Symbol implements Id {
		NAV, POPD
	}

	@Override
	public Type getParserType() {
		return createType();
	}

	public Type createType() {
		// A single parameter NAV; handleEvent reads its raw text, such as "+2" or "_1".
		return Factory.type(Symbol.POPD).add(Factory.parameter(Symbol.NAV).<String>build()).build();
	}

	@Override
	public String getCommand() {
		return "POPD";
	}

	@Override
	public boolean isSqlPlus() {
		return false;
	}

	@Override
	public String getDescription() {
		// Uses the extension-wide description key rather than a POPD-specific one.
		return Messages.getString("EXTENSION_DESCRIPTION");
	}

	@Override
	public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
		HelpPages help = createHelpPages(ctx, createType());
		return help.get(pagePath);
	}

	private HelpPages createHelpPages(ScriptRunnerContext ctx, Type type) {
		return new HelpPagesBuilder(ctx.getEnvironment()).enableColorCode(ctx.isCommandLine())
				.addHelpContainerFor(this).addPages(new CommandPageAssemblers(type)).build();
	}

	private boolean matches(String line) {
		String trimmed = line.trim();
		String command = getCommand();
		if (trimmed.equalsIgnoreCase(command)) {
			return true;
		}

		int firstSpace = trimmed.indexOf(" ");
		if (firstSpace > 0) {
			String firstWord = trimmed.substring(0, firstSpace);
			return firstWord.equalsIgnoreCase(command);
		}
		return false;
	}

	@Override
	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	@Override
	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	/**
	 * Requires both read and execute permission, checked with Files.isReadable and
	 * Files.isExecutable. On any failure it writes its own message naming the path, including for
	 * a null path or one that Paths.get rejects.
	 */
	private boolean checkDirectoryPermissions(ScriptRunnerContext ctx, String directoryPath) {

		if (directoryPath == null) {
			ctx.writeln(Messages.getString("POPD_INVALID_DIRECTORY_PATH") + ": null");
			return false;
		}

		try {
			Path path = Paths.get(directoryPath);

			if (Files.isReadable(path) && Files.isExecutable(path)) {
				return true;
			} else {
				ctx.writeln(Messages.getString("DIRS_PERMISSION_DENIED") + ": " + directoryPath);
				return false;
			}
		} catch (InvalidPathException e) {
			ctx.writeln(Messages.getString("POPD_INVALID_DIRECTORY_PATH") + ": " + directoryPath);
			return false;
		}
	}
}
