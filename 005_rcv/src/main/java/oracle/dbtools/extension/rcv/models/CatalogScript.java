package oracle.dbtools.extension.rcv.models;

/**
 * Represents a catalog script.
 */
public class CatalogScript {

    /** The script name. */
    private String scriptName;

    /**
     * Creates a catalog script descriptor for the supplied script name.
     *
     * @param scriptName script name
     */
    public CatalogScript(String scriptName) {
        // The name is kept as given, with no null or blank check, so getScriptName may return null
        // or an empty string.
        this.scriptName = scriptName;
    }

    /**
     * Returns the stored script name.
     *
     * @return script name
     */
    public String getScriptName() {
        return this.scriptName;
    }

}
