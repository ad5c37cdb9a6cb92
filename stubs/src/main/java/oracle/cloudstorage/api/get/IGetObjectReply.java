// Stand-in for the maker's storage cloud client library: an object's content.
package oracle.cloudstorage.api.get;

import java.io.InputStream;

import oracle.cloudstorage.api.IReply;

public interface IGetObjectReply extends IReply {
    InputStream getData();
}
