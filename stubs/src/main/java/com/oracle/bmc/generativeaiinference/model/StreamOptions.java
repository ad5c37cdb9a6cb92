// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.StreamOptions.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class StreamOptions {
    private Boolean isIncludeUsage;

    public Boolean getIsIncludeUsage() {
        return isIncludeUsage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private Boolean isIncludeUsage;

        public Builder isIncludeUsage(Boolean isIncludeUsage) {
            this.isIncludeUsage = isIncludeUsage;
            return this;
        }

        public Builder copy(StreamOptions o) {
            this.isIncludeUsage = o.getIsIncludeUsage();
            return this;
        }

        public StreamOptions build() {
            StreamOptions o = new StreamOptions();
            o.isIncludeUsage = isIncludeUsage;
            return o;
        }
    }
}
