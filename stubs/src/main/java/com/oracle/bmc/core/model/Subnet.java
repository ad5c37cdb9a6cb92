// Stand-in for the maker's cloud SDK type com.oracle.bmc.core.model.Subnet.
package com.oracle.bmc.core.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** Subnet */
public class Subnet extends ExplicitlySetBmcModel {

    public Subnet() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(Subnet o) {
            return this;
        }

        public Subnet build() {
            Subnet o = new Subnet();
            return o;
        }
    }

    @Override
    public String toString() {
        return "Subnet(" + "" + ")";
    }
}
