package oracle.dbtools.raptor.newscriptrunner.restricted;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command listener (or show command) with the restriction level at which it is no longer
 * allowed to run. A runner started with restriction level n refuses every command whose level is
 * between R1 and Rn.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Restricted {

    // A command without an explicit level is never restricted.
    Level level() default Level.NONE;

    enum Level {
        /** Never restricted. */
        NONE(0),
        R1(1),
        R2(2),
        R3(3),
        /**
         * R4 and R4_ABORT_SCRIPT both have level 4, so level checks treat them alike. Only
         * abortsScript tells them apart.
         */
        R4(4),
        /** Restricted at level 4; a script that tries it is stopped. */
        R4_ABORT_SCRIPT(4),
        /** The command was not recognised, so its level is not known. */
        UNKNOWN(-1);

        private final int level;

        Level(int level) {
            this.level = level;
        }

        /**
         * UNKNOWN gives -1 and NONE gives 0. RunnerRestrictedLevel counts neither as restricted.
         */
        public int getLevel() {
            return level;
        }

        public boolean abortsScript() {
            return this == R4_ABORT_SCRIPT;
        }
    }
}
