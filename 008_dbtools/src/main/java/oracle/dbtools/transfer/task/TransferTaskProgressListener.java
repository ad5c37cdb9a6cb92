package oracle.dbtools.transfer.task;

/**
 * Told of the progress of a transfer.
 */
public interface TransferTaskProgressListener {
    /**
     * Bytes done so far of the total (-1 when unknown) for the named target.
     */
    void progress(String name, long done, long total);

    /**
     * The transfer of the named target ended.
     */
    default void ended(String name, long done) {
    }
}
