// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.responses.FetchProtectedDatabaseConfigurationResponse.
package com.oracle.bmc.recovery.responses;

import com.oracle.bmc.recovery.model.*;
import java.io.InputStream;

/** FetchProtectedDatabaseConfigurationResponse */
public class FetchProtectedDatabaseConfigurationResponse {
    /**
     * Unlike the SDK's FetchProtectedDatabaseConfigurationResponse, which extends BmcResponse,
     * this stub keeps no HTTP status code and no response headers, only the stream and two header
     * values.
     */
    private InputStream inputStream;
    private String etag;
    private String opcRequestId;

    public FetchProtectedDatabaseConfigurationResponse() {
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getEtag() {
        return etag;
    }

    public String getOpcRequestId() {
        return opcRequestId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private InputStream inputStream;
        private String etag;
        private String opcRequestId;

        public Builder inputStream(InputStream inputStream) {
            this.inputStream = inputStream;
            return this;
        }

        public Builder etag(String etag) {
            this.etag = etag;
            return this;
        }

        public Builder opcRequestId(String opcRequestId) {
            this.opcRequestId = opcRequestId;
            return this;
        }

        public Builder copy(FetchProtectedDatabaseConfigurationResponse o) {
            this.inputStream = o.inputStream;
            this.etag = o.etag;
            this.opcRequestId = o.opcRequestId;
            return this;
        }

        public FetchProtectedDatabaseConfigurationResponse build() {
            FetchProtectedDatabaseConfigurationResponse o = new FetchProtectedDatabaseConfigurationResponse();
            o.inputStream = inputStream;
            o.etag = etag;
            o.opcRequestId = opcRequestId;
            return o;
        }
    }

    @Override
    public String toString() {
        return "FetchProtectedDatabaseConfigurationResponse(" + "inputStream=" + inputStream + ", " + "etag=" + etag + ", " + "opcRequestId=" + opcRequestId + ")";
    }
}
