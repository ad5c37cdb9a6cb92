/*
 * Enumerates a fixed set of column datatypes, each carrying the SQL label that toString returns,
 * and supplies format masks for the date and timestamp kinds. getValuesAsList gives the labels in
 * declaration order, and getMasksAsArray picks a mask set by constant.
 */
package oracle.dbtools.data.model;

import java.util.ArrayList;
import java.util.List;

public enum DataType {
    VARCHAR2("VARCHAR2"),
    NUMBER("NUMBER"),
    INTEGER("INTEGER"),
    FLOAT("FLOAT"), 
    CHAR("CHAR"), 
    DATE("DATE"),
    TIMESTAMP("TIMESTAMP"),
    TIMESTAMPTZ("TIMESTAMP WITH TIME ZONE"),
    TIMESTAMPLTZ("TIMESTAMP WITH LOCAL TIME ZONE"),
    NCHAR("NCHAR"),
    NVARCHAR2("NVARCHAR2"); 
    
    private static final String[] DATE_MASKS = { "RRRR-MM-DD", "RR-MM-DD",
        "RRRR-MON-DD", "RR-MON-DD", "YYYY-MM-DD", "YY-MM-DD", "YYYY-MON-DD",
        "YY-MON-DD" };

    private static final String[] TIMESTAMP_MASKS = { "YYYY-MM-DD HH24:MI:SS.FF" };

    private static final String[] TIMESTAMPTZ_MASKS = {
        "YYYY-MM-DD HH24:MI:SS.FF TZH:TZM", "YYYY-MM-DD HH24:MI:SS.FF TZR" }; 
    
    private String m_label;
    
    private DataType(String label) {
        this.m_label = label;
    }
    
    @Override
    public String toString() {
        return this.m_label;
    }
    
    /**
     * Collects labels, not constant names: TIMESTAMPTZ contributes "TIMESTAMP WITH TIME ZONE".
     */
    public static List<String> getValuesAsList() {
        List<String> l = new ArrayList<String>();
        for (DataType d : DataType.values()) {
            l.add(d.toString());
        }
        return l;
    }
    
    /**
     * For the date and timestamp kinds, the same static array instance is returned on every call.
     */
    public String[] getMasksAsArray() {
        String [] returnArray;
        
        switch (this) {
        case DATE: returnArray = DATE_MASKS; break;
        case TIMESTAMP: returnArray = TIMESTAMP_MASKS; break;
        case TIMESTAMPTZ: returnArray = TIMESTAMPTZ_MASKS; break;
        // Local time zone values share the plain timestamp mask, which has no zone part.
        case TIMESTAMPLTZ: returnArray = TIMESTAMP_MASKS; break;
        // Every other type gets a new zero-length array, never null.
        default: returnArray = new String[0]; //Empty array
        }

        return returnArray;
    }
    

}
