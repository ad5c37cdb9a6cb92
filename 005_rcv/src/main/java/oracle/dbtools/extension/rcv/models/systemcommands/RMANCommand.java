/*
 * Assembles and runs an rman command line from a target, catalog, script, positional arguments and
 * log settings gathered by its Builder. getCommandLine turns the fields into arguments, and
 * systemCommand adds ORACLE_HOME, ORACLE_SID and TNS_ADMIN. execute, executeWithRetryAsSys or
 * runInBackground then start the program. Instances are immutable; the retry path copies every
 * field back into a Builder through builderOf and builds a second command that differs only in its
 * target.
 */
package oracle.dbtools.extension.rcv.models.systemcommands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.ConnectString;
import oracle.dbtools.extension.rcv.models.RMANScript;

/**
 * The RMAN program run with a target, an optional catalog and an optional command file, e.g.
 * {@code rman target "/ as sysbackup" catalog /@alias cmdfile script.rman using a b log x.log}.
 */
public class RMANCommand {
    private final ConnectString target;
    private final ConnectString catalog;
    private final RMANScript script;
    private final String oracleHome;
    private final String oracleSid;
    private final String tnsAdmin;
    private final String logFile;
    private final boolean append;
    private final Logger logger;
    private final Map<String, String> args;
    private final SystemCommand.InputWriter inputWriter;

    /**
     * The target is passed separately from the builder so the retry can keep every other setting
     * while swapping the connection.
     */
    private RMANCommand(Builder b, ConnectString target) {
        this.target = target;
        this.catalog = b.catalog;
        this.script = b.script;
        // A home missing from the builder falls back to RCVCommandBase.getOracleHome(); if that is
        // also null, getCommandLine uses the bare rman name.
        this.oracleHome = b.oracleHome != null ? b.oracleHome : RCVCommandBase.getOracleHome();
        this.oracleSid = b.oracleSid;
        this.tnsAdmin = b.tnsAdmin;
        this.logFile = b.logFile;
        this.append = b.append;
        this.logger = b.logger;
        this.args = b.args;
        this.inputWriter = b.inputWriter;
    }

    List<String> getCommandLine() {
        List<String> command = new ArrayList<>();
        command.add(oracleHome != null ? String.join(File.separator, oracleHome, "bin", "rman") : "rman");
        if (target != null) {
            command.add("target");
            command.add(target.toString());
        }
        if (catalog != null) {
            command.add("catalog");
            command.add(catalog.toString());
        }
        // Script arguments are sent only with a cmdfile; without a script path, any args are
        // ignored.
        if (script != null && script.getScriptPath() != null) {
            command.add("cmdfile");
            command.add(script.getScriptPath());
            if (args != null && !args.isEmpty()) {
                command.add("using");
                // arguments are numbered &1, &2 ... in the script
                Map<String, String> ordered = new TreeMap<>((a, b) -> {
                    try {
                        return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
                    } catch (NumberFormatException e) {
                        return a.compareTo(b);
                    }
                });
                ordered.putAll(args);
                for (String value : ordered.values()) {
                    // Each value is wrapped in single quotes and passed as one argument to rman.
                    command.add("'" + value + "'");
                }
            }
        }
        if (logFile != null) {
            command.add("log");
            command.add(logFile);
            // append takes effect only together with a log file.
            if (append) {
                command.add("append");
            }
        }
        return command;
    }

    private SystemCommand systemCommand() {
        // setEnvironmentVariable skips null settings, so the process then inherits those variables
        // from this JVM.
        return new SystemCommand()
                .logger(logger)
                .setEnvironmentVariable("ORACLE_HOME", oracleHome)
                .setEnvironmentVariable("ORACLE_SID", oracleSid)
                .setEnvironmentVariable("TNS_ADMIN", tnsAdmin);
    }

    public SystemCommand.ExecutionResult execute() {
        // Waits for rman to end, feeding its standard input through the inputWriter when one was
        // set.
        return systemCommand().run(getCommandLine(), inputWriter);
    }

    /**
     * Runs the command; when the target connection is refused for lack of privilege it runs again
     * with a bequeath connection as SYSDBA.
     */
    public SystemCommand.ExecutionResult executeWithRetryAsSys() {
        SystemCommand.ExecutionResult result = execute();
        String output = result.getOutput();
        // Only a failed run whose output contains one of these three error codes is retried, and
        // only once; the retry's result is returned whatever it is, and the first output is
        // dropped.
        if (result.getReturnCode() != 0 && output != null
                && (output.contains("ORA-01017") || output.contains("ORA-01031") || output.contains("ORA-12162"))) {
            // The new target is a ConnectString built with only the sysdba privilege set; catalog,
            // script, arguments, log and input writer are copied unchanged.
            RMANCommand asSys = new RMANCommand(builderOf(this), new ConnectString.Builder().privilege("sysdba").build());
            return asSys.execute();
        }
        return result;
    }

    /**
     * Starts RMAN and returns at once; the output goes to the log file.
     */
    public Process runInBackground() throws IOException {
        // The inputWriter is not used here; with no log file the output is discarded, otherwise it
        // goes to that file, appended when append is set.
        return systemCommand().start(getCommandLine(), logFile != null ? new File(logFile) : null, append);
    }

    private static Builder builderOf(RMANCommand c) {
        Builder b = new Builder(c.target, c.catalog, c.script);
        // The already resolved home is copied, so the retry does not look up the default home
        // again.
        b.oracleHome = c.oracleHome;
        b.oracleSid = c.oracleSid;
        b.tnsAdmin = c.tnsAdmin;
        b.logFile = c.logFile;
        b.append = c.append;
        b.logger = c.logger;
        b.args = c.args;
        b.inputWriter = c.inputWriter;
        return b;
    }

    /**
     * Target, catalog and script are fixed when the builder is created; every other setting is
     * optional and stays null when not set, with append false by default. Each setter returns the
     * builder for chaining.
     */
    public static class Builder {
        private final ConnectString target;
        private final ConnectString catalog;
        private final RMANScript script;
        private String oracleHome;
        private String oracleSid;
        private String tnsAdmin;
        private String logFile;
        private boolean append;
        private Logger logger;
        private Map<String, String> args;
        private SystemCommand.InputWriter inputWriter;

        public Builder(ConnectString target, ConnectString catalog, RMANScript script) {
            this.target = target;
            this.catalog = catalog;
            this.script = script;
        }

        public Builder oracleHome(String oracleHome) {
            this.oracleHome = oracleHome;
            return this;
        }

        public Builder oracleSid(String oracleSid) {
            this.oracleSid = oracleSid;
            return this;
        }

        public Builder tnsAdmin(String tnsAdmin) {
            this.tnsAdmin = tnsAdmin;
            return this;
        }

        public Builder logFile(String logFile) {
            this.logFile = logFile;
            return this;
        }

        public Builder append(boolean append) {
            this.append = append;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder args(Map<String, String> args) {
            this.args = args;
            return this;
        }

        public Builder inputWriter(SystemCommand.InputWriter inputWriter) {
            this.inputWriter = inputWriter;
            return this;
        }

        public RMANCommand build() {
            return new RMANCommand(this, target);
        }
    }
}
