/*
 * Gathers per-type counts, formatting errors and timing for one export, and writes the export
 * package's console messages through a ScriptRunnerContext. The static writers stop the spinning
 * wheel before each write, colour text with ConsoleColors, and ignore IOExceptions;
 * ProjectConfig's verbose and debug flags decide which messages appear. incrTypeCnt is called per
 * exported object and prints a type header the first time a type is seen. summary then prints
 * errors grouped by type, a sorted count table whose total leaves out OBJECT_GRANT, the elapsed
 * time, and a retry command for objects that failed with ORA-31600.
 */
package oracle.dbtools.extension.project.commands.export;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import oracle.arbori.util.Service;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.SpinningWheel;
import oracle.jdbc.OracleDatabaseException;

public class Report {
  /**
   * Counts are updated only through the synchronized incrTypeCnt methods, because their
   * get-then-put would not be atomic on the concurrent map alone.
   */
  private Map<String, Integer> typeCounts = new ConcurrentHashMap<>();
  /**
   * One message per object; a later message for the same object replaces the earlier one.
   */
  Map<DbObj, String> errors = new ConcurrentHashMap<>();
  /**
   * Milliseconds added by exporters such as the grant exporter; shown in whole seconds in
   * summary's debug output.
   */
  long formatTiming = 0;
  /**
   * Set when the Report is constructed; summary measures elapsed time from this value.
   */
  long startTime = System.currentTimeMillis();

  Export export;
  TransitiveClosure order;
  HashSet<String> files = new HashSet<>();
  Set<DbObj> invalid = new TreeSet<>();

  public Report(final Export export) {
    this.export = export;
  }

  /**
   * Outside verbose mode, the leading carriage return moves the cursor to the start of the line,
   * and the trailing spaces blank out leftovers of a longer previous message; since no newline is
   * written, the next call overwrites this line.
   */
  public static void rewriteln(final ScriptRunnerContext ctx, final String msg) {
    if (ProjectConfig.isVerbose()) {
        writeln(ctx, msg);
    } else {
        cleanSpinningWheel(ctx);
        try {
            ctx.getOutputStream().write(ctx.stringToByteArrayForScriptRunnerNonStatic("\r" + msg +
                "                 "));
            ctx.getOutputStream().flush();
        } catch (IOException e) {
            // ignore
        }
    }
  }

  /**
   * Prints owner.name only for types that are not excluded.
   */
  public static void writeln(final ScriptRunnerContext ctx, final DbObj obj) {
    if (notExcludedByType(obj)) {
      writeln(ctx, obj.owner + "." + obj.name);
    }
  }

  public static boolean notExcludedByType(final DbObj obj) {
    return notExcludedByType(obj.type);
  }

  /**
   * A null type counts as excluded, so such objects are never listed.
   */
  public static boolean notExcludedByType(final String type) {
    if (type == null) {
      return false;
    }

    return !excludedTypes().contains(type);
  }

  public static void writeln(final ScriptRunnerContext ctx, final String msg) {
    write(ctx, msg + "\n");
  }

  public static void write(final ScriptRunnerContext ctx, final String msg) {
      // always stop spinning wheel before writing
      cleanSpinningWheel(ctx);
      // Output errors are ignored, so a failed write loses the message without notice.
      try {
         ctx.getOutputStream().write(ctx.stringToByteArrayForScriptRunnerNonStatic(msg));
         ctx.getOutputStream().flush();
      } catch (IOException e) {
          // ignore
      }
  }

  public static void warning(final ScriptRunnerContext ctx, final Throwable e) {
      writeln(ctx, ConsoleColors.YELLOW.code + e.getMessage() + ConsoleColors.RESET.code);
      debug(ctx, e);
  }

  /**
   * In debug mode Thread.dumpStack sends the caller's stack to standard error, while only the blue
   * marker and reset code go to the context output.
   */
  public static void error(final ScriptRunnerContext ctx, final String msg) {
    writeln(ctx, ConsoleColors.RED.code + msg + ConsoleColors.RESET.code);

    if (ProjectConfig.isDebug()) {
      // Print a trace for developer debugging
      writeln(ctx, ConsoleColors.BLUE.code + "^^^");
      Thread.dumpStack();
      writeln(ctx, ConsoleColors.RESET.code);
    }
  }

  public static void error(final ScriptRunnerContext ctx, final Throwable t, final String addendum) {
    writeln(ctx, ConsoleColors.RED.code + t.getMessage() + " " + addendum + ConsoleColors.RESET.code);
    debug(ctx, t);
  }

  public static void error(final ScriptRunnerContext ctx, final String addendum, final Throwable t) {
    writeln(ctx, ConsoleColors.RED.code + addendum + " " + t.getMessage() + ConsoleColors.RESET.code);
    debug(ctx, t);
  }

