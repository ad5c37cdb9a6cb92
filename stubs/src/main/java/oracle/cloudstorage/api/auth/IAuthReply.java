// Stand-in for the maker's storage cloud client library: reply to an authentication request.
package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.IReply;

public interface IAuthReply extends IReply {
    String getToken();

    String getStorageUrl();
}
