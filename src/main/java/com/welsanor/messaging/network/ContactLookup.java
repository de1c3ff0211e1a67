package com.welsanor.messaging.network;

import android.content.Context;

import com.welsanor.messaging.common.Messaging;

import java.util.HashMap;
import java.util.Map;

import unnamed.ContactDetails;
import unnamed.NetworkManager;

/**
 * Looks up contact details on a different server
 *
 */
public final class ContactLookup {

	public static final ContactLookupFactory companion = new ContactLookupFactory();

	public interface ContactCallback {
		/**
		 * Callback upon successful contact fetch
		 * @param contact the fetched contact details
		 */
		void onSuccess(ContactDetails contact);

		/**
		 * Callback upon unsuccessful contact fetch
		 * @param error the error message
		 */
		void onError(String error);
	}

	/**
	 * Fetches contact details from a different server
	 */
	public static final class ContactLookupFactory {
		public void fetchContactDetails(Context context, String user, String domain, ContactCallback callback) {
			NetworkManager fsRequestQueue = Messaging.getInstance().getRequestQueue();
			MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.GetContactDetailsFromDifferentServer;

			Map<String, String> pathParams = new HashMap<>();
			String xmppUserName = Messaging.getInstance().getUsername(context);
			pathParams.put("username", xmppUserName);

			Map<String, String> queryParams = new HashMap<>();
			queryParams.put("query", user);
			queryParams.put("domain", domain);
			queryParams.put("start", "0");
			queryParams.put("limit", "999999");

			MessagingRequest request = new MessagingRequest(
					fsRequestQueue,
					action,
					queryParams,
					pathParams,
					new ContactDetailsListener(action, callback, domain),
					new ContactErrorListener(context, fsRequestQueue, action, domain));

			fsRequestQueue.addToRequestQueue(request);
		}

		public ContactLookupFactory() {}
	}
}
