/*
 * Finds the cluster's SCAN name and network number by running "srvctl config scan" under an Oracle
 * home and parsing its output, and keeps the result in a timed cache. A SCAN that was found is
 * cached with the one-hour TTL. An empty result is put back with the five-minute TTL, so a missing
 * SCAN is looked up again sooner. The no-argument getInstance takes the Oracle home from
 * RCVCommandBase and yields empty when there is none.
 */
package oracle.dbtools.extension.rcv.models;

import java.io.File;
import java.util.Optional;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.TimedCache;

public class SCAN {

    /**
     * Must match a whole output line. For example, "SCAN name: myscan, Network: 1" gives name
     * "myscan" and network 1. The name group is greedy, so it runs up to the last ", Network:".
     */
    private static final Pattern scanNamePattern = Pattern.compile("SCAN name:\\s*(.*),\\s*Network:\\s*(\\d+)");
    private static final long SCAN_CACHE_TTL_MILLIS = 3600_000; // 1 hour
    private static final long SCAN_EMPTY_RETRY_TTL_MILLIS = 300_000; // 5 mins
    private static final TimedCache<Optional<SCAN>> INSTANCE_CACHE = new TimedCache<>(SCAN_CACHE_TTL_MILLIS);

    private String name;
    private int networkNum;

    private SCAN(String name, int networkNum) {
        this.name = name;
        this.networkNum = networkNum;
    }

    public String getName() {
        return name;
    }

    public int getNetworkNum() {
        return networkNum;
    }

    public static Optional<SCAN> getInstance() {
        String oh = RCVCommandBase.getOracleHome();

        if (oh != null) {
            return getInstance(oh);
        }

        return Optional.empty();
    }

    public static Optional<SCAN> getInstance(String oracleHome) {
        Optional<SCAN> scan = INSTANCE_CACHE.get(() -> {
            // Builds <oracleHome>/bin/srvctl with the platform separator; ORACLE_HOME is also set
            // in the child process environment.
            String srvctl = String.join(File.separator, oracleHome, "bin", "srvctl");
            SystemCommand.ExecutionResult result = new SystemCommand().setEnvironmentVariable("ORACLE_HOME", oracleHome)
                    .run(srvctl, "config", "scan");
            if (result.getReturnCode() == 0) {
                // Lines are not trimmed one by one, so an indented line fails the whole-line
                // match.
                String[] output = result.getOutput().trim().split("\n");
                for (String line: output) {
                    Matcher matcher = scanNamePattern.matcher(line);
                    if (matcher.matches()) {
                        // The first matching line wins and later lines are not examined; a network
                        // number too large for int throws NumberFormatException.
                        return Optional.of(new SCAN(matcher.group(1), Integer.parseInt(matcher.group(2))));
                    }
                }
            }
            else {
                // On a non-zero return code, the output, or a fixed message when the output is
                // null, is only logged at FINE level, and the result is empty.
                String output = result.getOutput();
                String error = output == null ? "Failed to run srvctl config scan." : output;
                RCVCommandBase.getLogger().log(Level.FINE, error);
            }

            return Optional.empty();
        });

        // If value for key is empty, schedule cache value to be evicted after 5 mins
        if (scan.isEmpty()) {
            INSTANCE_CACHE.put(scan, SCAN_EMPTY_RETRY_TTL_MILLIS);
        }

        return scan;
    }

}
