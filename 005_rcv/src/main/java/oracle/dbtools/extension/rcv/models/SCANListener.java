/*
 * Reads the SCAN listener configuration by running "srvctl config scan_listener" under an Oracle
 * home. Each endpoints line of the output becomes one SCANListener, tagged with the network number
 * from the most recent "SCAN Listeners for network N:" header. The parsed list is kept in a timed
 * cache with a one-hour TTL, and getListenerWithNetworkNum searches that list. A non-zero return
 * code yields an empty list and nothing is logged.
 */
package oracle.dbtools.extension.rcv.models;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.TimedCache;

public class SCANListener {

    /**
     * Matched against trimmed lines; sets the network number for the endpoints lines that follow.
     */
    private static final Pattern networkNumPattern = Pattern.compile("SCAN Listeners for network\\s*(\\d+):");
    /**
     * Captures the first non-space token after "Endpoints:", e.g. "TCP:1521/TCPS:2484".
     */
    private static final Pattern endpointsPattern = Pattern.compile("Endpoints:\\s*(\\S+)");

    private static final long LISTENERS_CACHE_TTL_MILLIS = 3600_000; // 1 hour
    private static final TimedCache<List<SCANListener>> LISTENERS_CACHE = new TimedCache<>(LISTENERS_CACHE_TTL_MILLIS);

    /**
     * One protocol and port pair taken from an endpoints value.
     */
    public static class Endpoint {
        private String protocol;
        private int port;

        public Endpoint(String protocol, int port) {
            this.protocol = protocol;
            this.port = port;
        }

        public String getProtocol() {
            return protocol;
        }

        public int getPort() {
            return port;
        }
    }

    private int networkNum;
    /**
     * May hold null slots for entries that did not split into exactly two fields.
     */
    private Endpoint[] endpoints;

    private SCANListener(int networkNum, Endpoint[] endpoints) {
        this.networkNum = networkNum;
        this.endpoints = endpoints;
    }

    public int getNetworkNum() {
        return networkNum;
    }

    public Endpoint[] getEndpoints() {
        return endpoints;
    }

    /**
     * Returns an immutable empty list when RCVCommandBase has no Oracle home.
     */
    public static List<SCANListener> getListeners() {
        String oh = RCVCommandBase.getOracleHome();

        if (oh != null) {
            return getListeners(oh);
        }
        else {
            return List.of();
        }
    }

    public static List<SCANListener> getListeners(String oracleHome) {
        return LISTENERS_CACHE.get(() -> {
            List<SCANListener> listeners = new ArrayList<>();
            String srvctl = String.join(File.separator, oracleHome, "bin", "srvctl");
            SystemCommand.ExecutionResult result = new SystemCommand().setEnvironmentVariable("ORACLE_HOME", oracleHome)
                    .run(srvctl, "config", "scan_listener");

            if (result.getReturnCode() == 0) {
                String[] output = result.getOutput().trim().split("\n");
                // Stays null until a network header is seen; endpoints lines before any header are
                // dropped.
                Integer networkNum = null;
                Matcher matcher;
                for (String line: output) {
                    // Trimming lets indented srvctl lines pass the whole-line matches below.
                    line = line.trim();  // Remove leading and trailing whitespace
                    matcher = networkNumPattern.matcher(line);
                    if (matcher.matches()) {
                        networkNum = Integer.parseInt(matcher.group(1));
                    }
                    else {
                        matcher = endpointsPattern.matcher(line);
                        if (matcher.matches()) {
                            String value = matcher.group(1);
                            // Example: "TCP:1521/TCPS:2484" splits into "TCP:1521" and
                            // "TCPS:2484", giving endpoints (TCP, 1521) and (TCPS, 2484). A value
                            // made only of slashes splits into an empty array.
                            String[] endpointValues = value.split("/");
                            Endpoint[] endpoints = new Endpoint[endpointValues.length];
                            if (endpointValues.length > 0) {
                                for (int i = 0; i < endpointValues.length; ++i) {
                                    String[] fields = endpointValues[i].split(":");
                                    // An entry such as "TCP" or "TCP:1521:x" leaves its slot null,
                                    // and a non-numeric port throws NumberFormatException.
                                    if (fields.length == 2) {
                                        endpoints[i] = new Endpoint(fields[0], Integer.parseInt(fields[1]));
                                    }
                                }
                            }
                            // Skips a value that split into no entries, as well as any endpoints
                            // line seen before a network header.
                            if (endpoints.length > 0 && networkNum != null) {
                                listeners.add(new SCANListener(networkNum, endpoints));
                            }
                        }
                    }
                }
            }

            return listeners;
        });
    }

    /**
     * Returns the first listener whose network number equals the argument, or empty if none does.
     */
    public static Optional<SCANListener> getListenerWithNetworkNum(String oracleHome, int networkNum) {
        List<SCANListener> listeners = getListeners(oracleHome);
        for (SCANListener listener: listeners) {
            if (listener.networkNum == networkNum) {
                return Optional.of(listener);
            }
        }

        return Optional.empty();
    }

}
