/*
 * Keeps the name, unit, total and done count of one transfer, and tells each registered listener
 * after init and after every count. end tells listeners once that the transfer has ended, and a
 * later init allows this again.
 */
package oracle.dbtools.transfer.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the bytes of one transfer and tells its listeners.
 */
public class TransferTaskProgressMonitor {
    /**
     * Copy-on-write lets listeners be added or removed while fire or end is going through the
     * list.
     */
    private final List<TransferTaskProgressListener> listeners = new CopyOnWriteArrayList<TransferTaskProgressListener>();
    private String name;
    private String unit;
    private long total = -1;
    private long done;
    private boolean ended;

    public TransferTaskProgressMonitor() {
    }

    /**
     * Starts (or restarts) counting: start value, unit of work (may be null for bytes), the target's
     * name and the total expected (-1 when unknown).
     */
    public void init(int start, String unit, String name, long total) {
        this.done = start;
        this.unit = unit;
        this.name = name;
        this.total = total;
        // Clearing the flag lets a restarted count report its end again.
        this.ended = false;
        fire();
    }

    public void count(long n) {
        // Listeners are told on every call, however small n is.
        done += n;
        fire();
    }

    public void end() {
        // Repeated calls tell listeners only once until the next init.
        if (!ended) {
            ended = true;
            for (TransferTaskProgressListener l : listeners) {
                l.ended(name, done);
            }
        }
    }

    private void fire() {
        for (TransferTaskProgressListener l : listeners) {
            l.progress(name, done, total);
        }
    }

    public void addListener(TransferTaskProgressListener listener) {
        // Adding the same listener twice does not make it get each event twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TransferTaskProgressListener listener) {
        listeners.remove(listener);
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public long getTotal() {
        return total;
    }

    public long getDone() {
        return done;
    }

    public boolean isEnded() {
        return ended;
    }
}
