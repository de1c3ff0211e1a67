/*
 * Handles the reply to a speed-dial creation request: both paths clear the model's loading flag,
 * errors set a short errorMessage, and success sets the added message and reloads the lists.
 */
package com.welsanor.call.parking

import com.welsanor.call.R
import org.json.JSONObject
import unnamed.Logger2

class SpeedDialCreateCallback(private val model: SpeedDialViewModel) : SpeedDialRepository.JsonCallback {
    override fun onError(errorMsg: String?) {
        model.loading.value = false
        errorMsg?.let {
            try {
                val errorsObj = JSONObject(it)
                .optJSONObject("errors")
            val data =
                errorsObj?.optString("data", "")
            model.errorMessage.value =  data?.substringBefore(":") ?: ""

        }
            catch(e:Exception){
                // Non-JSON error text falls back to its own part before the first colon, e.g.
                // "Invalid: 12ab" gives "Invalid".
                model.errorMessage.value =  it.substringBefore(":")
            }
            Logger2.debug("Error : " + errorMsg)
        }
    }

    override fun onSuccess(data: JSONObject) {
        model.loading.value = false
        Logger2.debug("Success : Created SpeedDial")
        model.successMessage.value = (model.application.getString(R.string.new_speed_dial_added))
        model.refreshSpeedDials()
    }
}
