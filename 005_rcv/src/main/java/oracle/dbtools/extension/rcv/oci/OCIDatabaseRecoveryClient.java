/*
 * Wraps the OCI Database Recovery service client. builder(profile) returns a Builder whose build()
 * calls the private constructor. The constructor lets the base class configure the SDK builder,
 * creates the SDK client from the base class's authentication provider, and overrides the endpoint
 * when one is set. Each list method asks for Active resources in one compartment, runs the call
 * through the base executeRequest, and returns the items of that single response.
 */
package oracle.dbtools.extension.rcv.oci;

import com.oracle.bmc.recovery.DatabaseRecoveryClient;
import com.oracle.bmc.recovery.model.LifecycleState;
import com.oracle.bmc.recovery.model.ProtectedDatabaseSummary;
import com.oracle.bmc.recovery.model.ProtectionPolicySummary;
import com.oracle.bmc.recovery.model.RecoveryServiceSubnetSummary;
import com.oracle.bmc.recovery.requests.ListProtectedDatabasesRequest;
import com.oracle.bmc.recovery.requests.ListProtectionPoliciesRequest;
import com.oracle.bmc.recovery.requests.ListRecoveryServiceSubnetsRequest;
import com.oracle.bmc.recovery.responses.ListProtectedDatabasesResponse;
import com.oracle.bmc.recovery.responses.ListProtectionPoliciesResponse;
import com.oracle.bmc.recovery.responses.ListRecoveryServiceSubnetsResponse;

import java.util.List;

import oracle.dbtools.core.oci.AuthenticationProvider;
import oracle.dbtools.core.oci.OCIClient;
import oracle.dbtools.core.oci.OCIProfile;

public class OCIDatabaseRecoveryClient extends OCIClient {
  // The OCI database recovery service client
  private final DatabaseRecoveryClient client;

  public static class Builder extends OCIClient.Builder<OCIDatabaseRecoveryClient.Builder, OCIDatabaseRecoveryClient> {
    /**
     * Protected so outside callers obtain a builder through the static builder method.
     */
    protected Builder(AuthenticationProvider authenticationProvider) {
      super(authenticationProvider);
    }

    @Override
    public OCIDatabaseRecoveryClient build() {
      return new OCIDatabaseRecoveryClient(this);
    }
  }

  /**
   * Static method to generate a builder for the client.  This builder will allow the user to
   * specify specific details about the client and how it is used.
   *
   * @param ociProfile the OCI authentication profile
   * @return builder builder for the client
   */
  public static OCIDatabaseRecoveryClient.Builder builder(OCIProfile ociProfile) {
    // The profile is passed where the Builder expects an AuthenticationProvider.
    return new OCIDatabaseRecoveryClient.Builder(ociProfile);
  }

  /**
   * Private constructor that takes the supplied builder and creates the
   * oci service client.
   *
   * @param builder the inputs of the builder
   */
  private OCIDatabaseRecoveryClient(OCIDatabaseRecoveryClient.Builder builder) {
    super(builder);
    final DatabaseRecoveryClient.Builder dBuilder = DatabaseRecoveryClient.builder();
    // Runs before build so the base class's client settings apply to the SDK client.
    this.configureClient(dBuilder);
    this.client = dBuilder.build(getAuthenticationProvider().getAuthenticationProvider());

    // When no endpoint is configured, the client keeps whatever endpoint the SDK builder chose.
    final String endpoint = this.getEndpoint();
    if (endpoint != null) {
      this.client.setEndpoint(endpoint);
    }
  }

  /**
   * Resources in any lifecycle state other than Active are excluded by the request filter.
   */
  public List<RecoveryServiceSubnetSummary> listRecoverySubnets(final String compartmentId) {
    ListRecoveryServiceSubnetsRequest request =
        ListRecoveryServiceSubnetsRequest.builder()
            .compartmentId(compartmentId)
            .lifecycleState(LifecycleState.Active)
            .build();
    ListRecoveryServiceSubnetsResponse response =
        executeRequest(
          () -> client.listRecoveryServiceSubnets(request)
        );
    return response.getRecoveryServiceSubnetCollection().getItems();
  }

  /**
   * Same pattern as the subnet listing, for protected databases that are Active in the
   * compartment.
   */
  public List<ProtectedDatabaseSummary> listProtectedDatabases(final String compartmentId) {
    ListProtectedDatabasesRequest request =
        ListProtectedDatabasesRequest.builder()
            .compartmentId(compartmentId)
            .lifecycleState(LifecycleState.Active)
            .build();
    ListProtectedDatabasesResponse response =
        executeRequest(
          () -> client.listProtectedDatabases(request)
        );
    return response.getProtectedDatabaseCollection().getItems();
  }

  /**
   * Same pattern again, for Active protection policies in the compartment.
   */
  public List<ProtectionPolicySummary> listProtectionPolicies(final String compartmentId) {
    ListProtectionPoliciesRequest request =
        ListProtectionPoliciesRequest.builder()
            .compartmentId(compartmentId)
            .lifecycleState(LifecycleState.Active)
            .build();
    ListProtectionPoliciesResponse response =
        executeRequest(
          () -> client.listProtectionPolicies(request)
        );
    return response.getProtectionPolicyCollection().getItems();
  }
}
