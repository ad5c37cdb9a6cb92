package oracle.dbtools.extension.rcv.logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Log Manager for controlling file and console logging
 *
 */
public class LogManager {

  // Private constructor to ensure no instances of LogManager are created
  private LogManager() {
  }

  /**
   * Applies only to loggers fetched after a change; setLogLevel does not update loggers that
   * already exist.
   */
  private static Level LOG_LEVEL = Level.FINEST;
  private static ConcurrentHashMap<String, FileHandler> fileHandlers = new ConcurrentHashMap<>();
  /**
   * A single console handler is shared by every logger, so each getLogger call that attaches it
   * replaces its formatter and filter for all of them.
   */
  private static Handler consoleHandler = new ConsoleHandler();
  /**
   * Prints only WARNING and above, as the bare message with no timestamp. The console filter drops
   * WARNING, so warnings print once, through this handler.
   */
  private static ConsoleHandler actionHandler = new ConsoleHandler();
  public static final String NO_TIME = "NO_TIME";

  static {
    actionHandler.setLevel(Level.WARNING);
    actionHandler.setFormatter(new SimpleFormatter() {
      @Override
      public String format(LogRecord record) {
        return record.getMessage() + "\n";
      }
    });
  }


  private static class CustomFormatter extends SimpleFormatter {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public String format(LogRecord record) {

        // records whose first parameter is NO_TIME are printed without a timestamp
        Object[] params = record.getParameters();
        // Callers pass NO_TIME as the first log parameter to suppress the timestamp; any other
        // first parameter is ignored.
        final boolean skipTimestamp = params != null && params.length > 0 && NO_TIME.equals(params[0]);
        if (skipTimestamp) {
            return String.format("%s%n", record.getMessage());
        }
        return String.format("%s: %s%n", dateFormat.format(new Date(record.getMillis())), record.getMessage());
    }
  }

  // Private method to create a new FileHandler
  private static FileHandler createFileHandler(String logfile) throws IOException {
      Path dir = Paths.get(logfile).getParent();
      boolean dirExistedBefore = Files.exists(dir);
      if (!dirExistedBefore) {
          // If log dir does not exist then ensure it is created with command base ownership rather than root ownership
          Files.createDirectories(dir);
      }
      // This runs even when the directory already existed, so ownership may be corrected on each
      // call.
      RCVCommandBase.repairDirectoryOwnerIfCreatedByRoot(dir, dirExistedBefore);
    // The check and the put are separate steps, so two threads asking for the same new file at
    // once can each open a FileHandler, and only the last one is kept in the map.
    if (!fileHandlers.containsKey(logfile)) {
      FileHandler fileHandler = new FileHandler(logfile, true);
      // Accepts every record, so the file gets everything the logger's level allows, including the
      // WARNING records the console filter drops.
      Filter customFilter = record -> true;
      fileHandler.setFilter(customFilter);
      fileHandler.setFormatter(new SimpleFormatter());
      fileHandlers.put(logfile, fileHandler);
    }
    return fileHandlers.get(logfile);
  }

  // Private method to create a new ConsoleHandler
  private static ConsoleHandler createActionHandler() {
      // Builds a fresh handler with the same setup as the shared actionHandler.
      ConsoleHandler actionHandler = new  ConsoleHandler();
      actionHandler.setLevel(Level.WARNING);
      actionHandler.setFormatter(new SimpleFormatter() {
          @Override
          public String format(LogRecord record) {
            return record.getMessage() + "\n";
          }
        });
      return actionHandler;

  }

  // Private method to check if a Logger has a specific handler type
  private static boolean hasHandlerOfType(Logger logger, Class<? extends Handler> handlerClass) {
    Handler[] handlers = logger.getHandlers();
    for (Handler handler : handlers) {
      if (handlerClass.isInstance(handler)) {
        return true;
      }
    }
    return false;
  }

  // Public method to get a logger
  public static WorkflowLogger getLogger(String logfile) {
    return getLogger(logfile, true);
  }

