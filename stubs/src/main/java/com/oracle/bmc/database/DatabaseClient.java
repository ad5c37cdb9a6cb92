// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.DatabaseClient.
package com.oracle.bmc.database;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.database.requests.GetDbSystemRequest;
import com.oracle.bmc.database.responses.GetDbSystemResponse;
import com.oracle.bmc.database.requests.ListDatabasesRequest;
import com.oracle.bmc.database.responses.ListDatabasesResponse;
import com.oracle.bmc.database.requests.ListDbHomesRequest;
import com.oracle.bmc.database.responses.ListDbHomesResponse;

public class DatabaseClient implements AutoCloseable {
    private String endpoint;

    public static Builder builder() {
        return new Builder();
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public GetDbSystemResponse getDbSystem(GetDbSystemRequest request) {
        throw new UnsupportedOperationException();
    }

    public ListDatabasesResponse listDatabases(ListDatabasesRequest request) {
        throw new UnsupportedOperationException();
    }

    public ListDbHomesResponse listDbHomes(ListDbHomesRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }

    public static class Builder {
        public DatabaseClient build(AbstractAuthenticationDetailsProvider provider) {
            return new DatabaseClient();
        }
    }
}
