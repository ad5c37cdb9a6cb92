// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeaiinference.model.ServingMode.
package com.oracle.bmc.generativeaiinference.model;

/** How a model is reached: shared on demand, or on a dedicated endpoint. */
public abstract class ServingMode {
    public enum ServingType {
        OnDemand("ON_DEMAND"),
        Dedicated("DEDICATED");

        private final String value;

        ServingType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public abstract ServingType getServingType();

    /** The model id (on demand) or endpoint id (dedicated) requests go to. */
    public abstract String target();
}
