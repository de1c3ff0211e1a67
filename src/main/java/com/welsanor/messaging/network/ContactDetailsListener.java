package com.welsanor.messaging.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ContactDetails;

/**
 * Contact details listener
 *
 */
public final class ContactDetailsListener extends MessagingRequest.MessagingResponseListener {

	public final ContactLookup.ContactCallback callback;
	public final String domain;

	/**
	 * Constructor for ContactDetailsListener
	 * @param action the action being carried out
	 * @param callback the callback
	 * @param domain the domain
	 */
	public ContactDetailsListener(MessagingRequest.MessagingAction action, ContactLookup.ContactCallback callback, String domain) {
		super(action);
		this.callback = callback;
		this.domain = domain;
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			super.onResponse(response);

			JSONArray list = new JSONArray();
			if(response.has("list"))
				list = response.getJSONArray("list");

			// Only interested in last result
			if(list == null || list.length() == 0) {
				ContactLookup.ContactCallback callback = this.callback;
				if (callback != null)
					callback.onError("No contact details.");
			}
			else {
				JSONObject contactJson = list.getJSONObject(list.length() - 1);
				String contactDuid = contactJson.getString("username");
				String contactName = contactJson.getString("name");

				ContactDetails contact = new ContactDetails(contactDuid, domain, contactName);

				ContactLookup.ContactCallback callback = this.callback;
				if(callback != null)
					callback.onSuccess(contact);
			}
		} catch (JSONException e) {
			// The listener declares no checked exceptions, so the parse error is reported to the callback
			ContactLookup.ContactCallback callback = this.callback;
			if (callback != null)
				callback.onError("Unable to parse contact details.");
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
