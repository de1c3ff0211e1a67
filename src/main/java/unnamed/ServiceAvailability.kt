package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * Availability of the primary host per CAS service type, kept in shared preferences so that the
 * state saved when CasServicesManager stops monitoring seeds the next start. Everything reads as
 * available until something else has been saved.
 */
class ServiceAvailability(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("service_availability", Context.MODE_PRIVATE)

    var isAvailable: Boolean
        get() = preferences.getBoolean("available", true)
        set(value) = preferences.edit().putBoolean("available", value).apply()

    var isHttpsAvailable: Boolean
        get() = preferences.getBoolean("https_available", true)
        set(value) = preferences.edit().putBoolean("https_available", value).apply()

    var isCallAvailable: Boolean
        get() = preferences.getBoolean("call_available", true)
        set(value) = preferences.edit().putBoolean("call_available", value).apply()

    var isEdAvailable: Boolean
        get() = preferences.getBoolean("ed_available", true)
        set(value) = preferences.edit().putBoolean("ed_available", value).apply()

    var isPttAvailable: Boolean
        get() = preferences.getBoolean("ptt_available", true)
        set(value) = preferences.edit().putBoolean("ptt_available", value).apply()

    var isImAvailable: Boolean
        get() = preferences.getBoolean("im_available", true)
        set(value) = preferences.edit().putBoolean("im_available", value).apply()
}
