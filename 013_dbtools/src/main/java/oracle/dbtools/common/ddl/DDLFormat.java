package oracle.dbtools.common.ddl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options of the DDL an extract writes (storage, schema names, terminators...), each on or
 * off. An extract that writes data only turns them all off.
 */
public class DDLFormat {
    public static final String STORAGE = "STORAGE"; //$NON-NLS-1$
    public static final String SEGMENT_ATTRIBUTES = "SEGMENT_ATTRIBUTES"; //$NON-NLS-1$
    public static final String CONSTRAINTS = "CONSTRAINTS"; //$NON-NLS-1$
    public static final String REF_CONSTRAINTS = "REF_CONSTRAINTS"; //$NON-NLS-1$
    public static final String SQLTERMINATOR = "SQLTERMINATOR"; //$NON-NLS-1$
    public static final String PRETTY = "PRETTY"; //$NON-NLS-1$
    public static final String SCHEMA = "SCHEMA"; //$NON-NLS-1$

    private final Map<String, Boolean> options = new LinkedHashMap<>();

    public DDLFormat() {
        setAllOptionsEnabled(true);
    }

    public void setAllOptionsEnabled(boolean enabled) {
        for (String o : new String[] { STORAGE, SEGMENT_ATTRIBUTES, CONSTRAINTS, REF_CONSTRAINTS, SQLTERMINATOR, PRETTY, SCHEMA }) {
            options.put(o, enabled);
        }
    }

    public boolean isOptionEnabled(String option) {
        return Boolean.TRUE.equals(options.get(option));
    }

    public void setOptionEnabled(String option, boolean enabled) {
        options.put(option, enabled);
    }

    /** True when any option is on. */
    public boolean isAnyOptionEnabled() {
        return options.containsValue(Boolean.TRUE);
    }
}
