// Stand-in for the maker's elapsed time helper (oracle.dbtools.logging.Timer).
package oracle.dbtools.logging;

/** Measures the time between {@link #start()} and {@link #end()} in milliseconds. */
public class Timer {
    private long started = -1;
    private long ended = -1;

    public void start() {
        started = System.nanoTime();
        ended = -1;
    }

    public void end() {
        ended = System.nanoTime();
    }

    /** Milliseconds from start to end (to now when not ended); 0 when never started. */
    public long duration() {
        if (started < 0) {
            return 0;
        }
        long stop = ended < 0 ? System.nanoTime() : ended;
        return (stop - started) / 1_000_000L;
    }
}
