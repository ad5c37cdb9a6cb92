// Stand-in for the maker's cloud SDK type com.oracle.bmc.identity.model.Compartment.
package com.oracle.bmc.identity.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** Compartment */
public class Compartment extends ExplicitlySetBmcModel {

    public Compartment() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {

        public Builder copy(Compartment o) {
            return this;
        }

        public Compartment build() {
            Compartment o = new Compartment();
            return o;
        }
    }

    @Override
    public String toString() {
        return "Compartment(" + "" + ")";
    }
}
