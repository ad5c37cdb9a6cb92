// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.model.DbSystem.
package com.oracle.bmc.database.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.List;

/** DbSystem */
public class DbSystem extends ExplicitlySetBmcModel {
    private String id;
    private String compartmentId;
    private String displayName;
    /**
     * Plain text in this stub; the SDK class types the state with its own LifecycleState enum.
     */
    private String lifecycleState;
    private List<String> hostnames;
    private String domain;

    public DbSystem() {
    }

    public String getId() {
        return id;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLifecycleState() {
        return lifecycleState;
    }

    public List<String> getHostnames() {
        return hostnames;
    }

    public String getDomain() {
        return domain;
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
        private String displayName;
        private String lifecycleState;
        private List<String> hostnames;
        private String domain;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder lifecycleState(String lifecycleState) {
            this.lifecycleState = lifecycleState;
            return this;
        }

        public Builder hostnames(List<String> hostnames) {
            this.hostnames = hostnames;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        /**
         * Copies every field, nulls too, unlike the SDK builder, which copies only the fields the
         * source marks as explicitly set.
         */
        public Builder copy(DbSystem o) {
            this.id = o.id;
            this.compartmentId = o.compartmentId;
            this.displayName = o.displayName;
            this.lifecycleState = o.lifecycleState;
            this.hostnames = o.hostnames;
            this.domain = o.domain;
            return this;
        }

        public DbSystem build() {
            DbSystem o = new DbSystem();
            o.id = id;
            o.compartmentId = compartmentId;
            o.displayName = displayName;
            o.lifecycleState = lifecycleState;
            o.hostnames = hostnames;
            o.domain = domain;
            return o;
        }
    }

    @Override
    public String toString() {
        return "DbSystem(" + "id=" + id + ", " + "compartmentId=" + compartmentId + ", " + "displayName=" + displayName + ", " + "lifecycleState=" + lifecycleState + ", " + "hostnames=" + hostnames + ", " + "domain=" + domain + ")";
    }
}
