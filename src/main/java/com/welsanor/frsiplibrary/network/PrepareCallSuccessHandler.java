/*
 * Turns a PrepareCall reply into a PrepareCallback result. A null reply, a reply without
 * "success", or a false "success" gives onError. Otherwise the non-empty "sip_tel_no" and the "u"
 * and "s" strings of an optional "account" object go to onSuccess, each null when absent. JSON
 * errors in a reply that reports success are rethrown unchecked rather than passed to the
 * callback.
 */
package com.welsanor.frsiplibrary.network;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrepareCallSuccessHandler extends FrsipRequest.FrsipResponseListener {
    public final PrepareCall.PrepareCallback callback;

    public PrepareCallSuccessHandler(FrsipRequest.FrsipAction action, PrepareCall.PrepareCallback prepareCallback) {
        super(action);
        this.callback = prepareCallback;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            super.onResponse(response);
            // For example, {"success":true} alone yields onSuccess(null, null, null), since both
            // optional parts are missing.
            if (response != null && response.has("success")) {
                if (!response.getBoolean("success")) {
                    PrepareCall.PrepareCallback prepareCallback = this.callback;
                    if (prepareCallback != null) {
                        prepareCallback.onError();
                        return;
                    }
                    return;
                }
                String accountU = null;
                // An empty "sip_tel_no" is treated like a missing one and becomes null.
                String sipTelNo = (response.has("sip_tel_no") && response.getString("sip_tel_no").length() != 0) ? response.getString("sip_tel_no") : null;
                String accountS;
                if (response.has("account")) {
                    JSONObject account = response.getJSONObject("account");
                    // When "account" exists, both "u" and "s" are required, and a missing one
                    // throws JSONException.
                    accountU = account.getString("u");
                    accountS = account.getString("s");
                } else {
                    accountS = null;
                }
                PrepareCall.PrepareCallback prepareCallback = this.callback;
                if (prepareCallback != null) {
                    prepareCallback.onSuccess(sipTelNo, accountU, accountS);
                    return;
                }
                return;
            }
            PrepareCall.PrepareCallback prepareCallback = this.callback;
            if (prepareCallback != null) {
                prepareCallback.onError();
            }
        } catch (JSONException e) {
            // sneakyThrow lets the checked JSONException escape onResponse, whose signature
            // declares none, without wrapping it.
            throw PrepareCallSuccessHandler.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
