package oracle.dbtools.sqlcl.commands.dg;

/**
 * One instance of a configuration member as the broker's x$drc rows describe it.
 */
public class DgConfigInst {

    public int instID;
    public String name;
    public String connStr;
    public String status;

    /** Takes the instance attributes the command shows; others are ignored. */
    public void addAttribute(int objid, String attr, String value) {
        if (attr == null) {
            return;
        }
        if (attr.equalsIgnoreCase("INSTANCE") || attr.equalsIgnoreCase("INSTANCE_NAME") || attr.equalsIgnoreCase("SID")) {
            name = value;
        } else if (attr.equalsIgnoreCase("DGConnectIdentifier") || attr.equalsIgnoreCase("CONNECT_STRING")) {
            connStr = value;
        } else if (attr.equalsIgnoreCase("STATUS")) {
            status = value;
        }
    }
}
