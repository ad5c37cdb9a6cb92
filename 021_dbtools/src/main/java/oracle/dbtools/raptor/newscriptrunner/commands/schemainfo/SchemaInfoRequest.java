/*
 * Holds the options of one lookup as an immutable value, created through a nested builder. The
 * builder starts from defaults, and its text overloads for level and format parse through the
 * enums. The constructor applies the same defaults again to any field that was explicitly set to
 * null. As a result, only schema and readinessSession can be null on a built request.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.schemainfo;

import java.util.Objects;

/**
 * Parsed, normalized input for a single SCHEMA_INFO lookup.
 */
public final class SchemaInfoRequest {

    private final String schema;
    private final SchemaInfoLevel level;
    private final String objectsList;
    private final String filter;
    private final SchemaInfoFormat format;
    private final String readinessSession;

    /**
     * A setter called with null overwrites the builder's starting value, so requireNonNullElse
     * restores BRIEF, "", "%" or TABLE here. For example, filter(null) yields "%".
     */
    private SchemaInfoRequest(final Builder builder) {
        this.schema = builder.schema;
        this.level = Objects.requireNonNullElse(builder.level, SchemaInfoLevel.BRIEF);
        this.objectsList = Objects.requireNonNullElse(builder.objectsList, "");
        this.filter = Objects.requireNonNullElse(builder.filter, "%");
        this.format = Objects.requireNonNullElse(builder.format, SchemaInfoFormat.TABLE);
        this.readinessSession = builder.readinessSession;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getSchema() {
        return schema;
    }

    public SchemaInfoLevel getLevel() {
        return level;
    }

    public String getObjectsList() {
        return objectsList;
    }

    public String getFilter() {
        return filter;
    }

    public SchemaInfoFormat getFormat() {
        return format;
    }

    public String getReadinessSession() {
        return readinessSession;
    }

    /**
     * Setters return this same builder so calls chain. Each build call makes a new request from
     * the builder's current values.
     */
    public static final class Builder {
        private String schema;
        private SchemaInfoLevel level = SchemaInfoLevel.BRIEF;
        private String objectsList = "";
        private String filter = "%";
        private SchemaInfoFormat format = SchemaInfoFormat.TABLE;
        private String readinessSession;

        /**
         * The constructor is private, so builder() is the only way to obtain an instance.
         */
        private Builder() {
        }

        public Builder schema(final String schema) {
            this.schema = schema;
            return this;
        }

        public Builder level(final SchemaInfoLevel level) {
            this.level = level;
            return this;
        }

        /**
         * Text goes through SchemaInfoLevel.parse, so blank or unknown text becomes BRIEF instead
         * of throwing.
         */
        public Builder level(final String level) {
            this.level = SchemaInfoLevel.parse(level);
            return this;
        }

        public Builder objectsList(final String objectsList) {
            this.objectsList = objectsList;
            return this;
        }

        public Builder filter(final String filter) {
            this.filter = filter;
            return this;
        }

        public Builder format(final SchemaInfoFormat format) {
            this.format = format;
            return this;
        }

        /**
         * Text goes through SchemaInfoFormat.parse, so blank or unknown text becomes TABLE.
         */
        public Builder format(final String format) {
            this.format = SchemaInfoFormat.parse(format);
            return this;
        }

        public Builder readinessSession(final String readinessSession) {
            this.readinessSession = readinessSession;
            return this;
        }

        public SchemaInfoRequest build() {
            return new SchemaInfoRequest(this);
        }
    }
}
