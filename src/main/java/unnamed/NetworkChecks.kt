@file:JvmName("NetworkChecks")

package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation

/*
 * State of the device's active network, as the diagnose screen reports it.
 */

private fun activeNetwork(context: Context): NetworkInfo? {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    return cm?.activeNetworkInfo
}

/** Whether a network is connected, so the servers can be reached at all. */
fun networkIsReachable(context: Context): Boolean = activeNetwork(context)?.isConnected == true

fun networkIsWifi(context: Context): Boolean = activeNetwork(context)?.type == ConnectivityManager.TYPE_WIFI

fun networkIsMobile(context: Context): Boolean = activeNetwork(context)?.type == ConnectivityManager.TYPE_MOBILE

/** Whether the active mobile network is of 3.5G (HSPA) or faster. */
fun mobileNetworkIsFast(context: Context): Boolean {
    val info = activeNetwork(context) ?: return false
    return info.type == ConnectivityManager.TYPE_MOBILE && CallUtils.isFastMobileSubtype(info.subtype)
}

/**
 * The id of the cell the device is registered to (GSM/WCDMA cell id, LTE cell identity or CDMA
 * base station id), or "" when it can't be read (no permission, no telephony, no registered cell).
 * Before Android 4.3 it comes from the GSM cell location.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
fun mobileNetworkGetCellIdCompat(context: Context): String? {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return ""
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val cell = tm.allCellInfo?.firstOrNull { it.isRegistered } ?: return ""
            when (cell) {
                is CellInfoGsm -> cell.cellIdentity.cid.toString()
                is CellInfoWcdma -> cell.cellIdentity.cid.toString()
                is CellInfoLte -> cell.cellIdentity.ci.toString()
                is CellInfoCdma -> cell.cellIdentity.basestationId.toString()
                else -> ""
            }
        } else {
            (tm.cellLocation as? GsmCellLocation)?.cid?.toString() ?: ""
        }
    } catch (e: SecurityException) {
        Logger2.warn("No permission to read the cell id")
        ""
    }
}
