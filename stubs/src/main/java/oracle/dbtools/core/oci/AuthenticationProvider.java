// Stand-in for the maker's OCI client library: whatever can hand out the cloud SDK authentication
// details a service client signs its requests with (an OCIProfile does).
package oracle.dbtools.core.oci;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;

public interface AuthenticationProvider {
    AbstractAuthenticationDetailsProvider getAuthenticationProvider();
}
