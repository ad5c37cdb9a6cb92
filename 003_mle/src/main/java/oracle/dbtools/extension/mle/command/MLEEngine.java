/*
 * Creates or alters database MLE modules by building CREATE or ALTER MLE MODULE text and passing
 * code or metadata to it through a subquery on a temporary table. executeCreateCommand reads the
 * parsed options into fields, resolves metadata from inline text, a file or an SBOM tool,
 * optionally bundles the code with rollup, uploads it as a blob, and then sets metadata with an
 * alter when there is any. executeAlterCommand needs exactly one metadata source and runs only the
 * alter. Both write failures to the script context instead of throwing. requires23 must run before
 * any query, since it sets the dbUtil that getPreparedStatement uses.
 */
package oracle.dbtools.extension.mle.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.stream.Collectors;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.util.Service;

public class MLEEngine
{
  /**
   * Used when no parsed command is given; executeCreateCommand overwrites it with the LANGUAGE
   * option, which the grammar defaults to the same text.
   */
  public static final String defaultLanguage = "javascript";

  private final ScriptRunnerContext ctx;
  private final Connection conn;
  private final ParsedCommand prscmd;
  private String schemaName;
  private String moduleName;
  private String codeFileName;
  private String bundler;
  private String bundlerCfg;
  private String sbomCmd;
  private Boolean isReplace = false;
  private Boolean ifNotExists = false;
  private Boolean ifExists = false;
  private String language = defaultLanguage;
  private String version;
  private String metadata;
  /**
   * Null until requires23 runs; getCompilationErrors depends on it through getPreparedStatement.
   */
  private DBUtil dbUtil;
  private boolean verbose;

  /**
   * With a parsed command, reads schema, module name and verbose; the VERBOSE cast unboxes, so the
   * option must have a value, which the grammar's false default supplies for both subcommands.
   */
  public MLEEngine(ScriptRunnerContext context, Connection connection, ParsedCommand parsedCommand)
  {
    ctx = context;
    conn = connection;
    prscmd = parsedCommand;

    if (prscmd != null) {
      schemaName = (String)prscmd.getOptionValue(MLESymbols.SCHEMA);
      moduleName = (String)prscmd.getOptionValue(MLESymbols.MODULE_NAME);
      verbose = ((Boolean)prscmd.getOptionValue(MLESymbols.VERBOSE)).booleanValue();
    }
  }

  /**
   * Leaves prscmd null, so the engine is set up through the setters and driven by executeCreate or
   * executeAlter; the *Command methods read their options from prscmd.
   */
  public MLEEngine(ScriptRunnerContext ctx, Connection connection) {
    this(ctx, connection, null);
  }

  public void setVerbose(boolean verbose)
  {
    this.verbose = verbose;
  }

  public void setReplace(boolean isReplace)
  {
    this.isReplace = isReplace;
  }

