// Stand-in for the maker's cloud SDK type com.oracle.bmc.responses.AsyncHandler.
package com.oracle.bmc.responses;

/** Called back with the response of an asynchronous request, or its error. */
public interface AsyncHandler<REQUEST, RESPONSE> {
    void onSuccess(REQUEST request, RESPONSE response);

    void onError(REQUEST request, Throwable error);
}
