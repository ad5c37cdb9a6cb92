/*
 * Holds one shared manager that creates transfer tasks and sets up logging for the logger of this
 * class's package. setPackageLogStream attaches a stream handler that flushes after each record
 * and starts each line with the current thread. setPackageLogLevel sets which records that same
 * logger passes, so the two calls can come in either order.
 */
package oracle.dbtools.transfer;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.transfer.file.FileSet;
import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.transfer.task.TransferTask;

public class TransferManager {

    private TransferManager(){}
    /**
     * Shared instance; the private constructor leaves this as the only way to get one.
     */
    public static TransferManager INSTANCE = new TransferManager();

    public TransferTask createTransferTask
        (String name, IRaptorTaskRunMode mode, FileSet fileSet, Location targetLocation,
        String targetDir) {
        return new TransferTask(name, mode, fileSet, targetLocation, targetDir);
    }
    
    
    Logger logger = Logger.getLogger(this.getClass().getPackage().getName());
    public void setPackageLogStream(OutputStream out, boolean useParentHandlers) {
        System.setProperty("java.util.logging.SimpleFormatter.format", 
            "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %4$-6s %2$s %5$s%6$s%n");
        StreamHandler handler = new StreamHandler(out, new SimpleFormatter() {
            public synchronized String format(LogRecord record) {
                return Thread.currentThread().toString() + " " + super.format(record);
            }
        }) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                // Flushing after every record makes each line show up at once, not only when the
                // buffer fills or the handler closes.
                flush();
            }
        };
        
        // Each call adds one more handler and removes none, so two calls with the same stream
        // write every record twice.
        logger.addHandler(handler);        
        logger.setUseParentHandlers(useParentHandlers);
        String msg = out == System.out ? "System.out" : out == System.err ? "System.err" : String.valueOf(out);
        oracle.dbtools.util.Logger.info(this.getClass(), (msg + ", useParentHandlers=" + useParentHandlers));        
    }
    
    public void setPackageLogLevel(Level newLevel) {
        oracle.dbtools.util.Logger.info(this.getClass(), String.valueOf(newLevel));
        this.logger.setLevel(newLevel);
    }
}
