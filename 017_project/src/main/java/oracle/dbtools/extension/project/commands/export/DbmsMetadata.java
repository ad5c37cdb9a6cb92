/*
 * Exports database objects into project source files. Each instance starts one background thread
 * that takes objects from the export's shared work queue and fetches their DDL, plus SXML where
 * supported. The DDL comes from DBMS_METADATA, from ALL_SOURCE for PL/SQL units, from
 * dictionary-based templates, from the scheduler exporters, or from the APEX and table-data
 * exporters. The DDL/SXML pair then goes through a fixed chain of per-type transforms. Saving
 * formats the DDL and appends a "-- sqlcl_snapshot" JSON trailer holding a SHA-1 hash of the DDL's
 * token stream. Files go under src/database/<owner>/<type folder>. The thread prepares its own
 * session once, in initMetadata, before its first object.
 */
package oracle.dbtools.extension.project.commands.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.arbori.util.DbObjNames;
import oracle.arbori.util.DictionaryViews;
import oracle.arbori.util.Pair;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.ScriptException;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.extension.apex.core.APEXExport;
import oracle.dbtools.extension.project.commands.export.scheduler.SchedulerObjectExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.SchedulerObjectExporterFactory;
import oracle.dbtools.extension.project.commands.export.scheduler.utils.SupportedSchedulerTypes;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.apex.ProjectApexLangSupport;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.Format;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.ParsingCancelled;
import oracle.dbtools.parser.Substitutions;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.ParsedSql;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.ddl.DdlNamespace;

import org.apache.commons.io.FileUtils;

/**
 * One instance owns one worker thread and the JDBC session that thread uses; the static members
 * are shared by every instance.
 */
public class DbmsMetadata {

  /**
   * Setting key read by the trigger, table, MLE, scheduler, PL/SQL and table-data code to decide
   * whether object names keep their schema prefix.
   */
  static final String EXPORT_SET_TRANSFORM_EMIT_SCHEMA = "export.setTransform.emitSchema";
  /**
   * Used to build the output directories and, in saveDbObject, to cut each written path back to a
   * report-relative name.
   */
  static final String SRC_DATABASE = "/src/database";
  private static final String IGNORE_TABLE = "Ignore table";
  /**
   * Incremented in init to give each instance's thread a distinct number in its name.
   */
  static int cnt;
  /**
   * Milliseconds spent in getMetadata, summed over all instances and threads.
   */
  static long dbmsMetadataTiming;
  /**
   * Milliseconds spent reading ALL_SOURCE in getPlsql, summed over all instances.
   */
  static long plsTiming;

  private final DictionaryViews dictViews;
  /**
   * The worker loop checks this before each object. The thread sets it on interrupt, on
   * CancelExport and on SQLException; because it is public, other code can also set it to stop the
   * loop.
   */
  public boolean quit;
  /**
   * Set in the thread's finally block after the cloned connection has been closed, so it marks the
   * end of the thread.
   */
  public boolean finished;
  ScriptRunnerContext ctx;
  int instance;
  Thread metadataThread;
  Export export;
  /**
   * Null until the first initMetadata call. A non-null value means the session transforms and
   * edition have already been set.
   */
  private Connection conn = null;

  /**
   * The fields must be assigned before init(), because init starts the worker thread at once and
   * that thread reads export, ctx and dictViews.
   */
  public DbmsMetadata(Export export) {
    this.quit = false;
    this.finished = false;
    this.dictViews = export.dictViews;
    this.ctx = export.ctx;
    this.export = export;
    init();
  }

