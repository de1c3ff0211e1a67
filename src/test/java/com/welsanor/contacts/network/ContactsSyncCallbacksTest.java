/*
 * Runs the phonebook request under Robolectric against a fake REST server in two cases: a 200
 * reply, whose JSON array reaches the listener's onSuccess, and a 401 reply, which reaches
 * onFailure, empties the stored token and sends a local sign-out broadcast. Each test installs the
 * server, sets a token on the NetworkManager singleton, calls requestContacts with an anonymous
 * listener that writes into an AtomicReference, and then pumps the looper with idleUntil until
 * that reference is filled. Both tests also check that the pending flag for the phonebook get is
 * cleared once the reply has been handled.
 */
package com.welsanor.contacts.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import testsupport.SignedInProfile;
import testsupport.FakeRestServer;
import unnamed.NetworkManager;

/** Phonebook sync: the whole phonebook is asked for with the app token and handed over; a 401 signs out. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncCallbacksTest {

    /**
     * A signed-in application, built fresh by setUp before each test; every call below takes it as
     * its context.
     */
    private Application app;

    @Before
    public void setUp() {
        app = SignedInProfile.alice();
    }

    @Test
    public void handsThePhonebookEntriesToTheListener() {
        // The canned body is a one-element array, so index 0 in the assertion below is its only
        // entry.
        FakeRestServer server = FakeRestServer.install(app, 200, "[{\"id\":\"7\",\"FirstName\":\"Ann\"}]");
        // The token is set before the request so that the test can read it back from the recorded
        // request headers.
        NetworkManager.getInstance(app).setToken("tok-1");
        // The AtomicReference lets the anonymous listener hand the array out of the callback;
        // while it holds null, no success has arrived.
        AtomicReference<JSONArray> got = new AtomicReference<>();

        ContactsSyncCallbacks.requestContacts(app, new ContactsSyncCallbacks.ContactsSyncListener() {
            @Override
            public void onSuccess(JSONArray contacts) {
                got.set(contacts);
            }

            @Override
            public void onFailure(String nodata) {
            }
        });
        // This is checked right after the call and before any idling, so it shows that the flag is
        // set when the request is made, not when the reply comes.
        assertTrue(ContactsRequest.isActionPending(ContactsRequest.ContactsAction.PhonebookGet));
        // The reply is delivered through the looper, so an assertion made without this wait would
        // see null.
        FakeRestServer.idleUntil(() -> got.get() != null);

        assertEquals("Ann", got.get().optJSONObject(0).optString("FirstName"));
        // Only the prefix and suffix are checked, so the path segment between them is left free.
        assertTrue(server.urls.get(0), server.urls.get(0).startsWith("https://pbx.test/RESTful/index.php/get/"));
        assertTrue(server.urls.get(0), server.urls.get(0).endsWith("/phonebook?allfields=1"));
        // The header must equal the token set above, which shows that the request takes its token
        // from NetworkManager.
        assertEquals("tok-1", server.headers.get(0).get("X-frSIP-App-Token"));
        assertFalse(ContactsRequest.isActionPending(ContactsRequest.ContactsAction.PhonebookGet));
    }

    @Test
    public void anExpiredTokenIsClearedAndTheAppSignsOut() {
        // The body is an empty object; the 401 status alone drives the sign-out path.
        FakeRestServer.install(app, 401, "{}");
        NetworkManager.getInstance(app).setToken("stale");
        AtomicReference<String> failure = new AtomicReference<>();
        AtomicReference<Intent> signOut = new AtomicReference<>();
        // The receiver is registered before the request so that the broadcast sent while the 401
        // is handled is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                signOut.set(intent);
            }
        }, new IntentFilter("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));

        ContactsSyncCallbacks.requestContacts(app, new ContactsSyncCallbacks.ContactsSyncListener() {
            @Override
            public void onSuccess(JSONArray contacts) {
            }

            @Override
            public void onFailure(String nodata) {
                failure.set(nodata);
            }
        });
        // Waits for both effects, so neither assertion below runs before its callback has fired.
        FakeRestServer.idleUntil(() -> failure.get() != null && signOut.get() != null);

        // The stale token is replaced by an empty string, not by null.
        assertEquals("", NetworkManager.getInstance(app).getToken());
        assertFalse(ContactsRequest.isActionPending(ContactsRequest.ContactsAction.PhonebookGet));
        assertTrue(signOut.get() != null);
    }
}
