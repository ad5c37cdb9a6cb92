// Stand-in for the maker's cloud SDK type com.oracle.bmc.core.model.Subnet.
package com.oracle.bmc.core.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** Subnet */
public class Subnet extends ExplicitlySetBmcModel {
    private String id;
    private String compartmentId;
    private String vcnId;
    private String displayName;
    private String cidrBlock;
    /**
     * Plain text in this stub; the SDK class types the state with its own LifecycleState enum.
     */
    private String lifecycleState;

    public Subnet() {
    }

    public String getId() {
        return id;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getVcnId() {
        return vcnId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCidrBlock() {
        return cidrBlock;
    }

    public String getLifecycleState() {
        return lifecycleState;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String id;
        private String compartmentId;
        private String vcnId;
        private String displayName;
        private String cidrBlock;
        private String lifecycleState;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder vcnId(String vcnId) {
            this.vcnId = vcnId;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder cidrBlock(String cidrBlock) {
            this.cidrBlock = cidrBlock;
            return this;
        }

        public Builder lifecycleState(String lifecycleState) {
            this.lifecycleState = lifecycleState;
            return this;
        }

        /**
         * Copies every field, nulls too, unlike the SDK builder, which copies only the fields the
         * source marks as explicitly set.
         */
        public Builder copy(Subnet o) {
            this.id = o.id;
            this.compartmentId = o.compartmentId;
            this.vcnId = o.vcnId;
            this.displayName = o.displayName;
            this.cidrBlock = o.cidrBlock;
            this.lifecycleState = o.lifecycleState;
            return this;
        }

        public Subnet build() {
            Subnet o = new Subnet();
            o.id = id;
            o.compartmentId = compartmentId;
            o.vcnId = vcnId;
            o.displayName = displayName;
            o.cidrBlock = cidrBlock;
            o.lifecycleState = lifecycleState;
            return o;
        }
    }

    @Override
    public String toString() {
        return "Subnet(" + "id=" + id + ", " + "compartmentId=" + compartmentId + ", " + "vcnId=" + vcnId + ", " + "displayName=" + displayName + ", " + "cidrBlock=" + cidrBlock + ", " + "lifecycleState=" + lifecycleState + ")";
    }
}
