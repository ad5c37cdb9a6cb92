// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.WorkRequestResource.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** WorkRequestResource */
public class WorkRequestResource extends ExplicitlySetBmcModel {
    private String entityType;
    private String actionType;
    private String identifier;
    private String entityUri;

    public WorkRequestResource() {
    }

    public String getEntityType() {
        return entityType;
    }

    public String getActionType() {
        return actionType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getEntityUri() {
        return entityUri;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String entityType;
        private String actionType;
        private String identifier;
        private String entityUri;

        public Builder entityType(String entityType) {
            this.entityType = entityType;
            return this;
        }

        public Builder actionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder entityUri(String entityUri) {
            this.entityUri = entityUri;
            return this;
        }

        /**
         * Copies all four fields unconditionally, unlike the SDK builder's copy, which takes over
         * only the properties the source marks as explicitly set.
         */
        public Builder copy(WorkRequestResource o) {
            this.entityType = o.entityType;
            this.actionType = o.actionType;
            this.identifier = o.identifier;
            this.entityUri = o.entityUri;
            return this;
        }

        public WorkRequestResource build() {
            WorkRequestResource o = new WorkRequestResource();
            o.entityType = entityType;
            o.actionType = actionType;
            o.identifier = identifier;
            o.entityUri = entityUri;
            return o;
        }
    }

    /**
     * With no equals or hashCode override, instances compare by identity in this stub, while the
     * SDK model compares by value.
     */
    @Override
    public String toString() {
        return "WorkRequestResource(" + "entityType=" + entityType + ", " + "actionType=" + actionType + ", " + "identifier=" + identifier + ", " + "entityUri=" + entityUri + ")";
    }
}
