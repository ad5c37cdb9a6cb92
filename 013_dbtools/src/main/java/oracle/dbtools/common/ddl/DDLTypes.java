package oracle.dbtools.common.ddl;

/**
 * The object types an extract includes, behind one switch that enables them all.
 */
public class DDLTypes {
    /**
     * Every type is included unless switched off.
     */
    private boolean enable = true;
    private boolean table = true;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isTable() {
        return table;
    }

    public void setTable(boolean table) {
        this.table = table;
    }
}
