/*
 * Holds a column's name, type, size, nullability, default, format and identity flag as an
 * immutable value assembled through the nested Builder. Every field is a String or boxed
 * reference, so null marks a property the builder never set, unlike 0 or false. build copies the
 * builder's current values, so changing the builder afterwards leaves instances already built
 * untouched and lets it produce more.
 */
package oracle.dbtools.data.loadservice;

/**
 * Immutable DTO for column metadata.
 */
public class ColumnMetadata
{
    private final String name;
    private final String dataType;
    private final Integer precision;
    private final Integer scale;
    private final Boolean nullable;
    private final String defaultValue;
    private final String format;
    private final Boolean identity;

    /**
     * Reads every field from the builder at this moment; nothing is validated, so a missing name
     * or type is allowed.
     */
    private ColumnMetadata(Builder builder)
    {
        this.name = builder.name;
        this.dataType = builder.dataType;
        this.precision = builder.precision;
        this.scale = builder.scale;
        this.nullable = builder.nullable;
        this.defaultValue = builder.defaultValue;
        this.format = builder.format;
        this.identity = builder.identity;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    // Getters for the fields
    public String name()
    {
        // Returned exactly as given to the builder, so any surrounding double quotes stay part of
        // the name.
        return name;
    }

    public String dataType()
    {
        return dataType;
    }

    public Integer precision()
    {
        return precision;
    }

    public Integer scale()
    {
        return scale;
    }

    public Boolean nullable()
    {
        return nullable;
    }

    public String defaultValue()
    {
        return defaultValue;
    }

    public String format()
    {
        return format;
    }

    public Boolean identity()
    {
        return identity;
    }

    /**
     * Each setter overwrites one value and returns this, so calls chain and the last call for a
     * field wins.
     */
    public static class Builder
    {
        // Mutable fields for the builder state
        private String name;
        private String dataType;
        private Integer precision;
        private Integer scale;
        private Boolean nullable;
        private String defaultValue;
        private String format;
        private Boolean identity;

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder dataType(String dataType)
        {
            this.dataType = dataType;
            return this;
        }

        public Builder precision(Integer precision)
        {
            this.precision = precision;
            return this;
        }

        public Builder scale(Integer scale)
        {
            this.scale = scale;
            return this;
        }

        public Builder nullable(Boolean nullable)
        {
            this.nullable = nullable;
            return this;
        }

        public Builder defaultValue(String defaultValue)
        {
            this.defaultValue = defaultValue;
            return this;
        }

        public Builder format(String format)
        {
            this.format = format;
            return this;
        }

        public Builder identity(Boolean identity)
        {
            this.identity = identity;
            return this;
        }

        /**
         * Builds the immutable ColumnMetadata object.
         * @return A new ColumnMetadata instance
         */
        public ColumnMetadata build()
        {
            // Each call makes a new instance, even when the builder state is unchanged.
            return new ColumnMetadata(this);
        }
    }
}
