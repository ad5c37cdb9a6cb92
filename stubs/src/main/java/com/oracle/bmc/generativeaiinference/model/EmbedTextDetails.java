// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeaiinference.model.EmbedTextDetails.
package com.oracle.bmc.generativeaiinference.model;

import java.util.List;

/** What to embed, with which model, billed to which compartment. */
public final class EmbedTextDetails {
    public enum Truncate {
        None, Start, End
    }

    private final List<String> inputs;
    private final ServingMode servingMode;
    private final String compartmentId;
    private final Truncate truncate;

    /**
     * Unset inputs give an empty list and unset truncate gives None in this stub; the SDK model
     * leaves both null.
     */
    private EmbedTextDetails(Builder b) {
        this.inputs = b.inputs == null ? List.of() : List.copyOf(b.inputs);
        this.servingMode = b.servingMode;
        this.compartmentId = b.compartmentId;
        this.truncate = b.truncate == null ? Truncate.None : b.truncate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getInputs() {
        return inputs;
    }

    public ServingMode getServingMode() {
        return servingMode;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public Truncate getTruncate() {
        return truncate;
    }

    public static class Builder {
        private List<String> inputs;
        private ServingMode servingMode;
        private String compartmentId;
        private Truncate truncate;

        public Builder inputs(List<String> inputs) {
            this.inputs = inputs;
            return this;
        }

        public Builder servingMode(ServingMode servingMode) {
            this.servingMode = servingMode;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder truncate(Truncate truncate) {
            this.truncate = truncate;
            return this;
        }

        public EmbedTextDetails build() {
            return new EmbedTextDetails(this);
        }
    }
}
