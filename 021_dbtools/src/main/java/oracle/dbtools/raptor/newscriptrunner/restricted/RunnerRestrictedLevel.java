package oracle.dbtools.raptor.newscriptrunner.restricted;

/**
 * The restriction level the runner itself works at (SET RESTRICT n / -R n).
 */
public final class RunnerRestrictedLevel {

    private RunnerRestrictedLevel() {
    }

    public enum Level {
        NONE(0),
        R1(1),
        R2(2),
        R3(3),
        R4(4);

        private final int level;

        Level(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * A command level is restricted when it is a real level (R1..R4) not above the runner's
         * level. NONE and UNKNOWN are never restricted.
         */
        public boolean isRestricted(Restricted.Level commandLevel) {
            // A runner at NONE allows every command.
            if (commandLevel == null || this == NONE) {
                return false;
            }
            int l = commandLevel.getLevel();
            // For example, with a runner at R2, commands at R1 or R2 are refused and R3 is
            // allowed. NONE (0) and UNKNOWN (-1) fail l > 0.
            return l > 0 && l <= level;
        }

        public static Level fromInt(int level) {
            for (Level l : values()) {
                if (l.level == level) {
                    return l;
                }
            }
            // Numbers with no matching level, such as 7 or -1, fall back to NONE, which means no
            // restriction.
            return NONE;
        }
    }
}