  public void setCodeFileName(String codeFileName)
  {
    this.codeFileName = codeFileName;
  }

  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }

  public void executeCreateCommand()
  {
    // Paths are resolved against the script context by FileUtils.getContextFile, so relative names
    // follow the running script rather than the process directory.
    this.codeFileName = FileUtils.getContextFile(this.ctx, (String)this.prscmd.getOptionValue(MLESymbols.FILENAME)).toString();
    this.bundler = (String)this.prscmd.getOptionValue(MLESymbols.BUNDLER);
    String bundlerCfgFilename = (String)this.prscmd.getOptionValue(MLESymbols.BUNDLER_CONFIG);
    this.bundlerCfg = (bundlerCfgFilename == null ? null : FileUtils.getContextFile(this.ctx, bundlerCfgFilename).toString());
    this.isReplace = ((Boolean)this.prscmd.getOptionValue(MLESymbols.REPLACE));
    this.ifNotExists = ((Boolean)this.prscmd.getOptionValue(MLESymbols.IF_NOT_EXISTS));
    // Create has no IF EXISTS option, so the follow-up alter never uses that clause.
    this.ifExists = false;
    this.language = ((String)this.prscmd.getOptionValue(MLESymbols.LANGUAGE));
    this.version = ((String)this.prscmd.getOptionValue(MLESymbols.VERSION));
    // sbomCmd must be set before checkForMeta, because it counts as one of the metadata sources.
    this.sbomCmd = ((String)this.prscmd.getOptionValue(MLESymbols.SBOM));
    try {
      // Metadata is optional on create; it is resolved before executeCreate, so an SBOM tool scans
      // the original code file before resolveBundling swaps codeFileName for the bundle.
      checkForMeta(true, true);
      // The metadata alter runs only when the module was actually created.
      if (executeCreate() && this.metadata != null) {
        executeAlter();
      }
    }
    catch (Throwable ex)
    {
      this.ctx.writeln(ex.getMessage());
    }
  }

  /**
   * Each source adds its own bit (inline 1, file 2, SBOM 4), so the sum identifies the
   * combination; for example inline text plus a metafile gives 3, which reaches default and throws
   * the exclusivity error.
   */
  private void checkForMeta(boolean nullok, boolean isCreate)
    throws Exception
  {
    this.metadata = ((String)this.prscmd.getOptionValue(MLESymbols.METADATA));
    String metaFileName = (String)this.prscmd.getOptionValue(MLESymbols.METAFILE);
    metaFileName = (metaFileName == null ? null : FileUtils.getContextFile(this.ctx, metaFileName).toString());

    int selected = 0;

    if (this.metadata != null) {
      selected++;
    }

    if (metaFileName != null) {
      selected += 2;
    }

    if (this.sbomCmd != null) {
      selected += 4;
    }

    switch (selected)
    {
    // With no source, create goes on without metadata, while alter fails; the message key differs
    // by isCreate.
    case 0:
      if (!nullok)
        throw new IllegalArgumentException(MLEMessages.get(isCreate ? "META_REQ_SBOM_ERR" : "META_REQ_ERR")); break;
    case 1:
      break;
    case 2:
      // Replaces the field with the file's text, so later steps use only this.metadata.
      this.metadata = Service.readFile(metaFileName); break;
    case 4:
      this.metadata = getSBOM(); break;
    default:
      throw new IllegalArgumentException(MLEMessages.get(isCreate ? "META_EXCL_SBOM_ERR" : "META_EXCL_ERR"));
    }
  }

  public void executeAlterCommand()
  {
    try
    {
      // sbomCmd is set only by executeCreateCommand, so on this path metadata comes from inline
      // text or a file, and exactly one of them is required.
      checkForMeta(false, false);
      executeAlter();
    } catch (Throwable ex) {
      this.ctx.writeln(ex.getMessage());
    }
  }

  /**
   * Runs rollup from the PATH, for example "rollup --silent -c cfg.js -o /tmp/MLE-1.js app.js";
   * stderr is merged into stdout, and the output is read fully before waitFor so that the child
   * does not stall on a full pipe.
   */
  private void executeRollup(String ofile) throws Exception {
    verboseLog("PATH", System.getenv("PATH"));

    ArrayList<String> alargs = new ArrayList();
    alargs.add("rollup");

    if (!this.verbose) {
      alargs.add("--silent");
    }
    if (this.bundlerCfg != null) {
      alargs.add("-c");
      alargs.add(this.bundlerCfg);
    }
    
    alargs.add("-o");
    alargs.add(ofile);
    alargs.add(this.codeFileName);

    ProcessBuilder pb = new ProcessBuilder(alargs);
    pb.redirectErrorStream(true);

    Process p = pb.start();
    String out;
    try (BufferedReader rdr = new BufferedReader(new InputStreamReader(p.getInputStream())))
    {
      out = rdr.lines().collect(Collectors.joining(System.lineSeparator()));
    }
    p.waitFor();

    // verboseLogAttr writes only in verbose mode, so these details appear only then.
    if ((this.verbose) || (!out.isEmpty()) || (p.exitValue() != 0)) {
      verboseLogAttr("rollup command", String.join(" ", new CharSequence[] { alargs.toString() }));
      verboseLogAttr("rollup exit value", "" + p.exitValue());
      verboseLogAttr("rollup console output", out);
    }

    if (p.exitValue() != 0) {
      // Without verbose, the failure text gets a hint to rerun with verbose.
      String useverb = this.verbose ? "" : ". " + MLEMessages.format("USE_VERBOSE");

      throw new Exception(MLEMessages.format("ROLLUP_FAILED", Integer.valueOf(p.exitValue()), useverb));
    }
  }

  /**
   * Without a bundler a bundler config is rejected; with one, the code is bundled into a temp file
   * and codeFileName is pointed at it, so the upload in executeCreate sends the bundle.
   */
  private void resolveBundling()
    throws Exception
  {
    if (this.bundler == null) {
      if (this.bundlerCfg != null) {
        throw new IllegalArgumentException(MLEMessages.format("BUNDLER_OPTS"));
      }
      return;
    }

    // createTempFile makes an empty file named MLE-<random>.js in the default temp directory for
    // rollup to overwrite.
    String tmp = File.createTempFile("MLE-", ".js").getAbsolutePath();

    verboseLog("bundler input", this.codeFileName);
    verboseLog("bundler output", tmp);

    executeRollup(tmp);

    this.codeFileName = tmp;
  }

  /**
   * Stages the content in a uniquely named table, for example "MLE_<uuid>" quoted, then runs cmd
   * with "using <datatype> (select ... from table)"; the finally block drops the table only if its
   * create succeeded, even when the main DDL fails.
   */
  private void mleUsingString(String cmd, String datatype, String content, boolean checkJson) throws Exception
  {
    String tempTableName = "\"MLE_" + UUID.randomUUID() + "\"";
    boolean tempTableCreated = false;

    try {
      String tempTableStatement = String.format("create table %s (CODE %s)", new Object[] { tempTableName, datatype });
      try {
        executeDDL(tempTableStatement);
      } catch (SQLException ex) {
        throw new SQLException(MLEMessages.format("TMPTAB_CREATE_FAILED", new Object[] { ex.getMessage() }));
      }
      tempTableCreated = true;

      String insertTableStatement = "insert into " + tempTableName + " (CODE) values (:code)";
      verboseLog(insertTableStatement);
      try (PreparedStatement stm = this.conn.prepareStatement(insertTableStatement))
      {
        // Blob content is stored as UTF-8 bytes; any other datatype, here clob, is bound as a
        // string.
        if (datatype.contentEquals("blob")) {
          Blob blob = this.conn.createBlob();
          blob.setBytes(1L, content.getBytes(StandardCharsets.UTF_8));
          stm.setBlob(1, blob);
        } else {
          stm.setString(1, content);
        }
        stm.execute();
      } catch (Exception ex) {
        throw new IllegalArgumentException(MLEMessages.format("INSERT_FAILED", new Object[] { ex.getMessage() }));
      }
      // With checkJson, the metadata goes through json(CODE), so the database parses it as JSON;
      // for example "alter mle module HR.M set metadata  using clob (select json(CODE) from
      // "MLE_..." )".
      String expr = checkJson ? "json(CODE)" : "CODE";
      String statement = cmd + String.format(" using %s (select %s from %s)", new Object[] { datatype, expr, tempTableName });

      executeDDL(statement);
    } finally {
      if (tempTableCreated)
        executeDDL("drop table " + tempTableName);
    }
  }

  /**
   * File.length is 0 both for an empty file and for a missing one, so either case stops before the
   * file is read.
   */
  private void mleUsingFile(String cmd, String dtype, String filename, boolean checkJson)
    throws Exception
  {
    verboseLogAttr("filename", filename);
    File codeFile = new File(filename);
    if (codeFile.length() == 0L) {
      throw new IllegalArgumentException(MLEMessages.format("MOD_FILE_EMPTY", new Object[] { filename }));
    }
    String content = Service.readFile(filename);

    mleUsingString(cmd, dtype, content, checkJson);
  }

  /**
   * Builds text such as "create or replace mle module HR.M language javascript version '1.0'" and
   * returns true once that DDL succeeds, even if compilation warnings follow; SQL and other
   * failures are written out and return false.
   */
  public boolean executeCreate()
    throws Exception
  {
    requires23();

    resolveBundling();

    StringBuilder sb = new StringBuilder("create ");

    if (this.isReplace) {
      sb.append("or replace ");
    }
    sb.append("mle module ");
    if (this.ifNotExists) {
      sb.append("if not exists ");
    }
    if (this.schemaName != null) {
      verboseLogAttr("schema", this.schemaName);
    }
    verboseLogAttr("name", this.moduleName);
    sb.append(getObjectReference());

    sb.append(" language ");
    verboseLogAttr("language", this.language);
    sb.append(this.language);

    if (this.version != null) {
      sb.append(" version '");
      verboseLogAttr("version", this.version);
      sb.append(this.version);
      sb.append("'");
    }
    boolean created = false;
    try
    {
      mleUsingFile(sb.toString(), "blob", this.codeFileName, false);
      created = true;

      // A non-empty result, whether error rows or a query failure message, is reported as warnings
      // rather than as success.
      String warnings = getCompilationErrors(this.schemaName, this.moduleName);
      if (warnings.isEmpty())
        this.ctx.writeln(MLEMessages.format("MOD_CREATED", new Object[] { getObjectReference() }));
      else {
        this.ctx.writeln(MLEMessages.format("MOD_WARNINGS", new Object[] { getObjectReference(), System.lineSeparator(), warnings }));
      }
    }
    catch (SQLException e) {
      // SQL errors show only their localized message; other failures below print the exception's
      // string form.
      this.ctx.writeln(MLEMessages.format("MOD_NOT_CREATED", new Object[] { getObjectReference(), e.getLocalizedMessage() }));
    } catch (Throwable ex) {
      this.ctx.writeln(MLEMessages.format("MOD_NOT_CREATED", new Object[] { getObjectReference(), ex }));
    }
    return created;
  }

  /**
   * Rejects a missing or closed connection and any database major version below 23, for example 19
   * reports NO_MLE_SUPPORT with 19 and 23; it also creates the dbUtil that the queries use.
   */
  private void requires23()
    throws Exception
  {
    if ((this.conn == null) || (this.conn.isClosed())) {
      throw new IllegalArgumentException(ScriptRunnerDbArb.getString("NOT_CONNECTED"));
    }
    this.dbUtil = DBUtil.getInstance(this.conn);
    DatabaseMetaData md = this.conn.getMetaData();
    if (md.getDatabaseMajorVersion() < 23)
      throw new IllegalArgumentException(MLEMessages.format("NO_MLE_SUPPORT", new Object[] { Integer.valueOf(md.getDatabaseMajorVersion()), Integer.valueOf(23) }));
  }

  /**
   * Only requires23 failures propagate; staging or DDL failures are written as MOD_NOT_ALTERED.
   */
  public void executeAlter()
    throws Exception
  {
    requires23();

    StringBuilder sb = new StringBuilder("alter mle module ");
    if (this.ifExists) {
      sb.append("if exists ");
    }
    if (this.schemaName != null) {
      verboseLogAttr("schema", this.schemaName);
    }
    verboseLogAttr("name", this.moduleName);
    sb.append(getObjectReference());

    sb.append(" set metadata ");
    try
    {
      mleUsingString(sb.toString(), "clob", this.metadata, true);
      this.ctx.writeln(MLEMessages.format("MOD_ALTERED", new Object[] { getObjectReference() }));
    } catch (Throwable ex) {
      this.ctx.writeln(MLEMessages.format("MOD_NOT_ALTERED", new Object[] { getObjectReference(), ex.getMessage() }));
    }
  }

  /**
   * Runs the SBOM tool, for example "syft --output cyclonedx-json app.js", and returns its stdout
   * joined with line separators; a non-zero exit throws using the ROLLUP_FAILED message key.
   */
  private String getSBOM() throws Exception {
    verboseLog("PATH", System.getenv("PATH"));

    ArrayList<String> alargs = new ArrayList();
    alargs.add(this.sbomCmd);
    alargs.add("--output");
    alargs.add("cyclonedx-json");
    alargs.add(this.codeFileName);

    ProcessBuilder pb = new ProcessBuilder(alargs);
    pb.redirectError(ProcessBuilder.Redirect.INHERIT);
    Process p = pb.start();

    StringBuilder sb = new StringBuilder();
    try (InputStreamReader isr = new InputStreamReader(p.getInputStream());
      BufferedReader rdr = new BufferedReader(isr))
    {
      String line;
      while ((line = rdr.readLine()) != null) {
        sb.append(line);
        sb.append(System.lineSeparator());
      }
    }

    // stderr goes to this process's error stream; only stdout is collected as the SBOM.
    p.waitFor();

    if ((this.verbose) || (p.exitValue() != 0)) {
      verboseLogAttr("sbom command", String.join(" ", new CharSequence[] { alargs.toString() }));
      verboseLogAttr("sbom command exit value", "" + p.exitValue());
    }

    if (p.exitValue() != 0) {
      String useverb = this.verbose ? "" : ". " + MLEMessages.format("USE_VERBOSE");

      throw new Exception(MLEMessages.format("ROLLUP_FAILED", Integer.valueOf(p.exitValue()), useverb));
    }

    return sb.toString();
  }

  /**
   * Gives "HR.MYMOD" with a schema or "MYMOD" without; the names go into the DDL exactly as typed.
   */
  private String getObjectReference() {
    if (this.schemaName != null) {
      return this.schemaName + "." + this.moduleName;
    }
    return this.moduleName;
  }

  /**
   * Upper-cases names to match the data dictionary; with schema hr and module m it queries
   * DBA_ERRORS for OWNER HR and NAME M, otherwise USER_ERRORS for NAME M. A failing query, such as
   * one without access to DBA_ERRORS, is returned as the NO_ERR_PRIV message plus the error text
   * instead of being thrown.
   */
  private String getCompilationErrors(String schema, String object) {
    String qry;
    
    HashMap<String,String> binds = new HashMap();
    binds.put("name", object.toUpperCase());

    if (schema == null) {
      qry = "select TEXT from USER_ERRORS where NAME=:name and TYPE='MLE MODULE' order by SEQUENCE";
    } else {
      qry = "select TEXT from DBA_ERRORS where OWNER=:owner and NAME=:name and TYPE='MLE MODULE' order by SEQUENCE";

      binds.put("owner", schema.toUpperCase());
    }

    StringBuilder sb = new StringBuilder();
    try (PreparedStatement stm = getPreparedStatement(qry, binds);
      ResultSet rs = stm.executeQuery())
    {
      while (rs.next())
        sb.append(rs.getString(1)).append(System.lineSeparator());
    } catch (Throwable ex) {
      sb.append(MLEMessages.get("NO_ERR_PRIV")).append(": ").append(ex.getMessage());
    }

    return sb.toString();
  }

  /**
   * Runs the statement text without binds on a new Statement, which try-with-resources closes even
   * on failure.
   */
  private void executeDDL(String cmd)
    throws Exception
  {
    verboseLog(cmd);

    try (Statement stm = this.conn.createStatement())
    {
      stm.executeUpdate(cmd);
    }
  }

  /**
   * Delegates to DBUtil.prepareExecute with the named binds, so it must follow requires23.
   */
  private PreparedStatement getPreparedStatement(String cmd, HashMap<String,String> binds) {
    verboseLog(cmd);
    verboseLogAttr("SQL statement placeholders", binds.toString());

    return this.dbUtil.prepareExecute(cmd, binds);
  }

  private void verboseLog(String key, String value) {
    if (this.verbose)
      this.ctx.writeln(String.format("%s: %s", new Object[] { key, value }));
  }

  private void verboseLog(String msg)
  {
    if (this.verbose)
      this.ctx.writeln(msg);
  }

  private void verboseLogAttr(String key, String value)
  {
    if (this.verbose)
      this.ctx.writeln(String.format("%s: %s", new Object[] { key, value }));
  }
}
