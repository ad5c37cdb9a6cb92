/*
 * Turns a parsed dependency command into output. It resolves the target to exactly one database
 * object, fetches that object's dependency rows in the chosen direction, and prints them as a
 * tree, a table or JSON. The grammar comes from DependencyGrammar through createType, and every
 * lookup runs on the connection passed to handleEvent.
 */
package oracle.dbtools.extension.dependency.command;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * Listener for the dependency command; its {@link Type} is built by
 * {@link DependencyGrammar}.
 */
public class DependencyCommand extends ParsedCommandListener {

	@Override
	protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
		if (parsedCommand.getType().getId() != DependencySymbols.DEP) {
			return false; // not ours
		}

		try {
			String nameOption = (String) parsedCommand.getOptionValue(DependencySymbols.OBJECT_OPTION);
			// The object option wins over the positional target; when both are absent targetParam
			// is null and resolve reports NO_OBJECT.
			String targetParam = nameOption == null ? (String) parsedCommand.getParameterValue(DependencySymbols.OBJECT) : nameOption;
			DependencyObject root = DependencyRepository.resolve(conn, targetParam,
					(String) parsedCommand.getOptionValue(DependencySymbols.TYPE));
			String direction = (String) parsedCommand.getOptionValue(DependencySymbols.DIRECTION);
			List<DependencyRow> rows = DependencyRepository.find(conn, root, direction);
			String printFormat = (String) parsedCommand.getOptionValue(DependencySymbols.FORMAT);
			// Both comparisons ignore case, and any value other than JSON or TABLE falls through
			// to the tree renderer.
			if ("JSON".equalsIgnoreCase(printFormat)) {
				DependencyJsonRenderer.write(ctx, root, direction, rows);
			} else if ("TABLE".equalsIgnoreCase(printFormat)) {
				DependencyRepository.writeTable(ctx, rows);
			} else {
				DependencyTreeRenderer.write(ctx, root, rows);
			}

		} catch (SQLException e) {
			// Not-found and ambiguous-name errors from resolve arrive here as SQLException too, so
			// they print under QUERY_ERROR and the command still counts as handled.
			ctx.writeln(DependencyMessages.format("QUERY_ERROR", e.getMessage()));
		}

		return true; // the command was handled by this listener
	}

	@Override
	protected Type createType() {
		return DependencyGrammar.commandType();
	}

	@Override
	public String getDescription() {
		return DependencyMessages.getString(DependencyMessages.EXTENSION_DESC);
	}
}
