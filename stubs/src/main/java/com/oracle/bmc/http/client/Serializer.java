// Stand-in for the maker's cloud SDK type com.oracle.bmc.http.client.Serializer: JSON through Jackson.
package com.oracle.bmc.http.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public interface Serializer {
    static Serializer getDefault() {
        // A new plain ObjectMapper on each call, so unknown JSON properties fail the read, unlike
        // the SDK's configured serializer.
        ObjectMapper mapper = new ObjectMapper();
        return new Serializer() {
            @Override
            public <T> T readValue(String json, Class<T> type) throws IOException {
                return mapper.readValue(json, type);
            }

            @Override
            public String writeValueAsString(Object value) throws IOException {
                return mapper.writeValueAsString(value);
            }
        };
    }

    <T> T readValue(String json, Class<T> type) throws IOException;

    String writeValueAsString(Object value) throws IOException;
}
