package oracle.dbtools.importer.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines data import data types.
 */
public enum DataType {
    VARCHAR2("VARCHAR2"),
    NUMBER("NUMBER"),
    INTEGER("INTEGER"),
    FLOAT("FLOAT"),
    CHAR("CHAR"),
    DATE("DATE"),
    TIMESTAMP("TIMESTAMP"),
    /**
     * Labels contain spaces, so compare with toString rather than name() when matching SQL type
     * text.
     */
    TIMESTAMPTZ("TIMESTAMP WITH TIME ZONE"),
    TIMESTAMPLTZ("TIMESTAMP WITH LOCAL TIME ZONE"),
    NCHAR("NCHAR"),
    NVARCHAR2("NVARCHAR2");
    
    // default format masks
    private static final String[] DATE_MASKS = {"RRRR-MM-DD", "RR-MM-DD", "RRRR-MON-DD", "RR-MON-DD", "YYYY-MM-DD", "YY-MM-DD", "YYYY-MON-DD", "YY-MON-DD"};
    private static final String[] TIMESTAMP_MASKS = {"YYYY-MM-DD HH24:MI:SS.FF"};
    private static final String[] TIMESTAMPTZ_MASKS = {"YYYY-MM-DD HH24:MI:SS.FF TZH:TZM", "YYYY-MM-DD HH24:MI:SS.FF TZR"};
    
    /**
     * The display value.
     */
    private String m_label;
    
    /**
     * Constructor.
     * 
     * @param label Enum display value.
     */
    private DataType(String label){
        m_label = label;
    }
    
    @Override
    public String toString(){
        return m_label;
    }
    
    /**
     * Return all the enum values as a List.
     * 
     * @return The values as a list.
     */
    public static List<String> getValuesAsList(){
        // Values in declaration order, as display labels.
        List<String> l = new ArrayList<String>();
        for(DataType d:values()){
            l.add(d.toString());
        }
        return l;
    }
    
    /**
     * Get the default format masks for this data type as an array of format mask strings.
     * 
     * @return The format masks for DATE and TIMESTAMP types; an empty array for all others.
     */
    public String[] getMasksAsArray() {
        // TIMESTAMPLTZ shares the plain timestamp masks, since it has no zone part in its text.
        // The default branch returns a new empty array each time, while the shared mask arrays are
        // returned as they are, so callers must not modify them.
        switch(this) {
        case DATE:
            return DATE_MASKS;
        case TIMESTAMP:
            return TIMESTAMP_MASKS;
        case TIMESTAMPTZ:
            return TIMESTAMPTZ_MASKS;        
        case TIMESTAMPLTZ:
            return TIMESTAMP_MASKS;
        default:
            return new String[]{};
        }
    }        
}
