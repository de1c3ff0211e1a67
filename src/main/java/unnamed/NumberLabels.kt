package unnamed

import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging

/**
 * The labels shown for a contact's number types.
 */
object NumberLabels {

    /**
     * The label of a number type in the app's language: "IM" is the chat id, "SMS", "Mobile",
     * "Phone" and "Other" the contact's numbers; any other type is shown as it is.
     */
    @JvmStatic
    fun translate(type: String): String {
        val resId = when (type) {
            "IM" -> R.string.chat
            "SMS" -> R.string.contact_view_sms_number
            "Mobile" -> R.string.contact_view_mobile_number
            "Phone" -> R.string.contact_view_phone_number
            "Other" -> R.string.contact_view_other_number
            else -> return type
        }
        return Messaging.getInstance().application.getString(resId)
    }
}
