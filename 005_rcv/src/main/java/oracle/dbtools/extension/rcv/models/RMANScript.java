/*
 * Holds the path of an RMAN script file, which is set at construction and exposed read-only.
 */
package oracle.dbtools.extension.rcv.models;

public class RMANScript {

    private String scriptPath;  // Original script path

    public RMANScript(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    public String getScriptPath() {
        return scriptPath;
    }

}
