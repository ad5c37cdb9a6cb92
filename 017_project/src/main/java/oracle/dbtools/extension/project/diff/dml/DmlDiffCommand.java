/*
 * Compares table data between the connection the command runs on and a second named connection,
 * and writes per-table deletion, insertion and update SQL scripts under the project's dml folder.
 * run resolves the project root and builds the filters map from command options, project settings
 * or the current schema. It then opens the second connection, calls tables() to pair source and
 * target tables by name, and calls diffs() to load both sides and write the scripts. diffs loads
 * both TableSets concurrently, then walks the source set in its parentChildOrder and drops each
 * Table from memory once its scripts are saved. tables() and diffs() read the instance state
 * (projectPath, ctx, filters, conn1, conn2), so run must set it first. Per-table counts are
 * printed from DmlTableDiff's static counters, which are then reset.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import oracle.arbori.util.DbObjNames;
import oracle.arbori.util.DictionaryViews;
import oracle.arbori.util.IO;
import oracle.arbori.util.Pair;
import oracle.dbtools.core.connections.util.ConnectionsSupport;
import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.export.Filters;
import oracle.dbtools.extension.project.commands.export.Report;
import oracle.dbtools.extension.project.commands.export.TransitiveClosure;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectConnectionException;
import oracle.dbtools.extension.project.core.exceptions.ProjectNotIdentifiedException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ProjectFileUtils;
import oracle.dbtools.extension.project.diff.DiffMessages;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

import org.apache.commons.io.FileUtils;

/**
 * compare table data between 2 connections. The result is a set of .ins, .upd, .del scripts per table.
 * 
 */
public class DmlDiffCommand implements CommandInterface {
    
    public String projectPath;
    public ScriptRunnerContext ctx;
    /**
     * Filter text mapped to a note on where it came from (option, config file, current
     * connection); the keys are applied to the dictionary queries in tables() and orderedScript().
     */
    public Map<String,String> filters = new HashMap<>();
    /**
     * Source connection, the one the command runs on; its table names become the keys of the map
     * built by tables().
     */
    public Connection conn1;
    /**
     * Target connection, opened in run from the connection name option and closed in run's finally
     * block; conn1 is never closed here.
     */
    public Connection conn2; 
    
    ExecutorService executor = null;
    
