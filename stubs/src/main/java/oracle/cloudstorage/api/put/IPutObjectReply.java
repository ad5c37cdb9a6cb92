// Stand-in for the maker's storage cloud client library: reply to an upload.
package oracle.cloudstorage.api.put;

import oracle.cloudstorage.api.IReply;

public interface IPutObjectReply extends IReply {
}
