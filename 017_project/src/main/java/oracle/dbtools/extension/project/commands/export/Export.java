/*
 * Exports database object definitions by turning filter settings into SQL predicates and running a
 * fixed series of dictionary queries. The project constructor gathers predicates from filter
 * files, the dml setting, built-in internal filters and the schema or object options; the
 * projectless constructor leaves them to the static export. doExport runs each query only when
 * isApplicable finds that its export type can match, and hands every object found to handle, which
 * prints it in list mode or queues it for DbmsMetadata workers created on first use. export then
 * waits for the queue to drain, stops the workers and prints the report.
 */
package oracle.dbtools.extension.project.commands.export;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import oracle.arbori.util.CharOffsets;
import oracle.arbori.util.DbObjNames;
import oracle.arbori.util.DictionaryViews;
import oracle.arbori.util.IO;
import oracle.arbori.util.Pair;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectDBConnectionException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.Format;
import oracle.dbtools.extension.project.core.utils.ProjectFileUtils;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.SpinningWheel;

public class Export {
    
	/**
	 * Source label that marks object filters from the -objects option. The constructor stores the
	 * same text as the value of each object predicate, so queryDependentType can call
	 * filters.containsValue with this constant to learn whether that option was given.
	 */
	static final String OBJECTS_EXPORT_OPTION = " -objects export option"; 

    /**
     * Export-type names. Each dictionary query tags its rows with one of them in an EXPORT_TYPE
     * column, and isApplicable takes the same name to decide whether the filters leave that query
     * anything to return.
     */
    public static final String APEX_APPLICATIONS = "APEX_APPLICATIONS";
    public static final String ORDS_SCHEMA = "ORDS_SCHEMA";
    public static final String ALL_OBJECTS = "ALL_OBJECTS";
    public static final String ALL_INDEXES = "ALL_INDEXES";
    public static final String ALL_CONTEXT = "ALL_CONTEXT";
    public static final String ALL_TRIGGERS = "ALL_TRIGGERS";
    public static final String ALL_SYNONYMS = "ALL_SYNONYMS";
    public static final String ALL_TAB_COMMENTS = "ALL_TAB_COMMENTS";
    public static final String ALL_COL_COMMENTS = "ALL_COL_COMMENTS";
    public static final String ALL_TAB_COL_COMMENTS = "ALL_TAB_COL_COMMENTS";
    public static final String TABLES_DML = "TABLES_DML";
    public static final String USER_SYS_PRIVS = "USER_SYS_PRIVS";
    public static final String USER_ROLE_PRIVS = "USER_ROLE_PRIVS";
    public static final String ALL_USERS = "ALL_USERS";
    public static final String DBA_ROLES = "DBA_ROLES";
    public static final String ALL_TAB_PRIVS = "ALL_TAB_PRIVS";
    public static final String ALL_DEPENDENCIES = "ALL_DEPENDENCIES";
    public static final String ALL_MVIEW_LOGS = "ALL_MVIEW_LOGS";
    public static final String ALL_QUEUE_TABLES = "ALL_QUEUE_TABLES";
    public static final String ALL_QUEUES = "ALL_QUEUES";

    public static boolean test = false;
    /**
     * Null until initWorkers runs on the first applicable query. waitWorkers and quitWorkers
     * return at once while it is null, and quitWorkers sets it back to null after every worker
     * reports finished.
     */
    DbmsMetadata[] workers;
    /**
     * LinkedList is not thread-safe, so handle adds under synchronized(workQueue), and any other
     * thread reading or removing entries must lock the same object. cancelExport clears it, and
     * waitWorkers polls it until it is empty.
     */
    Queue<DbObj> workQueue = new LinkedList<DbObj>();
    /**
     * A ConcurrentHashMap, so several threads may write it without extra locking; the static
     * export returns it to its caller.
     */
    Map<DbObj, Pair<String,String>> ret = new ConcurrentHashMap<DbObj, Pair<String,String>>();
    /**
     * Sizes the worker array in initWorkers: the caller's value in project mode, 5 in projectless
     * mode.
     */
    int threads;
    ScriptRunnerContext ctx;
    final Connection conn;
    /**
     * Each key is a predicate that Filters.apply adds to the queries; because this is a map, the
     * same predicate text coming from two sources keeps only the later source.
     */
    public Map<String,String> filters = new HashMap<String,String>(); // filter->source, e.g. export_type != 'TABLES_DML'->project.config.json dml: false
    DictionaryViews dictViews;
    String projectPath;
    boolean listOnly;
    /**
     * Stays null in project mode; the projectless constructor always sets it, to an empty map when
     * given null, so isAPI can tell the two modes apart.
     */
    Map<String,Object> ddlParams = null;
    Report report;
    
    boolean isAPI() {
    	return ddlParams != null;
    }
    
    /**
     * Read by initWorkers from the session's current edition; it stays null until the first
     * applicable query starts the workers.
     */
    String edition = null;
    /**
     * Names from the -objects option; null in projectless mode, where isOptionedObject therefore
     * always returns false.
     */
    private List<String> optionedObjects;

	/**
	 * Each candidate goes through DbObjNames.handleMixedCase before an exact equals, so the
	 * dictionary name is compared with the converted form, not with the raw option text. A null
	 * list or no match gives false.
	 */
	private boolean isOptionedObject(String name) {
		if(optionedObjects==null) return false;
		for(String candidate:optionedObjects) {
			if (DbObjNames.handleMixedCase(candidate).equals(name)) return true;
		}
		return false;
	}

