// Stand-in for the maker's cloud SDK type com.oracle.bmc.identity.requests.ListCompartmentsRequest.
package com.oracle.bmc.identity.requests;

import com.oracle.bmc.identity.model.Compartment;

/** ListCompartmentsRequest */
public class ListCompartmentsRequest {
    /**
     * The SDK request also takes name, sortBy and sortOrder filters, which this class lacks.
     */
    private String compartmentId;
    private AccessLevel accessLevel;
    private Boolean compartmentIdInSubtree;
    private Compartment.LifecycleState lifecycleState;
    private String page;
    private Integer limit;

    public ListCompartmentsRequest() {
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    public Boolean getCompartmentIdInSubtree() {
        return compartmentIdInSubtree;
    }

    public Compartment.LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public String getPage() {
        return page;
    }

    public Integer getLimit() {
        return limit;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String compartmentId;
        private AccessLevel accessLevel;
        private Boolean compartmentIdInSubtree;
        private Compartment.LifecycleState lifecycleState;
        private String page;
        private Integer limit;

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder accessLevel(AccessLevel accessLevel) {
            this.accessLevel = accessLevel;
            return this;
        }

        public Builder compartmentIdInSubtree(Boolean compartmentIdInSubtree) {
            this.compartmentIdInSubtree = compartmentIdInSubtree;
            return this;
        }

        public Builder lifecycleState(Compartment.LifecycleState lifecycleState) {
            this.lifecycleState = lifecycleState;
            return this;
        }

        public Builder page(String page) {
            this.page = page;
            return this;
        }

        public Builder limit(Integer limit) {
            this.limit = limit;
            return this;
        }

        public Builder copy(ListCompartmentsRequest o) {
            this.compartmentId = o.compartmentId;
            this.accessLevel = o.accessLevel;
            this.compartmentIdInSubtree = o.compartmentIdInSubtree;
            this.lifecycleState = o.lifecycleState;
            this.page = o.page;
            this.limit = o.limit;
            return this;
        }

        /**
         * The SDK builder also takes retry and invocation-callback settings; this build copies
         * only the six fields.
         */
        public ListCompartmentsRequest build() {
            ListCompartmentsRequest o = new ListCompartmentsRequest();
            o.compartmentId = compartmentId;
            o.accessLevel = accessLevel;
            o.compartmentIdInSubtree = compartmentIdInSubtree;
            o.lifecycleState = lifecycleState;
            o.page = page;
            o.limit = limit;
            return o;
        }
    }

    /** Which compartments are listed. */
    public enum AccessLevel {
        /**
         * The SDK enum carries wire values such as ANY with getValue and create; these constants
         * have none.
         */
        Any, Accessible, UnknownEnumValue
    }

    @Override
    public String toString() {
        return "ListCompartmentsRequest(" + "compartmentId=" + compartmentId + ", " + "accessLevel=" + accessLevel + ", " + "compartmentIdInSubtree=" + compartmentIdInSubtree + ", " + "lifecycleState=" + lifecycleState + ", " + "page=" + page + ", " + "limit=" + limit + ")";
    }
}
