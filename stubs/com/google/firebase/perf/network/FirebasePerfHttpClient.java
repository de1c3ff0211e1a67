// Stand-in for Firebase Performance's com.google.firebase.perf.network.FirebasePerfHttpClient
// (firebase-perf is not served by Maven Central): execute() runs the request on the given client; the
// timing report to Firebase Performance, which has no backend here, is left out.
package com.google.firebase.perf.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public final class FirebasePerfHttpClient {

    private FirebasePerfHttpClient() {
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        return client.execute(request);
    }
}
