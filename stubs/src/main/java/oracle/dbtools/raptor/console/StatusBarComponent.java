// Stand-in for the console's status-bar segment type (oracle.dbtools.raptor.console.StatusBarComponent).
package oracle.dbtools.raptor.console;

/**
 * One named segment of the console status bar, found through java.util.ServiceLoader. The
 * console calls {@link #update(Context)} when it redraws the bar; the segment appends its text.
 */
public interface StatusBarComponent {

    /** The segment's name, as the user picks it for the bar (e.g. "jobs"). */
    String getName();

    /** One line saying what the segment shows. */
    String getDescription();

    /** Appends the segment's current text to the context. */
    void update(Context context);

    /** What a segment writes into while the bar is drawn. */
    final class Context {
        private final StringBuilder text = new StringBuilder();

        /** Adds text (styled text is any CharSequence) to the segment. */
        public Context append(CharSequence s) {
            text.append(s);
            return this;
        }

        /** The text appended so far. */
        @Override
        public String toString() {
            return text.toString();
        }
    }
}
