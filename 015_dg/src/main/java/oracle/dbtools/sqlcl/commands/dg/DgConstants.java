/*
 * Shared constants for the Data Guard commands: version strings and parsed versions, the root
 * object id, the IGNORE_SESSION argument passed to sendAnalyz, and bit flags.
 */
package oracle.dbtools.sqlcl.commands.dg;

public class DgConstants {
    public static final String VERSION_19_0_STR = "19.0.0.0.0";
    public static final String VERSION_21_0_STR = "21.0.0.0.0";
    public static final String VERSION_23_1_STR = "23.1.0.0.0";

    public static final DgDBVersion VERSION_19_0 = new DgDBVersion(VERSION_19_0_STR);
    public static final DgDBVersion VERSION_21_0 = new DgDBVersion(VERSION_21_0_STR);

    /**
     * Every request built in these files uses this string, the 23.1 one, as its version attribute.
     */
    public static final String CURRENT_VERSION_STR = VERSION_23_1_STR;
    public static final DgDBVersion MIN_COMPATIBLE_VERSION = VERSION_19_0;

    public static final int OBJECTID_ROOT = 0x1000;

    public static final String IGNORE_SESSION = "IGNORE_SESSION";

    public static final int PTYPE_CONFIG = 0x01;
    public static final int PTYPE_MONITOR = 0x02;

    /**
     * Each flag is a distinct single bit, so several can be combined with OR without overlapping.
     */
    public static final int STYPE_PHYSICAL = 0x0008;
    public static final int STYPE_LOGICAL = 0x0010;
    public static final int STYPE_INVISIBLE = 0x0200;
    public static final int STYPE_SNAPSHOT = 0x200000;
    public static final int STYPE_FARSYNC = 0x1000000;
    public static final int STYPE_RA = 0x02000000;
    public static final int STYPE_REMOTE_CONFIG = 0x20000000;
}
