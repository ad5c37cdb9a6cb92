/*
 * Models a broker configuration in memory, loaded from the x$drc view where each row is an
 * object_id, attribute and value triple. read splits each object id into a member id and an
 * instance id and routes the attribute accordingly. Member id 0 goes to the configuration itself,
 * instance id 0 to a DgConfigMember, and anything else to that member's DgConfigInst, with members
 * and instances created the first time they are seen. readConfig wraps read and returns null on
 * failure, and refresh asks the broker to verify the root object before re-reading. Lookups by id,
 * by name or by primary role search the resulting memberMap.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DgConfig {
    public String name;

    /**
     * Keyed by member id; replaced with a fresh table at the start of every read.
     */
    public Hashtable<Integer, DgConfigMember> memberMap = new Hashtable<Integer, DgConfigMember>();

    public boolean enabled;
    public boolean istateOnline;
    public int protectMode;
    public int fsfoMode;
    public String fsfoTarget;
    public String observer;

    public final static int PMODE_MAX_PERFORMANCE = 0;
    public final static int PMODE_MAX_AVAIL = 1;
    public final static int PMODE_MAX_PROTECT = 2;

    public final static int FSFO_DISABLED = 0;
    public final static int FSFO_ENABLED = 1;
    public final static int FSFO_ENABLED_OBONLY = 2;

    public final static int ROLE_NULL = 0;
    public final static int ROLE_PRIMARY = 1;
    public final static int ROLE_PHYSICAL = 2;
    public final static int ROLE_LOGICAL = 3;
    public final static int ROLE_SNAPSHOT = 4;
    public final static int ROLE_FAR_SYNC = 5;
    public final static int ROLE_RA = 6;
    public final static int ROLE_REMOTE_CONFIG = 7;
    public final static int ROLE_REMOTE_PDB = 8;

    protected final static Logger LOGGER = Logger.getLogger(DgConfig.class.getName());

    public static DgConfig readConfig(Connection conn) {
        return readConfig(conn, false);
    }
    /**
     * Returns null rather than a partly read object when read fails. With read_status true, the
     * status, errnum and errtime columns are read as well.
     */
    public static DgConfig readConfig(Connection conn, boolean read_status) {
        DgConfig config = new DgConfig();
        if (config.read(conn, read_status) == 0)
            return config;
        else
            return null;
    }

    /**
     * Sends a minor-level VERIFY for the root object through doControl and logs the first result
     * message's severity. That severity does not stop the re-read that follows, and read's return
     * code is discarded.
     */
    public void refresh(Connection conn, boolean read_status) {
        String indoc = String.format("<DO_MONITOR version=\"%s\"><VERIFY object_id=\"%d\" level=\"minor\"/></DO_MONITOR>", 
            DgConstants.CURRENT_VERSION_STR, DgConstants.OBJECTID_ROOT);
        String outdoc = DgDBUtils.doControl(conn, indoc, null);
        DgResult result = (DgResult) DgXmlObject.create(outdoc);

        DgResultMessage rm = result.resultMsgList.get(0);
        LOGGER.info("refresh severity: " + rm.severity);

        read(conn, read_status);
    }

    /**
     * Returns 0 on success and -1 when the query or a row fetch throws SQLException, which is
     * logged at INFO. Only memberMap is reset; configuration-level fields such as name or fsfoMode
     * keep earlier values unless a row overwrites them. The statement and result set are released
     * in finally on both paths.
     */
    public int read(Connection conn, boolean readStatus) {
        String sql = "select object_id, attribute, value FROM x$drc";
        String sql_st = "select object_id, attribute, value, status, errnum, errtime FROM x$drc";
        ResultSet rs = null;
        Statement stmt = null;

        memberMap = new Hashtable<Integer, DgConfigMember>();
        try {
            stmt = conn.createStatement();
            // Without the status query, status stays null and errnum and errtime stay 0 for every
            // row.
            if (readStatus)
                rs = stmt.executeQuery(sql_st);
            else
                rs = stmt.executeQuery(sql);
            
            while (rs.next()) {
                int objid = rs.getInt("object_id");
                String attr = rs.getString("attribute");
                String value = rs.getString("value");
                String status = null;
                int errnum = 0;
                int errtime = 0;
                if (readStatus) {
                    status = rs.getString("status");
                    errnum = rs.getInt("errnum");
                    errtime = rs.getInt("errtime");
                }
                
                int memID = DgUtils.extractMemberId(objid);
                int instID = DgUtils.extractInstanceId(objid);
                DgConfigMember member = null;
                DgConfigInst inst = null;
                // Example: a row with member id 0 describes the configuration. Member id 2 with
                // instance id 0 sets an attribute on member 2. Member id 2 with instance id 1 goes
                // to instance 1 of member 2, creating either holder if it is not yet present.
                if (memID == 0) {
                    addAttribute(objid, attr, value);
                } else {
                    member = memberMap.get(memID);
                    if (member == null) {
                        member = new DgConfigMember();
                        member.memberID = memID;
                        memberMap.put(memID, member);
                    }
                    if (instID == 0) {
                        member.addAttribute(objid, attr, value, status, errnum, errtime);
                    } else {
                        inst = member.getInst(instID);
                        if (inst == null) {
                            inst = new DgConfigInst();
                            inst.instID = instID;
                            member.addInst(inst);
                        }
                        inst.addAttribute(objid, attr, value);
                    }
                }
            } 
        } catch (SQLException ex) {
            LOGGER.log(Level.INFO, ex.getMessage(), ex);
            return -1;
        } finally {
            DgDBUtils.cleanup(stmt, rs);
        }

        return 0;
    }

    public DgConfigMember getMember(int memID) {
        return memberMap.get(memID);
    }

    /**
     * Compares the name case-insensitively against each member's name and returns null when none
     * match.
     */
    public DgConfigMember getMember(String memberName) {
        for (DgConfigMember member : memberMap.values()) {
            if (memberName.equalsIgnoreCase(member.name))
                return member;
        }
        return null;
    }

    /**
     * Returns the first member found with the primary role, or null if there is none. Hashtable
     * iteration order is unspecified, so with more than one primary the choice is arbitrary.
     */
    public DgConfigMember getPrimary() {
        for (DgConfigMember member : memberMap.values()) {
            if (member.role == ROLE_PRIMARY)
                return member;
        }
        return null;
    }

    /**
     * Unknown attributes are ignored. INTENDED_STATE is online unless the value is OFFLINE, and a
     * null value counts as online. An unrecognized PROTECTION_MODE becomes maximum performance,
     * and an unrecognized FAST_START_FAILOVER becomes disabled.
     */
    private void addAttribute(int ojbid, String attr, String value) {
        if (attr.equalsIgnoreCase("DRC")) {
            name = value;
        } else if (attr.equalsIgnoreCase("INTENDED_STATE")) {
            if ("OFFLINE".equalsIgnoreCase(value)) {
                istateOnline = false;
            } else {
                istateOnline = true;
            }
        } else if (attr.equalsIgnoreCase("PROTECTION_MODE")) {
            if ("MaxProtection".equalsIgnoreCase(value)) {
                protectMode = PMODE_MAX_PROTECT;
            } else if ("MaxAvailability".equalsIgnoreCase(value)) {
                protectMode = PMODE_MAX_AVAIL;
            } else {
                protectMode = PMODE_MAX_PERFORMANCE;
            }
        } else if (attr.equalsIgnoreCase("ENABLED")) {
            enabled = DgUtils.parseYes(value);
        } else if (attr.equalsIgnoreCase("FAST_START_FAILOVER")) {
            if ("ENABLED_OBONLY".equalsIgnoreCase(value)) {
                fsfoMode = FSFO_ENABLED_OBONLY;
            } else if ("ENABLED".equalsIgnoreCase(value)) {
                fsfoMode = FSFO_ENABLED;
            } else {
                fsfoMode = FSFO_DISABLED;
            }
        } else if (attr.equalsIgnoreCase("FSFO_TARGET")) {
            fsfoTarget = value;
        } else if (attr.equalsIgnoreCase("OBSERVER")) {
            // OBSERVER and ExternalDestination both write observer, so whichever row is read last
            // wins.
            observer = value;
        } else if (attr.equalsIgnoreCase("ExternalDestination")) {
            observer = value;
        }
    }

    /**
     * Writes the configuration name, its enabled flag and each member's fields to the logger at
     * INFO level.
     */
    public void print(DgConfig cfg) {
        LOGGER.info(String.format("Config - %s", name));
        LOGGER.info(String.format("  enabled: %b",  enabled));

        for (DgConfigMember member: memberMap.values()) {
            LOGGER.info( String.format("Member - %s", member.name));
            LOGGER.info( String.format("  role: %d", member.role));
            LOGGER.info( String.format("  enabled: %b", member.enabled));
            LOGGER.info( String.format("  ship_to: %s", member.shipTo));
            LOGGER.info( String.format("  status: %s", member.status));
            LOGGER.info( String.format("  severity: %s", member.severity));
            LOGGER.info( String.format("  message: %s", member.status_message));
        }
    }

}