    /**
     * @param schemas export only these schemas 
     * @param objects export only these objects 
     * @param threads number of metadata workers
     * @param listOnly list objects only
     */
    public Export(ScriptRunnerContext ctx, List<String> schemas, List<String> objects, int threads, boolean listOnly) throws Exception {
        // The project root, the connection and the configured schemas are each checked before any
        // filter file is read, and a missing one throws, so no exporter is returned without them.
        this.threads = threads;
        this.ctx = ctx;
        this.listOnly = listOnly;
        optionedObjects = objects;

        this.projectPath = ProjectFileUtils.findProjectRoot(ctx);
        if (this.projectPath == null) {
            throw new Exception(ExportMessages.getString("EXPORT_PROJECT_NOT_IDENTIFIED"));
        }
        // Guarantees a trailing slash on projectPath, so names appended later stay inside the
        // project directory.
        if (!this.projectPath.endsWith("/")) projectPath += "/";

        // Reports the connection status or connects on its own. An empty result throws
        // ProjectDBConnectionException, and report and dictViews are built only once conn is
        // known.
        Optional<Connection> optionalConnection = ProjectUtils.displayErrorMessageForConnectionStatusOrConnectAutomatically(ctx, true);
        this.conn = optionalConnection.orElse(null);
        if (null == conn) {
        	throw new ProjectDBConnectionException(ProjectMessages.getString("NO_CONNECTION"));
        }
        report = new Report(this);
        dictViews = new DictionaryViews(this.conn);
        
        // An empty schemas setting stops construction here, before any filter is collected, even
        // when -schemas or -objects is given.
        final List<String> configSchemas = ProjectSettings.getSettingAsList("schemas");
        if (configSchemas.size() == 0) {
            throw new Exception(ExportMessages.getString("EXPORT_PROJECT_SETTINGS_NO_SCHEMAS"));   
        }
        
        List<String> tmp = new LinkedList<String>();
        
        // Filter files live in .dbtools/filters under the project root. The files that
        // IO.visitor4Directory yields for the four listed extensions are read, and each file's
        // content is parsed into predicates.
        String configFiltersDir = this.projectPath + File.separator +".dbtools"+ File.separator+"filters";
        try {
            // All filter collection sits in this try. An IOException, from loading the built-in
            // internal filters or from reading a file, skips the remaining files, the dml
            // predicate and the internal fallback. It leaves only a debug-mode warning, and the
            // schema filters below are still added.
            String canonicalInternalFilters = ProjectFileUtils.getResourcesFileContent(Paths.get("export/filters/internal.fixed.filters"));
			boolean internalFiltersExists = false;
			for(File file: IO.visitor4Directory(configFiltersDir, new String[] {"filter","filters","condition","conditions"})) {
	        	String fileName = file.toString();
	        	String content = IO.readFile(fileName);
	        	//
	        	// check for modifications to exported internal filters
	        	//
	        	int pos = fileName.lastIndexOf(File.separator);
	        	if(0<pos) {
	        		fileName = fileName.substring(pos +1);
	        	}
	        	// Any file whose bare name contains 'internal' counts as the project's copy of the
	        	// internal filters. A lineDiff result of 0 or more raises a warning, while -1
	        	// passes silently. Either way the file is still parsed and used, and the built-in
	        	// copy is then not added.
	        	if(fileName.contains("internal")) {
	        		internalFiltersExists = true;
		        	int lineDiff = CharOffsets.lineDiff(content, canonicalInternalFilters);
		        	if(-1<lineDiff) {
		        		Report.warning(ctx,ExportMessages.getString("INTERNAL_FILTERS_FOUND"));
		        	}	
	        	} 
	        	//
	        	// extract the filters
	        	//
	        	tmp = Filters.parse(content,fileName);
	            // Filters.parse throws for a file that fails to parse, which ends the constructor, so
	            // no export runs without the dml setting, internal filters and schema filters below.
	            for(String filter:tmp) {
	                // Keys are predicates, so a predicate repeated across files keeps the name of
	                // the last file read as its source.
	                this.filters.put(filter,fileName); 
	            }
	        }
			// Only a configured boolean false adds this predicate. Objects.equals compares against
			// Boolean.FALSE, so an absent setting, true, or the string "false" leaves TABLES_DML
			// in the export.
			if(Objects.equals(ProjectSettings.getConfigValue("dml"), false)) {
				this.filters.put("export_type != 'TABLES_DML'" ,"project.config.json dml: false");
			}
			// Without a project copy of the internal filters, the built-in text is parsed instead
			// and labelled "sqlcl internal.fixed.filters", so those filters still apply when no
			// project file replaces them.
			if(!internalFiltersExists) {
				String filename = "sqlcl internal.fixed.filters";
				tmp = Filters.parse(canonicalInternalFilters, filename); 
				for(String filter:tmp) {
                    this.filters.put(filter,filename); 
                }
			}
        } catch (IOException e) {
            if (ProjectConfig.isDebug()) {
                Report.warning(ctx, "Warning: " + e.getMessage() + " not found\n");
            }
        }
		
        // Either option switches to option-driven filters, each labelled with the option or
        // fallback that produced it.
        if (schemas.size() != 0 || objects.size() != 0) {
			String cmt = " -schemas export option";
			tmp = Filters.addSchemas(schemas);
			boolean qualifiedObj = false;
			// An object counts as qualified when a dot appears after its first character: "HR.EMP"
			// qualifies, while "EMP" or ".EMP" does not.
			for(String o:objects) {
				if(0<o.indexOf('.')) {
					qualifiedObj = true;
					break;
					
				}
			}
			// The configured schemas scope the search only when -schemas produced no filters and
			// every object is unqualified. Example: -objects EMP with no schema filters falls back
			// to the config schemas, while -objects HR.EMP does not, because the owner is already
			// in the name.
			if(tmp.size()==0 && !qualifiedObj) {
				cmt = "config schemas";
				tmp = Filters.addSchemas(configSchemas);
			}
            for(String filter:tmp) {
                this.filters.put(filter,cmt); 
            }
            tmp = Filters.addObjects(objects);
            for(String filter:tmp) {
                this.filters.put(filter," -objects export option"); 
            }
        } else {
            //
            // config settings
            //
            if(configSchemas!=null && 0 < configSchemas.size()) {
                tmp = Filters.addSchemas(configSchemas);
                for(String filter:tmp) {
                    this.filters.put(filter,"config schemas"); 
                }
                
            } else {
                //
                //current connection
                //
                List<String> ts = new LinkedList<String>();
                ts.add(this.conn.getSchema());
                tmp = Filters.addSchemas( ts );
            
                for(String filter:tmp) {
                    this.filters.put(filter,"current connection"); 
                }
            }
        }
    }
    
    /**
     * exporter for a projectless environment 
     * @param ddlParams DDL parameters, an empty map if null
     */
    public Export(ScriptRunnerContext ctx, Connection conn, Map<String,Object> ddlParams) {
        // Projectless mode skips the project root, the settings and the filter files. It fixes
        // five workers, never lists only, leaves projectPath and optionedObjects null, and expects
        // the caller to fill filters.
        this.threads = 5;
        this.ctx = ctx;
        this.listOnly = false;
        this.conn = conn;
        if(ddlParams==null) {
            this.ddlParams = new HashMap<String,Object>();        
        } else {
            this.ddlParams = ddlParams;
        }

        report = new Report(this);

        projectPath = null;
        
        dictViews = new DictionaryViews(this.conn);
    }
    
    /**
     * build a file list in a projectless environment 
     * @param filters filter->source
     * @param ddlParams DDL parameters
     * @return exported objects
     */
    public static Map<DbObj, Pair<String,String>> export(ScriptRunnerContext ctx, Connection conn, Map<String,String> filters, Map<String,Object> ddlParams) throws SyntaxError, Exception {
        // The assignment shares the caller's filter map rather than copying it, replacing the
        // empty one from the constructor. ret is returned only after export has waited for and
        // stopped the workers.
        Export export = new Export(ctx, conn, ddlParams);
        export.filters = filters;
        export.export();
        return export.ret;
    }

    //---- Export Code 
    
    public void export() throws Exception, SyntaxError {
 
        
        // waitWorkers follows doExport so queued objects drain before the workers are told to
        // quit. The finally block stops the workers and prints the summary even when doExport
        // throws, for example when cancellation escapes a query loop.
        try {
            doExport();
            
            waitWorkers();   
        } finally {
            quitWorkers();
            if(report!=null) {
                report.summary();
                // The invalid-status heading is printed only when at least one object was seen
                // with STATUS 'INVALID'; each such object is then listed as a warning.
                if(0<report.invalid.size()) {
                    Report.warning(ctx, "The following objects have status \"invalid\":");
                }
                for(DbObj obj:report.invalid) {
                    Report.warning(ctx, obj.toString());
                }
          }
        }
    }
    
  
    /**
     * Type and name of the row being processed, kept in fields so that catch blocks can pass the
     * failing object to processException. They hold the text "null" until a row is read.
     */
    private String typ = "null";
    private String nam = "null";
    private void doExport() throws Exception {
		// Boolean.TRUE.equals treats a missing setting as false. The value decides whether comment
		// DDL qualifies tables with their owner, and it is passed on to the object-grant export.
		boolean emitSchema = Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("export.setTransform.emitSchema"));
        // Filters.verify sees the complete map before any query runs or any object is queued.
        Filters.verify(filters);
        // The script runner may be null. Every row loop below polls its interrupted flag and calls
        // cancelExport, which clears the queue and throws.
        ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");
        String objectColumns = 
            "    OWNER, OBJECT_NAME, SUBOBJECT_NAME, OBJECT_ID, DATA_OBJECT_ID,\n" + 
            "    OBJECT_TYPE, CREATED, LAST_DDL_TIME, TIMESTAMP, STATUS,\n" + 
            "    TEMPORARY, GENERATED, SECONDARY, NAMESPACE, EDITION_NAME,\n" + 
            "    SHARING, EDITIONABLE, ORACLE_MAINTAINED, APPLICATION, DEFAULT_COLLATION,\n" + 
            "    DUPLICATED, SHARDED, CREATED_APPID, CREATED_VSNID,\n" + 
            "    MODIFIED_APPID, MODIFIED_VSNID";
        
        
        
