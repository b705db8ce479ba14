package com.alrono.activations;

import com.google.api.client.googleapis.services.AbstractGoogleClient;

public class CloudEndpointUtils {

    /** System property holding the endpoint root URL, e.g. http://127.0.0.1:8080/ */
    public static final String ENDPOINT_URL = "endpoint.url";

    /**
     * Points the builder at the root URL given by the "endpoint.url" system property; without it
     * the builder keeps its default root URL.
     */
    public static <B extends AbstractGoogleClient.Builder> B updateBuilder(B builder) {
        String url = System.getProperty(ENDPOINT_URL);
        if (url != null) {
            builder.setRootUrl(url);
        }
        return builder;
    }
}