    /**
     * Entry point: validates the connection and project, builds filters, opens conn2, diffs the
     * paired tables, and prints a per-table summary plus elapsed seconds.
     */
    public void run(
            Connection conn,
            ScriptRunnerContext ctx,
            ISQLCommand cmd,
            ParsedCommand command) {
        try {
            long startTime=System.currentTimeMillis();
            if (conn==null)
                throw new ProjectConnectionException(ProjectMessages.getString("NO_CONNECTION"));
            conn1=conn;
            this.ctx=ctx;
            //locating Project Root folder 
            projectPath = ProjectFileUtils.findProjectRoot(ctx);
            if (projectPath == null) {
                throw new ProjectNotIdentifiedException(ProjectMessages.getString("PROJECT_NOT_IDENTIFIED"));
            }
            // Later paths are joined directly onto projectPath, so it is normalized to end in a
            // slash.
            if (! projectPath.endsWith("/")) {
                projectPath=projectPath + "/";
            }
            ProjectConfig.setupDebugVerbose(command);
            // Table's static flags are copied from the project config before any Table is built by
            // diffs.
            Table.debug = ProjectConfig.isDebug();
            Table.verbose = ProjectConfig.isVerbose();
            
            // An absent option yields an empty list, so the size checks below never see null.
            List<String> objects = Objects.requireNonNullElse((LinkedList<String>)command.getOptionValue(ProjectOptions.Options.OBJECTS), new LinkedList<String>());
            List<String> schemas = Objects.requireNonNullElse((LinkedList<String>)command.getOptionValue(ProjectOptions.Options.SCHEMAS), new LinkedList<String>());
            List<String> configSchemas = ProjectSettings.getSettingAsList("schemas");
            List<String> tmp = new LinkedList<String>();
        
            // Explicit -schemas or -objects given: schema filters come from the option, or from
            // project config when neither schemas nor any qualified object name was supplied.
            if (0 != schemas.size() || 0 != objects.size() ) {
                String cmt = " -schemas dml option";
                tmp = Filters.addSchemas(schemas);

                boolean qualifiedObj = false;
                for(String o: objects) {
                    // A dot after the first character marks a schema-qualified name: "HR.EMP"
                    // gives index 2 and counts, while ".EMP" gives 0 and does not.
                    if (0 < o.indexOf('.') ) {
                        qualifiedObj = true;
                        break;
                    }
                }
                // no schemas, unqualified tables, use project settings
                if (0 == tmp.size() && (! qualifiedObj)) {
                    cmt = "config schemas";
                    tmp = Filters.addSchemas(configSchemas);
                }
                for(String filter: tmp) {
                    filters.put(filter, cmt);
                }
                // Object filters are always added alongside whichever schema filters were chosen.
                tmp = Filters.addObjects(objects);
                for(String filter: tmp) {
                    filters.put(filter,"schemas dml option");
                }
            } else {
                // No options: use the configured schemas, or failing that, the current
                // connection's schema alone.
                if (configSchemas != null && 0 < configSchemas.size()) {
                    tmp = Filters.addSchemas(configSchemas);
                    for(String filter: tmp) {
                        filters.put(filter,"config schemas");
                    }

                } else {
                    List<String> ts = new LinkedList();
                    ts.add(conn1.getSchema());
                    tmp = Filters.addSchemas(ts);
                    for(String filter: tmp) {
                        filters.put(filter,"current connection");
                    }
                }
            }
            /* 
            -- schemas from -schemas dml option or
            -- schemas from project config, or current connection schema
            */
            String connName2 = (String)command.getOptionValue(ProjectOptions.Options.CONNECTION_NAME);
            // A second connection is mandatory; a missing or blank name aborts before any query
            // runs.
            if (connName2 == null || connName2.isEmpty() || connName2.isBlank()) {
                throw new ProjectConnectionException(ProjectMessages.getString("NO_CONNECTION")+" 2");
            }
            // The name is first looked up in the saved connection store; if not found, it is
            // treated as the tail of a thin-driver JDBC URL.
            Object cRef = ConnectionsSupport.ofDefaultStore().lookupConnection(connName2);
            if (cRef != null) {
                conn2 = ConnectionsSupport.ofDefaultStore().openConnection(connName2);
            } else {
                conn2 = DriverManager.getConnection("jdbc:oracle:thin:"+connName2);
            }
            
            // tables() needs both connections open; diffs() needs its result.
            Map<String, String> tables = tables();
            
            diffs(tables);
            Report.writeln(ctx,"=====");
            // Counters are keyed by bare table name via Table.getName; tables with no counter
            // entry at all are skipped in the summary.
            for(String fullName: tables.keySet()) {
                String table = Table.getName(fullName);
                Integer ins = DmlTableDiff.ins.get(table);
                Integer upd = DmlTableDiff.upd.get(table);
                Integer del = DmlTableDiff.del.get(table);
                if (ins == null && upd == null && del == null) {
                    continue;
                }
                System.out.println(table+":");
                String indent = "    ";
                if (ins!= null) {
                    System.out.println(indent+ins+" insertions");
                }
                if (del != null) {
                    System.out.println(indent+del+" deletions");
                }
                if (upd != null) {
                    System.out.println(indent+upd+" updates");
                }
            }
            // The counters are static, so they are reset to keep the next run from adding to this
            // run's totals.
            DmlTableDiff.resetCounters();
            Report.writeln(ctx, MessageFormat.format(DiffMessages.getString("ELAPSED"),(System.currentTimeMillis()-startTime)/1000));
        } catch (Exception e) {
            GeneralMessages.errorMessage(ProjectMessages.format("PROCESSING_ERROR", e.getMessage()));
            Table.incrErrCount("N/A");
            GeneralMessages.debugException(e);
        } finally {
            try {
                if (conn2 != null) {
                    conn2.close();
                }
            }catch(SQLException ee) {
                // ignore
            }
        }
    }

    /**
     * Compares the user names of both connections; tables() uses this to decide whether same-owner
     * pairs are allowed.
     */
    private boolean isSameSchema() throws SQLException {
        return conn1.getMetaData().getUserName().equals(conn2.getMetaData().getUserName());
                
    }

