package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.IOException;
import java.io.OutputStream;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Spooling of the output to a file: the open spool stream is kept in the context under
 * SPOOLOUTBUFFER and its file name under SPOOLOUTFILENAME.
 */
public class SetSpool {

    /**
     * Flushes and closes the spool file, if one is open, and forgets it.
     */
    public void stopSpool(ScriptRunnerContext ctx) {
        // Flush and close are tried separately and their failures ignored, so the properties below
        // are always removed. They are also removed when the stored value is not a stream.
        Object spool = ctx.getProperty(ScriptRunnerContext.SPOOLOUTBUFFER);
        if (spool instanceof OutputStream) {
            OutputStream out = (OutputStream) spool;
            try {
                out.flush();
            } catch (IOException e) {
                // the file is being given up anyway
            }
            try {
                out.close();
            } catch (IOException e) {
                // the file is being given up anyway
            }
        }
        ctx.removeProperty(ScriptRunnerContext.SPOOLOUTBUFFER);
        ctx.removeProperty(ScriptRunnerContext.SPOOLOUTFILENAME);
    }
}
