// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.TextContent.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class TextContent extends ChatContent {
    private String text;

    public String getText() {
        return text;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String text;

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder copy(TextContent o) {
            this.text = o.getText();
            return this;
        }

        public TextContent build() {
            TextContent o = new TextContent();
            o.text = text;
            return o;
        }
    }
}
