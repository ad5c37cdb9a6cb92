// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.requests.ListRecoveryServiceSubnetsRequest.
package com.oracle.bmc.recovery.requests;

import com.oracle.bmc.recovery.model.*;

/** ListRecoveryServiceSubnetsRequest */
public class ListRecoveryServiceSubnetsRequest {
    private String compartmentId;
    private LifecycleState lifecycleState;
    private String displayName;
    private String id;
    private String vcnId;
    private Integer limit;
    private String page;

    public ListRecoveryServiceSubnetsRequest() {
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

    public String getVcnId() {
        return vcnId;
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
        private String vcnId;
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

        public Builder vcnId(String vcnId) {
            this.vcnId = vcnId;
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
         * Copies only the seven filter and paging fields, while the SDK builder's copy also
         * carries over the invocation callback and retry configuration, which this stub does not
         * have.
         */
        public Builder copy(ListRecoveryServiceSubnetsRequest o) {
            this.compartmentId = o.compartmentId;
            this.lifecycleState = o.lifecycleState;
            this.displayName = o.displayName;
            this.id = o.id;
            this.vcnId = o.vcnId;
            this.limit = o.limit;
            this.page = o.page;
            return this;
        }

        public ListRecoveryServiceSubnetsRequest build() {
            ListRecoveryServiceSubnetsRequest o = new ListRecoveryServiceSubnetsRequest();
            o.compartmentId = compartmentId;
            o.lifecycleState = lifecycleState;
            o.displayName = displayName;
            o.id = id;
            o.vcnId = vcnId;
            o.limit = limit;
            o.page = page;
            return o;
        }
    }

    @Override
    public String toString() {
        return "ListRecoveryServiceSubnetsRequest(" + "compartmentId=" + compartmentId + ", " + "lifecycleState=" + lifecycleState + ", " + "displayName=" + displayName + ", " + "id=" + id + ", " + "vcnId=" + vcnId + ", " + "limit=" + limit + ", " + "page=" + page + ")";
    }
}
