/*
 * Error listener for the promote-to-admin request. It only defers to the base
 * MessagingErrorListener built with the action and application.
 */
package com.welsanor.messaging.v2.group.info

import android.app.Application
import com.android.volley.VolleyError
import com.welsanor.messaging.network.MessagingRequest

internal class MakeAdminErrorListener(action: MessagingRequest.MessagingAction?, application: Application?) : MessagingRequest.MessagingErrorListener(application, action) {
    override fun onErrorResponse(error: VolleyError) {
        super.onErrorResponse(error)
    }
}
