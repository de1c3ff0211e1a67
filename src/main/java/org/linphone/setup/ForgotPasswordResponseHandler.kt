/*
 * Turns the JSON reply to the forgot-password request into updates on the view model's LiveData.
 * Loading is cleared first, so the spinner stops whatever the outcome. When "success" is true, it
 * sets the confirmation text, flags success and starts the resend countdown. Otherwise it passes
 * the "error" text to handleError, which chooses the field or toast to show.
 */
package org.linphone.setup

import com.welsanor.frsiplibrary.network.FrsipRequest
import welsanor.com.root.R
import org.json.JSONException
import org.json.JSONObject
import unnamed.Logger2

class ForgotPasswordResponseHandler(
    private val model: RootForgotPasswordViewModel,
    action: FrsipRequest.FrsipAction
) :
    FrsipRequest.FrsipResponseListener(action) {

    override fun onResponse(response: JSONObject) {
        super.onResponse(response)
        model.loading.value = false
        Logger2.logError("Response: $response")
        try {
            // getBoolean throws JSONException when "success" is missing or not boolean, so such
            // replies skip both branches.
            if (response.getBoolean("success")) {
                model.successMessage.value = "An email has been sent to ‘${model.email}’. Please check your inbox and click the link provided to reset your password."
                model.success.value = true
                model.restartTimer()
            } else {
                model.success.value = false
                val message = response.optString("error")
                Logger2.logError(message)
                model.handleError(message)

            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Only a log line is written here, so success and the error fields keep their earlier
            // values.
            Logger2.logError(model.application.getString(R.string.password_change_exception))
        }
    }

}
