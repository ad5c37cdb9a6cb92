/*
 * Checks the export filters configured for the project. It builds an Export from the configured
 * schemas and parses each filter's text with the PL/SQL parser as a condition. verify collects one
 * line per problem: either a syntax error, or a three-token column reference in a subquery whose
 * prefix Filters.isReferenced rejects. doTest records an empty result as INFO and anything else as
 * ERROR. Any throwable raised while building or checking also becomes an ERROR, and a database
 * error is reduced to its failing SQL plus the first line of its message.
 */
package oracle.dbtools.extension.project.core.verify.services.export;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.project.commands.export.Export;
import oracle.dbtools.extension.project.commands.export.ExportMessages;
import oracle.dbtools.extension.project.commands.export.Filters;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.jdbc.OracleDatabaseException;

public class ExportValidateFilters implements VerifyServiceInterface {
	/**
	 * Returns a short name for this test service
	 * @return String short name for this test
	 */
	public String getName() {
		return "ExportValidateFilters";
	}
	/**
	 * Returns the group that this test belongs to
	 * @return String short name of group
	 */
	public String getGroup() {
		return "Export";
	}
	
	/**
	 * Basic implementation of VerifyServiceInterface
	 * 
	 * @param params, a param of the current context
	 * @return true if success no Errors detected, false otherwise
	 */
	@Override
	public boolean doTest(HashMap<String, Object> params) {
		// need a ScriptRunnerContext to intantiate the export
		ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();
		
		try {
			List<String> schemas = ProjectSettings.getSettingAsList("schemas");
			// The objects list is left empty and the other arguments are fixed, because only
			// export.filters is read from the Export afterwards.
			List<String> objects = new ArrayList<String>();
			int threads = 5;
			boolean list = true;
			// the export object is only used here to get at the filters to validate
			Export export = new Export(ctx, schemas, objects, threads,list);
			// verify returns an empty string only when no filter produced a message, so isEmpty
			// separates pass from fail.
			String errorMessage = verify(export.filters);
			if (errorMessage.isEmpty()) {
				addMessage(MessageLevel.INFO, VerifyMessages.getString("EXPORTVALIDATEFILTERS_NO_ERROR"));
				return true;
			} else {
				addMessage(MessageLevel.ERROR, VerifyMessages.format("EXPORTVALIDATEFILTERS_ERROR",errorMessage));
				return false;
			}
		} catch (Throwable t) {
			// The database error is looked for only as the direct cause, not deeper in the cause
			// chain.
			Throwable cause = t.getCause();
			if (cause instanceof OracleDatabaseException) {
				OracleDatabaseException ode = (OracleDatabaseException) cause;
				String message = "*** " + VerifyMessages.getString("EXPORTVALIDATEFILTERS_RUN_FAIL") + " " + ode.getSql() + "\n";
				String msg = ode.getMessage();
				int nlPos = msg.indexOf("\n");
				// Only the first line of the message is kept. With 0 < nlPos, a message such as
				// "abc\ndef" becomes "abc", while one with no newline (-1) or starting with one
				// (0) stays whole.
				if (0 < nlPos) {
					msg = msg.substring(0, nlPos);
				}
				message += "*** " + msg;
				addMessage(MessageLevel.ERROR, VerifyMessages.format("EXPORTVALIDATEFILTERS_ERROR",message));
			} else {
				// Any other throwable is passed as the format argument itself.
				addMessage(MessageLevel.ERROR, VerifyMessages.format("EXPORTVALIDATEFILTERS_ERROR",t));
			}
			return false;
		}
	}
	
	/**
	 * Keys are the filter conditions to parse, and the matching values are only inserted into the
	 * message texts; an empty key is skipped. Returns all problems joined by newlines, or an empty
	 * string.
	 */
	private String verify(Map<String, String> filters) throws Exception {
		StringBuilder finalMessage = new StringBuilder();
		// Verify filters
		boolean oneErrorFound = false;
		for (String filter : filters.keySet()) {
			if (filter.isEmpty()) {
				continue;
			}

			// Parses the filter against the "condition" rule, so a filter must be a condition and
			// not a full statement.
			Parsed parsedF = new Parsed(filter, SqlEarley.getInstance(), "condition");

			SyntaxError error = parsedF.getSyntaxError();

			if (error != null) {
				// The separator is added only before the second and later messages, so two
				// problems give "e1\ne2" with no leading newline.
				finalMessage.append(oneErrorFound ? "\n" : "");
				oneErrorFound = true;
				finalMessage.append(MessageFormat.format(ExportMessages.getString("FILTER_SYNTAX_ERROR"), filter
						,filters.get(filter) + "\n"+error.getDetailedMessage()));
			}

			// The subquery check runs even after a syntax error, so one filter can add more than
			// one message.
			for (ParseNode node : Filters.descendants(parsedF.getRoot(), "subquery")) {
				if (node.contains("column")) {
					// Only nodes covering exactly three tokens (to minus from equals 3) are
					// checked, and the first token's text is taken as the prefix.
					if (node.from + 3 == node.to) {
						String prefix = parsedF.getSrc().get(node.from).content;
						if (!Filters.isReferenced(prefix)) {
							finalMessage.append(oneErrorFound ? "\n" : "");
							oneErrorFound = true;
							finalMessage.append(MessageFormat.format(ExportMessages.getString("FILTER_DOESNT_MATCH_ANY_VIEW"), filter
									,filters.get(filter)));
						}
					}
				}
			}

		}
		// An empty string here means every filter passed both checks.
		return finalMessage.toString();
	}
	
}
