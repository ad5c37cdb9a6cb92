/*
 * Looks up OCI database records through a DatabaseClient built from the given authentication.
 * getDatabaseSummary resolves a DB system OCID step by step: it fetches the DB system to learn its
 * compartment, lists the DB homes in that system, takes the first home, lists that home's
 * databases, and keeps the first one that is available and has a matching unique name. Exceptions
 * from the API calls are rethrown through Result.ociDatabaseApiException with a formatted message,
 * while missing data leads to an empty Optional.
 */
package oracle.dbtools.extension.rcv.oci;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.database.DatabaseClient;
import com.oracle.bmc.database.model.DatabaseSummary;
import com.oracle.bmc.database.model.DbHomeSummary;
import com.oracle.bmc.database.model.DbSystem;
import com.oracle.bmc.database.requests.GetDbSystemRequest;
import com.oracle.bmc.database.requests.ListDatabasesRequest;
import com.oracle.bmc.database.requests.ListDbHomesRequest;
import com.oracle.bmc.database.responses.GetDbSystemResponse;
import com.oracle.bmc.database.responses.ListDatabasesResponse;
import com.oracle.bmc.database.responses.ListDbHomesResponse;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.workflows.Result;

public class DatabaseClientManager {

  /**
   * Each manager holds its own client, built with the credentials it was given.
   */
  private DatabaseClient databaseClient;

  /**
   * The client is built once here from the resolved authentication provider and is shared by every
   * lookup on this manager.
   */
  public DatabaseClientManager (OCIAuthentication authentication) {
    AbstractAuthenticationDetailsProvider provider =
        OCIUtils.getAuthenticationDetailsProvider(authentication);
    databaseClient = DatabaseClient.builder().build(provider);
  }

  /**
   * Any exception from the service call is wrapped with a message naming the DB system id, so
   * callers see one exception type.
   */
  public DbSystem getDbSystem(String dbSystemId) {
    GetDbSystemRequest getDbSystemRequest = GetDbSystemRequest
        .builder()
        .dbSystemId(dbSystemId)
        .build();
    GetDbSystemResponse getDbSystemResponse;
    try {
      getDbSystemResponse = databaseClient.getDbSystem(
          getDbSystemRequest);
    } catch (Exception e) {
      throw Result.ociDatabaseApiException(
          RcvMessages.format("OCI_DATABASE_API_GET_DBSYSTEM",
              dbSystemId), e);
    }
    return getDbSystemResponse.getDbSystem();
  }

  /**
   * Only OCIDs whose resource type reads "dbsystem", in any case, are handled. Any other OCID
   * returns empty without an API call.
   */
  public Optional<DatabaseSummary> getDatabaseSummary(String dbSystemId, String dbUniqueName) {
    Optional<String> resourceType = OCIUtils.getResourceTypeFromOcid(dbSystemId);
    if(resourceType.isPresent() && resourceType.get().equalsIgnoreCase("dbsystem")) {
      DbSystem dbSystem = getDbSystem(dbSystemId);
      if (dbSystem == null) {
        return Optional.empty();
      }

      String compartmentId = dbSystem.getCompartmentId();
      ListDbHomesRequest listDbHomesRequest = ListDbHomesRequest
          .builder()
          .compartmentId(compartmentId)
          .dbSystemId(dbSystemId)
          .build();
      ListDbHomesResponse listDbHomesResponse;
      try {
        listDbHomesResponse = databaseClient.listDbHomes(listDbHomesRequest);
      } catch (Exception e) {
        throw Result.ociDatabaseApiException(
            RcvMessages.format("OCI_DATABASE_API_GET_HOMES",
                compartmentId, dbSystemId), e);
      }

      List<DbHomeSummary> dbHomeSummaryList = listDbHomesResponse.getItems();
      // A DB system with no homes yields empty rather than an index error on get(0).
      if (dbHomeSummaryList.isEmpty()) {
        return Optional.empty();
      }
      // only the first home is used
      DbHomeSummary dbHomeSummary = dbHomeSummaryList.get(0);

      if (dbHomeSummary == null) {
        return Optional.empty();
      }

      String dbHomeId = dbHomeSummary.getId();
      ListDatabasesRequest listDatabasesRequest = ListDatabasesRequest
          .builder()
          .systemId(dbSystemId)
          .compartmentId(compartmentId)
          .dbHomeId(dbHomeId)
          .build();
      ListDatabasesResponse response;
      try {
        response = databaseClient.listDatabases(listDatabasesRequest);
      } catch (Exception e) {
        throw Result.ociDatabaseApiException(
            RcvMessages.format("OCI_DATABASE_API_GET_DBSYSTEM",
                compartmentId, dbSystemId, dbHomeId), e);
      }
      List<DatabaseSummary> databases = response.getItems();

      // keep available databases whose dbUniqueName matches
      databases = databases.stream()
          .filter(db -> db.getDbUniqueName() != null &&
              db.getDbUniqueName().equalsIgnoreCase(dbUniqueName)
                  && db.getLifecycleState().equals(DatabaseSummary.LifecycleState.Available))
          .collect(Collectors.toList());

      // If several databases match, the first in response order wins.
      if (!databases.isEmpty()) {
        return Optional.of(databases.get(0));
      }
    }
    return Optional.empty();
  }
}
