// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ListProtectionPoliciesRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** ListProtectionPoliciesRequest */
public class ListProtectionPoliciesRequest {
    private String compartmentId;
    private LifecycleState lifecycleState;
    private String protectionPolicyId;
    private String displayName;
    private String owner;
    private Integer limit;
    private String page;

    public ListProtectionPoliciesRequest() {
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public String getProtectionPolicyId() {
        return protectionPolicyId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getOwner() {
        return owner;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getPage() {
        return page;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String compartmentId;
        private LifecycleState lifecycleState;
        private String protectionPolicyId;
        private String displayName;
        private String owner;
        private Integer limit;
        private String page;

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder lifecycleState(LifecycleState lifecycleState) {
            this.lifecycleState = lifecycleState;
            return this;
        }

        public Builder protectionPolicyId(String protectionPolicyId) {
            this.protectionPolicyId = protectionPolicyId;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder limit(Integer limit) {
            this.limit = limit;
            return this;
        }

        public Builder page(String page) {
            this.page = page;
            return this;
        }

        /**
         * Unlike the SDK builder's copy, this carries over no invocation callback or retry
         * configuration, because this stub has neither.
         */
        public Builder copy(ListProtectionPoliciesRequest o) {
            this.compartmentId = o.compartmentId;
            this.lifecycleState = o.lifecycleState;
            this.protectionPolicyId = o.protectionPolicyId;
            this.displayName = o.displayName;
            this.owner = o.owner;
            this.limit = o.limit;
            this.page = o.page;
            return this;
        }

        public ListProtectionPoliciesRequest build() {
            ListProtectionPoliciesRequest o = new ListProtectionPoliciesRequest();
            o.compartmentId = compartmentId;
            o.lifecycleState = lifecycleState;
            o.protectionPolicyId = protectionPolicyId;
            o.displayName = displayName;
            o.owner = owner;
            o.limit = limit;
            o.page = page;
            return o;
        }
    }

    /**
     * Prints only the seven fields, without the super= entry that the SDK class's toString
     * includes.
     */
    @Override
    public String toString() {
        return "ListProtectionPoliciesRequest(" + "compartmentId=" + compartmentId + ", " + "lifecycleState=" + lifecycleState + ", " + "protectionPolicyId=" + protectionPolicyId + ", " + "displayName=" + displayName + ", " + "owner=" + owner + ", " + "limit=" + limit + ", " + "page=" + page + ")";
    }
}
