/*
 * Error listener for PrepareCall that runs the base FrsipRequestErrorListener handling and then
 * reports a bare onError to the callback, if one was given.
 */
package com.welsanor.frsiplibrary.network;

import com.android.volley.VolleyError;

import unnamed.NetworkManager;

public final class PrepareCallErrorHandler extends FrsipRequest.FrsipRequestErrorListener {
    public final PrepareCall.PrepareCallback callback;

    public PrepareCallErrorHandler(NetworkManager networkManager2, FrsipRequest.FrsipAction action, PrepareCall.PrepareCallback prepareCallback) {
        // No TokenExpiredListener is passed for this action, unlike most other requests in this
        // package.
        super(networkManager2, action, (FrsipRequest.FrsipRequestErrorListener.TokenExpiredListener) null);
        this.callback = prepareCallback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        PrepareCall.PrepareCallback prepareCallback = this.callback;
        if (prepareCallback != null) {
            prepareCallback.onError();
        }
    }
}
