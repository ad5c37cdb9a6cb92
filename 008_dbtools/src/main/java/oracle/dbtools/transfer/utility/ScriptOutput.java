package oracle.dbtools.transfer.utility;

/**
 * What a script run on a location gave back: return code and the text of both output streams.
 */
public class ScriptOutput {
    public int rc;
    public String stdout;
    public String stderr;

    @Override
    public String toString() {
        return "rc=" + rc + "\nstdout:\n" + stdout + "\nstderr:\n" + stderr;
    }
}
