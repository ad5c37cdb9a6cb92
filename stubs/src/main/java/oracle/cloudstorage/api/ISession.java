// Stand-in for the maker's storage cloud client library: a session with a Swift-style storage
// service (token authentication, containers and objects).
package oracle.cloudstorage.api;

import java.io.InputStream;

import oracle.cloudstorage.api.auth.IAuthReply;
import oracle.cloudstorage.api.auth.ReAuthOnResponseStatus;
import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.put.IPutObjectReply;
import oracle.cloudstorage.api.retry.RetryException;

public interface ISession {
    AuthRequest auth();

    PutRequest put();

    Request get();

    Request head();

    void close();

    interface AuthRequest {
        AuthRequest keepAlive(ReAuthOnResponseStatus reAuth);

        AuthRequest url(String url);

        AuthRequest user(String serviceName, String identityDomain, String userName);

        AuthRequest password(String password);

        IAuthReply send() throws RetryException, InterruptedException;
    }

    interface Request {
        Request container(String container);

        Request object(String object);

        IReply send() throws RetryException, InterruptedException;
    }

    interface PutRequest {
        PutRequest container(String container);

        PutRequest object(String object);

        PutRequest header(Header.Value header);

        PutRequest encrypt(boolean encrypt);

        PutRequest data(InputStream data);

        IPutObjectReply send() throws RetryException, InterruptedException;
    }
}
