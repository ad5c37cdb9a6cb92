// Stand-in for the maker's cloud SDK type com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider.
package com.oracle.bmc.auth;

/** Whatever can authenticate requests to the cloud services. */
public interface AbstractAuthenticationDetailsProvider {
}
