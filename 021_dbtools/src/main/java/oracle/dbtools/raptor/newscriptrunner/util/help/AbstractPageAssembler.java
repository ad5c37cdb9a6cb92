package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a raw help text into a page wrapped to the line size, returning null when the subclass
 * yields no text.
 */
public abstract class AbstractPageAssembler implements PageAssembler {
    @Override
    public StructuredHelpPage getPage(int lineSize, boolean alphaSort,
                                      Locale locale, HelpStrings helpStrings, List<String> moreHelpTopics, boolean enableColorCode) {

        LayoutHelper layoutHelper = new LayoutHelper(lineSize, enableColorCode);

        String rawPage = getRawPage(alphaSort, locale, helpStrings, moreHelpTopics);

        if (rawPage != null) {
            layoutHelper.layout(rawPage);
            return new StructuredHelpPage(layoutHelper.get(), Collections.emptyMap());
        }

        return null;
    }

    protected abstract String getRawPage(boolean alphaSort, Locale locale,
                                         HelpStrings helpStrings, List<String> moreHelpTopics);

    /* Layout rules:
     *
     * Word parts are appended as they are. If a word part would exceed
     * the maximum line length and the line already holds white space,
     * the line is broken at the last white space.
     *
     * White space that would exceed the maximum line length is replaced
     * by a line break.
     *
     * A newline forces a line change and resets the indentation.
     * An escaped newline (\n) forces a line change and keeps the
     * current indentation.
     *
     * A tab is translated to 2 spaces. Tabs at the start of a line set
     * the indentation used for wrapped lines.
     *
     * Text enclosed in $ markers is colored when color codes are enabled.
     * A literal $ in the input is escaped by prepending a backslash (\).
     * It is treated as a word part.
     *
     * A \# marker toggles bold text.
     */
    private static final Pattern LAYOUT_PATTERN = Pattern.compile("(?:\\\\\\$|\\$|\\\\\\n|\\\\n|\\n|\\t|\\\\#|[ \\r\\f]+|[^\\\\$\\s]+)");

    protected class LayoutHelper {

        private final StringBuilder buff = new StringBuilder();

        private final int maxLineLength;
        private final boolean enableColorCode;
        private int lineLength = 0;
        /**
         * Buffer index of the last white space on the current line, or -1 when the line has no
         * place to break.
         */
        private int wrapPosition = -1;
        private int tabs = 0;
        /**
         * True only right after a hard newline; tabs seen then raise the wrap indentation.
         */
        private boolean atLineStart;
        /**
         * Shared by color and bold markers, so a bold marker closes an open color region and the
         * other way round.
         */
        private boolean inRegion;

        public LayoutHelper(int maxLineLength, boolean enableColorCode) {
            this.maxLineLength = maxLineLength;
            this.enableColorCode = enableColorCode;
        }

        public void layout(String text) {
            Matcher styleMatcher = LAYOUT_PATTERN.matcher(text);

            while (styleMatcher.find()) {
                String match = styleMatcher.group();

                switch (match) {
                    case "\\$":
                        addWordPart("$");
                        break;

                    case "$":
                        regionColorDelim();
                        break;

                    case "\\#":
                        regionBoldDelim();
                        break;

                    case "\n":
                        addNewLine();
                        break;

                    case "\\n":
                        addTabNewLine();
                        break;

                    // This text cannot be produced by the pattern, so this case never fires.
                    case "\\\\n":
                        addNewLine();
                        break;

                    case "\t":
                        addTab();
                        break;

                    default:
                        if (match.trim().isEmpty()) {
                            addWhiteSpace(match);
                        } else {
                            addWordPart(match);
                        }
                }
            }
        }

        public String get() {
            return buff.toString();
        }

        private void addWordPart(String text) {
            int textLen = text.length();
            // A word longer than the line with no earlier white space is appended unbroken,
            // overflowing the line.
            if (lineLength + textLen > maxLineLength && wrapPosition >= 0) {
                /* Wrap the line at the last white space position. */

                lineLength = 0;

                /* Indent the new line as needed. */
                for (int t = 0; t < tabs; t++) {
                    // Each insert goes just before the white space, which then becomes the newline
                    // and sits ahead of the indentation; lineLength counts only the indent, not
                    // the text already after the break.
                    buff.insert(wrapPosition, "  ");
                    lineLength += 2;
                }

                /* Turn the character at the wrap position into the line break. */
                buff.setCharAt(wrapPosition, '\n');
                wrapPosition = -1;
            }
            buff.append(text);
            lineLength += textLen;
            atLineStart = false;
        }

        private void addWhiteSpace(String text) {
            int textLen = text.length();
            // White space that would overflow is dropped and replaced by a newline plus the tab
            // indentation, e.g. 2 tabs give 4 spaces.
            if (lineLength + textLen > maxLineLength) {
                buff.append('\n');
                wrapPosition = -1;
                lineLength = 0;
                for (int t = 0; t < tabs; t++) {
                    buff.append("  ");
                    lineLength += 2;
                }
            } else {
                buff.append(text);
                lineLength += textLen;
                // Points at the last character of the run, so a wrap replaces only that one
                // character with the newline.
                wrapPosition = buff.length() - 1;
            }
            atLineStart = false;
        }

        private void addNewLine() {
            buff.append("\n");
            wrapPosition = -1;
            lineLength = 0;
            tabs = 0;
            atLineStart = true;
        }

        private void addTabNewLine() {
            buff.append("\n");
            lineLength = 0;
            for (int t = 0; t < tabs; t++) {
                buff.append("  ");
                lineLength += 2;
            }
            // tabs is kept, so the next line continues at the same indentation.
            wrapPosition = -1;
        }

        private void addTab() {
            // A tab that would overflow ends the line and clears the indentation.
            if (lineLength + 2 > maxLineLength) {
                buff.append('\n');
                wrapPosition = -1;
                lineLength = 0;
                tabs = 0;
            } else {
                buff.append("  ");
                lineLength += 2;
                if (atLineStart) {
                    tabs++;
                }
            }
        }

        private void regionColorDelim() {
            if (inRegion) {
                if (enableColorCode) {
                    buff.append((char)27).append("[0m");
                }
                inRegion = false;
            } else {
                if (enableColorCode) {
                    buff.append((char)27).append("[33m");
                }
                inRegion = true;
            }
        }

        private void regionBoldDelim() {
            if (inRegion) {
                // Bold escapes are written even when color codes are disabled.
                buff.append((char)27).append("[0m");
            } else {
                buff.append((char)27).append("[1m");
            }
            inRegion = !inRegion;
        }

    }
}
