package oracle.dbtools.transfer.utility;

import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;

/**
 * A progress monitor counting bytes, with no task behind it.
 */
public class SimpleByteProgressMonitor extends TransferTaskProgressMonitor {
    public SimpleByteProgressMonitor() {
        super();
    }
}