    /**
     * Builds the source-to-target table map: adds filters from dml.filters and project config,
     * lists filtered tables on each connection, and pairs them by table name.
     */
    public Map<String, String> tables() throws Exception {
        boolean isSameSchema = isSameSchema();
        // dml.filters is optional: a missing or unreadable file only produces a warning, and only
        // in debug mode.
        String configFiltersDir = projectPath+"/.dbtools/filters/";
        String fileName = "dml.filters";
        try {
            String content = IO.readFile(configFiltersDir+fileName);
            List<String> tmp = Filters.parse(content,configFiltersDir+fileName);
            for(String filter: tmp) {
                filters.put(filter,fileName);
            }
            
        } catch(IOException e) {
            if (ProjectConfig.isDebug()) {
                Report.warning(ctx,"Warning: "+e.getMessage()+" not found\n");
            }
        }        
        List<String> configSchemas = ProjectSettings.getSettingAsList("schemas");
        // Applies when there are several entries, or exactly one non-empty entry; a lone empty
        // entry adds no schema filters.
        if (1<configSchemas.size() || 1 == configSchemas.size() && 0 < configSchemas.get(0).length()) {
            List<String> tmp = Filters.addSchemas(configSchemas);
            for(String filter: tmp) {
                filters.put(filter,"-- schemas from project config");
            }
        }
                
        /* in both databases */
        String template = "select owner, table_name from all_tables \n" +
                          "where  table_name not in( \n"+
                          "    select object_name from user_objects where secondary = 'Y'\n"+
                          ") order by owner,table_name\n";
        // The filters are applied once to the shared template, so both connections are queried
        // with the same conditions.
        template = Filters.apply(template, filters);

        // The template is translated separately for each connection because each DictionaryViews
        // instance is built from its own connection.
        String query = new DictionaryViews(conn1).translate(template);
        LinkedList<String> tables1 = new LinkedList<String>();
        
        GeneralMessages.debugMessage("/* Query ALL_TABLES: */\n"+query);
        try(Statement stmt = conn1.createStatement();ResultSet rs = stmt.executeQuery(query);) {
            int i = -1;
            while (rs.next()) {
                checkIfCancelled();
                String table_name = rs.getString("table_name");
                String owner = rs.getString("owner");
                // Entries take the form owner."TABLE": only the table name goes through
                // addDoubleQuote.
                tables1.add(owner+"."+DbObjNames.addDoubleQuote(table_name));
            }
        }        
        
        query = new DictionaryViews(conn2).translate(template);
        LinkedList<String> tables2 = new LinkedList<String>();
        
        try(Statement stmt = conn2.createStatement();ResultSet rs = stmt.executeQuery(query);) {
            int i = -1;
            while (rs.next()) {
                checkIfCancelled();
                String table_name = rs.getString("table_name");
                String owner = rs.getString("owner");
                tables2.add(owner+"."+DbObjNames.addDoubleQuote(table_name));
            }
        }        

        // TreeMap keeps source names sorted, which fixes the order of the summary printed in run.
        Map<String,String> ret = new TreeMap<String, String>();
        for(String table1: tables1) {
            for(String table2: tables2) {
                if (Table.getName(table1).equals(Table.getName(table2))) { //1. table names match
                    // With different users, only pairs across different owners count. Example:
                    // conn1 has HR.EMP, conn2 has HR.EMP and SCOTT.EMP, so only HR.EMP to
                    // SCOTT.EMP is kept. When several targets match, the last one in tables2 order
                    // overwrites earlier ones.
                    if (isSameSchema || !Table.getOwner(table1).equals(Table.getOwner(table2))) { //2. same connection user, or schemas different
                        ret.put(table1,table2);
                    }
                }
            }
        }

        return ret;
    }
    
    /**
     * Polled inside result-set loops; throws CancelCommand when the runner stored under "runner"
     * is interrupted. Without a ctx or runner it never cancels.
     */
    void checkIfCancelled() throws Exception {
        if (ctx == null) {
            return;
        }
        ScriptExecutor sqlcl = (ScriptExecutor)ctx.getProperty("runner");
        if (sqlcl != null) {
            if (sqlcl.getInterrupted()) {
                throw new CancelCommand();
            }
        }
    }
    