  /**
   * Lexes the DDL and joins every non-whitespace token, each with a leading space, so changes in
   * spacing or line breaks give the same hash. The SHA-1 digest is hex-encoded to 40 lowercase
   * characters. Other code compares these hashes to detect changed objects.
   */
  public static String generateHash(String ddl) throws NoSuchAlgorithmException {

    // make copy of DDL, without whitespaces, and use it to generate hash
    String normalized = ddl;
    // DDL of one million characters or more is hashed as raw text, without the token pass.
    if (ddl.length() < 1_000_000) {
      normalized = "";
      List<LexerToken> src = Lexer.parse(ddl, true);
      for (LexerToken t : src) {
        if (t.type != Token.WS) {
          normalized += " " + t.content;
        }
      }
    }

    MessageDigest md = MessageDigest.getInstance("SHA-1");
    byte[] hash = md.digest(normalized.getBytes());
    String hashString = "";
    // Converting the byte array in to HexString format
    for (int i = 0; i < hash.length; i++) {
      // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. For example,
      // byte 0x0a becomes 0x10a, then "10a", then "0a", so every byte yields exactly two digits.
      hashString = hashString + Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1);
    }
    return hashString;
  }

  /**
   * Hashes the DDL first, then appends a line comment "-- sqlcl_snapshot {...}" with hash, type,
   * name and schemaName. Values are joined in as raw text with no JSON escaping, so any SXML
   * passed in must already be escaped; getMetadata does this with JSON.escapeString.
   */
  public static String appendSxmlAndHash(String owner, String objectType, String objectName,
      String ddl, String sxml) throws NoSuchAlgorithmException, SQLException {
    // After this step the "sxml" field is always written, as an empty string when no SXML was
    // given.
    if (sxml == null) {
      sxml = "";
    }

    String hashString = generateHash(ddl);

    ddl += "\n\n\n";
    ddl += "-- sqlcl_snapshot {";
    ddl += "\"hash\":\"" + hashString + "\",\"type\":\"" + objectType + "\",\"name\":\""
        + objectName + "\",\"schemaName\":\"" + owner + "\"";

    // Adding dependent objects for mviews
    if (objectType.equals("MATERIALIZED_VIEW")) {
      // The MV's dependency JSON has its double quotes backslash-escaped so it can sit inside a
      // JSON string value. String.join with a single argument returns it unchanged.
      ddl += ", \"dependentObjects\": "
          + "\"" + String.join(",", Objects.requireNonNull(
          getDependentObjectOfMV(owner, objectName).replace("\"", "\\\"")))
          + "\"";
    }

    if (sxml != null) {
      ddl += ",\"sxml\":\"";
      ddl += sxml;
      ddl += "\"";
    }

    ddl += "}";

    return ddl;
  }

  /**
   * Looks up the indexes on the MV's table and the grants on it through the current project
   * connection, not this instance's cloned session. Returns a JSON object keyed by owner, then by
   * "INDEX" or "GRANT", each value a comma-joined list of names, for example
   * {"HR":{"INDEX":"MV_IDX1,MV_IDX2"}}.
   */
  private static String getDependentObjectOfMV(String owner, String objName) throws SQLException {
    if (owner == null || objName == null) {
      throw new IllegalArgumentException("Owner and object name must not be null.");
    }

    owner = DbObjNames.handleMixedCase(owner);
    objName = DbObjNames.handleMixedCase(objName);

    // Along with indexes getting dependent objects from the table privileges view
    String combinedQuery = "SELECT 'INDEX' AS OBJTYPE, INDEX_NAME AS OBJNAME, OWNER AS OBJOWNER, "
        + "NULL AS GRANTEE, NULL AS TYPE "
        + "FROM DBA_INDEXES "
        + "WHERE TABLE_OWNER = UPPER(?) AND TABLE_NAME = UPPER(?) "
        + "UNION ALL "
        + "SELECT 'GRANT' AS OBJTYPE, NULL AS OBJNAME, /*1*/" + "OWNER AS OBJOWNER, "
        + "GRANTEE, TYPE "
        + "FROM DBA_TAB_PRIVS "
        + "WHERE /*2*/OWNER = UPPER(?) AND TABLE_NAME = UPPER(?)";

    // the dictionary views may translate dba_tab_privs into all_tab_privs
    DictionaryViews views = new DictionaryViews(
        ProjectConfig.getCurrentContext().getCurrentConnection());
    // If the translated text contains exactly "All_tab_privs", the marked OWNER column becomes
    // TABLE_SCHEMA and the owner filter on the privileges branch is removed, leaving one bind
    // placeholder fewer.
    combinedQuery = views.translate(combinedQuery);

    if(combinedQuery.contains("All_tab_privs")) {
      combinedQuery = combinedQuery.replace("/*1*/OWNER", "TABLE_SCHEMA");//owner and schema_name are different in both the tables
      combinedQuery = combinedQuery.replace("/*2*/OWNER = UPPER(?) AND", "");
    }

    // Result map: owner -> type -> list of values
    Map<String, Map<String, List<String>>> aggregated = new HashMap<>();

    try (PreparedStatement ps = ProjectConfig.getCurrentContext().getCurrentConnection()
        .prepareStatement(combinedQuery)) {
      // Binds in placeholder order: owner and name for the index branch, then owner (only when
      // that filter is still present) and name for the grants branch, giving four or three
      // parameters.
      int pos = 1;
      ps.setString(pos++, owner);
      ps.setString(pos++, objName);
      if(!combinedQuery.contains("All_tab_privs"))//owner and schema_name are different in both the tables
        ps.setString(pos++, owner);
      ps.setString(pos++, objName);

      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String objType = rs.getString("OBJTYPE");
          String objOwner = rs.getString("OBJOWNER");

          // Rows without an owner are filed under the MV's own owner.
          if(objOwner == null) {
            objOwner = owner;
          }

          String objNameValue = null;
          if ("INDEX".equals(objType)) {
            objNameValue = rs.getString("OBJNAME");
          } else if ("GRANT".equals(objType)) {
            String grantee = rs.getString("GRANTEE");
            String type = rs.getString("TYPE");

            // A null grantee adds no ".to_" suffix to the generated grant name.
            objNameValue = ObjectGrantsExporter
                .grantsAsGrantorName(
                    grantee == null ? "" : ".to_" + grantee,
                    objOwner,
                    type,
                    objName.toUpperCase());
          }

          // populate the map
          aggregated.putIfAbsent(objOwner, new HashMap<>());
          Map<String, List<String>> typeMap = aggregated.get(objOwner);
          // The type key is created even when no name is added, so a type can appear in the JSON
          // with an empty string value.
          typeMap.putIfAbsent(objType, new ArrayList<>());

          if (objNameValue != null) {
            typeMap.get(objType).add(objNameValue);
          }
        }
      }
    }

    // Convert to JSON
    ObjectMapper mapper = new ObjectMapper();
    ObjectNode root = mapper.createObjectNode();

    // The maps are HashMaps, so the key order in the JSON output is not fixed.
    for (Map.Entry<String, Map<String, List<String>>> ownerEntry : aggregated.entrySet()) {
      ObjectNode typeNode = mapper.createObjectNode();
      for (Map.Entry<String, List<String>> typeEntry : ownerEntry.getValue().entrySet()) {
        typeNode.put(typeEntry.getKey(), String.join(",", typeEntry.getValue()));
      }
      root.set(ownerEntry.getKey(), typeNode);
    }

    return root.toString();
  }

  /* e.g. "schema.object" ->  ddl */
  static void saveObjects(Map<String, String> object2ddl, String type, Export export)
      throws IOException, SQLException {
    // Each key must lex as owner, '.', name; tokens 0 and 2 are used. The owner and file name are
    // lowercased, and the name keeps its case for the trailer. If formatting fails, the DDL is
    // saved unformatted. The trailer carries no SXML.
    for (String qualifiedName : object2ddl.keySet()) {
      List<LexerToken> src = Lexer.parse(qualifiedName);
      String owner = src.get(0).content.toLowerCase();
      String name = src.get(2).content;
      String fileName = name.toLowerCase();
      String ddl = object2ddl.get(qualifiedName);
      try {
        long formatStart = System.currentTimeMillis();
        ddl = Format.format(ddl);
        export.report.formatTiming += (System.currentTimeMillis() - formatStart);
      } catch (Exception ignored) { }


      try {
        // A hash failure is ignored and the DDL is saved without a trailer.
        ddl = appendSxmlAndHash(owner, type, name, ddl, null);
      } catch (NoSuchAlgorithmException ignore) {
      }

      saveDbObject(export, owner, type, fileName, ddl);
    }
  }

  /**
   * Formats the DDL and then either hands the pair to the API caller or appends the trailer and
   * writes the file. Wrapped PL/SQL cannot be formatted directly. For procedures, functions and
   * libraries, a stub body replaces the wrapped part, the stub is formatted, and the formatted
   * header up to the first "as" or "return" is joined to the original wrapped text.
   */
  static void saveDbObject(Export export, DbObj obj, Pair<String, String> ddlSxml)
      throws IOException, SQLException {
    String ddl = ddlSxml.first();
    // Only the first 200 characters, or the whole DDL if shorter, are lexed to look for the
    // "wrapped" keyword.
    int cut = 200;
    cut = Integer.min(cut, ddl.length());
    String prefix = ddl.substring(0, cut);
    LexerToken wrapped = null;
    List<LexerToken> prefSrc = Lexer.parse(prefix);
    for (LexerToken t : prefSrc) {
      if ("wrapped".equalsIgnoreCase(t.content)) {
        wrapped = t;
        break;
      }
    }

    // MLE modules are never formatted. Wrapped objects of any type other than the three below are
    // kept exactly as fetched.
    if (wrapped == null && !"MLE_MODULE".equals(obj.type)) {
      try {
        long formatStart = System.currentTimeMillis();
        ddl = Format.format_(ddl);
        export.report.formatTiming += (System.currentTimeMillis() - formatStart);
      } catch (SyntaxError e) {
        // A syntax error is recorded as a failed format, not as an error. In both failure cases
        // the unformatted DDL is still saved.
        export.report.addFailedFormat(obj, "Failed to format, syntax error");
      } catch (Exception x) {
        export.report.errors.put(obj, x.toString());
      }
    } else if (wrapped != null) {
      String notWrapped = null;
      if ("PROCEDURE".equals(obj.type)) {
        // For example, "create procedure p wrapped ..." becomes "create procedure p as begin null;
        // end;", which the formatter can parse.
        notWrapped = ddl.substring(0, wrapped.begin) + "as begin null; end;";
      } else if ("FUNCTION".equals(obj.type)) {
        notWrapped = ddl.substring(0, wrapped.begin) + "return number as begin null; end;";
      } else if ("LIBRARY".equals(obj.type)) {
        notWrapped = ddl.substring(0, wrapped.begin) + "as static;";
      }
      if (notWrapped != null) {
        try {
          String tmp = Format.format_(notWrapped);
          // If neither "as" nor "return" is found, pos stays -1. The substring then throws, the
          // empty catch absorbs it, and the DDL keeps its unformatted header.
          int pos = -1;
          List<LexerToken> tokens = Lexer.parse(tmp);
          for (LexerToken t : tokens) {
            if (t.content.equalsIgnoreCase("as") || t.content.equalsIgnoreCase("return")) {
              pos = t.begin;
              break;
            }
          }
          ddl = tmp.substring(0, pos) + ddl.substring(wrapped.begin);
        } catch (Exception ignored) { }
      }
    }
    // In API mode the formatted DDL and the SXML are stored in export.ret. No trailer or file is
    // produced.
    if (export.isAPI()) {
      export.ret.put(obj, new Pair<>(ddl, ddlSxml.second()));
      return;
    }

    try {
      String sxml = ddlSxml.second();
      // Triggers get an empty SXML field in the trailer.
      if ("TRIGGER".equals(obj.type)) {
        sxml = "";
      }
      ddl = appendSxmlAndHash(obj.owner, obj.type, obj.name, ddl, sxml);
    } catch (NoSuchAlgorithmException e) {
      export.report.errors.put(obj, e.getMessage());
      ddl = ddlSxml.first();
    }
    saveDbObject(export, obj.owner, obj.type, obj.fileName, ddl);
  }

  /**
   * Writes the DDL under <project>/src/database/<owner>/<plural type, lowercased>/ and adds the
   * relative path to the report. REF_CONSTRAINT and USER get their trailer adjusted first.
   */
  static void saveDbObject(Export export, String owner, String objectType, String fileName,
      String ddl) throws IOException {
    // Replaces the trailer's name value with the uppercased file name that transformRefConstraint
    // computed. For example, a constraint named SYS_C001 with file name "emp.dept" gets name
    // "EMP.DEPT".
    if ("REF_CONSTRAINT".equals(objectType)) {
      String pattern = ",\"name\":\"";
      int begin = ddl.indexOf(pattern) + pattern.length();
      int end = ddl.indexOf('"', begin);
      ddl = ddl.substring(0, begin) + fileName.toUpperCase() + ddl.substring(end);
    }
    // A user's directory is named after the user. The existing trailer is cut off and rebuilt with
    // the export connection's current schema as schemaName and the user name as name. On failure,
    // the error text is appended as a block comment.
    if ("USER".equals(objectType)) {
      owner = fileName;
      objectType = "USER";
      try {
        int cut = ddl.indexOf("-- sqlcl_snapshot");
        // A trailer at position 0, or no trailer at all, leaves the DDL uncut.
        if (0 < cut) {
          ddl = ddl.substring(0, cut);
        }
        Connection conn = export.conn;

        ddl = appendSxmlAndHash(conn.getSchema(), "USER", owner, ddl, null);
      } catch (Exception ignore) {
        ddl += "/*appendSxmlAndHash:" + ignore.getMessage() + "*/";
      }
    }

    String path = makeSrcDatabaseOwnerDir(export, owner);
    if (objectType != null) {
      path += File.separator + ObjectTypes.plural(objectType).toLowerCase();
      File f = new File(path);
      if (!f.exists()) {
        f.mkdirs();
      }
    }
    // MLE modules are written twice: the full DDL as .sql and only the extracted JavaScript as
    // .js.
    String[] exts = filesExtensions(objectType);
    for (String ext : exts) {
      String contentToWrite = ddl;
      if ("MLE_MODULE".equals(objectType) && ".js".equals(ext)) {
        contentToWrite = extractJsFromMleDdl(ddl);
      }

      File f = createFileWDir(path, fileName, ext);
      f.createNewFile();
      // The report name is the part of the absolute path after "/src/database", with one leading
      // slash removed, for example "hr/<type folder>/emp.sql".
      int pos = path.indexOf(SRC_DATABASE) + SRC_DATABASE.length();
      String relativeFileName = f.getAbsolutePath().substring(pos);
      if (relativeFileName.startsWith("/")) {
        relativeFileName = relativeFileName.substring(1);
      }
      export.report.files.add(relativeFileName);
      // FileWriter uses the platform default charset. Any existing file was already deleted by
      // createFileWDir, so the content replaces it.
      FileWriter fw = new FileWriter(f.getAbsoluteFile());
      BufferedWriter bw = new BufferedWriter(fw);
      bw.write(contentToWrite);
      bw.close();
    }
    // Names ending in ".dml" come from exportTablesDml and are counted as TABLE DATA instead of
    // under the passed type.
    if (fileName.endsWith(".dml")) {
      export.report.incrTypeCnt(new DbObj(owner, fileName, "TABLE DATA"));
    } else {
      export.report.incrTypeCnt(new DbObj(owner, fileName, objectType));
    }
  }

  /**
   * Creates <project>/src, <project>/src/database and the lowercased owner directory if missing,
   * and returns the owner directory path.
   */
  static String makeSrcDatabaseOwnerDir(Export export, String owner) {
    String path = export.projectPath + "/src";
    File f = new File(path);
    if (!f.exists()) {
      f.mkdirs();
    }
    path = export.projectPath + SRC_DATABASE;
    f = new File(path);
    if (!f.exists()) {
      f.mkdirs();
    }
    path = path + File.separator + owner.toLowerCase();
    f = new File(path);
    if (!f.exists()) {
      f.mkdirs();
    }
    return path;
  }

  static File createFileWDir(String path, String objectName, String ext) {
    return createFileWDir(path, objectName, ext, false);
  }

  static File createFileWDirPreservingCase(String path, String objectName, String ext) {
    return createFileWDir(path, objectName, ext, true);
  }

  /**
   * Splits objectName on '/'. Every segment except the last becomes a directory, and the last gets
   * the extension. An existing file at the final path is deleted so the caller's createNewFile
   * starts empty. For example, path "/p/f100", name "pages/P1.sql" and ext "" create /p/f100/pages
   * and return /p/f100/pages/p1.sql. Segments are lowercased unless preserveCase is set. An empty
   * name returns null.
   */
  private static File createFileWDir(String path, String objectName, String ext,
      boolean preserveCase) {
    StringTokenizer st = new StringTokenizer(objectName, "/", false);
    File f = null;
    while (st.hasMoreElements()) {
      String token = st.nextToken();
      token = preserveCase ? token : token.toLowerCase();
      path += "/" + token;
      if (!st.hasMoreElements()) {
        path += ext;
      }
      f = new File(path);
      if (!f.exists() && st.hasMoreElements()) {
        f.mkdirs();
      }
      if (f.exists() && !st.hasMoreElements()) {
        f.delete();
      }
    }
    return f;
  }

  static String[] filesExtensions(String objectType) {
    if ("MLE_MODULE".equals(objectType)) {
      return new String[]{".sql", ".js"};
    } else {
      return new String[]{".sql"};
    }
  }

  /**
   * Replaces the literal "$" + column with that column's value from the current row. A null value
   * or "accessed locally" in any case becomes empty. Any failure, such as a missing column or no
   * current row, leaves the template unchanged. Example: directory_path "/u01/data" turns "as
   * '$directory_path'" into "as '/u01/data'".
   */
  private static String editTemplate(String template, String pattern, ResultSet rs) {
    try {
      String tmp = rs.getString(pattern);
      if (tmp == null || tmp.equalsIgnoreCase("accessed locally")) {
        tmp = "";
      }
      template = template.replace('$' + pattern, tmp);
    } catch (Exception ignored) { }
    return template;
  }

  // doubles single quotes so the value can be placed inside a SQL string literal
  private static String escapeQuotes(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Maps dictionary type names to DBMS_METADATA names, then turns spaces into underscores. For
   * example, "PACKAGE" becomes "PACKAGE_SPEC", "PACKAGE BODY" becomes "PACKAGE_BODY", and "MLE
   * ENVIRONMENT" becomes "MLE_ENV" before the space replacement could apply.
   */
  public static String toMetadataTypeName(String typ) {
    String ret = typ;
    if ("DOMAIN".equals(ret)) {
      ret = "SQL_DOMAIN";
    }
    if ("PACKAGE".equals(ret)) {
      ret = "PACKAGE_SPEC";
    }
    if ("TYPE".equals(ret)) {
      ret = "TYPE_SPEC";
    }
    if ("MLE ENVIRONMENT".equals(ret)) {
      ret = "MLE_ENV";
    }
    ret = ret.replace(' ', '_');
    return ret;
  }

  /**
   * Orders two parse nodes by their source text, using case-sensitive String comparison.
   */
  private static int compare(ParseNode first, ParseNode second, ParsedSql target) {
    String s1 = target.content(first);
    String s2 = target.content(second);
    return s1.compareTo(s2);
  }

  /**
   * Takes the text from just after the first IDENTIFIER token "AS" (any case) up to the last '/'
   * in the DDL. For example, "create mle module m language javascript as export f...;\n/" yields "
   * export f...;\n". Returns null when there is no such token.
   */
  static String extractJsFromMleDdl(String ddl) {

    List<LexerToken> src = Lexer.parse(ddl);
    String jsContent = null;

    int i = -1;
    for (LexerToken t : src) {
      i = i + 1;
      if (t.content.toUpperCase().equals("AS") && t.type.name().equals("IDENTIFIER")) {
        int asIndex = src.get(i).begin + 2;
        int endIndex = ddl.lastIndexOf("/");
        jsContent = ddl.substring(asIndex, endIndex);
        break;
      }
    }
    return jsContent;
  }

  /**
   * Runs its body only on the first call per instance, while conn is null. Transform settings come
   * from export.ddlParams when given, otherwise from the "export.setTransform" settings with the
   * live SIZE_BYTE_KEYWORD override. The method clones a connection, sets every parameter as a
   * session transform in one anonymous block, and then sets the session edition.
   */
  private void initMetadata() throws SQLException {
    if (conn == null) {
      Map<String, Object> dbmsMetadataParameters = new HashMap<>();
      Map<String, Object> configs = ProjectSettings.getConfigSubMap("export.setTransform");
      if (export.ddlParams != null) {
        configs = export.ddlParams;
      } else {
        applyLiveSizeByteKeywordOverride(configs);
      }
      for (String key : configs.keySet()) {
        // Only the text after the last dot is passed to toKabobCase, for example "emitSchema" from
        // "export.setTransform.emitSchema".
        int dotPos = key.lastIndexOf('.');
        dbmsMetadataParameters.put(ProjectSettings.toKabobCase(key.substring(dotPos + 1)),
            configs.get(key));
      }
      // Put after the loop, so these two always override any configured value.
      dbmsMetadataParameters.put("ref_constraints", false);
      dbmsMetadataParameters.put("insert", false);

      try {
        synchronized (ctx) {
          // Cloning is synchronized on ctx because several instances may share the same context.
          conn = ctx.cloneCLIConnection();
        }
      } catch (java.sql.SQLException e) {
        // On failure the shared current connection is used. The worker thread closes conn at the
        // end only when it differs from that current connection.
        conn = ctx.getCurrentConnection();
      }

      String transform = "begin\n";
      for (String param : dbmsMetadataParameters.keySet()) {
        Object object = dbmsMetadataParameters.get(param);
        // Strings are single-quoted and other values are written with toString. For example, the
        // entry insert=false produces
        // DBMS_METADATA.SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM,'INSERT',false);
        if (object instanceof String) {
          object = "'" + object + "'";
        }
        transform += " DBMS_METADATA.SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM,'"
            + param.toUpperCase() + "'," + object + "); \n     ";
      }
      transform += "end;";

      try (Statement stmt = conn.createStatement()) {
        stmt.execute(transform);
        stmt.execute("ALTER SESSION SET EDITION = " + stmt.enquoteIdentifier(export.edition, false));
      }
    }
  }

  /**
   * Only a live value of "OFF" or "FALSE" (any case) changes anything: it sets the project's
   * sizeByteKeyword entry to false. Every other value leaves the configured entry as it is.
   */
  private void applyLiveSizeByteKeywordOverride(Map<String, Object> configs) {
    if (ctx == null || configs == null) {
      return;
    }
    Object liveSizeByteKeyword = DdlNamespace.getDDLParameters(ctx).get("SIZE_BYTE_KEYWORD");
    // This DBMS_METADATA transform only accepts a boolean, while SQL Developer DDL transforms can carry
    // Oracle keywords such as BYTE or CHAR for the wider object/DDL pipeline. Ignore those non-boolean
    // values here so project export keeps its own sizeByteKeyword setting for the metadata call.
    if (liveSizeByteKeyword instanceof String) {
      String value = (String) liveSizeByteKeyword;
      if ("OFF".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value)) {
        configs.put("export.setTransform.sizeByteKeyword", Boolean.FALSE);
      }
    }
  }

  /**
   * Recomputes only the DDL part; the SXML is passed through.
   */
  private Pair<String, String> transformRefConstraint(final Pair<String, String> ddlSxml,
      final DbObj obj) {
    return new Pair<>(transformRefConstraint(ddlSxml.first(), obj), ddlSxml.second());
  }

  /**
   * Only for system-named foreign keys (names starting with SYS_C). The matched table name and
   * referenced identifiers, with surrounding double quotes stripped, are joined with "." and
   * stored as obj.fileName. For example, matches "EMP" and "DEPT" give "EMP.DEPT". The DDL itself
   * is returned unchanged.
   */
  String transformRefConstraint(String ddl, DbObj obj) {
    if ("REF_CONSTRAINT".equals(obj.type) && obj.name.startsWith("SYS_C")) {
      ParsedSql target = new ParsedSql(ddl);
      String prg = "table: [node) table ->\n" + "references: "
          + "[node) identifier & [node^) references_clause ->\n";
      try {
        List<String> tmp = new LinkedList<>();
        Program program = new SqlProgram(prg);
        program.eval(target, new Object() {
          public void table(Parsed target, Map<String, ParseNode> tuple) {
            String content = tuple.get("node").content(target.getSrc());
            // Only a name that starts with a double quote is unquoted, by dropping its first and
            // last characters.
            if (content.indexOf('"') == 0) {
              content = content.substring(1, content.length() - 1);
            }
            tmp.add(content);
          }

          public void references(Parsed target, Map<String, ParseNode> tuple) {
            String content = tuple.get("node").content(target.getSrc());
            if (content.indexOf('"') == 0) {
              content = content.substring(1, content.length() - 1);
            }
            tmp.add(content);
          }
        });
        String newName = "";
        for (String t : tmp) {
          newName = newName + t + ".";
        }
        newName = newName.substring(0, newName.length() - 1);
        obj.fileName = newName;
      } catch (ScriptException | IOException e) {
      }
    }
    return ddl;
  }

  private Pair<String, String> transformMLE(final Pair<String, String> ddlSxml, final DbObj obj) {
    return new Pair<>(transformMLE(ddlSxml.first(), obj), ddlSxml.second());
  }

  /**
   * MLE modules under 10,000 characters are cut right after a "/" that is the second-to-last
   * token. Without schema emission, MLE environments have each IMPORTS entry's "MODULE
   * schema.module" reduced to "MODULE module". The text from the schema token's start to the
   * module token's end is replaced by the module name.
   */
  String transformMLE(String ddl, DbObj obj) {
    final boolean emit_schema = Boolean.TRUE
        .equals(ProjectSettings.getSettingAsBoolean(EXPORT_SET_TRANSFORM_EMIT_SCHEMA));

    if ("MLE_MODULE".equals(obj.type) && ddl.length() < 10000) {
      ParsedSql target = new ParsedSql(ddl);
      List<LexerToken> src = target.getSrc();
      // Takes the second-to-last token, so the DDL must lex to at least two tokens.
      LexerToken last1 = src.subList(src.size() - 2, src.size() - 1).get(0);
      if ("/".equals(last1.content)) {
        ddl = ddl.substring(0, last1.end);
      }
    }
    if ("MLE_ENV".equals(obj.type) && !emit_schema) {
      List<LexerToken> src = Lexer.parse(ddl);
      boolean inImports = false;
      StringBuilder newDdl = new StringBuilder();
      int lastPos = 0;
      for (int i = 0; i < src.size(); i++) {
        LexerToken t = src.get(i);
        String tokenContent = t.content;

        if (!inImports && "IMPORTS".equalsIgnoreCase(tokenContent) && "IDENTIFIER".equals(
            t.type.name())) {
          inImports = true;
        }

        if (inImports && "MODULE".equalsIgnoreCase(tokenContent) && i + 3 < src.size()
            && "IDENTIFIER".equals(t.type.name())) {
          LexerToken schema = src.get(i + 1);
          LexerToken module = src.get(i + 3);

          newDdl.append(ddl, lastPos, schema.begin);
          newDdl.append(module.content);

          lastPos = module.end;
          // Skips the schema, dot and module tokens already copied, so scanning continues after
          // this import entry.
          i += 3;
        }
      }

      // Copies the rest after the last rewritten import. With no imports, the whole DDL is copied
      // unchanged.
      newDdl.append(ddl, lastPos, ddl.length());
      ddl = newDdl.toString();
    }
    return ddl;
  }

  Pair<String, String> transformSequence(final Pair<String, String> ddlSxml, final DbObj obj) {
    if ("SEQUENCE".equals(obj.type)) {
      String ddl = ddlSxml.first();
      List<LexerToken> src = Lexer.parse(ddl);
      int begin = -1;
      int end = -1;
      String digits = "";
      for (LexerToken t : src) {
        if (begin == -1 && "start".equalsIgnoreCase(t.content)) {
          begin = t.begin;
        } else if (0 < begin && t.type == Token.DIGITS) {
          end = t.end;
          digits = t.content;
          break;
        }
      }

      String replacement = "/* start with n */";
      ddl = ddl.substring(0, begin) + replacement + ddl.substring(end);

      String sxml = ddlSxml.second();
      begin = sxml.indexOf("<START_WITH>");
      end = sxml.indexOf("</START_WITH>") + "</START_WITH>".length();
      sxml = sxml.substring(0, begin) + sxml.substring(end);
      return new Pair<>(ddl, sxml);
    }
    return ddlSxml;
  }

  /**
   * Only in rdbms-diff projects: the first quoted string in the DDL, which is the directory path,
   * is replaced with a fixed path literal.
   */
  Pair<String, String> transformDirectory(final Pair<String, String> ddlSxml, final DbObj obj) {
    if ("DIRECTORY".equals(obj.type) && ExportCommand.isRdbmsDiffProject()) {
      String ddl = ddlSxml.first();
      List<LexerToken> src = Lexer.parse(ddl);
      int begin = -1;
      int end = -1;
      for (LexerToken t : src) {
        if (t.type == Token.QUOTED_STRING) {
          begin = t.begin;
          end = t.end;
          break;
        }
      }
      ddl = ddl.substring(0, begin)
          + "'/ade/b/0123456789/oracle/rdbms/admin'"
          + ddl.substring(end);
      return new Pair<>(ddl, ddlSxml.second());
    }
    return ddlSxml;
  }

  /**
   * Only in rdbms-diff projects. The statement's final character is dropped and the statement is
   * run through execute immediate in an anonymous block. The error mapped to dependent_objects is
   * ignored; any other error is written to the trace file and raised again.
   */
  Pair<String, String> transformOperator(final Pair<String, String> ddlSxml, final DbObj obj) {
    if ("OPERATOR".equals(obj.type) && ExportCommand.isRdbmsDiffProject()) {
      String ddl = ddlSxml.first().trim();
      ddl = ddl.substring(0, ddl.length() - 1);
      ddl = "declare\n"
          + "  dependent_objects exception;\n"
          + "  pragma exception_init(dependent_objects, -29809);\n"
          + "begin\n"
          + "execute immediate '" + ddl + "';\n"
          + "  exception\n"
          + "    when dependent_objects then NULL;\n"
          + "    when others then\n"
          + "      SYS.DBMS_SYSTEM.KSDWRT(SYS.DBMS_SYSTEM.TRACE_FILE,\n"
          + "                             'EXCEPTION[prvtoper.sql(' || $$PLSQL_LINE || ')8]: ' || SQLERRM); RAISE;\n"
          + "      return;\n"
          + "end;\n"
          + "/";
      return new Pair<>(ddl, ddlSxml.second());
    }
    return ddlSxml;
  }

  /**
   * Adds a missing ';' to a type spec. If no ';' lies between the last ')' and the last '/', one
   * is inserted before the last newline in that span. Example: "...)\nNOT FINAL\n/" becomes
   * "...)\nNOT FINAL;\n/". Without that paren/slash layout, the untrimmed pair is returned.
   */
  Pair<String, String> transformType(final Pair<String, String> ddlSxml, final DbObj obj) {
    if ("TYPE_SPEC".equals(obj.type)) {
      String ddl = ddlSxml.first().trim();
      int lastParen = ddl.lastIndexOf(")");
      int lastSlash = ddl.lastIndexOf("/");
      if (0 < lastParen && lastParen < lastSlash) {
        String medium = ddl.substring(lastParen, lastSlash);
        int is = medium.indexOf(';');
        if (is < 0) {
          int nl = medium.lastIndexOf('\n');
          if (0 < nl) {
            ddl = ddl.substring(0, lastParen + nl) + ";" + ddl.substring(lastParen + nl);
          }
        }
        return new Pair<>(ddl, ddlSxml.second());
      }
    }
    return ddlSxml;
  }

  /**
   * Deletes the outermost physical properties and physical attribute clauses, alter_trigger
   * children and "USING ... SEGMENT" clauses from MV DDL, and removes the <SUBQUERY> element from
   * the SXML. If the Arbori program fails, the failure is logged and the substitutions collected
   * so far are still applied.
   */
  private Pair<String, String> transformMV(final Pair<String, String> ddlSxml, final DbObj obj) {
    if (!"MATERIALIZED_VIEW".equals(obj.type)) {
      return ddlSxml;
    }
    String ddl = ddlSxml.first();
    ParsedSql target = new ParsedSql(ddl);
    final Substitutions replace = new Substitutions(target);
    String prg = "physical_properties: [node) physical_properties \n" + "       &  ![node^) "
        + "physical_properties \n" + "; \n"
        + "physical_attributes_clause: [node) physical_attributes_clause \n" + "       &  ![node^) "
        + "physical_attributes_clause \n" + "; \n" + "alter_trigger: [child) alter_trigger \n"
        + "       &  child^= node \n" + "; \n" + "rollback_segment: [gchild) 'SEGMENT' & [gchild^-1) "
        + "'USING'\n" + "                               &  gchild^^= node \n" + "; \n"
        + "tmp: physical_properties | alter_trigger | physical_attributes_clause | "
        + "rollback_segment\n" + "; \n" + "delete: [*[)) node(tmp)" + "->";
    try {
      Program program = new SqlProgram(prg);
      program.eval(target, new Object() {
        public void delete(Parsed target, Map<String, ParseNode> tuple) {
          ParseNode node = tuple.get("node");
          replace.replace(node, "");
        }
      });
    } catch (ScriptException | IOException e) {
      Report.warning(ctx, e);
    }
    ddl = replace.transformInput();
    String sxml = ddlSxml.second();
    int from = sxml.indexOf("<SUBQUERY>");
    int to = sxml.indexOf("</SUBQUERY>") + "</SUBQUERY>".length();
    sxml = sxml.substring(0, from) + sxml.substring(to);
    return new Pair<>(ddl, sxml);
  }

  private Pair<String, String> transformTrigger(final Pair<String, String> ddlSxml,
      final DbObj obj) {
    return new Pair<>(transformTrigger(ddlSxml.first(), ddlSxml.second(), obj), ddlSxml.second());
  }

  /**
   * Matches the trigger name, its owner prefix, and the ON table with and without an owner prefix.
   * With schema emission, schema prefixes are added to unqualified trigger and table names, and
   * existing owners are rewritten when the two schemas differ. Without it, the table's owner and
   * dot are removed when both schemas are equal.
   */
  private String transformTrigger(String ddl, String sxml, final DbObj obj) {
    if (!"TRIGGER".equals(obj.type)) {
      return ddl;
    }
    ParsedSql target = new ParsedSql(ddl);
    final Substitutions replace = new Substitutions(target);
    final boolean emit_schema = Boolean.TRUE
        .equals(ProjectSettings.getSettingAsBoolean(EXPORT_SET_TRANSFORM_EMIT_SCHEMA));
    String prg = ""
        + "triggerOwner: [node) identifier"
        + " & [node+1) '.'\n"
        + "              & [node^) decl_id\n"
        + "              & [node^^) trigger\n"
        + "->\n"
        + "tableOwner: [node^) dml_event_clause"
        + " & \n"
        + "            [node-1) 'ON' &  [node) identifier & [node+1) '.'\n"
        + "->\n"
        + "trigger: [node) decl_id & [node) identifier"
        + " & \n"
        + "         [node^) trigger\n"
        + "->\n"
        + "table: [node^) dml_event_clause"
        + " & \n"
        + "      (  [node-1) 'ON' &  [node) identifier & ![node+1) '.'\n"
        + "      )\n"
        + "->\n";
    try {
      ParseNode[] table = new ParseNode[1];
      ParseNode[] trigger = new ParseNode[1];
      ParseNode[] tableOwner = new ParseNode[1];
      ParseNode[] triggerOwner = new ParseNode[1];
      Program program = new SqlProgram(prg);
      program.eval(target, new Object() {
        public void trigger(Parsed target, Map<String, ParseNode> tuple) {
          trigger[0] = tuple.get("node");
        }

        public void table(Parsed target, Map<String, ParseNode> tuple) {
          table[0] = tuple.get("node");
        }

        public void triggerOwner(Parsed target, Map<String, ParseNode> tuple) {
          triggerOwner[0] = tuple.get("node");
        }

        public void tableOwner(Parsed target, Map<String, ParseNode> tuple) {
          tableOwner[0] = tuple.get("node");
        }
      });

      String key = "<SCHEMA>";
      int start = sxml.indexOf(key) + key.length();
      int end = sxml.indexOf("</SCHEMA>", start);
      // The first <SCHEMA> element is the trigger's schema and the second is the table's. For
      // example, "<SCHEMA>HR</SCHEMA>...<SCHEMA>APP</SCHEMA>" gives schema1 HR and schema2 APP. A
      // missing element falls back to obj.owner.
      String schema1 = 0 <= end ? sxml.substring(start, end) : obj.owner;
      start = sxml.indexOf(key, end) + key.length();
      end = sxml.indexOf("</SCHEMA>", start);
      // If the second tag is missing, indexOf returns -1, so start becomes 7, which is less than
      // the key length of 8. That test is how the missing element is detected.
      String schema2 = key.length() <= start && 0 <= end ? sxml.substring(start, end) : obj.owner;
      if (trigger[0] != null && emit_schema) {
        int pos = target.getSrc().get(trigger[0].from).begin;
        replace.put(pos, pos, schema1 + ".");
      }
      if (triggerOwner[0] != null && emit_schema && !schema1.equals(schema2)) {
        replace.replace(triggerOwner[0], schema1);
      }
      if (table[0] != null && emit_schema) {
        int pos = target.getSrc().get(table[0].from).begin;
        replace.put(pos, pos, schema2 + ".");
      }
      if (tableOwner[0] != null && emit_schema && !schema1.equals(schema2)) {
        replace.replace(tableOwner[0], schema2);
      }
      // The token at index "to" is the '.' after the owner, so the removed range covers "HR." in
      // "ON HR.EMP".
      if (tableOwner[0] != null && !emit_schema && schema1.equals(schema2)) {
        replace
            .replace(target.getSrc().get(tableOwner[0].from).begin, target.getSrc().get(tableOwner[0].to).end,
                "");
      }
    } catch (ScriptException | IOException e) {
      Report.warning(ctx, e);
    } catch (Throwable e) {
      Report.debug(ctx, ddl);
      Report.processException(ctx, e, obj);
    }
    ddl = replace.transformInput();
    return ddl;
  }

  /**
   * Normalizes table DDL. It replaces unsupported-type markers, skips tables with a usage clause,
   * and sorts constraint and index statements by text. It removes identity START WITH clauses and,
   * without schema emission, drops the table owner from function calls and sequence defaults. It
   * also removes <START_WITH> from the SXML. A parser AssertionError becomes SkipObject.
   */
  private Pair<String, String> transformTable(final Pair<String, String> ddlSxml,
      final DbObj obj) {

    if (!"TABLE".equals(obj.type)) {
      return ddlSxml;
    }
    final boolean emit_schema = Boolean.TRUE
        .equals(ProjectSettings.getSettingAsBoolean(EXPORT_SET_TRANSFORM_EMIT_SCHEMA));
    // undefined data type
    String ddl = ddlSxml.first();
    String undefined = "***UNSUPPORTED DATA TYPE";
    String endDelim = "***";
    int pos = ddl.indexOf(undefined);
    // Only a marker whose closing "***" comes within 9 characters after "***UNSUPPORTED DATA TYPE"
    // is replaced. For example, "***UNSUPPORTED DATA TYPE***" becomes "UNDEFINED".
    if (0 < pos) {
      int end = ddl.indexOf(endDelim, pos + undefined.length());
      if (pos < end && end < pos + undefined.length() + 10) {
        ddl = ddl.substring(0, pos) + "UNDEFINED" + ddl.substring(end + endDelim.length());
      }
    }

    ParsedSql target = new ParsedSql(ddl);
    String prg = "" + "usage_clauses: [node) usage_clause \n" + "->\n"
        + "constraint_clause: [node) constraint_clauses \n" + "->\n"
        + "create_index: [node) create_index \n" + "->\n"
        + "identity_start_with: [node) identity_options# & [child) 'START' & child^"
        + " = node \n" + "->\n"
        // schema-qualified function calls
        + "dotted_function_call: [node) dotted_expr & [node^) function_call \n" + "->\n"
        + "";
    // The unsorted lists keep the original slots and the ordered lists get sorted. Slot i then
    // receives the text of sorted entry i. For example, constraints B then A are rewritten as A
    // then B in the same positions.
    final List<ParseNode> constraintStatements = new LinkedList<ParseNode>();
    final List<ParseNode> orderedConstraints = new LinkedList<ParseNode>();
    final List<ParseNode> indexStatements = new LinkedList<ParseNode>();
    final List<ParseNode> orderedIndexes = new LinkedList<ParseNode>();
    final boolean[] usageClauseFound = new boolean[]{false};
    final Substitutions replace = new Substitutions(target);
    try {
      Program program = new SqlProgram(prg);

      program.eval(target, new Object() {
        public void usage_clauses(Parsed target, Map<String, ParseNode> tuple) {
          usageClauseFound[0] = true;
        }

        public void constraint_clause(Parsed target, Map<String, ParseNode> tuple) {
          constraintStatements.add(tuple.get("node").parent().parent());
          orderedConstraints.add(tuple.get("node").parent().parent());
        }

        public void create_index(Parsed target, Map<String, ParseNode> tuple) {
          ParseNode idx = tuple.get("node").parent();
          // Only index nodes whose parent contains a sql_statement are reordered.
          if (!idx.contains("sql_statement")) {
            return;
          }
          indexStatements.add(idx);
          orderedIndexes.add(idx);
        }

        // identity start with
        public void identity_start_with(Parsed target, Map<String, ParseNode> tuple) {
          replace.replace(tuple.get("node"), "");
        }

        public void dotted_function_call(Parsed target, Map<String, ParseNode> tuple) {
          if (emit_schema) {
            return;
          }
          // The token before node.to is the function name and the token at node.from is the
          // schema. For example, HR.MYFUNC(...) in table HR becomes MYFUNC(...).
          String functionName = target.getSrc().get(tuple.get("node").to - 1).content;
          String schema = target.getSrc().get(tuple.get("node").from).content;
          if (!DbObjNames.handleMixedCase(schema).equals(obj.owner)) {
            return;
          }
          replace.replace(tuple.get("node"), functionName);
        }
      });
    } catch (java.lang.AssertionError e) {
      // A parser assertion skips the whole object, while script and IO errors only log a warning
      // and continue.
      throw new SkipObject(e.getMessage());
    } catch (ScriptException e) {
      Report.warning(ctx, e.getMessage());
    } catch (IOException e) {
      Report.warning(ctx, e.getMessage());
    }
    if (usageClauseFound[0]) {
      // Checked after evaluation, so a table with a usage clause yields no file at all.
      throw new SkipObject("found usage clause");
    }
    Collections.sort(orderedConstraints, new Comparator<ParseNode>() {
      @Override
      public int compare(ParseNode first, ParseNode second) {
        return DbmsMetadata.compare(first, second, target);
      }
    });
    for (int i = 0; i < orderedConstraints.size(); i = i + 1) {
      replace
          .put(constraintStatements.get(i), target.content(orderedConstraints.get(i)));
    }
    Collections.sort(orderedIndexes, new Comparator<ParseNode>() {
      @Override
      public int compare(ParseNode first, ParseNode second) {
        return DbmsMetadata.compare(first, second, target);
      }
    });
    for (int i = 0; i < orderedIndexes.size(); i = i + 1) {
      replace.put(indexStatements.get(i), target.content(orderedIndexes.get(i)));
    }
    // replace content in DDL
    ddl = replace.transformInput();
    if (!emit_schema) {
      ddl = stripSameOwnerSequenceDefaultSchema(ddl, obj.owner);
    }

    // remove start with from sxml
    String sxml = ddlSxml.second();
    int begin = sxml.indexOf("<START_WITH>");
    String endTag = "</START_WITH>";
    int end = sxml.indexOf(endTag, begin);
    // The START_WITH element is removed only when both tags are found and the opening tag is past
    // position 0.
    if (0 < begin && 0 < end) {
      sxml = sxml.substring(0, begin) + sxml.substring(end + endTag.length());
    }
    return new Pair<>(ddl, sxml);
  }

  // Removes the table owner's schema from DEFAULT owner.sequence.nextval references.
  private String stripSameOwnerSequenceDefaultSchema(String ddl, String owner) {
    List<LexerToken> src = Lexer.parse(ddl);
    Substitutions replace = new Substitutions(ddl);
    for (int i = 0; i < src.size(); i++) {
      if (!"DEFAULT".equalsIgnoreCase(src.get(i).content)) {
        continue;
      }
      int ownerTokenIndex = findDefaultSequenceOwnerToken(src, i + 1);
      if (ownerTokenIndex < 0) {
        continue;
      }
      LexerToken ownerToken = src.get(ownerTokenIndex);
      if (!DbObjNames.handleMixedCase(ownerToken.content).equals(owner)) {
        continue;
      }
      int dotTokenIndex = nextMeaningfulToken(src, ownerTokenIndex + 1);
      replace.put(ownerToken.begin, src.get(dotTokenIndex).end, "");
    }
    // With no substitutions the original string is returned, so the equals test below falls
    // through to the regex pass.
    String transformed = replace.size() == 0 ? ddl : replace.transformInput();
    // Fall back to a pattern match when the token scan changed nothing.
    return transformed.equals(ddl) ? stripSameOwnerSequenceDefaultSchemaByPattern(ddl, owner)
        : transformed;
  }

  // Oracle can emit DEFAULT clauses with whitespace or casing differences that should still be
  // treated as the same "schema.sequence.nextval" reference.
  private String stripSameOwnerSequenceDefaultSchemaByPattern(String ddl, String owner) {
    // Case-insensitive match on DEFAULT, optional ON NULL, an optional '(', the owner with
    // optional quotes and dot, then the sequence name and NEXTVAL. Group 2, the owner and dot, is
    // dropped. The owner is quoted with Pattern.quote so it matches literally. Example: "default
    // hr . emp_seq.nextval" with owner HR becomes "default emp_seq.nextval".
    String ownerPattern = Pattern.quote(owner);
    Pattern pattern = Pattern.compile(
        "(?i)(\\bdefault(?:\\s+on\\s+null)?\\s*\\(?\\s*)(\"?"
            + ownerPattern + "\"?\\s*\\.\\s*)((?:\"[^\"]+\"|[a-z0-9_$#]+)\\s*\\.\\s*\"?nextval\"?)"
    );
    Matcher matcher = pattern.matcher(ddl);
    if (!matcher.find()) {
      return ddl;
    }
    return matcher.replaceAll("$1$3");
  }

  // Column DEFAULT expressions look like:
  // DEFAULT ON NULL ("TABLE_OWNER"."TABLE_NAME_SEQ".NEXTVAL)
  private int findDefaultSequenceOwnerToken(List<LexerToken> src, int index) {
    // Walks the tokens in order: optional ON NULL, optional '(', name, '.', name, '.', NEXTVAL.
    // Returns the index of the first name, which is the owner, or -1 as soon as any step fails to
    // match.
    int tokenIndex = nextMeaningfulToken(src, index);
    if (tokenIndex < 0) {
      return -1;
    }
    if ("ON".equalsIgnoreCase(src.get(tokenIndex).content)) {
      int nullTokenIndex = nextMeaningfulToken(src, tokenIndex + 1);
      if (nullTokenIndex < 0 || !"NULL".equalsIgnoreCase(src.get(nullTokenIndex).content)) {
        return -1;
      }
      tokenIndex = nextMeaningfulToken(src, nullTokenIndex + 1);
    }
    if (tokenIndex < 0) {
      return -1;
    }
    // The schema part can be quoted or unquoted, so match on the structure instead of relying on
    // any single quote shape.
    if ("(".equals(src.get(tokenIndex).content)) {
      tokenIndex = nextMeaningfulToken(src, tokenIndex + 1);
    }
    if (tokenIndex < 0 || !isNameToken(src.get(tokenIndex))) {
      return -1;
    }
    int dot1Index = nextMeaningfulToken(src, tokenIndex + 1);
    if (dot1Index < 0 || !".".equals(src.get(dot1Index).content)) {
      return -1;
    }
    int sequenceTokenIndex = nextMeaningfulToken(src, dot1Index + 1);
    if (sequenceTokenIndex < 0 || !isNameToken(src.get(sequenceTokenIndex))) {
      return -1;
    }
    int dot2Index = nextMeaningfulToken(src, sequenceTokenIndex + 1);
    if (dot2Index < 0 || !".".equals(src.get(dot2Index).content)) {
      return -1;
    }
    int nextvalTokenIndex = nextMeaningfulToken(src, dot2Index + 1);
    if (nextvalTokenIndex < 0 || !"NEXTVAL".equalsIgnoreCase(src.get(nextvalTokenIndex).content)) {
      return -1;
    }
    return tokenIndex;
  }

  // Skips whitespace tokens; returns -1 when the end of the list is reached.
  private int nextMeaningfulToken(List<LexerToken> src, int index) {
    int tokenIndex = index;
    while (tokenIndex < src.size() && src.get(tokenIndex).type == Token.WS) {
      tokenIndex++;
    }
    return tokenIndex < src.size() ? tokenIndex : -1;
  }

  /**
   * A token counts as a name if the lexer typed it IDENTIFIER or it starts with a double quote.
   */
  private boolean isNameToken(LexerToken token) {
    return "IDENTIFIER".equals(token.type.name()) || token.content.startsWith("\"");
  }

  private Pair<String, String> transformView(final Pair<String, String> ddlSxml, final DbObj obj) {
    if (!"VIEW".equals(obj.type)) {
      return ddlSxml;
    }
    String ddl = ddlSxml.first();
    // Only with the sqlterminator setting. A ";" is appended when the last meaningful token is not
    // an operator. A ';' that is the very last character of the final line comment is removed.
    // Example: a trailing "-- end;" becomes "-- end".
    if (ProjectSettings.getSettingAsBoolean("export.setTransform.sqlterminator")) {
      // terminate the statement and drop a trailing ';' from the last line comment
      ArrayList<LexerToken> src = new ArrayList<LexerToken>();
      ArrayList<LexerToken> fullSrc = new ArrayList<LexerToken>();
      try {
        new Lexer().doParse(ddl, 0x043F, "", src, fullSrc, null);
        LexerToken last = src.get(src.size() - 1);
        if (last.type != Token.OPERATION) {
          // The text is appended after every token, so the comment offsets used below still index
          // the same characters.
          ddl += "\n;";
        }
        LexerToken lastLineComment = null;
        for (LexerToken t : fullSrc) {
          if (t.type == Token.LINE_COMMENT) {
            lastLineComment = t;
          }
        }
        if (lastLineComment != null) {
          int pos = lastLineComment.content.lastIndexOf(';');
          if (lastLineComment.begin + pos == lastLineComment.end - 1) {
            ddl = ddl.substring(0, lastLineComment.begin + pos) + ddl
                .substring(lastLineComment.begin + pos + 1);
          }
        }
      } catch (ParsingCancelled e) {
      }
    }
    String sxml = ddlSxml.second();
    return new Pair<>(ddl, sxml);
  }

  /**
   * For queues and queue tables, every whole-word DBMS_AQADM not already preceded by "SYS."
   * becomes SYS.DBMS_AQADM. The block is terminated with "/". With the storage setting off, a
   * queue table's storage_clause argument is removed. Example: "DBMS_AQADM.CREATE_QUEUE" becomes
   * "SYS.DBMS_AQADM.CREATE_QUEUE".
   */
  Pair<String, String> transformAQ(final Pair<String, String> ddlSxml, final DbObj obj) {
    if (!"AQ_QUEUE".equals(obj.type) && !"AQ_QUEUE_TABLE".equals(obj.type)) {
      return ddlSxml;
    }

    String ddl = ddlSxml.first();
    ddl = ddl.replaceAll("(?<!SYS\\.)\\bDBMS_AQADM\\b", "SYS.DBMS_AQADM");

    // terminate the block with /
    ddl += "\n/";
    
    String sxml = ddlSxml.second();
    if ("AQ_QUEUE_TABLE".equals(obj.type)
        && !ProjectSettings.getSettingAsBoolean("export.setTransform.storage")
        && ddl.contains("storage_clause")) {
      List<LexerToken> tokens = Lexer.parse(ddl);
      Substitutions subs = new Substitutions(ddl);
      boolean isStorageClause = false;
      int begin = 0;
      int end = 0;
      // The removal runs from the storage_clause identifier through the next comma token. A comma
      // inside the quoted value is part of the string token and does not end the range.
      for (LexerToken t : tokens) {
        if (LexerToken.equals(t.content, "storage_clause") && t.type == Token.IDENTIFIER) {
          begin = t.begin;
          isStorageClause = true;
        } else if (isStorageClause && LexerToken.equals(t.content, ",")) {
          end = t.end;
          subs.put(begin, end, "");
          break;
        }
      }
      String transformedSql = subs.transformInput();
      return new Pair<>(transformedSql, sxml);
    }
    return new Pair<>(ddl, sxml);
  }

  /**
   * Starts the worker thread. Each pass takes one object, fetches its DDL/SXML by type, runs the
   * transform chain and saves the result. The thread exits when quit is set, then closes its
   * cloned connection and sets finished.
   */
  protected void init() {
    try {
      instance = cnt++;
      metadataThread = new Thread("DbmsMetadata# " + instance) {

        public void run() {
          while (!quit) {
            String name = "N/A";
            String type = "N/A";
            try {
              // throttle: up to 100 objects per second
              try {
                Thread.sleep(10l);
              } catch (InterruptedException e1) {
                // do nothing;
              }

              ScriptExecutor sqlcl = (ScriptExecutor) ctx.getProperty("runner");
              DbObj obj = null;
              // The queue is shared by all instances, so the interrupt check, emptiness check and
              // removal happen under its lock. On interrupt the queue is cleared, which also
              // empties it for the other workers.
              synchronized (export.workQueue) {
                if (sqlcl != null && sqlcl.getInterrupted()) {
                  quit = true;
                  export.workQueue.clear();
                  break;
                }
                if (export.workQueue.isEmpty()) {
                  // With an empty queue the thread keeps polling every 10 ms until quit is set.
                  continue;
                }
                obj = export.workQueue.remove();
              }
              // The type is rewritten on the shared DbObj, so reports and saved files use the
              // DBMS_METADATA name.
              obj.type = toMetadataTypeName(obj.type);
              name = obj.name;
              type = obj.type;
              try {
                // Does real work only on the first pass. A failure is reported and the loop
                // continues to the fetch.
                initMetadata();
              } catch (SQLException e) {
                error(ctx, e.getMessage());
              }

              Pair<String, String> ddlSxml = null;
              // Contexts, directories, editions and lockdown profiles are built from templates
              // with empty SXML. APEX and table data save themselves and skip the transforms.
              // PL/SQL units come from ALL_SOURCE and every other type from DBMS_METADATA.
              if ("CONTEXT".equals(type)) {
                ddlSxml = new Pair<>(getContext(obj), "");
              } else if ("DIRECTORY".equals(type)) {
                ddlSxml = new Pair<>(getDirectory(obj), "");
              } else if ("EDITION".equals(type)) {
                ddlSxml = new Pair<>(getEdition(obj), "");
              } else if ("LOCKDOWN_PROFILE".equals(type)) {
                ddlSxml = new Pair<>(getLockdownProfile(obj), "");
              } else if (SupportedSchedulerTypes.isSchedulerObject(type)) {
                SchedulerObjectExporter exporterFactory = SchedulerObjectExporterFactory
                    .getExporter(SupportedSchedulerTypes.valueOf(obj.type),
                        dictViews, conn, obj.name,
                        obj.owner,
                        Boolean.TRUE.equals(ProjectSettings
                            .getSettingAsBoolean(EXPORT_SET_TRANSFORM_EMIT_SCHEMA)));
                try {
                  ddlSxml = new Pair<>(exporterFactory.getObjectDDL(), exporterFactory.getObjectSXML());
                } catch (Throwable e) {
                  processException(e, obj);
                  continue;
                }
              } else if ("APEX".equals(type)) {
                exportApex(obj);
                continue;
              } else if ("TABLES_DML".equals(type)) {
                exportTablesDml(obj);
                continue;
              } else if ("PROCEDURE".equals(type) || "FUNCTION".equals(type) || "PACKAGE_SPEC".equals(type) || "PACKAGE_BODY".equals(type) || "TYPE_SPEC".equals(type) ||
                  "TYPE_BODY".equals(type) || "LIBRARY".equals(type)) {
                String ddl = getPlsql(obj);
                if (ddl == null) {
                  String msg = "No ddl found in all_source";
                  export.report.errors.put(obj, msg);
                  continue;
                }
                ddlSxml = new Pair<>(ddl, "");
              } else if (type == null) {
                export.report.errors.put(obj, "object_type == null --> ORA-31600");
                continue;
              } else {
                ddlSxml = getMetadata(obj);
                if (ddlSxml == null) {
                  // A specific error already recorded by getMetadata is kept instead of the
                  // generic message.
                  if (export.report.errors.get(obj) == null) {
                    export.report.errors.put(obj, "ddlSxml == null");
                  }
                  continue;
                }
              }

              // Every transform checks the type itself, so most are no-ops for a given object.
              // transformRefConstraint must run before saving because it sets the file name the
              // save uses.
              ddlSxml = transformAQ(ddlSxml, obj);

              ddlSxml = transformMV(ddlSxml, obj);

              ddlSxml = transformTrigger(ddlSxml, obj);

              ddlSxml = transformTable(ddlSxml, obj);

              ddlSxml = transformRefConstraint(ddlSxml, obj);

              ddlSxml = transformMLE(ddlSxml, obj);

              ddlSxml = transformSequence(ddlSxml, obj);

              ddlSxml = transformDirectory(ddlSxml, obj);

              ddlSxml = transformView(ddlSxml, obj);

              ddlSxml = transformOperator(ddlSxml, obj);

              ddlSxml = transformType(ddlSxml, obj);

              if (ddlSxml.first() == null) {
                String msg = obj.owner + '.' + name + " -- ddl == null; skipped";
                Report.verbose(ctx, msg);
                export.report.errors.put(obj, "ddl == null");
              } else {
                saveDbObject(export, obj, ddlSxml);
              }
            } catch (CancelExport | SQLException e) {
              // A cancelled export or a SQL failure stops this thread. IO errors are reported per
              // object, and skipped objects are only logged at debug level.
              quit = true;
            } catch (IOException e) {
              Report.error(ctx, type, name, e);
            } catch (SkipObject e) {
              Report.debug(ctx, "skipped " + type + "   " + name + " -- " + e.getMessage());
              Report.debug(ctx, e.getMessage());
            } catch (Throwable e) {
              Report.processException(ctx, e, type, name);
            }
          }
          try {
            // Only a cloned connection is closed; the shared current connection is left open.
            if (conn != ctx.getCurrentConnection() && conn != null && !conn.isClosed()) {
              conn.close();
            }
          } catch (java.sql.SQLException e) {
            if (e.getErrorCode() != 3113 /* conn is dead */) {
              Report.warning(ctx, "Failed to close connection");
              Report.debug(ctx, e);
            }
            // Returning here still runs the finally block, so finished is set either way.
            return;
          } finally {
            finished = true;
          }
        }
      };
      metadataThread.start();
    } catch (IllegalThreadStateException x) {
      //ignore
    }
  }

  /**
   * Builds "select dbms_metadata.get_ddl(type,name,owner) [, dbms_metadata.get_sxml(...)] from
   * dual" with quotes doubled. Example: TABLE, EMP, HR gives get_ddl('TABLE','EMP','HR' ) and
   * get_sxml('TABLE','EMP','HR'). Rdbms-diff projects add ",version => 'LATEST'". Failures are
   * recorded, and SkipObject is thrown unless the type gets a placeholder.
   */
  private Pair<String, String> getMetadata(DbObj obj) {
    long start = System.currentTimeMillis();
    String type = obj.type;
    String owner = obj.owner;
    String name = obj.name;
    String metadataOwner = "ROLE".equals(type) ? null : owner;
    boolean isExoticDataType = "RULE_SET".equals(type) || "UNDEFINED".equals(type)
        || "EVALUATION_CONTEXT".equals(type) || "RESOURCE_PLAN".equals(type)
        || "UNIFIED_AUDIT_POLICY".equals(type) || "MLE_ENV".equals(type)
        || "MLE_LANGUAGE".equals(type)
        || "RULE".equals(type) || "JOB_CLASS".equals(type) || "JOB".equals(type)
        || "CONSUMER_GROUP".equals(type) || "QUEUE".equals(type)
        || "SCHEDULER_ROUP".equals(type) || "WINDOW".equals(type) || "DESTINATION"
        .equals(type) || "PROGRAM".equals(type)
        || "PROPERTY_GRAPH".equals(type);

    // SXML is requested for every type not listed here and not in the exotic set. The listed types
    // get an empty SXML string.
    boolean getSxml = !"PROCEDURE".equals(type) && !"FUNCTION".equals(type) && !"PACKAGE_SPEC".equals(type)
        && !"PACKAGE_BODY".equals(type) && !"CONTEXT"
        .equals(type) && !"DIRECTORY".equals(type) && !"JAVA_CLASS".equals(type)
        && !"JAVA_DATA".equals(type) && !"JAVA_SOURCE".equals(type) && !"JAVA_RESOURCE"
        .equals(type) && !"INDEXTYPE".equals(type) && !"LIBRARY".equals(type) && !"MLE_MODULE"
        .equals(type) && !"OPERATOR".equals(type) && !"REF_CONSTRAINT".equals(type) && !"SYNONYM"
        .equals(type) && !"TABLESPACE_QUOTA".equals(type) && !"ROLE".equals(type) && !"VIEW"
        .equals(type) && !"USER".equals(type) && !isExoticDataType;

    String dbversion = "";
    if(ExportCommand.isRdbmsDiffProject()) {
      dbversion = ",version => 'LATEST'";
    }
    // For roles metadataOwner is null, so the unquoted SQL literal null is passed as the owner.
    String qry = "select dbms_metadata.get_ddl('" + escapeQuotes(type) + "','" + escapeQuotes(name) + "',"
        + (metadataOwner == null ? null : ("'" + escapeQuotes(metadataOwner) + '\'')) + " " + dbversion + ")";
    if (getSxml) {
      qry += ", dbms_metadata.get_sxml('" + escapeQuotes(type) + "','" + escapeQuotes(name) + "','"
          + escapeQuotes(metadataOwner) + "'" + dbversion + ")";
    }
    qry += " from dual";
    try (Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(qry);) {
      rs.next();
      String ddl = rs.getString(1);
      String sxml = "";
      if (getSxml) {
        // SXML is JSON-escaped here because appendSxmlAndHash embeds it raw. An empty annotation
        // list is removed.
        sxml = JSON.escapeString(rs.getString(2));
        sxml = sxml.replace("<ANNOTATION_LIST></ANNOTATION_LIST>", "");
        rs.close();
      }
      return new Pair<>(ddl, sxml);
    } catch (Throwable e) {
      if (isExoticDataType) {
        // For the exotic types a failure yields a no-op PL/SQL block with a comment naming the
        // object, and a null SXML.
        return new Pair<>(
            "begin null; end;\n/\n/*DBMS_METADATA.get_ddl() failure for " + owner + '.' + name + '(' + type + ")*/ "
            , null);
      }

      // For tables, a nested table is skipped quietly. Any other table failure falls through and
      // the original error is recorded. If the nested check itself fails, its message is recorded
      // instead.
      if ("TABLE".equals(type)) {
        // nested tables are skipped
        String getNested =
            "select nested from all_tables \n" + "where owner = '" + escapeQuotes(owner) + "' and table_name = '"
                + escapeQuotes(name) + "'";

        getNested = dictViews.translate(getNested);
        try (Statement stmt1 = conn.createStatement();
             ResultSet rs1 = stmt1.executeQuery(getNested);) {
          boolean first = rs1.next();
          if (!first) {
            //should not happen
            throw new SkipObject("Empty rs: " + getNested);
          } else {
            String nested = rs1.getString("nested");
            if ("YES".equals(nested)) {
              throw new SkipObject("nested table");
            }
          }
        } catch (SQLException e1) {
          //should not happen
          String msg = e1.getMessage();
          if (0 < msg.indexOf('\n')) {
            msg = msg.substring(0, msg.indexOf('\n'));
          }
          export.report.errors.put(new DbObj(owner, name, type), msg);
          throw new SkipObject("SQLException; see final error report");
        }
      }
      String msg = e.getMessage();
      // Only the first line of a multi-line message is kept for the report.
      if (0 < msg.indexOf('\n')) {
        msg = msg.substring(0, msg.indexOf('\n'));
      }
      export.report.errors.put(new DbObj(owner, name, type), msg);
      throw new SkipObject("Throwable; see final error report");
    } finally {
      // Elapsed time is added on every path, including the skip paths.
      dbmsMetadataTiming = dbmsMetadataTiming + (System.currentTimeMillis() - start);
    }

  }

  /**
   * Rebuilds PL/SQL source from ALL_SOURCE rows ordered by LINE behind "create or replace". When
   * rows exist for several containers, only those with the highest origin_con_id are kept. The
   * owner prefix is then added or removed to match the emitSchema setting, and a final "/" line is
   * appended. No rows means SkipObject.
   */
  private String getPlsql(DbObj obj) {
    final boolean emit_schema = Boolean.TRUE
        .equals(ProjectSettings.getSettingAsBoolean(EXPORT_SET_TRANSFORM_EMIT_SCHEMA));
    long start = System.currentTimeMillis();
    String objectType = obj.type;
    if ("PACKAGE_SPEC".equals(objectType)) {
      objectType = "PACKAGE";
    }
    if ("TYPE_SPEC".equals(objectType)) {
      objectType = "TYPE";
    }
    // Turns the metadata name back into the ALL_SOURCE type, for example "PACKAGE_BODY" into
    // "PACKAGE BODY".
    objectType = objectType.replace('_', ' ');
    String ret = "create or replace \n";
    String query =
        "WITH src AS (SELECT ROWNUM,LINE,TEXT,origin_con_id FROM SYS.ALL_SOURCE \n\tWHERE TYPE = '"
            + escapeQuotes(objectType) + "' \n" + "AND OWNER = '" + escapeQuotes(obj.owner) + "' \n"
            + "AND NAME = '" + escapeQuotes(obj.name)
            + "')\n" + "\tSELECT line,text FROM src, (SELECT max(origin_con_id) max_orig FROM src) "
            + " \n" + "\tWHERE origin_con_id = max_orig \n" + "\tORDER BY LINE";
    query = dictViews.translate(query);
    int line = -1;
    try (Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(query);) {
      while (rs.next()) {
        String text = rs.getString("text");
        line = rs.getInt("line");
        if (line == 1) {
          text = text.replaceAll(" {2,}", " ");
        }
        ret += text;
      }
    } catch (Throwable e) {
      processException(e, obj);
    } finally {
      plsTiming = plsTiming + (System.currentTimeMillis() - start);
    }
    // line is still -1 when the query returned no rows or failed before any row was read.
    if (line < 0) {
      throw new SkipObject("line < 0");
    }

    // add or remove the owner in front of the object name
    List<LexerToken> src = Lexer.parse(ret);
    String prior = null;
    int i = -1;
    // Stops at the token after PACKAGE, BODY, TYPE, FUNCTION, PROCEDURE, LIBRARY or TRIGGER, which
    // is where the object name starts. For "package body hr.pkg", i ends on "hr". "BODY" is
    // handled first so that "PACKAGE BODY" skips to the name.
    for (LexerToken t : src) {
      ++i;
      String current = t.content.toUpperCase();

      if (current.equals("BODY")) {
        prior = current;
        continue;
      }

      //now we can hit the object name, let's fix
      if (prior != null &&
          (prior.equals("PACKAGE") || prior.equals("BODY") || prior.equals("TYPE")
              || prior.equals("FUNCTION") || prior.equals("PROCEDURE") || prior.equals("LIBRARY")
              || prior.equals("TRIGGER"))) {
        break;
      }
      prior = current;
    }
    if (emit_schema) {
      if (i < src.size() - 1 && !".".equals(src.get(i + 1).content)) {
        try {
          int pos = src.get(i).begin;
          // For example, "package pkg" becomes "package HR.pkg", using obj.owner as stored.
          ret = ret.substring(0, pos) + obj.owner + "." + ret.substring(pos);
        } catch (StringIndexOutOfBoundsException ignored) {
          System.out.println(
              "StringIndexOutOfBoundsException: " + obj.owner + "." + obj.name);
        }
      }
    } else {
      if (i < src.size() - 1 && ".".equals(src.get(i + 1).content)) {
        try {
          int start2 = src.get(i).begin;
          int finish = src.get(i + 1).end;
          // Removes the owner token and its dot, so "hr.pkg" becomes "pkg".
          ret = ret.substring(0, start2) + ret.substring(finish);
        } catch (StringIndexOutOfBoundsException ignored) {
          System.out
              .println("StringIndexOutOfBoundsException: " + obj.owner + "." + obj.name);
        }
      }
    }

    // Every ';' is removed from library source.
    if ("LIBRARY".equals(objectType)) {
      // In case library has 'as static' oracle adds ;
      ret = ret.replace(";", "");
    }
    if (!ret.endsWith("\n")) {
      ret += "\n";
    }
    // The result always ends with a newline followed by "/" and a newline.
    return ret + "/\n";

  }

  /**
   * Legacy APEX export; APEXlang mode is handed off at once. Files go under <owner
   * dir>/apex_apps/f<appId>/. Only f<appId>.sql gets a snapshot trailer. Any exception reports the
   * application as failed.
   */
  private void exportApex(DbObj obj) {
    if (ProjectApexLangSupport.isApexLangMode()) {
      exportApexLang(obj);
      return;
    }
    try {
      Map<String, APEXExport.RowDetails> exported =
          ApexExportWrapper.ExportApplication(obj.name, ctx, conn);

      String owner1 = makeSrcDatabaseOwnerDir(export, obj.owner);
      Path path = Path.of(owner1);
      path = path.resolve("apex_apps");
      File f = new File(path.toString());
      if (!f.exists()) {
        f.mkdirs();
      }
      // Keep the historical readable/ layout only for legacy exports that still need it.
      boolean normalizeReadableApexLangFiles = !ProjectApexLangSupport.isApexLangMode()
          && ProjectSettings.getSettingAsList("export.apex.exptype").stream()
          .anyMatch(exportType -> "APPLICATION_SOURCE".equalsIgnoreCase(exportType));
      boolean success = false;
      for (String key : exported.keySet()) {
        APEXExport.RowDetails row = exported.get(key);
        if (row == null) {
          error(ctx, "row == null for the key " + key);
          continue;
        }
        String SQL_EXPORT_FILE_EXTENSION = ".sql";
        String sqlExportFilePrefix = "f" + row.getAppId();
        String sqlExportFilename = sqlExportFilePrefix + SQL_EXPORT_FILE_EXTENSION;
        // For app 100, "f100.sql" sets both flags, while "f100/pages/p1.sql" sets only
        // isSqlExportFormat, because the prefix appears anywhere in the name.
        boolean isSqlExportFormat = row.getFileName().contains(sqlExportFilePrefix);
        boolean isSqlExportFile = sqlExportFilename.equals(row.getFileName());

        Path appPath = path.resolve(sqlExportFilePrefix);

        f = new File(appPath.toString());

        if (!f.exists()) {
          f.mkdirs();
        }

        // The extension is empty because exported names already carry one. Path segments are
        // lowercased.
        f = createFileWDir(appPath.toString(),
            legacyApexExportFileName(row.getFileName(), sqlExportFilePrefix, isSqlExportFormat,
                normalizeReadableApexLangFiles),
            "");

        GeneralMessages.debugMessage("saving " + f.toString());

        writeApexExportFile(row, f, isSqlExportFile, sqlExportFilename);
        success = true;
      }
      if (success) {
        // Counted once per application, and only if at least one file was written.
        export.report.incrTypeCnt(ObjectTypes.singular("APEX_APPLICATIONS"));
      }
    } catch (Exception e) {
      Report.error(ctx, e, "Failed to export application_id = " + obj.name + " due to " + e.getMessage());
    }
  }

  // Keep the old readable/ convention only for the legacy APEX export mode.
  static String legacyApexExportFileName(String fileName, String sqlExportFilePrefix,
      boolean isSqlExportFormat, boolean normalizeReadableApexLangFiles) {
    // Unless normalization is on and the name lacks the f<appId> prefix, the name is returned
    // exactly as given. Otherwise backslashes become slashes and "readable/" is prefixed, so
    // "pages\\p1.sql" becomes "readable/pages/p1.sql". Paths already under a readable folder are
    // also returned as given.
    if (!normalizeReadableApexLangFiles || isSqlExportFormat) {
      return fileName;
    }
    String normalizedFileName = fileName.replace('\\', '/');
    String lowerCaseFileName = normalizedFileName.toLowerCase(Locale.ROOT);
    // Keep the f<app_id> files where they are and do not re-prefix any paths that already live
    // under a readable/ folder.
    if (lowerCaseFileName.equals("readable")
        || lowerCaseFileName.startsWith("readable/")
        || lowerCaseFileName.contains("/readable/")
        || lowerCaseFileName.endsWith("/readable")
        || normalizedFileName.contains(sqlExportFilePrefix)) {
      return fileName;
    }
    return "readable/" + normalizedFileName;
  }

  /**
   * Exports one APEX application in APEXlang mode. The application directory is deleted and
   * recreated before the exported files are written.
   */
  private void exportApexLang(DbObj obj) {
    try {
      ProjectApexLangSupport.assertApexLangAvailable(conn);
      ProjectApexLangSupport.warnIfLegacyContentPresent(
          ProjectConfig.getCurrentWorkingProjectRoot());

      Map<String, APEXExport.RowDetails> exported =
          ApexExportWrapper.ExportApplication(obj.name, ctx, conn, true);

      String owner = makeSrcDatabaseOwnerDir(export, obj.owner);
      Path apexRoot = Path.of(owner).resolve("apex_apps");
      File rootDirectory = new File(apexRoot.toString());
      if (!rootDirectory.exists()) {
        rootDirectory.mkdirs();
      }

      // Alias is the on-disk key for the application folder.
      String alias = null;
      // The first row with a non-blank alias decides the folder name, lowercased.
      for (APEXExport.RowDetails row : exported.values()) {
        if (row != null && row.getAlias() != null && !row.getAlias().isBlank()) {
          alias = row.getAlias().toLowerCase();
          break;
        }
      }
      if (alias == null) {
        // Thrown inside the try, so a missing alias ends as a reported export failure.
        throw new IOException("APEX application " + obj.name + " has no alias");
      }

      Path appPath = apexRoot.resolve(alias);
      // Checked before the delete below, which removes the application's whole previous folder.
      ProjectApexLangSupport.assertCleanForReplacement(
          ProjectConfig.getCurrentWorkingProjectRoot(), appPath);

      // Do not keep the old layout around once a new export is confirmed for this alias.
      FileUtils.deleteDirectory(appPath.toFile());
      appPath.toFile().mkdirs();

      boolean success = false;
      for (String key : exported.keySet()) {
        APEXExport.RowDetails row = exported.get(key);
        if (row == null) {
          error(ctx, "row == null for the key " + key);
          continue;
        }
        // The SQL export bundle and readable/ files are not written in APEXlang mode.
        if (isLegacyApexLangFile(row)) {
          continue;
        }
        // Names keep their case in APEXlang mode, unlike the legacy export.
        File file = createFileWDirPreservingCase(appPath.toString(),
            normalizeApexLangFileName(alias, row.getFileName()),
            "");
        GeneralMessages.debugMessage("saving " + file);
        writeApexLangExportFile(row, file);
        success = true;
      }

      if (success) {
        export.report.incrTypeCnt(ObjectTypes.singular("APEX_APPLICATIONS"));
      }
    } catch (Exception e) {
      Report.error(ctx, e, "Failed to export APEXlang application_id = " + obj.name + " due to " + e.getMessage());
    }
  }

  /**
   * Strips a leading "&lt;alias&gt;/" folder from the exported file name and uses '/' as the
   * separator.
   */
  private String normalizeApexLangFileName(String alias, String fileName) {
    // Example: alias "hr_app" and "HR_APP\\pages\\p1" give "pages/p1", because the prefix test
    // ignores case. A null alias or file name is treated as "".
    String normalizedAlias = alias == null ? "" : alias.toLowerCase(Locale.ROOT);
    String normalizedFileName = fileName == null ? "" : fileName.replace("\\", "/");
    String aliasPrefix = normalizedAlias + "/";
    if (normalizedFileName.toLowerCase(Locale.ROOT).startsWith(aliasPrefix)) {
      return normalizedFileName.substring(aliasPrefix.length());
    }
    return normalizedFileName;
  }

  /**
   * Returns true when the exported row is the f&lt;app_id&gt;.sql bundle or lives under a
   * readable/ folder.
   */
  private boolean isLegacyApexLangFile(APEXExport.RowDetails row) {
    // Compares only the last path segment with f<appId>.sql, ignoring case. For app 100,
    // "x/F100.SQL" counts as legacy.
    String fileName = row.getFileName() == null ? "" : row.getFileName().replace("\\", "/");
    String fileNameOnly = fileName.substring(fileName.lastIndexOf('/') + 1);
    String sqlExportFileName = "f" + row.getAppId() + ".sql";
    String normalizedFileName = fileName.toLowerCase(Locale.ROOT);
    return sqlExportFileName.equalsIgnoreCase(fileNameOnly)
        || normalizedFileName.equals("readable")
        || normalizedFileName.startsWith("readable/")
        || normalizedFileName.contains("/readable/")
        || normalizedFileName.endsWith("/readable");
  }

  /**
   * Writes the raw bytes of an exported APEX file.
   */
  static void writeApexLangExportFile(APEXExport.RowDetails row, File outputFile) throws IOException {
    outputFile.createNewFile();
    byte[] content = row.getContentsBytes();
    // A null content array produces an empty file.
    Files.write(outputFile.toPath(), content == null ? new byte[0] : content);
  }

  /**
   * The SQL export file gets the snapshot hash block appended; all other files are written raw.
   */
  static void writeApexExportFile(APEXExport.RowDetails row,
      File outputFile,
      boolean isSqlExportFile,
      String sqlExportFilename) throws IOException, NoSuchAlgorithmException, SQLException {
    outputFile.createNewFile();
    if (isSqlExportFile) {
      // The trailer uses the row's work name as schemaName, "APEX" as type and the .sql file name
      // as name. The result is written as UTF-8.
      String content = DbmsMetadata.appendSxmlAndHash(row.getWorkName(),
          "APEX",
          sqlExportFilename,
          row.getContents(),
          null);
      Files.writeString(outputFile.toPath(), content, StandardCharsets.UTF_8);
    } else {
      byte[] content = row.getContentsBytes();
      Files.write(outputFile.toPath(), content == null ? new byte[0] : content);
    }
  }

  /**
   * Selects all rows of the table, with double-quoted owner and name, followed by the text from
   * DML.orderByIndexColumns, and turns them into DML through DML.tableData. The table name in the
   * generated statements is schema-qualified only with emitSchema. Empty output writes nothing.
   * The ".dml" name makes saveDbObject count the file as TABLE DATA and save it as <name>.dml.sql.
   */
  private void exportTablesDml(DbObj obj) {
    try {
      String sql = "SELECT * FROM " + DbObjNames.addDoubleQuote(obj.owner) + '.'
          + DbObjNames.addDoubleQuote(obj.name) + '\n';

      sql = sql + DML.orderByIndexColumns(obj.owner, obj.name, conn, export);

      String tableName = DbObjNames.addDoubleQuote(obj.name);
      if (Boolean.TRUE
          .equals(ProjectSettings.getSettingAsBoolean(EXPORT_SET_TRANSFORM_EMIT_SCHEMA))) {
        tableName = DbObjNames.addDoubleQuote(obj.owner) + '.' + tableName;
      }

      String dml = DML.tableData(tableName, conn, sql);
      if (0 < dml.length()) {
        saveDbObject(export, obj.owner, "TABLE", obj.name + ".dml", dml);
      }
    } catch (Exception e) {
      Report.error(ctx, e, "Failed to export tables DML for " + obj.name + " due to " + e.getMessage());
    }
  }

  String getContext(DbObj obj) throws CancelExport {
    String query = "select * from dba_context where namespace = '" + escapeQuotes(obj.name) + "'";
    // $schema, $package and $type are filled from the dba_context columns of the same names.
    String template = "create or replace context " + obj.name + " using $schema.$package $type;";

    return makeDDL(template, query, new String[]{"type", "schema", "package"}, obj);
  }

  String getDirectory(DbObj obj) throws CancelExport {
    String query = "select * from all_directories "
        + " where owner = '" + escapeQuotes(obj.owner) + "' "
        + " and directory_name = '" + escapeQuotes(obj.name) + "'";
    String template = "create or replace directory " + obj.name + " as '$directory_path';";
    return makeDDL(template, query, new String[]{"directory_path"}, obj);
  }

  String getEdition(DbObj obj) throws CancelExport {
    // The concatenation produces "parent_edition_name asChildOf_ParentName", so
    // asChildOf_ParentName is the column alias that editTemplate reads. Example: parent E1 gives
    // "create edition E2 AS CHILD OF E1;".
    String query =
        "select 'AS CHILD OF '|| parent_edition_name as" + "ChildOf_ParentName "
            + " from all_editions "
            + " where edition_name = '" + escapeQuotes(obj.name) + "'";
    String template = "create edition " + obj.name + " $asChildOf_ParentName;";
    return makeDDL(template, query, new String[]{"asChildOf_ParentName"}, obj);
  }

  String getLockdownProfile(DbObj obj) throws CancelExport {
    // No columns are substituted, so the template is returned as it is once the query succeeds.
    String query = "select * from dBa_LOCKDOWN_PROFILES where profile_name = '"
        + escapeQuotes(obj.name) + "'";
    String template = "create lockdown profile " + obj.name + ";";
    return makeDDL(template, query, new String[]{}, obj);
  }

  /**
   * Runs the translated query, takes the first row and fills each $column placeholder. With no
   * row, every editTemplate call fails quietly and the placeholders stay in the text. Any query
   * failure records the error and calls export.cancelExport.
   */
  String makeDDL(String template, String query, String[] columns, DbObj obj) throws CancelExport {
    query = dictViews.translate(query);
    try (Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(query);) {
      rs.next();
      for (String col : columns) {
        template = editTemplate(template, col, rs);
      }
    } catch (Throwable e) {
      processException(e, obj);
      export.cancelExport();
    }
    return template;
  }

  /**
   * Logs the failure and records it in the error report under the object's owner and name. A null
   * type is recorded as the string "null".
   */
  private void processException(Throwable t, DbObj obj) {
    Report.processException(ctx, t, obj.type, obj.name);
    // the type may still be null here
    String typ = obj.type;
    if (typ == null) {
      typ = "null";
    }
    export.report.errors.put(new DbObj(obj.owner, obj.name, typ), t.getMessage());
  }

  /**
   * Instance wrapper so the worker thread and the exporters can report through Report.error.
   */
  void error(ScriptRunnerContext ctx, String msg) {
    Report.error(ctx, msg);
  }
}
