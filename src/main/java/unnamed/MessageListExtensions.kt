package unnamed

import android.content.Context
import android.util.TypedValue
import android.widget.TextView

/**
 * The phone number of an SMS participant id ("sms_" prefix dropped), formatted for the device's
 * country; other ids are returned unchanged.
 */
fun String.formatPhoneNumber(): String =
    if (startsWith("sms_", true)) AppUtils.formatNumber(substring(4)) else this

/** Larger text for tablets: the text size is scaled up by half. */
fun TextView.adjustForTablet(context: Context) {
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.5f)
}