        SpinningWheel.start(ctx);
        
        String priorType = "N/A";
        Set<String> objects = new HashSet<String>();
        Set<String> tables = new HashSet<String>();
        Set<String> jobsAndProgramsAndSchedules = new HashSet<String>();
        Set<String> mvs = new HashSet<String>();
        Set<String> views = new HashSet<String>(); 
        Set<String> owners = new HashSet<String>();
        // The subselect keeps the all_objects alias and adds a literal EXPORT_TYPE, so export_type
        // predicates from the filters can be tested against it. The sort keys 'A1', 'A2' and 'A3'
        // put materialized views first, then tables, then views, ahead of the other types in name
        // order. Reading materialized views before tables is what lets the TABLE branch skip a
        // table that has the same name as a materialized view.
        String query =
            "select * from ("
          + "SELECT " + objectColumns
          + " , 'ALL_OBJECTS' EXPORT_TYPE \n"
          + "FROM   all_objects) all_objects\n"
          + "ORDER BY case \n"
          + "            when object_type = 'MATERIALIZED VIEW' then 'A1' \n"
          + "            when object_type = 'TABLE'             then 'A2' \n"
          + "            when object_type = 'VIEW'              then 'A3' \n"
          + "            else object_type          end,\n"
          + "         owner, \n"
          + "         object_name";
        query = Filters.apply(query,filters);
        query = dictViews.translate(query);
        // Elapsed times are logged in whole seconds by integer division, so 1999 ms shows as 1s
        // and 2500 ms as 2s.
        long t1 = System.currentTimeMillis();
        