  // Public method to get a logger
  public static WorkflowLogger getLogger(String logfile, boolean logToStdout) {
      // The flag is part of the name, so "a.log" with and without stdout gives two separate
      // loggers, e.g. "a.logtrue" and "a.logfalse". Both write to one shared FileHandler.
      Logger logger = Logger.getLogger(logfile + logToStdout);
    logger.setLevel(LOG_LEVEL);
    logger.setUseParentHandlers(false);

    // Add console handler if logToStdout is true and handler doesn't already exist
    if (logToStdout && !hasHandlerOfType(logger, ConsoleHandler.class)) {
      consoleHandler.setFormatter(new CustomFormatter());
      Filter customFilter = record -> {
        // WARNING is excluded here because actionHandler prints it; this keeps console lines that
        // are INFO, or SEVERE and above.
        if (record.getLevel().intValue() == Level.WARNING.intValue()) {
          return false;
        }
        return record.getLevel().intValue() >= Level.INFO.intValue();
      };
      consoleHandler.setFilter(customFilter);
      logger.addHandler(consoleHandler);
      logger.addHandler(actionHandler);
    }

    // Add file handler if it doesn't already exist
    if (!hasHandlerOfType(logger, FileHandler.class)) {
      try {
        FileHandler fileHandler = createFileHandler(logfile);
        logger.addHandler(fileHandler);
      } catch (IOException e) {
        logger.log(Level.SEVERE, String.format("Failed to create log file %s: %s",  logfile, e.getMessage()));
      }
    }

    // Calling setLevel again after it was already set to LOG_LEVEL has no extra effect.
    if (logger.getLevel() != null && !logger.getLevel().equals(LOG_LEVEL)) {
      logger.setLevel(LOG_LEVEL);
    }

    return new WorkflowLogger(logger, logfile);
  }

  // Public method to get a ConsoleLogger
  public  static WorkflowLogger getConsoleLogger() {
      // Uses one fixed name, so every console logger is the same Logger. It never writes to a
      // file, and its WorkflowLogger has no log file to close.
      Logger logger = Logger.getLogger("console");
    logger.setLevel(LOG_LEVEL);
    logger.setUseParentHandlers(false);

    // Add console handler if handler doesn't already exist
    if (!hasHandlerOfType(logger, ConsoleHandler.class)) {
      // This replaces the formatter but does not set the filter; if getLogger already set one on
      // the shared handler, that filter also applies here.
      consoleHandler.setFormatter(new CustomFormatter());
      logger.addHandler(consoleHandler);
      logger.addHandler(actionHandler);
    }

    return new WorkflowLogger(logger, null);
  }

    public static String getLogsDirectory() {
        return String.join(File.separator, RCVCommandBase.getAgentBaseDirectory(), "log");
    }

  // Public method to get a log file
  public static String getLogFile(String jobtype) {
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss");
    LocalDateTime now = LocalDateTime.now();
    String formattedTime = now.format(formatter);
    String name = jobtype + "." + formattedTime;
    // Runs of whitespace become "_" and the name is lowercased, e.g. "Add DB" at 2024-01-02
    // 03:04:05 gives "add_db.20240102.030405.log". Two calls in the same second give the same
    // name.
    String strippedFileName = name.replaceAll("\\s+", "_") + ".log";
      String logsdir = getLogsDirectory();
      return String.join(File.separator, logsdir, strippedFileName.toLowerCase());
  }

  // Public method to get a log file with customized location
  public static String getLogFile(String jobtype, String dbname) {
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss");
    LocalDateTime now = LocalDateTime.now();
    String formattedTime = now.format(formatter);
    String name = jobtype + "." + formattedTime;
    String strippedFileName = name.replaceAll("\\s+", "_") + ".log";
    // The directory comes from the context of that database rather than from the agent base
    // directory.
    String logsdir = FleetAgentContext.get(dbname).getLogsDirectory();
    return String.join(File.separator, logsdir, strippedFileName.toLowerCase());
  }

  // Public method to set the log level
  public static void setLogLevel(Level newLevel) {
      LOG_LEVEL = newLevel;
  }

  // Public method to close a logger and free up all its handlers and associated file handles
  public static void closeWorkflowLogger(WorkflowLogger logger) {
    if (logger == null) return;
      Handler [] handlers = logger.getLogger().getHandlers();
    // This closes every handler, including the shared console and action handlers. Other loggers
    // still hold those closed handlers. A closed FileHandler is also taken off this logger, so a
    // later getLogger for the file attaches a new one.
    for (Handler handler : handlers) {
      handler.close();
      if (handler instanceof FileHandler) {
        logger.getLogger().removeHandler(handler);
      }
    }
    String logfile = logger.getLogFile();
    if (logfile != null) {
      // Removing the entry lets a later getLogger for this file open a new FileHandler instead of
      // reusing the closed one.
      fileHandlers.remove(logfile);
    }
  }
}
