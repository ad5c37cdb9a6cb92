/*
 * Runs opatch lspatches from an Oracle home through SystemCommand and pulls the leading numeric
 * patch id out of each output line, keeping output order.
 */
package oracle.dbtools.extension.rcv.models.systemcommands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The OPatch program of an Oracle home.
 */
public class OpatchCommand {
    /**
     * Matches digits at the start of a line up to the first semicolon; "12345;Some fix" yields
     * 12345, while a line such as "OPatch succeeded." yields nothing.
     */
    private static final Pattern PATCH_LINE = Pattern.compile("^(\\d+);");
    private final String oracleHome;
    private final Logger logger;

    public OpatchCommand(String oracleHome, Logger logger) {
        this.oracleHome = oracleHome;
        this.logger = logger;
    }

    /**
     * Ids of the patches installed in the home, from "opatch lspatches" (lines "id;description").
     * Empty when opatch cannot be run.
     */
    public List<String> getPatchIds() {
        String opatch = String.join(File.separator, oracleHome, "OPatch", "opatch");
        SystemCommand.ExecutionResult result = new SystemCommand()
                .logger(logger)
                .setEnvironmentVariable("ORACLE_HOME", oracleHome)
                .run(opatch, "lspatches");
        List<String> ids = new ArrayList<>();
        // A failed run, including -1 when opatch could not be started, gives an empty list rather
        // than an error.
        if (result.getReturnCode() != 0 || result.getOutput() == null) {
            return ids;
        }
        // \R splits on any line break, so both Windows and Unix line endings work.
        for (String line : result.getOutput().split("\\R")) {
            Matcher m = PATCH_LINE.matcher(line.trim());
            if (m.find()) {
                ids.add(m.group(1));
            }
        }
        return ids;
    }
}
