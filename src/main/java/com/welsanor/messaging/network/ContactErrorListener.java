package com.welsanor.messaging.network;

import android.content.Context;

import com.android.volley.VolleyError;

import unnamed.Logger2;
import unnamed.NetworkManager;

public final class ContactErrorListener extends MessagingRequest.MessagingErrorListener {

	public final String domain;

	/**
	 * Constructor for ContactErrorListener
	 * @param context the context
	 * @param fsRequestQueue the request queue
	 * @param action the action being carried out
	 * @param domain the domain, for debugging
	 */
	public ContactErrorListener(Context context,
								NetworkManager fsRequestQueue,
								MessagingRequest.MessagingAction action,
								String domain) {
		super(context, fsRequestQueue, action);
		this.domain = domain;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		super.onErrorResponse(error);

		Logger2.error("Error on domain: " + domain + ", message: " + error.getLocalizedMessage());
	}
}
