/*
 * Runs a dictionary query that returns owner, name and ddl columns, and gathers the DDL text for
 * each owner.name key into a map. Before running, it applies the export's filters and view
 * translation to the query. In comment statements, the object name is replaced by its quoted form.
 * In list-only mode, names are written out instead of collected, unless verbose output is on.
 */
package oracle.dbtools.extension.project.commands.export;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.SpinningWheel;

public class DDL {

	String query;
	Export export;
	ScriptRunnerContext ctx;
	public DDL(String query, Export export) {
		this.query = query;
		this.export = export;
		this.ctx = export.ctx;
	}

	/**
	 * A non-null ret gathers results across calls, and a non-null tables set limits output to the
	 * qualified names it contains. Returns null if the runner was interrupted.
	 */
	public Map<String, String> generate(String type, Map<String, String> ret, Set<String> tables) throws Exception {
		if (ret == null) {
			ret = new HashMap<String, String>();
		}
		ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");
		// The query field itself is overwritten, so each later call filters and translates the
		// already-changed text again.
		query = Filters.apply(query, export.filters);
		query = export.dictViews.translate(query);
		Report.debug(ctx, "\n"+query);
		long t1 = System.currentTimeMillis();
		SpinningWheel.start(ctx);
		boolean firstRow=true;
		try (Statement stmt = ctx.getCurrentConnection().createStatement();
			 ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				if (sqlcl != null && sqlcl.getInterrupted()) {
					export.cancelExport();
					return null;
				}
				String owner = rs.getString("owner");
				String name = rs.getString("name");
				String qualifiedName = owner + "." + name;
				
				if ((tables != null) && (!tables.contains(qualifiedName))) {
					continue;
				}
				String ddl = rs.getString("ddl");
				String commentOnTable = "comment on table ";
				String commentOnColumn = "comment on column ";
				int objectStart = -1;
				// The prefix test ignores case. For example, "comment on table HR.EMP ..." gives
				// objectStart 17; "HR.EMP" starts there, so nameStart = 17 + 2 + 1 = 20, and EMP
				// is replaced by its quoted form.
				if (ddl.regionMatches(true, 0, commentOnTable, 0, commentOnTable.length())) {
					objectStart = commentOnTable.length();
				} else if (ddl.regionMatches(true, 0, commentOnColumn, 0, commentOnColumn.length())) {
					objectStart = commentOnColumn.length();
				}
				if (objectStart >= 0) {
					String quotedName = DBUtil.addDoubleQuote(name);
					String qualifiedNameInDdl = owner + "." + name;
					if (ddl.startsWith(qualifiedNameInDdl, objectStart)) {
						int nameStart = objectStart + owner.length() + 1;
						ddl = ddl.substring(0, nameStart) + quotedName + ddl.substring(nameStart + name.length());
					} else if (ddl.startsWith(name, objectStart)) {
						ddl = ddl.substring(0, objectStart) + quotedName + ddl.substring(objectStart + name.length());
					}
				}
				if(Report.notExcludedByType(type))
					Report.verbose(ctx, qualifiedName);
				
				if (!export.listOnly || ProjectConfig.isVerbose()) {
					String tmp = ret.get(qualifiedName);
					if (tmp == null) {
						tmp = "";
					}
					// Rows with the same qualified name are joined, each ending with a newline.
					tmp = tmp + ddl+"\n";
					ret.put(qualifiedName, tmp);
				} else {
					if(Report.notExcludedByType(type))
						Report.writeln(ctx,qualifiedName);
				}
			}
		}
		finally {
			// The elapsed time is logged in whole seconds, even when the query fails.
			Report.debug(ctx, "Elapsed = " + ((System.currentTimeMillis() - t1) / 1000 + "s"));
		}	
		return ret;
	}

}
