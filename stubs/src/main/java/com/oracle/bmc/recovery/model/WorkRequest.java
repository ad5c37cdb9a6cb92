// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.WorkRequest.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;
import java.util.Date;
import java.util.List;

/** WorkRequest */
public class WorkRequest extends ExplicitlySetBmcModel {
    private String id;
    private String operationType;
    private String status;
    private List<WorkRequestResource> resources;
    private Float percentComplete;
    private Date timeAccepted;
    private Date timeStarted;
    private Date timeFinished;
    private String compartmentId;

    public WorkRequest() {
    }

    public String getId() {
        return id;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getStatus() {
        return status;
    }

    public List<WorkRequestResource> getResources() {
        return resources;
    }

    public Float getPercentComplete() {
        return percentComplete;
    }

    public Date getTimeAccepted() {
        return timeAccepted;
    }

    public Date getTimeStarted() {
        return timeStarted;
    }

    public Date getTimeFinished() {
        return timeFinished;
    }

    public String getCompartmentId() {
        return compartmentId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String id;
        private String operationType;
        private String status;
        private List<WorkRequestResource> resources;
        private Float percentComplete;
        private Date timeAccepted;
        private Date timeStarted;
        private Date timeFinished;
        private String compartmentId;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder operationType(String operationType) {
            this.operationType = operationType;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder resources(List<WorkRequestResource> resources) {
            this.resources = resources;
            return this;
        }

        public Builder percentComplete(Float percentComplete) {
            this.percentComplete = percentComplete;
            return this;
        }

        public Builder timeAccepted(Date timeAccepted) {
            this.timeAccepted = timeAccepted;
            return this;
        }

        public Builder timeStarted(Date timeStarted) {
            this.timeStarted = timeStarted;
            return this;
        }

        public Builder timeFinished(Date timeFinished) {
            this.timeFinished = timeFinished;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        /**
         * Copies every field whether or not it was set on the source, unlike the SDK builder's
         * copy, which takes over only explicitly set properties.
         */
        public Builder copy(WorkRequest o) {
            this.id = o.id;
            this.operationType = o.operationType;
            this.status = o.status;
            this.resources = o.resources;
            this.percentComplete = o.percentComplete;
            this.timeAccepted = o.timeAccepted;
            this.timeStarted = o.timeStarted;
            this.timeFinished = o.timeFinished;
            this.compartmentId = o.compartmentId;
            return this;
        }

        /**
         * Assigns fields directly; the SDK build() also passes on which properties were explicitly
         * set, which this stub never tracks.
         */
        public WorkRequest build() {
            WorkRequest o = new WorkRequest();
            o.id = id;
            o.operationType = operationType;
            o.status = status;
            o.resources = resources;
            o.percentComplete = percentComplete;
            o.timeAccepted = timeAccepted;
            o.timeStarted = timeStarted;
            o.timeFinished = timeFinished;
            o.compartmentId = compartmentId;
            return o;
        }
    }

    /**
     * No equals or hashCode is overridden, so work requests compare by identity here, unlike the
     * SDK model, which compares by field values.
     */
    @Override
    public String toString() {
        return "WorkRequest(" + "id=" + id + ", " + "operationType=" + operationType + ", " + "status=" + status + ", " + "resources=" + resources + ", " + "percentComplete=" + percentComplete + ", " + "timeAccepted=" + timeAccepted + ", " + "timeStarted=" + timeStarted + ", " + "timeFinished=" + timeFinished + ", " + "compartmentId=" + compartmentId + ")";
    }
}
