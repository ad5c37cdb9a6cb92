package oracle.dbtools.extension.project.core.utils;

/**
 * Apex related type names.
 */
public enum ApexTypes {
    APEX ("APEX"),
    APEX_APPLICATIONS ("APEX_APPLICATIONS");

    private String value;
    ApexTypes(String value) {
        this.value=value;
    }

    /**
     * Helper method to check if the specified {@code test} string can be
     * found in the {@link ApexTypes} values.
     * 
     * @param test  the value to verify
     * @return      {@code true} if a match is found
     */
    public static boolean contains(String test) {
        for (ApexTypes apexType : ApexTypes.values()) {
            // Matching is exact and case-sensitive, and a null test never matches, because equals
            // returns false for null rather than throwing.
            if (apexType.value.equals(test)) {
                return true;
            }
        }
        return false;
    }
}