        if(isApplicable(ALL_OBJECTS)) {
        	GeneralMessages.debugMessage("/* Main dictionary query against ALL_OBJECTS: */\n"+query);
        	try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
        		GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
        		while (rs.next()) {
        			if(sqlcl!=null && sqlcl.getInterrupted()) {
        				cancelExport(); 
        			}
        			String owner = rs.getString("owner");
        			String name = rs.getString("object_name");
        			String type = rs.getString("object_type");
        			
        			String status = rs.getString("status"); 
        			// Invalid status is recorded before any skip, so an invalid table hidden
        			// behind a materialized view is still reported.
        			if("INVALID".equals(status)){
        				this.report.invalid.add(new DbObj(owner,name,type));
        			}
        			this.nam = name;
        			this.typ = type;
        			
        			// The owner.name key is what the later queries use to keep only objects tied
        			// to something found here.
        			String qualifiedName = owner+"."+name; 
        			objects.add(qualifiedName);
        			if("VIEW".equals(type)) {
        				views.add(qualifiedName);
        			}
        			if("MATERIALIZED VIEW".equals(type)) {
        				mvs.add(qualifiedName);
        			}
        			if("TABLE".equals(type)) {
        				// Such a table still enters objects but not tables or owners, and it is
        				// never queued.
        				if(mvs.contains(qualifiedName)){// skip tables already listed as materialized views
        					continue;                        
        				} else {
        					tables.add(qualifiedName);
        				}
        			}
        			if("JOB".equals(type) || "PROGRAM".equals(type) || "SCHEDULE".equals(type)) {
        				jobsAndProgramsAndSchedules.add(qualifiedName);
        			}
        			// Every owner recorded here later gets a create user statement, unless list
        			// mode is on or the filters exclude USER.
        			owners.add(owner);

        			priorType = type;
        			handle(new DbObj(owner,name,type));
        		}
        	} catch (Throwable e) {
        		report.processException(ctx,e,this.typ,this.nam);
        		return;
        	}
        }
        
        // Index queries receive the tables and materialized views, trigger queries also receive
        // the views, and synonyms and contexts receive the full object set.
        Set<String> tablesAndMvs = new HashSet<String>(tables);
        tablesAndMvs.addAll(mvs);

        Set<String> tablesAndViewsAndMvs = new HashSet<String>(tablesAndMvs);
        tablesAndViewsAndMvs.addAll(views);

        priorType = queryDependentType(sqlcl,priorType, tablesAndMvs, owners, "INDEX");
        if(priorType==null) return;
        priorType = queryDependentType(sqlcl,priorType, tablesAndViewsAndMvs, owners, "TRIGGER");
        if(priorType==null) return;
        priorType = queryDependentType(sqlcl,priorType, objects, owners, "SYNONYM");
        if(priorType==null) return;
        priorType = queryDependentType(sqlcl,priorType, objects, owners, "CONTEXT");
        if(priorType==null) return;
        // Programs and schedules referenced by exported jobs. These calls add new names to
        // jobsAndProgramsAndSchedules and owners, so the SCHEDULE pass and the user DDL below see
        // what the PROGRAM pass added.
        priorType = queryDependentSchedulerType(sqlcl,priorType, jobsAndProgramsAndSchedules, owners, "PROGRAM");
        if(priorType==null) return;
        priorType = queryDependentSchedulerType(sqlcl,priorType, jobsAndProgramsAndSchedules, owners, "SCHEDULE");
        if(priorType==null) return;
        
        //
        // handle owners
        //
        for(String owner:owners) {
            // The break fires on the first owner when list mode is on or USER is excluded, so no
            // user DDL is written in those cases.
            if(listOnly || !isApplicable("USER")) {
            	break;
            }
            // Each owner becomes a create user statement with no authentication. SXML and a hash,
            // computed under the connection's schema, are appended before it is saved as a USER
            // object.
            String ddl = "create user "+ owner + " no authentication;\n";
            ddl = DbmsMetadata.appendSxmlAndHash(conn.getSchema(),"USER",owner, ddl,null);
            DbmsMetadata.saveDbObject(this,owner, "USER", owner, ddl);
        }
       
        //
        // comments
        //
        String template = "'comment on table HR.COUNTRIES is '''||REPLACE(comments,'''','''''')||''';'";
        if(emitSchema) {
	        template = template.replace("HR.COUNTRIES", "'||owner||'.'||table_name||'");
        } else {
	        template = template.replace("HR.COUNTRIES", "'||table_name||'");
        }

        Set<String> tablesPlusViews = new HashSet<String>();
        tablesPlusViews.addAll(tables);
        tablesPlusViews.addAll(views);
         
        // Table comments are labelled COMMENT here. The column pass below passes null and adds to
        // the same object2ddl map, which is saved once under this type.
        String commentType = "COMMENT";
        query = 
            "/* Query ALL_TAB_COMMENTS: */\n" +  
            "SELECT * from (select owner, table_name name, " + template + " ddl, \n'"+ALL_TAB_COMMENTS+"' export_type \n" + 
            "FROM   all_tab_comments \n" + 
            "WHERE  comments is not null) all_tab_comments\n\n";

        // Runs without an isApplicable check, passing the tables and views found by the
        // ALL_OBJECTS query.
        Map<String,String> object2ddl = new DDL(query,this).generate(commentType,null,tablesPlusViews);

        template = "'comment on column HR.COUNTRIES.\"'||column_name||'\" is '''||REPLACE(comments,'''','''''')||''';'";
        if(emitSchema) {
	        template = template.replace("HR.COUNTRIES", "'||owner||'.'||table_name||'");
        } else {
	        template = template.replace("HR.COUNTRIES", "'||table_name||'");
        }

        query = 
            "/* Query ALL_COL_COMMENTS: */\n" +  
            "SELECT * from (select owner, table_name name, column_name, " + template + " ddl, \n'"+ALL_COL_COMMENTS+"' export_type \n"+ 
            "FROM   all_col_comments \n" + 
            "WHERE  comments is not null) all_col_comments\n" +
            "order by name, column_name\n";
        SpinningWheel.start(ctx);
        
		// Saving happens only inside this block, so table comments are written only when
		// ALL_COL_COMMENTS is applicable and list mode is off.
		if(isApplicable(ALL_COL_COMMENTS)) {
			object2ddl = new DDL(query,this).generate( null, object2ddl, tablesPlusViews);
			if(!listOnly) {
				DbmsMetadata.saveObjects(object2ddl, commentType,this);
			}
		}

        //
        // MV Logs
        //
        query = 
                "select * from ("
          + "SELECT          LOG_OWNER OWNER,\n"
          + "         MASTER,\n"
          + "         LOG_TABLE,\n"
          + "         LOG_TRIGGER,\n"
          + "         ROWIDS,\n"
          + "         PRIMARY_KEY,\n"
          + "         OBJECT_ID,\n"
          + "         FILTER_COLUMNS,\n"
          + "         SEQUENCE,\n"
          + "         INCLUDE_NEW_VALUES,\n"
          + "         PURGE_ASYNCHRONOUS,\n"
          + "         PURGE_DEFERRED,\n"
          + "         PURGE_START,\n"
          + "         PURGE_INTERVAL,\n"
          + "         LAST_PURGE_DATE,\n"
          + "         LAST_PURGE_STATUS,\n"
          + "         NUM_ROWS_PURGED,\n"
          + "         COMMIT_SCN_BASED,\n"
          + "         STAGING_LOG\n"
          + "          , 'ALL_MVIEW_LOGS' EXPORT_TYPE \n"
          + "FROM   all_mview_logs) all_mview_logs\n"
          + "ORDER BY OWNER, MASTER";
        query = Filters.apply(query,filters);
        query = dictViews.translate(query);
        t1 = System.currentTimeMillis();
        if(isApplicable(ALL_MVIEW_LOGS)) {
        	GeneralMessages.debugMessage("/* Main dictionary query against ALL_MVIEW_LOGS: */\n"+query);
        	try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
        		GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
        		while (rs.next()) {
        			if(sqlcl!=null && sqlcl.getInterrupted()) {
        				cancelExport(); 
        			}
        			String owner = rs.getString("owner");
        			String name = rs.getString("master");
        			String log_table = rs.getString("log_table");
        			// A log is kept only when its master was found as a table or materialized
        			// view, so this step depends on the ALL_OBJECTS pass. Each kept log is queued
        			// under its log table name with the type MATERIALIZED_VIEW_LOG.
        			if(!tables.contains(owner+"."+name) && !mvs.contains(owner+"."+name)) {
        				// skip if not included in objects
        				continue;
        			}
        			String type = "MATERIALIZED_VIEW_LOG";
        			this.nam = log_table;
        			this.typ = type;

        			priorType = type;
        			handle(new DbObj(owner,log_table,type));
        		}
        	} catch (Throwable e) {
        		Report.processException(ctx,e,this.typ,this.nam);
        		return;
        	}
        }
        
        //
        // refs constraints
        //
        query = 
            "select * from ("
          + "SELECT owner, constraint_name, table_name, \n" 
          + "       r_owner, r_constraint_name, generated \n"
          + " , 'ALL_OBJECTS' EXPORT_TYPE \n"
          + "FROM   sys.all_constraints \n"
          + "WHERE  constraint_type in ('R') \n"
          + ") all_constraints \n"
          ;

        // Foreign-key constraints are tagged 'ALL_OBJECTS', so they run under the same
        // applicability as the main object query.
        query = Filters.apply(query,filters);
        query = dictViews.translate(query);
        t1 = System.currentTimeMillis();
        SpinningWheel.start(ctx.getOutputStream());
        if(isApplicable(ALL_OBJECTS)) {
        	GeneralMessages.debugMessage("/* Query ALL_CONSTRAINTS: */\n"+query);
            // There is no catch here: an SQL failure or a cancellation leaves doExport, and the
            // finally block in export still stops the workers.
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
            	GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
            	while (rs.next()) {
            		if(sqlcl!=null && sqlcl.getInterrupted()) {
            			cancelExport(); 
            		}
            		String owner = rs.getString("owner");
            		String name = rs.getString("constraint_name");
            		String table_name = rs.getString("table_name");
            		String type = "REF_CONSTRAINT";

            		// Only constraints on tables found earlier are queued; mvs is not checked, so
            		// constraints on materialized views are not.
            		if(!tables.contains(owner+"."+table_name) ) {
            			// skip if not included in objects
            			continue;
            		}
            		priorType = type;
            		handle(new DbObj(owner,name,type));
            	}
            }
        }

        //
        // users
        //
        query = 
            "select * from ("
          + "SELECT USERNAME              ,\n"
          + "USER_ID                 ,\n"
          + "CREATED                 ,\n"
          + "COMMON                  ,\n"
          + "ORACLE_MAINTAINED       ,\n"
          + "INHERITED               ,\n"
          + "DEFAULT_COLLATION       ,\n"
          + "IMPLICIT                ,\n"
          + "ALL_SHARD               ,\n"
          + "'"+ALL_USERS+"' EXPORT_TYPE \n"
          + "FROM   all_users \n"         
          + ") all_users \n"
          ;

        query = Filters.apply(query,filters);
        query = dictViews.translate(query);
        t1 = System.currentTimeMillis();
        SpinningWheel.start(ctx.getOutputStream());
        // Users come from ALL_USERS and are queued with a null owner, separately from the create
        // user DDL made for the owners above.
        if(isApplicable(ALL_USERS)) {
        	GeneralMessages.debugMessage("/* Query ALL_USERS: */\n"+query);
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
            	GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
            	while (rs.next()) {
            		if(sqlcl!=null && sqlcl.getInterrupted()) {
            			cancelExport(); 
            		}
            		String name = rs.getString("username");
            		String type = "USER";

            		priorType = type;
            		handle(new DbObj(null, name, "USER"));
            	}
            }
        }

        //
        // Roles
        //
        query = 
                "select * from ("
              + "select role, 'DBA_ROLES' export_type from dba_roles) dba_roles\n";
        // This query is not passed through dictViews.translate; roles are read from DBA_ROLES
        // directly and queued under the owner SYS.
        query = Filters.apply(query,filters);
        
        t1 = System.currentTimeMillis();
        SpinningWheel.start(ctx);
        if(isApplicable(DBA_ROLES)) {
        	GeneralMessages.debugMessage("/* Query DBA_ROLES: */\n"+query);
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
            	GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
            	while (rs.next()) {
            		if(sqlcl!=null && sqlcl.getInterrupted()) {
            			cancelExport(); 
            		}
            		priorType = "ROLE";
            		handle(new DbObj("SYS",rs.getString("role"), "ROLE"));
            	}
            } catch (SQLException e) {
            	// Missing privileges on DBA_ROLES only print an error, and the export goes on with
            	// DML and grants.
            	Report.error(ctx, "Unable to export roles. The export connection must have privileges to query DBA_ROLES.", e);
            }
        }

        //
        // DML  
        // 
        
        (new DML(this)).generate();
        
        //
        // sys grants
        //
        query = 
                "select * from ("
              + "select  \n"
              + "       USERNAME  GRANTEE_TMP,   --<-- inconsistent dictionary views column name\n"
              + "       USERNAME  PRIV_SCHEMA, \n"
              + "       ADMIN_OPTION,   \n"
              + "       PRIVILEGE   \n"
              + " , 'USER_SYS_PRIVS' EXPORT_TYPE \n"
              + "from   USER_SYS_PRIVS ) USER_SYS_PRIVS \n"
              ;
        query = Filters.apply(query,filters);
        query = dictViews.translate(query);
        // When translation switched to Dba_sys_privs, USERNAME becomes GRANTEE everywhere.
        // Example: the first select item USERNAME GRANTEE_TMP becomes GRANTEE GRANTEE_TMP, and the
        // two replaces below then give GRANTEE GRANTEE in either case, so rs.getString("grantee")
        // works for both views.
        if(query.contains("Dba_sys_privs")) {
            query=query.replaceAll("USERNAME","GRANTEE");
        }
        query = query.replace("GRANTEE_TMP","GRANTEE");
        query = query.replace("grantee_tmp","GRANTEE");
        SpinningWheel.start(ctx);
        t1 = System.currentTimeMillis();
        if(isApplicable(USER_SYS_PRIVS)) {
        	GeneralMessages.debugMessage("/* Query USER_SYS_PRIVS: */\n"+query);
            // A TreeSet sorts the grant statements and drops duplicates, so the saved text comes
            // out in the same order on every run.
            SortedSet<String> tmp = new TreeSet<String>();
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
            	GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
            	Map<String,SortedSet<String>> user2all_sys_privs = new HashMap<String,SortedSet<String>>();
            	while (rs.next()) {
            		if(sqlcl!=null && sqlcl.getInterrupted()) {
            			cancelExport(); 
            		}
            		String grant = "GRANT";
                	this.report.incrTypeCnt("GRANT");
            		priorType = "GRANT";
            		String username = rs.getString("grantee");
            		String privilege = rs.getString("privilege");
            		String admin = rs.getString("admin_option");
            		tmp.add("grant "+privilege+" to "+ username + ("YES".equals(admin)?" with admin option":"") + ";\n");
            	}
            	
        		// Statements are joined with blank lines. An empty set leaves ddl empty, so
        		// nothing is written or listed.
        		String ddl = "";
        		for(String s:tmp) {
        			ddl += s + "\n\n";
        		}

        		if(!listOnly && 0<ddl.length()) {
        			try {
            			long t11 = System.currentTimeMillis();
        				// A formatting failure only warns, and the unformatted text is saved; the
        				// time spent formatting accumulates in report.formatTiming.
        				ddl = Format.format(ddl);
            			report.formatTiming += System.currentTimeMillis() - t11; 
        			} catch(Exception e) {
        				Report.warning(ctx, "Failed formatting user sys privileges");
        			}

        			String filename = "user_sys_privs";
        			try {
						// If the digest algorithm is missing, the error is shown and the grants
						// are saved without SXML and a hash.
						ddl = DbmsMetadata.appendSxmlAndHash("SYS","OBJECT_GRANT", "SYS_PRIVS", ddl,null);
					} catch (NoSuchAlgorithmException e) {
						Report.error(ctx, e.getMessage());
					}
					DbmsMetadata.saveDbObject(this,"SYS", "OBJECT_GRANT", filename, ddl);
        		}

        		// List mode counts all system grants as a single OBJECT_GRANT entry named
        		// user_sys_privs.
        		if(listOnly && 0<ddl.length()){
        			String filename = "user_sys_privs";
        			DbObj objPrv = new DbObj("SYS",filename,"OBJECT_GRANT");
        			this.report.incrTypeCnt(objPrv);
        			Report.writeln(ctx, objPrv);
        		}

            }
        }

        //
        // role grants
        //
        query = 
                "select * from ("
              + "select \n"
              + "       USERNAME  GRANTEE_TMP,   --<-- inconsistent dictionary views column name\n"
              + "       USERNAME  PRIV_SCHEMA, \n"
              + "       ADMIN_OPTION,   \n"
              + "       GRANTED_ROLE   \n"
              + " , 'USER_ROLE_PRIVS' EXPORT_TYPE \n"
              + "from   USER_ROLE_PRIVS ) USER_ROLE_PRIVS \n"
              ;
        query = Filters.apply(query,filters);
        query = dictViews.translate(query);
        // The same column renaming as for system grants, applied when translation chose
        // Dba_role_privs.
        if(query.contains("Dba_role_privs")) {
            query=query.replaceAll("USERNAME","GRANTEE");
        }
        query = query.replace("GRANTEE_TMP","GRANTEE");
        query = query.replace("grantee_tmp","GRANTEE");
        SpinningWheel.start(ctx);
        t1 = System.currentTimeMillis();
        if(isApplicable(USER_ROLE_PRIVS)) {
        	GeneralMessages.debugMessage("/* Query USER_ROLE_PRIVS: */\n"+query);
            SortedSet<String> tmp = new TreeSet<String>();
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
            	GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
            	Map<String,SortedSet<String>> user2all_sys_privs = new HashMap<String,SortedSet<String>>();
            	while (rs.next()) {
            		if(sqlcl!=null && sqlcl.getInterrupted()) {
            			cancelExport(); 
            		}
            		String grant = "GRANT";
                	this.report.incrTypeCnt("GRANT");
            		priorType = "GRANT";
            		String username = rs.getString("grantee");
            		String role = rs.getString("granted_role");
            		String admin = rs.getString("admin_option");
            		tmp.add("grant "+role+" to "+ username + ("YES".equals(admin)?" with admin option":"") + ";");
            	}
            	
        		String ddl = "";
        		for(String s:tmp) {
        			ddl += s + "\n\n";
        		}

        		if(!listOnly && 0<ddl.length()) {
        			try {
            			long t11 = System.currentTimeMillis();
        				ddl = Format.format(ddl);
            			report.formatTiming += System.currentTimeMillis() - t11;
        			} catch(Exception e) {
        				Report.warning(ctx, "Failed formatting user role privileges");
        			}

    				// Role grants are formatted and hashed like the system grants and saved as the
    				// SYS OBJECT_GRANT entry user_role_privs.
    				String filename = "user_role_privs";
    				try {
						ddl = DbmsMetadata.appendSxmlAndHash("SYS","OBJECT_GRANT", "ROLE_PRIVS", ddl,null);
					} catch (NoSuchAlgorithmException e) {
						Report.error(ctx, e.getMessage());
					}
    				DbmsMetadata.saveDbObject(this,"SYS", "OBJECT_GRANT", filename, ddl);
    			}

        		if(listOnly && 0<ddl.length()){
        			String filename = "user_role_privs";
        			DbObj objPrv = new DbObj("SYS",filename,"OBJECT_GRANT");
        			this.report.incrTypeCnt(objPrv);
        			Report.writeln(ctx, objPrv);
        		}

            }
        }

        //
        // object grants
        //
        priorType = new ObjectGrantsExporter(this).export(sqlcl, priorType, emitSchema);

        //
        // apex
        //
        query = 
                "select * from ("
              + "select  APPLICATION_ID,   \n"
              + "       APPLICATION_NAME, \n"
              + "       OWNER          , \n"
              + "       WORKSPACE             , \n"
              + "       WORKSPACE_DISPLAY_NAME ,\n"
              + "       ALIAS,\n"
              + "       APPLICATION_GROUP,\n"
              + "       APPLICATION_GROUP_ID,\n"
              + "       IS_WORKING_COPY,\n"
              + "       MAIN_APPLICATION_ID,\n"
              + "'APEX_APPLICATIONS' EXPORT_TYPE \n"
              + "from   APEX_APPLICATIONS) APEX_APPLICATIONS\n";

        // Filtered but not translated; APEX_APPLICATIONS is queried by that name.
        query = Filters.apply(query,filters);
        t1 = System.currentTimeMillis();
        if(isApplicable(APEX_APPLICATIONS)) {
	        // MAIN_APPLICATION_ID and IS_WORKING_COPY are probed in all_tab_cols, and each column
	        // that is absent is cut from the select list together with its trailing comma, so the
	        // query still parses.
	        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select column_name from all_tab_cols where table_name  = 'APEX_APPLICATIONS'\n"
	                + "                               and   column_name in ('MAIN_APPLICATION_ID','IS_WORKING_COPY')");) {
	            boolean hasMainAppId = false;
	            boolean hasWorkingCopy = false;
	            while (rs.next()) {
	                String col = rs.getString("column_name");
	                if("MAIN_APPLICATION_ID".equals(col)) {
	                    hasMainAppId = true;
	                }
	                if("IS_WORKING_COPY".equals(col)) {
	                    hasWorkingCopy = true;
	                }
	            }
	            if(!hasMainAppId) {
	                query = query.replace("MAIN_APPLICATION_ID,", "");
	            }
	            if(!hasWorkingCopy){
	                query = query.replace("IS_WORKING_COPY,", "");
	            }
	        }

	        GeneralMessages.debugMessage("/* Query "+APEX_APPLICATIONS+": */\n"+query);
	        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
	        	GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
	            while (rs.next()) {
	            	// The heading is written only before the first row, because priorType is set
	            	// to APEX_APPLICATIONS right after it.
	            	if(!APEX_APPLICATIONS.equals(priorType)) {
	            		this.report.writeExportType(ctx,"*** "+APEX_APPLICATIONS+" ***" );// lazy writeExportType
	            	}
	            	SpinningWheel.start(ctx); 
	        		priorType = APEX_APPLICATIONS;
	            	if(sqlcl!=null && sqlcl.getInterrupted()) {
	            		cancelExport(); 
	            	}
	                String id = rs.getString("application_id");
	                // The owner is lowercased, and the application is queued as an APEX object
	                // named by its id. List mode prints the id directly instead of going through
	                // handle, so it is not counted.
	                String apex_owner = rs.getString("owner").toLowerCase();
	                if(listOnly) {
	                    ctx.writeln("application_id="+id);
	                } else {
	                	handle(new DbObj(apex_owner,id,"APEX")); 
	                }
	            }
	        } catch(Exception e) {
	            // ORA-00942, the missing table or view error, is ignored apart from a debug-mode
	            // warning; any other failure is rethrown and ends doExport.
	            if(e.getMessage().contains("ORA-00942")) {
	                if(ProjectConfig.isDebug()) {
	                    Report.warning(ctx, query  + "\n" +e.getMessage());
	                }
	            } else {
	                throw e;
	            }
	        } finally {
	        	Report.write(ctx,"");
	        }
        }
        //
        // ords
        //
        
        t1 = System.currentTimeMillis();
        // One row from dual carries the text returned by
        // ords_metadata.ords_export.export_schema().
        query = 
                    "select * from ( \n"
                  + " SELECT ords_metadata.ords_export.export_schema() out, \n"
                  + "                        "
                  + "'"+ORDS_SCHEMA+"'\n"
                  + "                          EXPORT_TYPE \n"
                  + "  FROM dual)";
        query = Filters.apply(query,filters);
        if(isApplicable(ORDS_SCHEMA)) {
        	SpinningWheel.start(ctx);
	        GeneralMessages.debugMessage("/* Query ORDS: */\n"+query);
	        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
	            // The result of rs.next() is not checked. With no row, getString fails, and the
	            // catch treats the message 'Result set after last row' as nothing to do.
	            rs.next();
	            String ords = rs.getString(1)     ;
	            this.report.writeExportType(ctx,"*** "+ORDS_SCHEMA+" ***" );
	            priorType = ORDS_SCHEMA;
	            if(!listOnly) {
	                // The text is written to ords.sql in an ords folder under the source directory
	                // for the connection's schema, creating the folder when missing, after
	                // postprocessing and appending SXML and a hash.
	                String path = DbmsMetadata.makeSrcDatabaseOwnerDir(this, conn.getSchema());
	                path = path +"/ords";
	                String name = "ords";
	                File f = new File(path);
	                if(!f.exists()) {
	                    f.mkdirs();
	                }
	                Path file = Paths.get(path,name+".sql");
	                ords = Ords.postprocess(ords,conn);
					ords = DbmsMetadata.appendSxmlAndHash(conn.getSchema(),ORDS_SCHEMA,name,ords,null);
	                ProjectFileUtils.createFileWithContent(file, ords);
	            }
	            // Counted in list mode too, although nothing is written then.
	            this.report.incrTypeCnt(ORDS_SCHEMA);
	        } catch(Exception e) {
	            // do debug only
	            if(e.getMessage().contains("ORA-00904") && ProjectConfig.isDebug()) {
	                Report.warning(ctx, query  + "\n" +e.getMessage());
	            }
	            if("Result set after last row".equals(e.getMessage()) ) {
	                //no op
	            } else {
	                if(ProjectConfig.isDebug()) {
	                    Report.warning(ctx, "Failed to export ords "+" due to "+e.getMessage());
	                    
	                }
	            }
	        } finally {
	            Report.write(ctx,"");
	            GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
	        }
        }

		//
		// queue tables
		//
		query = 
		        "select * from ("
		      + "select  " 
		      		 + "OWNER," 
		      		+ "\nQUEUE_TABLE,"
		      		+ "\nQUEUE_TABLE OBJECT_NAME,"
		      		+ "\nTYPE,"
		       		+ "\nOBJECT_TYPE QUEUE_OBJECT_TYPE,"
		       		+ "\n'AQ QUEUE TABLE' OBJECT_TYPE,"
		      		+ "\nSORT_ORDER,"
		      		+ "\nRECIPIENTS,"
		      		+ "\nMESSAGE_GROUPING,"
		      		+ "\nREPLICATION_MODE,"
		      		+ "\nCOMPATIBLE,"
		      		+ "\nPRIMARY_INSTANCE,"
		      		+ "\nSECONDARY_INSTANCE,"
		      		+ "\nOWNER_INSTANCE,"
		      		+ "\nUSER_COMMENT,"
		      		+ "\nSECURE, 'ALL_QUEUE_TABLES' EXPORT_TYPE "
		      		+ "\nfrom   ALL_QUEUE_TABLES) ALL_QUEUE_TABLES\n";
		// QUEUE_TABLE is exposed again as OBJECT_NAME, and a literal OBJECT_TYPE 'AQ QUEUE TABLE'
		// is added so object_name and object_type predicates can refer to queue tables. The
		// queue's own OBJECT_TYPE is renamed QUEUE_OBJECT_TYPE to free that name.
		query = Filters.apply(query,filters);
		query = dictViews.translate(query);
		t1 = System.currentTimeMillis();
		SpinningWheel.start(ctx.getOutputStream());
		if(isApplicable(ALL_QUEUE_TABLES)) {
			GeneralMessages.debugMessage("/* Query ALL_QUEUE_TABLES: */\n" + query);
			try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
		    	GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
				while (rs.next()) {
					if (sqlcl != null && sqlcl.getInterrupted()) {
						cancelExport();
					}
					String owner = rs.getString("owner");
					String name = rs.getString("QUEUE_TABLE");
					String type = "AQ_QUEUE_TABLE";

					priorType = type;
					handle(new DbObj(owner, name, type));
				}
			}
		}
        
      //
      // queue 
      //
      query = 
              "select * from ("
            + "select  " 
            + "OWNER,\n"
            + "NAME,\n"
            + "NAME OBJECT_NAME,\n"
            + "QUEUE_TABLE,\n"
            + "QID,\n"
            + "QUEUE_TYPE,\n"
            + "MAX_RETRIES,\n"
            + "RETRY_DELAY,\n"
            + "ENQUEUE_ENABLED,\n"
            + "DEQUEUE_ENABLED,\n"
            + "RETENTION,\n"
            + "USER_COMMENT,\n"
            + "NETWORK_NAME,\n"
            + "SHARDED,\n"
            + "'AQ QUEUE' OBJECT_TYPE,\n"
            + "'ALL_QUEUES' EXPORT_TYPE \n"
            + "from   ALL_QUEUES) ALL_QUEUES\n"
            ;
      // Queues follow the same pattern, with NAME exposed as OBJECT_NAME and the type 'AQ QUEUE'.
      // They are queued as AQ_QUEUE, and with no catch a failing query leaves doExport.
      query = Filters.apply(query,filters);
      query = dictViews.translate(query);
      t1 = System.currentTimeMillis();
      SpinningWheel.start(ctx.getOutputStream());
      if(isApplicable(ALL_QUEUES)) {
    	  GeneralMessages.debugMessage("/* Query ALL_QUEUES: */\n"+query);
          try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
          	GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
          	while (rs.next()) {
          		if(sqlcl!=null && sqlcl.getInterrupted()) {
          			cancelExport(); 
          		}
          		String owner = rs.getString("owner");
          		String name = rs.getString("name");
          		String type = "AQ_QUEUE";

          		priorType = type;
          		handle(new DbObj(owner,name,type));
          	}
          }
      }
        
    }

    /**
     * tests if query with export_type predicate returns rows
     * @param view export type to probe
     * @return false if the filters leave nothing to export from this view
     */
    boolean isApplicable(String view) throws Exception {
    	// A non-null probe is the query text that showed no row can pass the filters for this
    	// export type; null means the view is applicable.
    	UnarySqlPredicate pred = new UnarySqlPredicate(conn, "export_type", new String[] {view});
        String probe = pred.eval(filters);
        if(probe != null) {
        	GeneralMessages.debugMessage("Query against "+view +" is skipped due to the empty result set from: "+"\n"+probe);
        }    
        // If no query ever applies, the edition is never read and no workers are created, so
        // waitWorkers and quitWorkers return at once.
        if(workers==null && probe==null) {// workers are started with the first applicable query
        	initWorkers();
        }
        return probe == null;
    }

    
    /**
     * Queries ALL_ plus the plural of objType and queues each row unless the SYNONYM or TRIGGER
     * rules drop it. The inner select maps objType_NAME and the owner to OBJECT_NAME, NAME and
     * owner columns for the filters to use. INDEX adds GENERATED, SECONDARY and CONSTRAINT_INDEX,
     * and both INDEX and TRIGGER add objType_TYPE and STATUS. CONTEXT replaces the query with a
     * join of All_context to the CONTEXT rows of All_objects. Returns the last type queued, or
     * priorType when nothing was queued.
     */
    private String queryDependentType(ScriptExecutor sqlcl, String priorType, Set<String> objects, Set<String> owners, String objType) throws Exception {
        if(!isApplicable("ALL_"+ObjectTypes.plural(objType))) {
        	return priorType;
        }
        
        String extraAttributes = "";
        if("INDEX".equals(objType)) {
            extraAttributes += "GENERATED,SECONDARY,CONSTRAINT_INDEX, \n";           
        }
        if("INDEX".equals(objType) || "TRIGGER".equals(objType)) {
            extraAttributes += objType+"_TYPE, STATUS, \n";           
        }
        String query = 
                "select   OBJECT_NAME, \n" +
                "  OWNER, \n" +
                "  TABLE_NAME, \n"+
                "  TABLE_OWNER, \n"+
                "  '"+objType+"' OBJECT_TYPE \n" + 
                "from (SELECT \n" +
                objType+"_NAME OBJECT_NAME, \n" +
                objType+"_NAME NAME, \n" +
                " OWNER, \n" +
                " OWNER OBJECT_OWNER, \n" +
                " OWNER " + objType+"_OWNER, \n"+
                "TABLE_NAME, \n" +
                "TABLE_OWNER, \n" + 
                extraAttributes + 
                "'"+objType+"' OBJECT_TYPE \n"
                + " , 'ALL_"+ObjectTypes.plural(objType)+"' EXPORT_TYPE \n"
                + "FROM  ALL_"+ObjectTypes.plural(objType)+") ALL_"+ObjectTypes.plural(objType)+"\n"; 
        if("CONTEXT".equals(objType)) {
                query =     "select * from (select \n" + 
                            "  c.namespace OBJECT_NAME, \n" + 
                            "  o.owner OWNER, \n" + 
                            "  c.schema PACKAGE_SCHEMA, \n" +
                            "'"+objType+"' OBJECT_TYPE \n"
                            + " , 'ALL_"+ObjectTypes.plural(objType)+"' EXPORT_TYPE \n"
                            + "           FROM   All_context c \n" + 
                            "           JOIN   All_objects o \n" + 
                            "             ON   o.object_name = c.namespace \n" + 
                            "            AND   o.object_type = '"+objType+"' " + 
                            ") All_context \n"
                            ;
        }
        query = Filters.apply(query,filters);
        // The minus is appended after Filters.apply, so it stays outside the filtered select and
        // removes indexes that back primary or unique constraints whatever the filters say.
        if("INDEX".equals(objType)) {
            query += 
                "minus \n" + 
                "select \n" + 
                "  index_name OBJECT_NAME, \n" + 
                "  index_owner OWNER, \n" + 
                "  TABLE_NAME, \n"+
                "  index_owner TABLE_OWNER, \n" + 
                "  'INDEX' OBJECT_TYPE \n" + 
                "           FROM   All_constraints \n" +
                "           WHERE  constraint_type in ('P','U')\n"; 
        }
        query = dictViews.translate(query);
        GeneralMessages.debugMessage("/* Dictionary query against "+"ALL_"+ObjectTypes.plural(objType)+": */\n"+query);
        long t1 = System.currentTimeMillis();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
            GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
            while (rs.next()) {
                if(sqlcl!=null && sqlcl.getInterrupted()) {
                	cancelExport(); 
                }
                String owner = rs.getString("owner");
                String name = rs.getString("object_name");
                String type = rs.getString("object_type");

                try {
                	String status = rs.getString("status"); 
                	if("INVALID".equals(status)){
                		this.report.invalid.add(new DbObj(owner,name,type));
                	}
                } catch(SQLException e) {
                	// 17006: the query has no status column
                	if(e.getErrorCode() !=  17006) {
                		throw e;
                	}
                }
                this.nam = name;
                this.typ = type;

                // Objects named in -objects bypass both relevance checks below.
                if(!isOptionedObject(this.nam)) {
                	if("SYNONYM".equals(objType)) {
                		String tName = rs.getString("table_name");
                		String fullTName = rs.getString("table_owner")+"."+tName;
                		// A synonym is skipped when its target table name, lowercased, equals the
                		// synonym name, or when its target was not found earlier and the synonym
                		// is public or -objects was used. Example: a PUBLIC synonym for an object
                		// outside the export is skipped, while a private one is kept unless
                		// -objects was given.
                		if(tName.toLowerCase().equals(name) || (!objects.contains(fullTName) && ("PUBLIC".equals(owner) || filters.containsValue(Export.OBJECTS_EXPORT_OPTION)))) {
                			continue;
                		}
                	}
                	if("TRIGGER".equals(objType)) {
                		String tName = rs.getString("table_name");
                		// A null TABLE_NAME keeps the trigger. Otherwise a trigger on a table
                		// outside objects survives only if Filters.containsObject finds its name
                		// in the filters.
                		if(null != tName) {
                			String fullTName = rs.getString("table_owner")+"."+tName;
	                		if(!objects.contains(fullTName))  {
	                			if(!Filters.containsObject(filters,name)) {
	                				 continue;
	                			}
	                		}
                		}
                	}
                }
                priorType = type;
                handle(new DbObj(owner,name,type));
            }
        } catch (Throwable e) {
        	try {
        		report.processException(ctx,e,this.typ,this.nam);
        	} catch (Throwable ignored) {
        		// a failure while reporting does not stop the export
        	}
        }
        return priorType;
    }
       
    /**
     * Whatever objType is, this reads ALL_SCHEDULER_JOBS and takes each job's objType_OWNER and
     * objType_NAME columns. Only jobs already in objects are considered. Each referenced program
     * or schedule not yet in objects is added to objects and owners and queued, so several jobs
     * sharing one program queue it only once.
     */
    private String queryDependentSchedulerType(ScriptExecutor sqlcl, String priorType, Set<String> objects, Set<String> owners, String objType) throws Exception {

        if(!isApplicable("ALL_SCHEDULER_"+ObjectTypes.plural(objType))) {
        	return priorType;
        }
        
        String query = 
                "select * from (SELECT \n" +
                "JOB_NAME, \n" +
                "OWNER, \n" +
                objType+"_OWNER OBJECT_OWNER, \n" +
                objType+"_NAME OBJECT_NAME \n" +
                "FROM ALL_SCHEDULER_JOBS ) ALL_SCHEDULER_JOBS \n"
                ;
        query = Filters.apply(query,filters);
        query = dictViews.translate(query);
        GeneralMessages.debugMessage("/* Dictionary query against "+"ALL_SCHEDULER_"+ObjectTypes.plural(objType)+": */\n"+query);
        long t1 = System.currentTimeMillis();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query);) {
            GeneralMessages.debugMessage("Elapsed = "+(System.currentTimeMillis() - t1)/1000+"s");
            while (rs.next()) {
                if(sqlcl!=null && sqlcl.getInterrupted()) {
                	cancelExport(); 
                }
                String job_owner = rs.getString("owner");
                String job_name = rs.getString("job_name");
                // nam holds the job for error reporting, while typ keeps its earlier value.
                nam = job_owner+"."+job_name;
                if(!objects.contains(nam)) {
                	continue;
                }

                String name = rs.getString("object_name");
                String owner = rs.getString("object_owner");
                // Jobs with no referenced object of this kind are passed over.
                if(name==null || owner == null) {
                	continue;
                }
                String fullName = owner+"."+name;
                if(!objects.contains(fullName)) {
                	owners.add(owner);
                	objects.add(fullName);
                	priorType = objType;
                	handle(new DbObj(owner,name,objType));
                }
            }
        } catch (Throwable e) {
        	try {
        		report.processException(ctx,e,this.typ,this.nam);
        	} catch (Throwable ignored) {
        		// a failure while reporting does not stop the export
        	}
        }
        return priorType;
    }
    
    /**
     * Reads the session edition, then builds one worker per thread, each given this exporter; with
     * threads at 0 the array is empty.
     */
    void initWorkers() throws SQLException {
        String query = "SELECT SYS_CONTEXT('USERENV', 'CURRENT_EDITION_NAME') FROM DUAL";
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
        	while(rs.next()) {
        		edition = rs.getString(1);
        	}
        }
        workers = new DbmsMetadata[threads];
        for(int i=0;i<workers.length;i++) {
            workers[i] = new DbmsMetadata(this);    
        }
   
    }
    
    private void handle(DbObj obj) {
    	// List mode counts and prints each object at once and never touches the queue; otherwise
    	// the object is queued under the queue's lock.
    	if(listOnly) {
    		this.report.incrTypeCnt(obj);
    		Report.writeln(ctx, obj);
    	} else {
	        synchronized(workQueue) {
	            workQueue.add(obj);    
	        }
    	}
    }
    
    void cancelExport() throws CancelExport {
        // Discards objects not yet taken and throws; CancelExport propagates unless a catch block
        // around the calling loop takes it.
        workQueue.clear();
        throw new CancelExport();
    }
    
    void waitWorkers() {
        if(workers==null) {
        	return;
        }
        SpinningWheel.start();
        ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");
        // Polls every 10 ms until the queue is empty. An interrupted sleep is ignored, and an
        // interrupted script stops the wheel and returns without waiting. Only the empty queue is
        // checked here; quitWorkers then waits on each worker's finished flag.
        while(!workQueue.isEmpty()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            if(sqlcl!=null && sqlcl.getInterrupted()) {
        		SpinningWheel.stop();
                return;
            }
        }       
    }

    void quitWorkers() {
    	if(workers==null) {
        	return;
        }
    	SpinningWheel.start();
    	ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");
    	for(DbmsMetadata dm:workers) {//TODO wait on any finished for thread count less than object count
    		// Every worker has quit set before any is waited on.
    		dm.quit=true;
    	};
    	// Polls every 10 ms until every worker reports finished, then clears workers so a later
    	// call returns at once. An interrupted script returns early and leaves workers set.
    	while(true) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            if(sqlcl!=null && sqlcl.getInterrupted()) {
        		SpinningWheel.stop();
        		return;
            }
    		boolean finished = true;
    		for(DbmsMetadata dm:workers) {
    			if(!dm.finished) {
    				finished = false;
    				break;
    			}
    		};
    		if(finished) {
    			SpinningWheel.stop();
    			workers = null;
    			return;
    		}
    	}
    }
  
}
