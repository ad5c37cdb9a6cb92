// Stand-in for the maker's progress bar text builder (oracle.dbtools.util.PhaseProgressRenderer); kept in 021 because it reads the terminal width from ScriptRunnerContext.
package oracle.dbtools.util;

import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Builds a one-line progress bar, e.g. {@code Ingesting [########............]  40% file 2 of 5},
 * and hands each new line to a consumer that draws it. The line is cut to the terminal width
 * when asked to fit.
 */
public final class PhaseProgressRenderer implements AutoCloseable {
    /**
     * Used when fitting is off, when there is no context or console reader, or when the reader
     * reports a width of zero or less.
     */
    private static final int DEFAULT_WIDTH = 80;
    /**
     * Upper limit of the bar; update also keeps it at 10 cells or more, even on a narrow terminal.
     */
    private static final int MAX_BAR = 40;

    private final String prefix;
    private final int totalSteps;
    private final boolean fitToTerminal;
    private final Consumer<String> lineConsumer;
    private final ScriptRunnerContext context;
    private String lastLine;
    private boolean closed;

    private PhaseProgressRenderer(Builder b) {
        this.prefix = b.prefix == null ? "" : b.prefix;
        // A total of zero or less becomes 100, so the divisions in update never divide by zero.
        this.totalSteps = b.totalSteps <= 0 ? 100 : b.totalSteps;
        this.fitToTerminal = b.fitToTerminal;
        // A missing consumer becomes a no-op, so update can call it without a null check.
        this.lineConsumer = b.lineConsumer != null ? b.lineConsumer : s -> { };
        this.context = b.context;
    }

    public static Builder builder(ScriptRunnerContext context) {
        return new Builder(context);
    }

    /** Draws the bar for the step reached (0..totalSteps) and its label. */
    public synchronized void update(int step, String label) {
        if (closed) {
            return;
        }
        // Clamps the step into 0..totalSteps; with 5 steps, step 7 draws as 5 and step -1 as 0.
        int s = Math.max(0, Math.min(step, totalSteps));
        // Long arithmetic keeps 100 * s from overflowing when totalSteps is very large.
        int percent = (int) (100L * s / totalSteps);
        int width = terminalWidth();
        String tail = String.format("%4d%%", percent) + (label == null || label.isEmpty() ? "" : " " + label);
        String head = prefix.isEmpty() ? "" : prefix + " ";
        // Example: at width 80, prefix "Ingesting" and label "file 2 of 5" at step 2 of 5, the
        // head is 10 characters and the tail "  40% file 2 of 5" is 17, so 80-10-17-3 = 50, which
        // is capped at 40 cells, of which 40*2/5 = 16 are filled.
        int barWidth = Math.min(MAX_BAR, Math.max(10, width - head.length() - tail.length() - 3));
        int filled = (int) ((long) barWidth * s / totalSteps);
        StringBuilder line = new StringBuilder(head).append('[');
        for (int i = 0; i < barWidth; i++) {
            line.append(i < filled ? '#' : '.');
        }
        line.append(']').append(tail);
        String text = line.toString();
        // Only when fitting, the line is cut to one character short of the width.
        if (fitToTerminal && text.length() > width - 1) {
            text = text.substring(0, Math.max(0, width - 1));
        }
        // The consumer is called only when the text differs from the last one drawn, so repeating
        // the same step and label draws nothing.
        if (!text.equals(lastLine)) {
            lastLine = text;
            lineConsumer.accept(text);
        }
    }

    private int terminalWidth() {
        // The console reader is asked only when fitting; otherwise 80 is used even on a console.
        if (fitToTerminal && context != null && context.getSQLPlusConsoleReader() != null) {
            int w = context.getSQLPlusConsoleReader().getWidth();
            if (w > 0) {
                return w;
            }
        }
        return DEFAULT_WIDTH;
    }

    /** Stops drawing; later updates are ignored. */
    @Override
    public synchronized void close() {
        // Nothing is erased and the consumer is not called; the flag only makes later update calls
        // return at once.
        closed = true;
    }

    public static final class Builder {
        private final ScriptRunnerContext context;
        private String prefix;
        /**
         * Default when totalSteps is never set; zero or a negative value set here also ends up as
         * 100.
         */
        private int totalSteps = 100;
        private boolean fitToTerminal;
        private Consumer<String> lineConsumer;

        private Builder(ScriptRunnerContext context) {
            this.context = context;
        }

        public Builder prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public Builder totalSteps(int totalSteps) {
            this.totalSteps = totalSteps;
            return this;
        }

        public Builder fitToTerminal(boolean fitToTerminal) {
            this.fitToTerminal = fitToTerminal;
            return this;
        }

        public Builder lineConsumer(Consumer<String> lineConsumer) {
            this.lineConsumer = lineConsumer;
            return this;
        }

        public PhaseProgressRenderer build() {
            return new PhaseProgressRenderer(this);
        }
    }
}
