/*
 * Handles the reply to a speed-dial deletion request like the creation callback: clear loading,
 * turn an error into errorMessage, or reload the lists and set the deleted message.
 */
package com.welsanor.call.parking

import com.welsanor.call.R
import org.json.JSONObject
import unnamed.Logger2

class SpeedDialDeleteCallback(private val model: SpeedDialViewModel) : SpeedDialRepository.JsonCallback {
    override fun onError(errorMsg: String?) {
        model.loading.value = false
        Logger2.debug("Error : " + errorMsg)
        errorMsg?.let {
            try {
                val errorsObj = JSONObject(it)
                .optJSONObject("errors")
            val data =
                errorsObj?.optString("data", "")
            // Without an errors object this shows an empty message; a null errorMsg leaves
            // errorMessage unchanged.
            model.errorMessage.value =  data?.substringBefore(":") ?: ""
            Logger2.debug("Error : " + errorMsg)

        }
            catch(e:Exception){
                model.errorMessage.value =  it.substringBefore(":")
            }
        }
    }

    override fun onSuccess(data: JSONObject) {
        model.loading.value = false
        Logger2.debug("Success : Created SpeedDial")
        model.refreshSpeedDials()
        model.successMessage.value = (model.application.getString(R.string.speed_dial_deleted))
    }
}