  // Report an error while exporting otype:oname
  public static void error(final ScriptRunnerContext ctx, String otype, String oname, final Throwable e) {
    // Null names are replaced with the text "null", so the line still reads type:name.
    if (otype == null) {
      otype = "null";
    }
    if (oname == null) {
      oname = "null";
    }
    writeln(ctx, ConsoleColors.RED.code + otype + ":" + oname + " " + e.getMessage() + ConsoleColors.RESET.code);
    debug(ctx, e);
  }

  /**
   * Returns the verbose flag, so callers can build work on whether anything was printed.
   */
  public static boolean verbose(final ScriptRunnerContext ctx, final String msg) {
    boolean ret = ProjectConfig.isVerbose();

    if (ret) {
      writeln(ctx, ConsoleColors.WHITE.code + msg + ConsoleColors.RESET.code);
    }

    return ret;
  }

  public static void debug(final ScriptRunnerContext ctx, final String msg) {
    if (ProjectConfig.isDebug()) {
      writeln(ctx, ConsoleColors.BLUE.code + msg + ConsoleColors.RESET.code);
    }
  }

  /**
   * printStackTrace writes to standard error; only the colour codes reach the context output.
   */
  static void debug(final ScriptRunnerContext ctx, final Throwable e) {
    if (ProjectConfig.isDebug()) {
      writeln(ctx, ConsoleColors.BLUE.code);
      e.printStackTrace();
      writeln(ctx, ConsoleColors.RESET.code);
    }
  }

  /**
   * Type headers appear only in plain mode; verbose and debug modes print individual objects
   * instead.
   */
  void writeExportType(final ScriptRunnerContext ctx, final String msg) {
    if (!ProjectConfig.isVerbose() && !ProjectConfig.isDebug()) {
      writeln(ctx, msg);
    }
  }

  /**
   * The wheel runs only when neither debug nor verbose output is active.
   */
  static void noVerboseDebugSpinningWheel(final ScriptRunnerContext ctx) {
    if (ProjectConfig.isDebug()) {
      return;
    }

    if (ProjectConfig.isVerbose()) {
      return;
    }

    SpinningWheel.start(ctx);
  }

  private static void cleanSpinningWheel(ScriptRunnerContext ctx) {
    SpinningWheel.stop();
  }

  public static void warning(final ScriptRunnerContext ctx, final String msg) {
    writeln(ctx, ConsoleColors.YELLOW.code + msg + ConsoleColors.RESET.code);
  }

  /**
   * Called to report a generic exception, especially one related to calling an Oracle
   * SQL API.  This method adds headers and trailers to make reporting SQL exceptions
   * all consistent.
   *
   * @param ctx script runner context
   * @param t Throwable Exception
   * @param obj exported object
   */
  static void processException(final ScriptRunnerContext ctx, final Throwable t, final DbObj obj) {
    processException(ctx, t, obj.type, obj.name);
  }

  static void processException(final ScriptRunnerContext ctx, final Throwable t, final String otype,
      final String oname) {
    // Only a SQLException caused by OracleDatabaseException takes the detailed path, printing the
    // failing SQL and the first message line; any other throwable is reported as type:name plus
    // its message.
    if (t instanceof SQLException) {
      final Throwable cause = t.getCause();

      if (cause instanceof OracleDatabaseException) {
        // Report details about DBMS_METADATA's SQL so we can more easily debug export
        // problems.

        final OracleDatabaseException ode = (OracleDatabaseException)cause;
        Report.error(ctx, "*** Failed to run " + ode.getSql());

        String msg = ode.getMessage();
        int nlPos = msg.indexOf("\n");

        // Keeps the text before the first newline; a message with no newline, or one starting with
        // a newline (position 0), is kept whole.
        if (0 < nlPos) {
          msg = msg.substring(0, nlPos);
        }

        Report.error(ctx, "*** " + msg);

        Report.error(ctx, msg);
        return;
      }
    }

    Report.error(ctx, otype, oname, t);
  }

  /**
   * On the first sighting of a non-excluded type, this prints "*** <plural> ***" and starts the
   * wheel; every call then counts through the String overload. Both methods lock the same Report
   * monitor, so the nested call re-enters it.
   */
  synchronized void incrTypeCnt(final DbObj obj) {
    Integer tmp = typeCounts.get(obj.type);

    if (tmp == null) {
      // This is the first time we are adding this type of object.
      if (notExcludedByType(obj)) {
        writeExportType(export.ctx, "*** " + ObjectTypes.plural(obj.type) + " ***");
        noVerboseDebugSpinningWheel(export.ctx);
      }

      tmp = 0;
    }

    if (notExcludedByType(obj) && !export.listOnly) {
      Report.verbose(export.ctx, obj.owner + "." + obj.name);
    }

    incrTypeCnt(obj.type);
  }

