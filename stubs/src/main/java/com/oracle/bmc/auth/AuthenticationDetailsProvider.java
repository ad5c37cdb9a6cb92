// Stand-in for the maker's cloud SDK type com.oracle.bmc.auth.AuthenticationDetailsProvider.
package com.oracle.bmc.auth;

/** Authentication details of a user of a tenancy. */
public interface AuthenticationDetailsProvider extends BasicAuthenticationDetailsProvider {
    String getTenantId();

    String getUserId();

    String getFingerprint();
}
