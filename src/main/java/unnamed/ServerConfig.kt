/*
 * Holds the server host lists and IP aliases the app connects with. Fixed primary and backup lists
 * sit beside numbered hosts built by buildServerHost. The numbered hosts are split by parity into
 * odd and even lists, filled lazily by loadServers. The alternate build switches both the host
 * pattern and the count, building 2 hosts instead of 20. resolveHostAlias maps a known IP to its
 * hostname.
 */
package unnamed

import java.util.ArrayList
import java.util.HashMap

object ServerConfig {

    /**
     * Declared before primaryHost, so the count is set by the time object init triggers
     * loadServers.
     */
    private val serverCount = if (DeviceFeatures.isAlternateBuild()) 2 else 20

    val servers = arrayListOf(*arrayOf(
            "uc.carrier.example",
            "cc.carrier.example",
            "uc02.carrier.example",
            "uc07.carrier.example",
            "uc09.carrier.example",
            "uc11.carrier.example",
            "uc13.carrier.example",
            "uc15.carrier.example",
            "uc17.carrier.example",
            "uc19.carrier.example"
    ))

    val backupServers = arrayListOf(*arrayOf(
            "uc03.carrier.example",
            "uc06.carrier.example",
            "uc04.carrier.example",
            "uc08.carrier.example",
            "uc10.carrier.example",
            "uc12.carrier.example",
            "uc14.carrier.example",
            "uc16.carrier.example",
            "uc18.carrier.example",
            "uc20.carrier.example"
    ))

    fun buildServerHost(i: Int): String =
            if (DeviceFeatures.isAlternateBuild()) "ucb" + i + ".tenant-b.example" else "uc" + i + ".tenant-a.example"

    /**
     * Hosts built from odd numbers (1, 3, 5, ...).
     */
    private var _ucServersOdd: ArrayList<String>? = null
    /**
     * Either getter fills both lists through loadServers on first access.
     */
    val ucServersOdd: ArrayList<String>
        get() {
            if (_ucServersOdd == null) {
                loadServers()
            }

            return _ucServersOdd!!
        }

    /**
     * Hosts built from even numbers (2, 4, 6, ...).
     */
    private var _ucServersEven: ArrayList<String>? = null
    val ucServersEven: ArrayList<String>
        get() {
            if (_ucServersEven == null) {
                loadServers()
            }

            return _ucServersEven!!
        }

    /**
     * Evaluated during object initialisation, so loadServers runs as soon as ServerConfig is first
     * touched. With serverCount 2, the odd list holds host 1 and the even list holds host 2.
     */
    val primaryHost = ucServersOdd.first()
    val secondaryHost = ucServersEven.first()

    val firstServerHost = servers.first()
    val firstBackupHost = backupServers.first()

    val hostAliases = HashMap<String, String>()
    /**
     * Runs in declaration order, after the host properties above are set.
     */
    init {
        hostAliases["203.0.113.140"] = "us.vendor.example"
        hostAliases["203.0.113.10"] = "cloud.vendor.example"
        hostAliases["203.0.113.136"] = "abalone.vendor.example"
    }

    val campusHosts = arrayListOf(*arrayOf(
            "pbx.campus.example"
    ))

    val campusHosts2 = arrayListOf(*arrayOf(
            "pbx2.campus.example"
    ))

    /**
     * For i in 1..serverCount, odd i goes to the odd list and even i to the even list; 20 gives
     * ten hosts each (1, 3, …, 19 and 2, 4, …, 20).
     */
    private fun loadServers() {
        _ucServersOdd = ArrayList()
        _ucServersEven = ArrayList()

        for (i in 1..serverCount) {
            val server = buildServerHost(i)

            if (i % 2 == 1) {
                _ucServersOdd!!.add(server)
            } else {
                _ucServersEven!!.add(server)
            }
        }
    }

    /**
     * Unknown IPs are returned unchanged, so callers always get a usable host string.
     */
    fun resolveHostAlias(serverIP: String): String {
        return hostAliases[serverIP] ?: serverIP
    }
}