    /**
     * diff all tables.
     * loads tables all at once in parallel and compare them table at a time 
     */
    public List<File> diffs(Map<String,String> tables) throws Exception {
        // Returns only the script files written for tables present in the map as passed in.
        List<File> ret = new LinkedList<File>();
        boolean runSequentially = false;
        // This is a copy taken before the loop below may add entries to tables, so the added
        // tables' files are saved but not returned.
        Set<String> requestedTables = new HashSet(tables.keySet());
        // The tables are loaded into a one-slot-per-side array so the lambdas can publish their
        // TableSet; on failure the error is counted and the slot stays null.
        TableSet[] beforeAndAfter = new TableSet[2];
        Runnable task1 = () -> {
            try {
                beforeAndAfter[0] = new TableSet(tables.keySet(), conn1, this);
            } catch (Throwable e) {
                System.err.println("Error processing beforeAndAfter[0]: " + e.getMessage());
                Table.incrErrCount("N/A");
            }
        };

        Runnable task2 = () -> {
            try {
                beforeAndAfter[1] = new TableSet(tables.values(), conn2, this);
            } catch (Throwable e) {
                System.err.println("Error processing beforeAndAfter[1]: " + e.getMessage());
                Table.incrErrCount("N/A");
            }
        };
        if (runSequentially) {
            task1.run();
            task2.run();
        } else {
            // Two threads load source and target concurrently; each task uses its own connection.
            ExecutorService executor = Executors.newFixedThreadPool(2);
            executor.submit(task1);
            executor.submit(task2);
            // Shutdown the executor and wait for all tasks to complete
            executor.shutdown();
            try {
                // Waits up to 3600 seconds; after that, or on interrupt, it carries on with
                // whatever slots were filled.
                executor.awaitTermination(3600, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                System.err.println("Execution interrupted: " + e.getMessage());
            }
        }

        String folder = "dml";
        // Scripts from earlier runs are removed only after both sides are loaded, just before new
        // ones are written.
        FileUtils.deleteDirectory(new File(projectPath+"/dml"));   
                
        // Counts how many source tables still need each target table.
        Map<String,Integer> targetUses = new HashMap<>();
        // Example: if HR.EMP and OE.EMP both map to SCOTT.EMP, its count is 2, so the target is
        // released only after the second source is diffed.
        for(String t: tables.values()) {
            targetUses.merge(t, 1, Integer::sum);
        }
        /* diff tables in parent-child (foreign key) order */
        for(String table: beforeAndAfter[0].parentChildOrder) {
            try {
                Table table1 = beforeAndAfter[0].name2table.get(table);
                if (table1 == null) {
                    System.err.println("table1 == null");
                    Table.incrErrCount(table);
                    continue;
                }
                // parentChildOrder can hold tables that are not keys of the map; such a table is
                // compared with the same-named target and counted so the release logic still
                // balances.
                String targetTable = tables.get(table);
                if (targetTable == null) {
                    targetTable = table;
                    tables.put(table,table);
                    targetUses.merge(table, 1, Integer::sum);
                }
                Table table2 = beforeAndAfter[1].name2table.get(targetTable);
                if (table2 == null) {
                    System.err.println("table2 == null: "+targetTable);
                    Table.incrErrCount(targetTable);
                    continue;
                }
                // Each schema becomes a subfolder: HR."EMP" gives dml/HR/"EMP", with the quotes
                // kept in the path. Deletions are written first, then insertions, then updates.
                String tablePath = table.replace('.','/');
                File f = IO.save(projectPath, folder + "/" + tablePath + ".del", ".sql", DmlTableDiff.deletions(table1, table2));
                if (requestedTables.contains(table) && f != null) {
                    ret.add(f);
                }
                f = IO.save(projectPath, folder + "/" + tablePath + ".ins", ".sql", DmlTableDiff.insertions(table1, table2));
                if (requestedTables.contains(table) && f != null) {
                    ret.add(f);
                }
                f = IO.save(projectPath, folder+"/"+tablePath+".upd", ".sql", DmlTableDiff.updates(table1,table2));
                if (requestedTables.contains(table) && f != null) {
                    ret.add(f);
                }
                // clear table from memory
                beforeAndAfter[0].name2table.put(table,null);
                // The target is cleared once no remaining source table needs it.
                if (targetUses.merge(targetTable, -1, Integer::sum) <= 0) {
                    beforeAndAfter[1].name2table.put(targetTable,null);
                }
            } catch (Exception e) {
                System.err.println("Error processing table " + table + ": " + e.getMessage());
                Table.incrErrCount(table);
            }
        }
        return ret;
    }

    /**
     * Reads foreign-key child-to-parent pairs for the filtered schemas from conn1, orders them
     * with TransitiveClosure, and only logs that order as debug output.
     */
    private void orderedScript(List<String> tables) throws Exception {
        String query = "select * from (SELECT\n"+
            "      child.table_name AS child_table,\n"+
            "      child.owner child_owner,\n"+
            "      parent.table_name AS parent_table,\n"+
            "      parent.owner as parent_owner\n"+
            "FROM  all_constraints parent,\n"+
            "      all_constraints child\n"+
            "WHERE child.r_constraint_name = parent.constraint_name\n"+
            "AND   child.constraint_type = 'R' and parent.CONSTRAINT_TYPE = 'P') parent_child\n";
        query = Filters.apply(query, filters);
        query = new DictionaryViews(conn1).translate(query);
        GeneralMessages.debugMessage("/* Query Table FK pairs : */\n"+query);
        List<Pair<Object,Object>> links = new LinkedList<Pair<Object,Object>>();
        try (Statement stmt = conn1.createStatement();ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                
                
                String cName = rs.getString("child_table");
                String cOwner = rs.getString("child_owner");
               
                String pName = rs.getString("parent_table");
                String pOwner = rs.getString("parent_owner");
                String child = cOwner+"."+cName;
                String parent = pOwner+"."+pName;
                // A self-referencing foreign key would link a table to itself, so those rows are
                // skipped.
                if (child.equals(parent)) {
                    continue;
                }
                GeneralMessages.debugMessage(child+" -> "+parent);
                links.add(new Pair(child, parent));
            }
            List<Object> ordered = TransitiveClosure.getInstance(links).order();
            for(Object o: ordered) {
                GeneralMessages.debugMessage(o.toString());
            }
            
        } catch (SQLException e) {
            Report.error(ctx, e.getMessage());
            Table.incrErrCount("N/A");
        }


    }
    
}
