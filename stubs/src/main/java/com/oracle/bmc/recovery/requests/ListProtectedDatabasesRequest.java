// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ListProtectedDatabasesRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** ListProtectedDatabasesRequest */
public class ListProtectedDatabasesRequest {
    private String compartmentId;
    private LifecycleState lifecycleState;
    private String displayName;
    private String id;
    private String protectionPolicyId;
    private String recoveryServiceSubnetId;
    private Integer limit;
    private String page;

    public ListProtectedDatabasesRequest() {
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }

    public String getProtectionPolicyId() {
        return protectionPolicyId;
    }

    public String getRecoveryServiceSubnetId() {
        return recoveryServiceSubnetId;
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
        private String displayName;
        private String id;
        private String protectionPolicyId;
        private String recoveryServiceSubnetId;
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

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder protectionPolicyId(String protectionPolicyId) {
            this.protectionPolicyId = protectionPolicyId;
            return this;
        }

        public Builder recoveryServiceSubnetId(String recoveryServiceSubnetId) {
            this.recoveryServiceSubnetId = recoveryServiceSubnetId;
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

        public Builder copy(ListProtectedDatabasesRequest o) {
            this.compartmentId = o.compartmentId;
            this.lifecycleState = o.lifecycleState;
            this.displayName = o.displayName;
            this.id = o.id;
            this.protectionPolicyId = o.protectionPolicyId;
            this.recoveryServiceSubnetId = o.recoveryServiceSubnetId;
            this.limit = o.limit;
            this.page = o.page;
            return this;
        }

        /**
         * This stub class does not extend the SDK's BmcRequest and defines no equals or hashCode,
         * so two requests with the same filters and page are not equal, unlike the SDK class,
         * which compares them field by field.
         */
        public ListProtectedDatabasesRequest build() {
            ListProtectedDatabasesRequest o = new ListProtectedDatabasesRequest();
            o.compartmentId = compartmentId;
            o.lifecycleState = lifecycleState;
            o.displayName = displayName;
            o.id = id;
            o.protectionPolicyId = protectionPolicyId;
            o.recoveryServiceSubnetId = recoveryServiceSubnetId;
            o.limit = limit;
            o.page = page;
            return o;
        }
    }

    /**
     * Lists only these eight fields, without the super= entry that the SDK class's toString prints
     * first.
     */
    @Override
    public String toString() {
        return "ListProtectedDatabasesRequest(" + "compartmentId=" + compartmentId + ", " + "lifecycleState=" + lifecycleState + ", " + "displayName=" + displayName + ", " + "id=" + id + ", " + "protectionPolicyId=" + protectionPolicyId + ", " + "recoveryServiceSubnetId=" + recoveryServiceSubnetId + ", " + "limit=" + limit + ", " + "page=" + page + ")";
    }
}
