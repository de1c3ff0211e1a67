package com.welsanor.frsiplibrary.network;

import com.android.volley.VolleyError;

import unnamed.NetworkManager2;

public final class PrepareCallErrorHandler extends FrsipRequest.FrsipRequestErrorListener {
    public final PrepareCall.PrepareCallback callback;

    public PrepareCallErrorHandler(NetworkManager2 networkManager2, FrsipRequest.FrsipAction action, PrepareCall.PrepareCallback prepareCallback) {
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
