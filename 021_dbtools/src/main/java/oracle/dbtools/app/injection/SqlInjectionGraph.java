package oracle.dbtools.app.injection;

import java.util.function.Predicate;

/** Switches for the diagnostic output of the injection analysis. */
public class SqlInjectionGraph {

    /** Debug dumps; each is off until enabled, optionally for given labels only. */
    enum Debug {
        DUMP_USAGES;

        /**
         * Enum state is JVM-wide, so enabling a dump or setting labels affects every user.
         */
        boolean debug = false;
        Object[] labels = null;

        /** True when the dump is on for one of its labels that satisfies the test (or for all labels). */
        boolean has(Predicate<Object> test) {
            if (!debug) {
                return false;
            }
            // Null labels means all labels. An empty array means none.
            if (labels == null) {
                return true;
            }
            for (Object l : labels) {
                if (test.test(l)) {
                    return true;
                }
            }
            return false;
        }
    }
}
