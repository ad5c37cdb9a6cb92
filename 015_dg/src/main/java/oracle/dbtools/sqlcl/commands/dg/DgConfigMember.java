/*
 * Holds one configuration member's attributes and its instances, filled row by row from x$drc by
 * DgConfig.read through addAttribute, addInst and getInst. Fields start at Java defaults (null, 0,
 * false) and keep them until a matching attribute row arrives.
 */
package oracle.dbtools.sqlcl.commands.dg;

import java.util.Hashtable;

public class DgConfigMember {
    public int memberID;
    public String name;
    public String istate;
    public String connStr;
    public boolean clsr;
    public boolean enabled;
    public int fsfoValidity;
    public int role;
    public String displayName;
    public String receiveFrom;
    public String shipTo;
    public String dgbcid;
    public String sci;
    public String severity;
    public String status_message;
    public String status;
    public int errnum;
    public int errtime;
    /**
     * Keyed by instance id; DgConfig.read looks an instance up here before creating it, so each id
     * gets one DgConfigInst.
     */
    public Hashtable<Integer, DgConfigInst> instMap = new Hashtable<Integer, DgConfigInst>();

    public void addInst(DgConfigInst inst) {
        // The assert runs only when assertions are enabled; otherwise any id is stored, and a
        // second instance with the same id replaces the first.
        assert (inst.instID > 0);
        instMap.put(inst.instID, inst);
    }

    public DgConfigInst getInst(int instID) {
        return instMap.get(instID);
    }

    public void addAttribute(int ojbid, String attr, String value, 
        String status, int errnum, int errtime) {
        // Attribute names match case-insensitively, and unknown attributes are ignored. SITE and
        // DATABASE both set name, but only DATABASE also records the status, errnum and errtime
        // passed in. Those hold null and 0 unless DgConfig read with status.
        if (attr.equalsIgnoreCase("SITE")) {
            name = value;
        } else if (attr.equalsIgnoreCase("DATABASE")) {
            name = value;
            this.status = status;
            this.errnum = errnum;
            this.errtime = errtime;
        } else if (attr.equalsIgnoreCase("INTENDED_STATE")) {
            istate = value;
        } else if (attr.equalsIgnoreCase("connect_string")) {
            connStr = value;
        } else if (attr.equalsIgnoreCase("RAC")) {
            clsr = DgUtils.parseYes(value);
        } else if (attr.equalsIgnoreCase("CLSR")) {
            clsr = DgUtils.parseYes(value);
        } else if (attr.equalsIgnoreCase("ENABLED")) {
            enabled = DgUtils.parseYes(value);
        } else if (attr.equalsIgnoreCase("ROLE")) {
            // An unrecognized role value leaves role unchanged, which for a new member is 0,
            // DgConfig.ROLE_NULL.
            if ("PRIMARY".equalsIgnoreCase(value)) {
                role = DgConfig.ROLE_PRIMARY;
            } else if ("PHYSICAL".equalsIgnoreCase(value)) {
                role = DgConfig.ROLE_PHYSICAL;
            } else if ("LOGICAL".equalsIgnoreCase(value)) {
                role = DgConfig.ROLE_LOGICAL;
            } else if ("SNAPSHOT".equalsIgnoreCase(value)) {
                role = DgConfig.ROLE_SNAPSHOT;
            } else if ("FAR_SYNC_INSTANCE".equalsIgnoreCase(value)) {
                role = DgConfig.ROLE_FAR_SYNC;
            } else if ("RECOVERY_APPLIANCE".equalsIgnoreCase(value)) {
                role = DgConfig.ROLE_RA;
            } else if ("REMOTE_CONFIGURATION".equalsIgnoreCase(value)) {
                role = DgConfig.ROLE_REMOTE_CONFIG;
            } else if ("PLUGGABLE_DATABASE".equalsIgnoreCase(value)) {
                role = DgConfig.ROLE_REMOTE_PDB;
            }
        } else if (attr.equalsIgnoreCase("DBDISPLAYNAME")) {
            displayName = value;
        } else if (attr.equalsIgnoreCase("ReceiveFrom")) {
            receiveFrom = value;
        } else if (attr.equalsIgnoreCase("ship_to")) {
            shipTo = value;
        } else if (attr.equalsIgnoreCase("dgb_connect")) {
            dgbcid = value;
        } else if (attr.equalsIgnoreCase("static_connect_identifier")) {
            sci = value;
        } else if (attr.equalsIgnoreCase("FSFOTargetValidity")) {
            // Integer.valueOf throws NumberFormatException for a null or non-numeric value, and
            // that exception passes out of DgConfig.read, which catches only SQLException.
            fsfoValidity = Integer.valueOf(value);
        }
    }
}
