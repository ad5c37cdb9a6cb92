// Stand-in for the maker's cloud SDK type com.oracle.bmc.identity.model.Compartment.
package com.oracle.bmc.identity.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** Compartment */
public class Compartment extends ExplicitlySetBmcModel {
    /**
     * Only five of the SDK compartment's fields are kept; its times, tags and access flag are
     * absent.
     */
    private String id;
    private String compartmentId;
    private String name;
    private String description;
    private LifecycleState lifecycleState;

    public Compartment() {
    }

    public String getId() {
        return id;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public LifecycleState getLifecycleState() {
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
        private String name;
        private String description;
        private LifecycleState lifecycleState;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder lifecycleState(LifecycleState lifecycleState) {
            this.lifecycleState = lifecycleState;
            return this;
        }

        public Builder copy(Compartment o) {
            this.id = o.id;
            this.compartmentId = o.compartmentId;
            this.name = o.name;
            this.description = o.description;
            this.lifecycleState = o.lifecycleState;
            return this;
        }

        public Compartment build() {
            Compartment o = new Compartment();
            o.id = id;
            o.compartmentId = compartmentId;
            o.name = name;
            o.description = description;
            o.lifecycleState = lifecycleState;
            return o;
        }
    }

    /** State of a compartment. */
    public enum LifecycleState {
        Creating, Active, Inactive, Deleting, Deleted, UnknownEnumValue
    }

    /**
     * Neither equals nor hashCode is overridden, unlike the SDK model, so list lookups such as
     * contains compare object identity.
     */
    @Override
    public String toString() {
        return "Compartment(" + "id=" + id + ", " + "compartmentId=" + compartmentId + ", " + "name=" + name + ", " + "description=" + description + ", " + "lifecycleState=" + lifecycleState + ")";
    }
}
