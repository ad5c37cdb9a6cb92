// Stand-in for the maker's cloud SDK type com.oracle.bmc.auth.BasicAuthenticationDetailsProvider.
package com.oracle.bmc.auth;

/** Authentication details that name a signing key. */
public interface BasicAuthenticationDetailsProvider extends AbstractAuthenticationDetailsProvider {
    /** The id of the key requests are signed with. */
    String getKeyId();
}
