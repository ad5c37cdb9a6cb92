// Stand-in for the maker's cloud SDK type com.oracle.bmc.database.DatabaseClient: DB systems, DB
// homes and databases are read from dbSystems/, dbHomes/ and databases/<ocid>.json in the folder
// ServiceFolder names.
package com.oracle.bmc.database;

import java.util.ArrayList;
import java.util.List;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.database.model.DatabaseSummary;
import com.oracle.bmc.database.model.DbHomeSummary;
import com.oracle.bmc.database.model.DbSystem;
import com.oracle.bmc.database.requests.GetDbSystemRequest;
import com.oracle.bmc.database.requests.ListDatabasesRequest;
import com.oracle.bmc.database.requests.ListDbHomesRequest;
import com.oracle.bmc.database.responses.GetDbSystemResponse;
import com.oracle.bmc.database.responses.ListDatabasesResponse;
import com.oracle.bmc.database.responses.ListDbHomesResponse;
import com.oracle.bmc.internal.ServiceFolder;

public class DatabaseClient implements AutoCloseable {
    private String endpoint;

    private DatabaseClient() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public GetDbSystemResponse getDbSystem(GetDbSystemRequest request) {
        DbSystem dbSystem = ServiceFolder.get().require("dbSystems", request.getDbSystemId(), DbSystem.class, "DB system");
        return GetDbSystemResponse.builder().dbSystem(dbSystem).build();
    }

    public ListDbHomesResponse listDbHomes(ListDbHomesRequest request) {
        List<DbHomeSummary> items = new ArrayList<>();
        for (DbHomeSummary home : ServiceFolder.get().list("dbHomes", DbHomeSummary.class)) {
            // A null compartment id matches every home in this stub, unlike the SDK client, which
            // requires one; every match comes back in one list, with no paging.
            if ((request.getCompartmentId() == null || request.getCompartmentId().equals(home.getCompartmentId()))
                    && (request.getDbSystemId() == null || request.getDbSystemId().equals(home.getDbSystemId()))) {
                items.add(home);
            }
        }
        return ListDbHomesResponse.builder().items(items).build();
    }

    public ListDatabasesResponse listDatabases(ListDatabasesRequest request) {
        List<DatabaseSummary> items = new ArrayList<>();
        for (DatabaseSummary database : ServiceFolder.get().list("databases", DatabaseSummary.class)) {
            // As in listDbHomes, a null compartment id matches all here, unlike the SDK, which
            // requires one.
            if ((request.getCompartmentId() == null || request.getCompartmentId().equals(database.getCompartmentId()))
                    && (request.getDbHomeId() == null || request.getDbHomeId().equals(database.getDbHomeId()))) {
                items.add(database);
            }
        }
        return ListDatabasesResponse.builder().items(items).build();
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
