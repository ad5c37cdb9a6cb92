// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.Metrics.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** Metrics */
public class Metrics extends ExplicitlySetBmcModel {

    public Metrics() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(Metrics o) {
            return this;
        }

        public Metrics build() {
            Metrics o = new Metrics();
            return o;
        }
    }

    @Override
    public String toString() {
        return "Metrics(" + "" + ")";
    }
}
