/*
 * Loads a configuration file as one JSON object and keeps its schema, version, phase, current
 * state and actions, plus the file's modification time and MD5 sum. load builds the parts in that
 * order. It hands the database unique name to CurrentState and Actions so they can rewrite their
 * aliases.
 */
package oracle.dbtools.extension.rcv.models.rcvconf;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import oracle.dbtools.extension.rcv.utils.Utils;

public class RcvConf {
    private static final String SCHEMA = "schema";
    private static final String VERSION = "version";
    private static final String PHASE = "phase";
    private static final String CURRENT_STATE = "currentState";
    private static final String ACTIONS = "actions";
    private String dbUniqueName;
    private String md5sum;
    private long lastModified;

    /**
     * Schema and version stay 0 when their keys are absent, and phase, actions and current state
     * stay null.
     */
    private int schema;
    private int version;
    private Phase phase;
    private Actions actions;
    private CurrentState currentState;

    public static RcvConf load(String rcvConfFile, String dbUniqueName) throws IOException {
        File f = new File(rcvConfFile);
        RcvConf rcvConf = new RcvConf();
        rcvConf.dbUniqueName = dbUniqueName;
        try (InputStream fileStream = new FileInputStream(f);
             JsonReader jsonReader = Json.createReader(fileStream);) {
            JsonObject jsonObject = jsonReader.readObject();
            // Set only after readObject succeeds; a parse failure throws out of load before any
            // field other than dbUniqueName is set.
            rcvConf.lastModified = f.lastModified();
            try {
                // If MD5 is unavailable, the exception is swallowed and md5sum stays null.
                rcvConf.md5sum = Utils.getMD5Sum(rcvConfFile);
            } catch (NoSuchAlgorithmException e) {
            }

            if (jsonObject.containsKey(SCHEMA)) {
                rcvConf.schema = jsonObject.getInt(SCHEMA);
            }
            if (jsonObject.containsKey(VERSION)) {
                rcvConf.version = jsonObject.getInt(VERSION);
            }
            if (jsonObject.containsKey(PHASE)) {
                // An unrecognised phase value throws IllegalArgumentException out of load, not
                // IOException.
                rcvConf.phase = Phase.toPhase(jsonObject.getString(PHASE));
            }
            if (jsonObject.containsKey(CURRENT_STATE)) {
                rcvConf.currentState = CurrentState.getCurrentState(jsonObject.getJsonObject(CURRENT_STATE), dbUniqueName);
            }
            if (jsonObject.containsKey(ACTIONS)) {
                rcvConf.actions = Actions.getActions(jsonObject.getJsonObject(ACTIONS), dbUniqueName);
            }
        }
        return rcvConf;
    }

    public int getSchema() {
        return schema;
    }

    public int getVersion() {
        return version;
    }

    public Phase getPhase() {
        return phase;
    }

    public Actions getActions() {
        return actions;
    }

    public CurrentState getCurrentState() {
        return currentState;
    }

    /**
     * Null when the MD5 sum could not be computed.
     */
    public String getMd5sum() {
        return md5sum;
    }

    public long getLastModified() {
        return lastModified;
    }
}