  /**
   * Example: three calls with "TABLE" leave typeCounts.get("TABLE") at 3; the first call starts
   * from 0 because the key is absent.
   */
  synchronized void incrTypeCnt(final String type) {
    Integer tmp = typeCounts.get(type);

    if (tmp == null) {
      tmp = 0;
    }

    typeCounts.put(type, tmp + 1);
  }

  /**
   * Builds a new list on every call; COMMENT is its only entry.
   */
  static List<String> excludedTypes() {
    final LinkedList<String> ret = new LinkedList<String>();

    // Types exported but not listed
    ret.add("COMMENT");

    return ret;
  }

  void addFailedFormat(final DbObj dbObj, final String msg) {
    errors.put(dbObj, msg);
  }

  /**
   * Prints nothing for exports run through the API.
   */
  void summary() {
    // don't print summary for export done through API
    if (export.isAPI()) {
      return;
    }

    int total = 0;
    ScriptRunnerContext ctx = export.ctx;
    int width = 60;

    if (0 < errors.size()) {
      String errorsHdr = "Errors:";

      if (!ProjectConfig.isDebug()) {
        errorsHdr = "Errors by the object type:\n" + "(run with -debug to get the full list)";
      }

      // Report any errors found, by object type
      warning(ctx, errorsHdr);
      warning(ctx, "=".repeat(width));
    }

    Set<DbObj> retry = new HashSet<>();
    Set<String> types = new HashSet<>();

    // Outside debug mode only the first error seen for each type is printed, in the map's
    // iteration order; ORA-31600 failures are collected for the retry command whether printed or
    // not.
    for (DbObj o : errors.keySet()) {
      String msg = errors.get(o);

      if (msg.contains("ORA-31600")) {
        retry.add(o);
      }

      String type = o.type;
      String space = ": ";

      if (!types.contains(type) || ProjectConfig.isDebug()) {
        String name = o + space;

        // For some messages let's avoid saying the type twice or the name twice if it is in the message
        if (msg.contains(o.name) || msg.contains(o.type)) {
          name = "";
        }

        // The name is dropped when the message already contains the object's name or type, so
        // neither appears twice.
        warning(ctx, Service.padln(name, width - msg.length()) + msg);
      }

      types.add(type);
    }

    if (0 < errors.size()) {
      warning(ctx, "=".repeat(width));
    }

    // Determine largest count size
    int pad = 30;
    int max = 1;

    for (String type : typeCounts.keySet()) {
      int len = typeCounts.get(type).toString().length();

      if (max < len) {
        max = len;
      }
    }

    // Dash line accommodates the longest count entry
    String dashPad = "-".repeat(pad + max);
    writeln(ctx, ConsoleColors.GREEN.code + dashPad);

    // A TreeMap copy lists types in alphabetical order.
    Map<String, Integer> orderedCounts = new TreeMap<>(typeCounts);

    for (String type : orderedCounts.keySet()) {
      Integer cnt = orderedCounts.get(type);
      int len = cnt.toString().length();
      // OBJECT_GRANT entries are left out of both the table and the total, while GRANT counts stay
      // in.
      if ("OBJECT_GRANT".equals(type)) {
        continue;
      }

      total = total + cnt;
      writeln(ctx, Service.padln(type, pad + max - len) + cnt);
    }

    writeln(ctx, dashPad + ConsoleColors.RESET.code);

    String exportedMsg = ExportMessages.getString("EXPORTED_N_OBJECTS");

    if (export.listOnly) {
      exportedMsg = ExportMessages.getString("LISTED_N_OBJECTS");
    }

    // total sums every printed count, so it excludes OBJECT_GRANT.
    writeln(ctx, MessageFormat.format(exportedMsg, total));
    writeln(ctx, MessageFormat.format(ExportMessages.getString("EXPORT_ELAPSED"),
        (System.currentTimeMillis() - startTime) / 1000));

    // profile timing
    Report.debug(ctx, "DBMS_METADATA = " + DbmsMetadata.dbmsMetadataTiming / 1000 + "s");
    Report.debug(ctx, "PL/SQL        = " + DbmsMetadata.plsTiming / 1000 + "s");
    Report.debug(ctx, "Format        = " + formatTiming / 1000 + "s");

    // Print an export command that can be used to retry the objects that failed with ORA-31600
    if (0 < retry.size()) {
      writeln(ctx, ConsoleColors.GREEN_UNDERLINED.code + "Retry export of the failed objects:"
          + ConsoleColors.RESET.code);

      String objects = "";

      // Builds a comma-separated owner.name list; the substring below drops the trailing comma,
      // and the list cannot be empty inside this branch.
      for (DbObj o : retry) {
        objects += (o.owner + "." + o.name + ",");
      }

      writeln(ctx, ConsoleColors.GREEN_BOLD.code + "project export -o "
          + objects.substring(0, objects.length() - 1) + ConsoleColors.RESET.code);
    }
  }
}
