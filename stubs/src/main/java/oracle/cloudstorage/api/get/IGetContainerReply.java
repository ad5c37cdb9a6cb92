// Stand-in for the maker's storage cloud client library: a container listing.
package oracle.cloudstorage.api.get;

import java.util.Set;

import oracle.cloudstorage.api.IReply;

public interface IGetContainerReply<T> extends IReply {
    Set<T> getObjectIds();
}
