// Stand-in for the maker's cloud SDK client com.oracle.bmc.generativeaiinference.GenerativeAiInferenceAsyncClient:
// the requests of GenerativeAiInferenceClient run on a background thread.
package com.oracle.bmc.generativeaiinference;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.common.RegionalClientBuilder;
import com.oracle.bmc.generativeaiinference.requests.ChatRequest;
import com.oracle.bmc.generativeaiinference.responses.ChatResponse;
import com.oracle.bmc.responses.AsyncHandler;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class GenerativeAiInferenceAsyncClient implements AutoCloseable {
    private final GenerativeAiInferenceClient client;

    private GenerativeAiInferenceAsyncClient(GenerativeAiInferenceClient client) {
        this.client = client;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Future<ChatResponse> chat(ChatRequest request, AsyncHandler<ChatRequest, ChatResponse> handler) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                ChatResponse response = client.chat(request);
                if (handler != null) {
                    handler.onSuccess(request, response);
                }
                return response;
            } catch (RuntimeException e) {
                if (handler != null) {
                    handler.onError(request, e);
                }
                throw e;
            }
        });
    }

    @Override
    public void close() {
        client.close();
    }

    public static class Builder extends RegionalClientBuilder<Builder, GenerativeAiInferenceAsyncClient> {
        public GenerativeAiInferenceAsyncClient build(AbstractAuthenticationDetailsProvider authProvider) {
            return new GenerativeAiInferenceAsyncClient(GenerativeAiInferenceClient.builder().build(authProvider));
        }
    }
}
