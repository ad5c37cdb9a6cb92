package oracle.dbtools.extension.rcv.models;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.rcv.utils.DatabaseUtils;

/**
 * Models the LOG_ARCHIVE_CONFIG value as send/receive flags plus a DG_CONFIG name list; an empty
 * list stands for NO_DGCONFIG.
 */
public class LogArchiveConfig {

    private static final String SEND = "SEND";
    private static final String NOSEND = "NOSEND";

    private static final String RECEIVE = "RECEIVE";
    private static final String NORECEIVE = "NORECEIVE";

    private static final String DG_CONFIG = "DG_CONFIG";
    private static final String NO_DGCONFIG = "NO_DGCONFIG";

    private boolean send;
    private boolean receive;
    private List<String> dgConfig;

    public LogArchiveConfig() {
        // default send and receive are true
        this.send = true;
        this.receive = true;
        this.dgConfig = new ArrayList<String>();
    }

    public LogArchiveConfig(List<String> dgConfig) {
        // default send and receive are true
        this.send = true;
        this.receive = true;
        // The given list is kept as is, not copied, so later changes by the caller show through
        // here.
        this.dgConfig = dgConfig;
    }

    public LogArchiveConfig(String config) {
        // default send and receive are true
        this.send = true;
        this.receive = true;
        this.dgConfig = new ArrayList<String>();

        // Tokens are split on whitespace outside parentheses, so a DG_CONFIG list written with
        // spaces after commas stays whole. Later tokens override
        // earlier ones, e.g. "NOSEND SEND" leaves send true.
        String[] properties = config.trim().split("\\s+(?![^(]*\\))");
        for (String p : properties) {
            if (p.equalsIgnoreCase(SEND)) {
                this.send = true;
            } else if (p.equalsIgnoreCase(NOSEND)) {
                this.send = false;
            } else if (p.equalsIgnoreCase(RECEIVE)) {
                this.receive = true;
            } else if (p.equalsIgnoreCase(NORECEIVE)) {
                this.receive = false;
            } else if (p.equalsIgnoreCase(NO_DGCONFIG)) {
                this.dgConfig = new ArrayList<String>();
            } else if (p.toUpperCase().startsWith(DG_CONFIG)) {
                this.dgConfig = toDgConfig(p);
            }
        }
    }

    public LogArchiveConfig(LogArchiveConfig other) {
        // Shares the other instance's list rather than copying it; removeDgConfigs and
        // addDgConfigs replace the list right after this call.
        this.dgConfig = other.getDgConfig();
        this.send = other.getSend();
        this.receive = other.getReceive();
    }

    /**
     * A null parameter value gives the defaults: SEND, RECEIVE and no DG_CONFIG names.
     */
    public static LogArchiveConfig getCurrentLogArchiveConfig(Connection conn) {
        String value = DatabaseUtils.getLogArchiveConfig(conn);
        if (value == null) {
            return new LogArchiveConfig();
        }

        return new LogArchiveConfig(value);
    }

    public boolean getSend() {
        return send;
    }

    public String getSendAsString() {
        return send ? SEND : NOSEND;
    }

    public boolean getReceive() {
        return receive;
    }

    public String getReceiveAsString() {
        return receive ? RECEIVE : NORECEIVE;
    }

    public List<String> getDgConfig() {
        return dgConfig;
    }

    /**
     * Gives the "DG_CONFIG=(A,B)" form; null or empty gives NO_DGCONFIG.
     */
    public String getDgConfigAsString() {
        if (dgConfig == null || dgConfig.isEmpty()) {
            return NO_DGCONFIG;
        }

        return String.format(DG_CONFIG + "=(%s)", String.join(",", dgConfig));
    }

    public LogArchiveConfig send(boolean send) {
        this.send = send;
        return this;
    }

    public LogArchiveConfig receive(boolean receive) {
        this.receive = receive;
        return this;
    }

    /**
     * Accepts NO_DGCONFIG or "DG_CONFIG=(...)" in any case; e.g. "dg_config=(a, b)" gives [a, b].
     * Arrays.asList returns a fixed-size list, so add or remove on it throws.
     */
    public static List<String> toDgConfig(String value) {
        if (value.equalsIgnoreCase(NO_DGCONFIG)) {
            return new ArrayList<String>();
        }

        if (value.toUpperCase().startsWith(DG_CONFIG)) {
            // normalize the case of the DG_CONFIG prefix, e.g. dg_config=(A,B)
            value = DG_CONFIG + value.substring(DG_CONFIG.length());

            Pattern pattern = Pattern.compile("DG_CONFIG=\\(([^)]+)\\)");
            Matcher matcher = pattern.matcher(value);

            if (matcher.find()) {
                String config = matcher.group(1);
                return Arrays.asList(config.split(",\\s*"));
            }
        }
        return new ArrayList<String>();
    }

    /**
     * Returns a new instance and leaves this one unchanged. Going through a HashSet drops
     * duplicates and loses the original order.
     */
    public LogArchiveConfig removeDgConfigs(Collection<String> dgConfigsToRemove) {
        // create a HashSet that contains the DG_CONFIG values
        HashSet<String> newDgConfigs = new HashSet<String>(this.dgConfig);
        // remove the values from DG_CONFIG
        if (dgConfigsToRemove != null) {
            newDgConfigs.removeAll(dgConfigsToRemove);
        }
        // create a new LogArchiveConfig object with all of the same values as
        // this one except for DG_CONFIG
        LogArchiveConfig newLogArchiveConfig = new LogArchiveConfig(this);
        // update the DG_CONFIG
        newLogArchiveConfig.dgConfig = new ArrayList<String>(newDgConfigs);

        return newLogArchiveConfig;
    }

    /**
     * Same as removeDgConfigs: the result is a new instance whose names are deduplicated and in no
     * fixed order.
     */
    public LogArchiveConfig addDgConfigs(Collection<String> dgConfigsToAdd) {
        // create a HashSet that contains the DG_CONFIG values
        HashSet<String> newDgConfigs = new HashSet<String>(this.dgConfig);
        // add the values to DG_CONFIG
        if (dgConfigsToAdd != null) {
            newDgConfigs.addAll(dgConfigsToAdd);
        }
        // create a new LogArchiveConfig object with all of the same values as
        // this one except for DG_CONFIG
        LogArchiveConfig newLogArchiveConfig = new LogArchiveConfig(this);
        // update the DG_CONFIG
        newLogArchiveConfig.dgConfig = new ArrayList<String>(newDgConfigs);

        return newLogArchiveConfig;
    }

    /**
     * Lists only values that differ from the defaults, so a fully default config gives an empty
     * string; dgConfig must not be null here.
     */
    @Override
    public String toString() {
        List<String> values = new ArrayList<String>();
        if (!this.send) {
            values.add(getSendAsString());
        }
        if (!this.receive) {
            values.add(getReceiveAsString());
        }
        if (!this.dgConfig.isEmpty()) {
            values.add(getDgConfigAsString());
        }

        return String.join(" ", values);
    }

    public boolean dgConfigEquals(LogArchiveConfig other) {
        if (other == null) {
            return false;
        }

        return this.dgConfigEquals(other.getDgConfig());
    }

    /**
     * Compares the names as sets, so order and duplicates are ignored; the match is case-sensitive
     * and a null list throws.
     */
    public boolean dgConfigEquals(List<String> otherDgConfigs) {
        Set<String> otherDgConfigsSet = new HashSet<>(otherDgConfigs);
        Set<String> myDgConfigs = new HashSet<>(this.dgConfig);
        return myDgConfigs.equals(otherDgConfigsSet);
    }
}
