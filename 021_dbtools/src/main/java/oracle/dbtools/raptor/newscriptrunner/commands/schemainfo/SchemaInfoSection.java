/*
 * Holds an immutable titled block of text; the title is required and the content defaults to
 * empty.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.schemainfo;

import java.util.Objects;

/**
 * A human-readable response section.
 */
public final class SchemaInfoSection {

    private final String title;
    private final String content;

    public SchemaInfoSection(final String title, final String content) {
        this.title = Objects.requireNonNull(title, "title");
        this.content = Objects.requireNonNullElse(content, "");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * Worked examples: ("Tables", "a\n") gives "Tables\na\n", ("Tables", "a") gets the same
     * trailing newline added, and empty content gives "Tables\n\n".
     */
    public String toText() {
        final StringBuilder sb = new StringBuilder(title).append('\n').append(content);
        if (!content.endsWith("\n")) {
            sb.append('\n');
        }
        return sb.toString();
    }
}
