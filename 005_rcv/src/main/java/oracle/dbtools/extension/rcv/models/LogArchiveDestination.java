/*
 * Models one archive destination's attribute text, such as "service=stby ASYNC priority=2", as
 * typed fields. createInstance(String) runs a separate regex extractor for each attribute over a
 * trimmed, lower-cased copy of the text. createInstance(JsonObject) copies recognised JSON keys
 * straight into the fields. Attributes that are absent keep the defaults held in the constants.
 * toString turns the fields back into attribute text, and equals compares two instances by that
 * text ignoring case, so parsed lower-case values and mixed-case JSON values can still compare
 * equal.
 */
package oracle.dbtools.extension.rcv.models;

import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogArchiveDestination {

    /**
     * Kept in redoLogType. Neither factory nor toString touches it, so it is set only through
     * setRedoLogType.
     */
    public static enum RedoLogType {
        ONLINE_LOGFILES,
        STANDBY_LOGFILE,
        ALL_LOGFILES
    };

    /**
     * Like RedoLogType, it is reachable only through its setter and getter, and toString does not
     * write it out.
     */
    public static enum DatabaseRole {
        PRIMARY_ROLE,
        STANDBY_ROLE,
        ALL_ROLES
    };


    /**
     * These defaults serve twice. They are the field initialisers, so a JSON object without a key
     * keeps them. They are also the fallback each numeric extractor returns when its attribute is
     * absent or its value is not all digits.
     */
    private static final int DEFAULT_PRIORITY = 1;
    private static final int DEFAULT_NET_TIMEOUT = 30;
    private static final int DEFAULT_MAX_FAILURE = 0;
    private static final int DEFAULT_GROUP = -1;    // group is unset

    private String service;  //tnsname
    private String encryption;
    private boolean async;
    private boolean noAffirm;
    private String dbUniqueName;
    private String validFor;
    private RedoLogType redoLogType;
    private DatabaseRole databaseRole;
    private int priority = DEFAULT_PRIORITY;
    private int netTimeout = DEFAULT_NET_TIMEOUT;
    private int maxFailure = DEFAULT_MAX_FAILURE;
    /**
     * toString writes group only when it is above zero, so both -1 and 0 leave it out of the text.
     */
    private int group = DEFAULT_GROUP;


    public String getService() {
        return this.service;
    }

    public String getEncryption() {
        return this.encryption;
    }

    public boolean getAsync() {
        return this.async;
    }

    public boolean getNoAffirm() {
        return this.noAffirm;
    }

    public String getDbUniqueName() {
        return this.dbUniqueName;
    }

    public String getValidFor() {
        return this.validFor;
    }

    public RedoLogType getRedoLogType() {
        return this.redoLogType;
    }

    public DatabaseRole getDatabaseRole() {
        return this.databaseRole;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getNetTimeout() {
        return this.netTimeout;
    }

    public int getMaxFailure() {
        return this.maxFailure;
    }

    public int getGroup() {
        return this.group;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public void setNoAffirm(boolean noAffirm) {
        this.noAffirm = noAffirm;
    }

    public void setDbUniqueName(String dbUniqueName) {
        this.dbUniqueName = dbUniqueName;
    }

    public void setValidFor(String validFor) {
        this.validFor = validFor;
    }

    public void setRedoLogType(RedoLogType redoLogType) {
        this.redoLogType = redoLogType;
    }

    public void setDatabaseRole(DatabaseRole databaseRole) {
        this.databaseRole = databaseRole;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setNetTimeout(int netTimeout) {
        this.netTimeout = netTimeout;
    }

    public void setMaxFailure(int maxFailure) {
        this.maxFailure = maxFailure;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    /**
     * Matches "service=" only at the start of the text or after whitespace, so a key that merely
     * ends in "service" is not picked up. The value runs to the next whitespace. Example: "
     * SERVICE=Stby ASYNC" trims and lowers to "service=stby async" and gives "stby". With no match
     * the result is an empty string, which toString then omits.
     */
    private static String getServiceFromString(String value) {
        Pattern pattern = Pattern.compile("(^service|\\s+service)=([^\\s]+)(\\s+|$)");
        Matcher matcher = pattern.matcher(value.trim().toLowerCase());
        if (matcher.find()) {
            return matcher.group(2);
        }

        return "";
    }
    
    /**
     * Same shape as the service extractor. The value comes back lower-cased, so the case of the
     * original setting is lost.
     */
    public static String getEncryptionFromString(String value) {
        Pattern pattern = Pattern.compile("(^encryption|\\s+encryption)=([^\\s]+)(\\s+|$)");
        Matcher matcher = pattern.matcher(value.trim().toLowerCase());
        if (matcher.find()) {
            return matcher.group(2);
        }

        return "";
    }

    /**
     * A flag attribute has no value, and "async" must stand as its own word. "ASYNC" gives true,
     * while "SYNC" or "asynchronous" gives false.
     */
    public static boolean getAsyncFromString(String value) {
        Pattern pattern = Pattern.compile("(^async|\\s+async)(\\s+|$)");
        Matcher matcher = pattern.matcher(value.trim().toLowerCase());
        if (matcher.find()) {
            return true;
        }

        return false;
    }

    /**
     * Same whole-word test. "AFFIRM" alone gives false, because the key must begin at the start of
     * the text or right after whitespace.
     */
    public static boolean getNoAffirmFromString(String value) {
        Pattern pattern = Pattern.compile("(^noaffirm|\\s+noaffirm)(\\s+|$)");
        Matcher matcher = pattern.matcher(value.trim().toLowerCase());
        if (matcher.find()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the lower-cased db_unique_name value, or an empty string when it is absent.
     */
    public static String getDbUniqueNameFromString(String value) {
        Pattern pattern = Pattern.compile("(^db_unique_name|\\s+db_unique_name)=([^\\s]+)(\\s+|$)");
        Matcher matcher = pattern.matcher(value.trim().toLowerCase());
        if (matcher.find()) {
            return matcher.group(2);
        }

        return "";
    }

    /**
     * The value stops at the first whitespace. "valid_for=(ALL_LOGFILES, ALL_ROLES)" therefore
     * yields "(all_logfiles,", and only a pair written without spaces survives whole.
     */
    public static String getValidForFromString(String value) {
        Pattern pattern = Pattern.compile("(^valid_for|\\s+valid_for)=([^\\s]+)(\\s+|$)");
        Matcher matcher = pattern.matcher(value.trim().toLowerCase());
        if (matcher.find()) {
            return matcher.group(2);
        }

        return "";
    }

     /**
      * Only a run of digits followed by whitespace or the end of the text counts. "priority=2"
      * gives 2, while "priority=-2" or "priority=2x" falls back to 1. A digit run beyond int range
      * makes Integer.parseInt throw NumberFormatException.
      */
     public static int getPriorityFromstring(String value) {
        Pattern pattern = Pattern.compile("(^priority|\\s+priority)=(\\d+)(\\s+|$)");
        Matcher matcher = pattern.matcher(value.trim().toLowerCase());
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(2));
        }

        return DEFAULT_PRIORITY;
    }

    /**
     * Same digit rule as priority, falling back to 30 when the attribute is absent.
     */
    public static int getNetTimeOutFromString(String value) {
        Pattern pattern = Pattern.compile("(^net_timeout|\\s+net_timeout)=(\\d+)(\\s+|$)");
        Matcher matcher = pattern.matcher(value.trim().toLowerCase());
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(2));
        }

        return DEFAULT_NET_TIMEOUT;
    }

    /**
     * Same digit rule, falling back to 0 when the attribute is absent.
     */
    public static int getMaxFailureFromString(String value) {
        Pattern pattern = Pattern.compile("(^max_failure|\\s+max_failure)=(\\d+)(\\s+|$)");
        Matcher matcher = pattern.matcher(value.trim().toLowerCase());
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(2));
        }

        return DEFAULT_MAX_FAILURE;
    }

    /**
     * Falls back to -1. A minus sign cannot match the digit run, so a parsed group is never below
     * zero.
     */
    public static int getGroupFromString(String value) {
        Pattern pattern = Pattern.compile("(^group|\\s+group)=(\\d+)(\\s+|$)");
        Matcher matcher = pattern.matcher(value.trim().toLowerCase());
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(2));
        }

        return DEFAULT_GROUP;
    }


    /**
     * Each extractor scans the whole string on its own, so the order of attributes in the text
     * does not matter. redoLogType and databaseRole stay null because no extractor fills them.
     */
    public static LogArchiveDestination createInstance(String value) {
        LogArchiveDestination destination = new LogArchiveDestination();
        
        destination.setService(getServiceFromString(value));
        destination.setEncryption(getEncryptionFromString(value));
        destination.setAsync(getAsyncFromString(value));
        destination.setNoAffirm(getNoAffirmFromString(value));
        destination.setDbUniqueName(getDbUniqueNameFromString(value));
        destination.setValidFor(getValidForFromString(value));
        destination.setPriority(getPriorityFromstring(value));
        destination.setNetTimeout(getNetTimeOutFromString(value));
        destination.setMaxFailure(getMaxFailureFromString(value));
        destination.setGroup(getGroupFromString(value));
        return destination;
    }

    /**
     * Keys are compared ignoring case, and unknown keys are skipped. group is not among the
     * recognised keys, so it keeps -1. The typed getters throw ClassCastException when a JSON
     * value has another type, for example a string given for priority.
     */
    public static LogArchiveDestination createInstance(JsonObject jsonObject) {
        LogArchiveDestination destination = new LogArchiveDestination();

        for (String key: jsonObject.keySet()) {
            if (key.equalsIgnoreCase("service")) {
                destination.service = jsonObject.getString("service");
            } else if (key.equalsIgnoreCase("encryption")) {
                destination.encryption = jsonObject.getString("encryption");
            } else if (key.equalsIgnoreCase("async")) {
                destination.async = jsonObject.getBoolean("async");
            } else if (key.equalsIgnoreCase("noAffirm")) {
                destination.noAffirm = jsonObject.getBoolean("noAffirm");
            } else if (key.equalsIgnoreCase("dbUniqueName")) {
                destination.dbUniqueName = jsonObject.getString("dbUniqueName");
            } else if (key.equalsIgnoreCase("validFor")) {
                destination.validFor = jsonObject.getString("validFor");
            } else if (key.equalsIgnoreCase("priority")) {
                destination.priority = jsonObject.getInt("priority");
            } else if (key.equalsIgnoreCase("netTimeout")) {
                destination.netTimeout = jsonObject.getInt("netTimeout");
            } else if (key.equalsIgnoreCase("maxFailure")) {
                destination.maxFailure = jsonObject.getInt("maxFailure");
            }
        }        

        return destination;
    }

    @Override 
    public String toString() {
    
        // Text attributes appear only when non-empty, always in this fixed order. priority,
        // net_timeout and max_failure are always written, so a fresh instance prints "priority=1
        // net_timeout=30 max_failure=0".
        List<String> values = new ArrayList<String>();

        if (this.service != null && this.service.length() > 0) {
            values.add("service=" + this.service);
        }

        if (this.encryption != null && this.encryption.length() > 0) {
            values.add("encryption=" + this.encryption);
        }

        if (this.dbUniqueName != null && this.dbUniqueName.length() > 0) {
            values.add("db_unique_name=" + this.dbUniqueName);
        }

        if (this.validFor != null && this.validFor.length() > 0) {
            values.add("valid_for=" + this.validFor);
        }

        if (this.group > 0) {
            values.add("group=" + this.group);
        }
        
        // Flags are written in upper case while parsed values are lower case. This is why equals
        // compares the rendered text ignoring case.
        if (this.async) {
            values.add("ASYNC");
        }

        if (this.noAffirm) {
            values.add("NOAFFIRM");
        }

        values.add("priority=" + this.priority);
        values.add("net_timeout=" + this.netTimeout);
        values.add("max_failure=" + this.maxFailure);
        
        return String.join(" ", values);
    }

    @Override 
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof LogArchiveDestination)){
            return false;
        }

        // Two destinations are equal when their rendered text matches ignoring case. Fields that
        // toString leaves out, such as redoLogType and databaseRole, do not take part in equality.
        return this.toString().equalsIgnoreCase(other.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(service, encryption, async, noAffirm, dbUniqueName, validFor, redoLogType, databaseRole, priority, netTimeout, maxFailure, group);
    }
}
