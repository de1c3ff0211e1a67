/*
 * Serves canned Volley answers to the app's code under test. install builds a NetworkManager,
 * swaps its queue for one whose only network is this server, and makes that manager the static
 * instance and Messaging's queue. Each request then runs performRequest on Volley's network
 * thread, which records it and answers with the current status and body. Replies are posted to the
 * main looper, so a test must pump it with idleUntil before any callback runs.
 */
package testsupport;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NoCache;
import com.welsanor.messaging.common.Messaging;

import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.NetworkManager;

/**
 * Stands in for the REST server in tests: the app's Volley queue (NetworkManager, also the one
 * Messaging uses) answers every request with the given status and body, records what was asked,
 * and delivers the answers on the main looper as the real queue does. Nothing leaves the machine.
 */
public final class FakeRestServer implements Network {

    /**
     * Synchronized because performRequest appends on the network thread while the test reads on
     * its own thread.
     */
    public final List<String> urls = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> headers = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so a status or body set by answer on the test thread is seen by the network thread.
     */
    private volatile int status;
    private volatile String body;

    private FakeRestServer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public static FakeRestServer install(Context context, int status, String body) {
        FakeRestServer server = new FakeRestServer(status, body);
        NetworkManager manager = new NetworkManager(context);
        manager.requestQueue.stop();
        // NoCache sends every request to performRequest, a pool of one performs them one at a
        // time, and the main-looper delivery holds replies until that looper is idled.
        RequestQueue queue = new RequestQueue(new NoCache(), server, 1,
                new ExecutorDelivery(new Handler(Looper.getMainLooper())));
        queue.start();
        manager.requestQueue = queue;
        NetworkManager.instance = manager;
        Messaging.getInstance().setRequestQueue(manager);
        return server;
    }

    /**
     * Affects only requests performed afterwards. The body must not be null, since performRequest
     * encodes it.
     */
    public void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        urls.add(request.getUrl());
        headers.add(request.getHeaders());
        NetworkResponse response = new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8),
                false, 0, Collections.emptyList());
        // Checked before the general case because 401 and 403 also pass the status >= 300 test.
        // For example, answer(404, "x") gives a ServerError whose response carries 404.
        if (status == 401 || status == 403) {
            throw new AuthFailureError(response);
        }
        if (status >= 300) {
            throw new ServerError(response);
        }
        return response;
    }

    /** Runs the main looper until done() holds (5 s at most). */
    public static void idleUntil(BooleanSupplier done) {
        // On timeout it returns quietly, so the caller must assert the condition itself.
        long end = System.currentTimeMillis() + 5_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
