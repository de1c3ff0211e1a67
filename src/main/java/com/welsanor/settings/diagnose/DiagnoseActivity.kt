/*
 * Runs a self-check of network reachability, messaging and SIP calling, shows each step on screen,
 * and uploads the result as a report. Tapping the button starts LogCompressTask, which zips the
 * files under filesDir/logs and asks whether to attach them. startDiagnose then runs every stage
 * on a "DiagnoseThread" and writes each line twice: as HTML into diagnoseHtml for the upload, and
 * as plain text into the TextView. The thread waits on volatile flags that the registration,
 * account and call callbacks set. sendReport posts the HTML and the optional zip on a further
 * thread, stores the report in preferences if the post throws, and finishes the activity.
 */
package com.welsanor.settings.diagnose

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.Html
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.welsanor.call.CoreListeners
import com.welsanor.call.LinphoneManager
import com.welsanor.frsiplibrary.network.PrepareCall
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.util.XmppConnectionUtils
import com.google.firebase.perf.network.FirebasePerfHttpClient
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import welsanor.com.root.R

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.apache.http.client.methods.HttpPost
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.json.JSONObject
import org.linphone.RootApplication
import org.linphone.core.Call
import org.linphone.core.CoreException
import org.linphone.core.ProxyConfig
import org.linphone.core.RegistrationState

import unnamed.AppUtils
import unnamed.FileUtils
import unnamed.CallUtils
import org.apache.http.entity.mime.FormBodyPart
import org.apache.http.entity.mime.content.StringBody
import org.apache.http.entity.mime.content.FileBody
import org.apache.http.util.EntityUtils
import org.jxmpp.jid.parts.Resourcepart
import unnamed.Logger2
import unnamed.NetworkManager
import unnamed.ProgressEntity
import com.welsanor.call.CallManager
import unnamed.mobileNetworkGetCellIdCompat
import unnamed.mobileNetworkIsFast
import unnamed.networkIsMobile
import unnamed.networkIsReachable
import unnamed.networkIsWifi

/**
 * allows users to send diagnose information which includes call and messaging connection along with
 * the logs.
 */
class DiagnoseActivity : AppCompatActivity(), CoreListeners.RegistrationListener, CoreListeners.CallStateListener {

    /**
     * Zip built by LogCompressTask; startDiagnose(false) sets it to null so that no attachment
     * part is sent, and sendReport deletes the file after an upload.
     */
    private var logFile: File? = null
    private lateinit var webView: WebView
    private lateinit var diagnoseTextView: TextView
    private lateinit var diagnoseButton: Button
    private var xmppConnection: XMPPTCPConnection? = null
    private var call: Call? = null
    /**
     * Full report as HTML with <br> line breaks, grown by appending during a run; sendReport
     * uploads it and onResume loads it into the WebView.
     */
    private var diagnoseHtml: String = ""
    /**
     * Plain-text snapshot of the TextView taken by onDiagnoseFinished and carried through
     * onSaveInstanceState and onRestoreInstanceState.
     */
    private var diagnoseText: String = ""
    private val diagnosePrefKey = "Diagnose"
    private val activityClassName = "com.welsanor.hkbu.DiagnoseActivity"

    // The worker thread waits on these four while the engine's and the server's callbacks set them.
    @Volatile private var registrationStatus = 0
    /**
     * Like registrationStatus, accountStatus is 0 while pending, 1 on success and -1 on failure;
     * onDiagnoseFinished sets both back to 0 so the next run waits for fresh outcomes.
     */
    @Volatile private var accountStatus = 0
    @Volatile private var callReleased = false
    @Volatile private var audioStatsEnabled = false

    /**
     * Cleared by onBackPressed; the worker thread checks it between stages and sendReport checks
     * it first, so after back the run stops at its next check and no report is sent.
     */
    private var active = true

    /**
     * The first outcome wins: once registrationStatus is nonzero, later events are ignored until
     * onDiagnoseFinished resets it. Only Ok and Failed end the wait in startDiagnose. For example,
     * Progress then Ok sets 1, and a Failed that arrives afterwards is dropped.
     */
    override fun onRegistrationChanged(config: ProxyConfig?, state: RegistrationState?) {
        if (registrationStatus != 0) {
            return
        }
        when (state) {
            RegistrationState.Ok -> registrationStatus = 1
            RegistrationState.Failed -> registrationStatus = -1
            else -> {}
        }
    }

    /**
     * Reacts only to the test call, which is recognised by the display name that startDiagnose
     * sets to the diagnosis_call string. Released ends the outer wait loop in startDiagnose.
     * StreamsRunning starts the once-per-second stats sampling, and End, Released or Error stops
     * it.
     */
    override fun onCallStateChanged2(call: Call, state: Call.State, message: String) {
        if (call.remoteAddress.displayName != getString(R.string.diagnosis_call)) return
        if (state == Call.State.Released) {
            callReleased = true
            logMessage("CallReleased")
        } else logMessage("$state")

        if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
            audioStatsEnabled = false
        }

        if (state == Call.State.StreamsRunning) {
            audioStatsEnabled = true
        }
    }

    /**
     * Uses the same timestamp layout as logMessage, but the text is red: an HTML font tag for the
     * report and a Spanned for the screen. Both methods are synchronized on the activity, so lines
     * from the worker thread and from engine callbacks cannot interleave inside diagnoseHtml.
     */
    @Synchronized
    private fun logFailure(message: String) {
        diagnoseHtml += timestampPrefix() + message.inRed()
        appendMessage(timestampPrefixNewline())
        appendHtml(message.redSpanned())
    }

    @Synchronized
    private fun logMessage(message: String, shouldStartNewLine: Boolean = true) {
        if (shouldStartNewLine) {
            diagnoseHtml += timestampPrefix()
            appendMessage(timestampPrefixNewline())
        }
        diagnoseHtml += message
        appendMessage(message)
    }

    private fun String.inRed(): String =
            "<font color=\"red\">$this</font>"

    private fun String.redSpanned(): Spanned =
            Html.fromHtml("<font color=\"red\">$this</font>")

    /**
     * Both append helpers post to the main thread because they are called from the worker thread
     * and from callbacks, and views may only be changed on the main thread.
     */
    private fun appendHtml(html: Spanned) {
        runOnUiThread { diagnoseTextView.append(html) }
    }

    private fun appendMessage(message: String) {
        runOnUiThread { diagnoseTextView.append(message) }
    }

    /**
     * Besides the toast, stores the unsent HTML in this activity's private preferences under the
     * "Diagnose" key; onCreate finds it there on the next launch and offers to resend it.
     */
    private fun showSaveFailure(report: String) {
        runOnUiThread {
            Toast.makeText(this,
                    getString(R.string.unable_to_send_diagnosis_this_time),
                    Toast.LENGTH_LONG).show()
            val sharedPref = getPreferences(Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putString(diagnosePrefKey, report)
                apply()
            }
        }
    }

    /**
     * Matches exact density values only, so any other value, such as 1.33 or 3.0, is reported as
     * "XXHDPI".
     */
    private fun getDensityName(context: Context): String {
        val density = context.resources.displayMetrics.density.toDouble()
        when {
            density == 0.75 -> {
                return "LDPI"
            }
            density == 1.0 -> {
                return "MDPI"
            }
            density == 1.5 -> {
                return "HDPI"
            }
            density == 2.0 -> {
                return "XHDPI"
            }
            else -> return "XXHDPI"
        }
    }

    @SuppressLint("HardwareIds")
    private fun collectDeviceInfo(context: Context): String {
        val currentProfile = Profile.getUserAddress(context)
        val androidApiLevel = android.os.Build.VERSION.SDK_INT
        val androidVersion = android.os.Build.VERSION.RELEASE
        val androidVersionName = getAndroidVersionName(androidApiLevel)
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val screenWidth = context.resources.displayMetrics.widthPixels
        val dpi = context.resources.displayMetrics.density
        val densityName = getDensityName(context)
        (application as RootApplication).getAppId()
        val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID)
        val packageInfo = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        val uchatVersion = packageInfo!!.versionName
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip: Int = wm.connectionInfo.ipAddress
        val ipString: String = String.format(
                "%d.%d.%d.%d",
                ip and 0xff,
                ip shr 8 and 0xff,
                ip shr 16 and 0xff,
                ip shr 24 and 0xff)
        var connection: HttpURLConnection? = null
        var reader: InputStreamReader? = null
        var br: BufferedReader? = null
        try {
            val url = URL("http://ip2country.sourceforge.net/ip2c.php?format=JSON")
            connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connect()
            reader = InputStreamReader(connection.inputStream)
            br = BufferedReader(reader)
            val stringBuilder = StringBuffer()
            var line: String? = null
            // The lambda assigns line and returns it, so the read and the null check happen in one
            // expression; each line read is followed by '\r' in the buffer.
            while ({ line = br.readLine();line }() != null) {
                stringBuilder.append(line)
                stringBuilder.append('\r')
            }
            br.close()
            reader.close()

            val json = JSONObject(stringBuilder.toString())
            json.getString("ip")
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                connection?.disconnect()
                br?.close()
                reader?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // This separator is what startDiagnose adds as the first block of the report, and of the
        // screen text after <br> is replaced by newlines.
        return "=========================<br>"
    }

    /**
     * Builds the zip name from local time and the part of the bare JID before "@". For example,
     * month 3, day 5, 09:07 and JID user1@host give the year followed by "03050907-user1.zip".
     */
    private fun buildFileName(): String {
        val now = Calendar.getInstance()
        val year = now.get(Calendar.YEAR)
        //months are between 0 and 11. Plus one to fix the number
        val month = now.get(Calendar.MONTH) + 1
        val day = now.get(Calendar.DAY_OF_MONTH)
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        val jid = Messaging.getInstance().getBareJid(this).split("@")[0]

        return year.toString() +
                AppUtils.twoDigits(month) +
                AppUtils.twoDigits(day) +
                AppUtils.twoDigits(hour) +
                AppUtils.twoDigits(minute) +
                "-" +
                jid +
                ".zip"
    }

    /**
     * Only Honeycomb through Lollipop are mapped; every other API level, whether older or newer,
     * falls through to "GingerBread".
     */
    private fun getAndroidVersionName(androidApiLevel: Int): String {
        when (androidApiLevel) {
            Build.VERSION_CODES.KITKAT, Build.VERSION_CODES.KITKAT_WATCH ->
                return "Kitkat"
            Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1 ->
                return "Lollipop"
            Build.VERSION_CODES.JELLY_BEAN, Build.VERSION_CODES.JELLY_BEAN_MR1, Build.VERSION_CODES.JELLY_BEAN_MR2 ->
                return "Jelly Bean"
            Build.VERSION_CODES.ICE_CREAM_SANDWICH, Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ->
                return "Ice Cream Sandwich"
            Build.VERSION_CODES.HONEYCOMB, Build.VERSION_CODES.HONEYCOMB_MR1, Build.VERSION_CODES.HONEYCOMB_MR2 ->
                return "Honeycomb"
            else -> return "GingerBread"
        }
    }

    /**
     * Starts a new report line with <br> and an HH:mm:ss stamp. timestampPrefixNewline gives the
     * same stamp with "\n" for the TextView, and callers use the two as a pair so the report and
     * the screen stay line for line.
     */
    private fun timestampPrefix(): String {
        val millis = System.currentTimeMillis()
        return "<br>[${SimpleDateFormat("HH:mm:ss").format(Date(millis))}] "
    }

    private fun timestampPrefixNewline(): String {
        val millis = System.currentTimeMillis()
        return "\n[${SimpleDateFormat("HH:mm:ss").format(Date(millis))}] "
    }


    /**
     * Must be called on the main thread because it clears the view and disables the button before
     * starting the worker. The listener is added before the worker starts so that registration and
     * call events during the run reach this activity. Every early return goes through
     * onDiagnoseFinished, which re-enables the button and removes the listener.
     */
    private fun startDiagnose(attachLogs: Boolean) {
        if (!attachLogs) logFile = null
        LinphoneManager.addListener(this)
        diagnoseTextView.text = ""
        diagnoseButton.isEnabled = false
        Thread(fun() {
            // Returning the Unit result of onDiagnoseFinished ends the anonymous function, so
            // stopping and cleanup happen in one statement.
            if (!active) return onDiagnoseFinished()

            //start
            diagnoseHtml = "<html><body>"
            // Assigning here drops any report left from an earlier run; the device block follows
            // the opening tags.
            val logs = collectDeviceInfo(this)
            diagnoseHtml += logs
            appendMessage(logs.replace("<br>", "\n"))
            Log.d("Diagnose", logs.replace("<br>", "\n"))

            //phone network
            logMessage("Checking device connection to server...")
            if (networkIsReachable(this)) {
                if (networkIsWifi(this)) {
                    logMessage("Reachable via Wi-Fi.")
                } else if (networkIsMobile(this)) {
                    logMessage("Reachable via Mobile network.")

                    val cellId = mobileNetworkGetCellIdCompat(this)
                    // Speed and cell id continue the "Reachable via Mobile network." line with
                    // shouldStartNewLine false, giving for example "(slow connection)" when the
                    // cell id is empty.
                    if (mobileNetworkIsFast(this)) {
                        logMessage(" (fast connection", false)
                    } else {
                        logMessage(" (slow connection", false)
                    }
                    if (cellId!!.isNotEmpty()) {
                        logMessage(", $cellId)", false)

                    } else {
                        logMessage(")", false)
                    }
                }
            } else {
                logFailure("Not reachable")
            }


            if (!active) return onDiagnoseFinished()
            // messaging diagnose
            logMessage("About to diagnose Messaging")
            logMessage("Current messaging connection status:")
            // Writes the status line by hand: the HTML gets plain or red text from one isConnected
            // call, and the screen gets it from a second call.
            diagnoseHtml += timestampPrefix() +
                    if (XmppConnectionUtils.getInstance(this).isConnected()) "Connected" else "Not Connected".inRed()
            appendMessage(timestampPrefixNewline())
            if (XmppConnectionUtils.getInstance(this).isConnected()) {
                appendMessage("Connected")
            } else {
                appendHtml("Not Connected".redSpanned())
            }

            logMessage("Trying to establish a new connection")
            // A new connection object built from the configuration held by XmppConnectionUtils, so
            // the test performs its own connect and login.
            xmppConnection = XMPPTCPConnection(XmppConnectionUtils.getInstance(this).getConfiguration())

            if (!active) return onDiagnoseFinished()
            val xmppUsername = Messaging.getInstance().getUsername(this)
            val xmppPassword = Profile.getPassword(this)

            // Connect and login each have their own try, so a failed connect is written to the
            // report in red and the login attempt still runs afterwards.
            try {
                logMessage("Connecting..")
                xmppConnection?.connect()
                logMessage("Messaging server connected.")
            } catch (e: SmackException) {
                logFailure("SmackExceptionOccurred: ${e.message}")
                e.printStackTrace()
            } catch (e: IOException) {
                logFailure("IOException occurred: ${e.message}")
                e.printStackTrace()
            } catch (e: XMPPException) {
                logFailure("XMPPException occurred: ${e.message}")
                e.printStackTrace()
            }

            try {
                logMessage("Authenticating..")
                // The resource has the form "android-<Android id>-diagnose".
                xmppConnection?.login(xmppUsername,
                        xmppPassword,
                        Resourcepart.from(
                                "android-" +
                                        AppUtils.getAndroidId(this) +
                                        "-diagnose"))
                logMessage("Connection authenticated")
            } catch (e: XMPPException) {
                logFailure("XMPPException occurred: ${e.message}")
                e.printStackTrace()
            } catch (e: SmackException) {
                logFailure("SmackExceptionOccurred: ${e.message}")
                e.printStackTrace()
            } catch (e: IOException) {
                logFailure("IOException occurred: ${e.message}")
                e.printStackTrace()
            }
            // Disconnects only if the test connection is still connected, then drops the reference
            // so the next run builds a new one.
            if (xmppConnection?.isConnected!!) xmppConnection?.disconnect()
            xmppConnection = null
            logMessage("Messaging server diagnose finished")

            if (!active) return onDiagnoseFinished()

            if (networkIsReachable(this)) {

                //call diagnose
                logMessage("About to diagnose Call")

                // With a fixed extension, the current default SIP account is re-registered.
                // Without one, an account is requested through acquireAccount and its registration
                // is awaited.
                if (Profile.getFixedExtension(this).isNotEmpty()) { //fixed extension
                    logMessage("current SIP account:")
                    logMessage(LinphoneManager.getCore()!!.defaultProxyConfig?.identityAddress?.asString()
                            ?: "<null>")

                    if (LinphoneManager.getCore()!!.defaultProxyConfig?.state == RegistrationState.Ok) logMessage("registered") else logFailure("not registered")
                    logMessage("Refreshing registration")
                    logMessage("Registration in progress")
                    // registrationStatus is still 0 at this point, so onRegistrationChanged
                    // records the outcome of this refresh.
                    LinphoneManager.getCore().refreshRegisters()

                    // There is no timeout: the thread loops until onRegistrationChanged sets 1 or
                    // -1.
                    while (registrationStatus == 0) {
                        //waiting for registration to finish
                    }
                    if (registrationStatus == 1) {
                        logMessage("Registration successful")
                    } else if (registrationStatus == -1) {
                        logFailure("Registration failed")
                    }
                } else {

                    //no fixed extension
                    logMessage("No fixed extension")
                    logMessage("Acquiring account and registering")

                    acquireAccount()
                    // Loops until a callback of acquireAccount sets accountStatus. The
                    // registration wait below runs only after a successful acquire, because only
                    // then was an account added.
                    while (accountStatus == 0) {
                        //waiting for acquire account finish
                    }
                    if (accountStatus == 1) {
                        logMessage("Acquired")
                    } else if (accountStatus == -1) {
                        logFailure("failed to acquire account")
                    }

                    if (accountStatus == 1) {
                        while (registrationStatus == 0) {
                            //waiting for registration to finish
                        }
                        if (registrationStatus == 1) {
                            logMessage("Registered")
                        } else if (registrationStatus == -1) {
                            logFailure("Registration failed")
                        }
                    }
                }


                if (!active) return onDiagnoseFinished()

                // && binds tighter than ||, so this reads as (fixed extension and registered) or
                // (no fixed extension, account acquired and registered).
                if (Profile.getFixedExtension(this).isNotEmpty() && registrationStatus == 1 ||
                        Profile.getFixedExtension(this).isEmpty() &&
                        accountStatus == 1 &&
                        registrationStatus == 1) {
                    logMessage("Testing call..")
                    val core = LinphoneManager.getCore()
                    try {
                        // The display name is set to the same string that onCallStateChanged2
                        // compares against, which is how that callback tells this call's events
                        // apart from others.
                        val url = core!!.interpretUrl(getString(R.string.diagnosis_call))!!
                        url.displayName = getString(R.string.diagnosis_call)
                        val params = core?.createCallParams(null)
                        CallManager.getCallSettings().applyToParams(core, params)
                        params?.isVideoEnabled = false
                        // When CallUtils does not report high bandwidth, low-bandwidth mode is
                        // turned on in the call params.
                        if (!CallUtils.isHighBandwidth(this)) {
                            if (params != null) {
                                params.isLowBandwidthEnabled = true
                            }
                            org.linphone.mediastream.Log.d("Low bandwidth enabled in call params")
                        }

                        // Falls back to inviteAddress without params when createCallParams
                        // returned null.
                        call = if (params != null)
                            core.inviteAddressWithParams(url, params)
                        else core.inviteAddress(url)

                        // The outer loop ends only when onCallStateChanged2 sees Released. The
                        // inner loop samples audio stats once a second while streams run, and its
                        // counter restarts at 0 each time the loop is re-entered. After the 11th
                        // sample the counter is 11, which is above 10, so terminate is called;
                        // sampling goes on until End, Released or Error clears audioStatsEnabled.
                        while (!callReleased) {
                            var counter = 0
                            while (audioStatsEnabled) {
                                val stats = call?.audioStats
                                ++counter
                                // Holds the activity monitor, which logMessage also takes, so the
                                // heading and the six stat lines stay together and no callback
                                // line lands between them.
                                synchronized(this) {
                                    logMessage("***** call audio stats updated *****")
                                    var log = "<br>upload bandwith: ${stats?.uploadBandwidth}"
                                    diagnoseHtml += log
                                    appendMessage(log.replace("<br>", "\n"))

                                    log = "<br>download bandwith: ${stats?.downloadBandwidth}"
                                    diagnoseHtml += log
                                    appendMessage(log.replace("<br>", "\n"))

                                    log = "<br>receiver inter arrival jitter: ${stats?.receiverInterarrivalJitter}"
                                    diagnoseHtml += log
                                    appendMessage(log.replace("<br>", "\n"))

                                    log = "<br>receiver loss rate: ${stats?.receiverLossRate}"
                                    diagnoseHtml += log
                                    appendMessage(log.replace("<br>", "\n"))

                                    log = "<br>sender arrival jitter: ${stats?.senderInterarrivalJitter}"
                                    diagnoseHtml += log
                                    appendMessage(log.replace("<br>", "\n"))

                                    log = "<br>sender loss rate: ${stats?.senderLossRate}"
                                    diagnoseHtml += log
                                    appendMessage(log.replace("<br>", "\n"))
                                }

                                SystemClock.sleep(1000)
                                if (counter > 10) call?.terminate()
                            }
                        }
                        // accountStatus becomes 1 only in the no-fixed-extension path, so SIP
                        // accounts are cleared only after a temporary account was acquired.
                        if (accountStatus == 1) {
                            logMessage("Releasing account")
                            LinphoneManager.getInstance().clearAllSipAccounts()
                            logMessage("Account released")
                        }
                    } catch (ex: CoreException) {
                        logFailure("CoreException: ${ex.message}")
                    }
                    SystemClock.sleep(500)

                } else {
                    logFailure("Abort call diagnose")
                }

            } else { //network not reachable
                logFailure("Network unreachable. Abort call diagnose")
            }


            // Closes the HTML document. sendReport uploads on its own thread, so
            // onDiagnoseFinished runs without waiting for the upload.
            diagnoseHtml += timestampPrefix() + "Diagnose finished</body></html>"
            appendMessage(timestampPrefixNewline() + "Diagnose finished")
            sendReport(diagnoseHtml, attachLogs)
            onDiagnoseFinished()
        }, "DiagnoseThread").start()
    }

    /**
     * Asynchronous: the worker thread is looping on accountStatus, which only these callbacks set.
     * On success, the returned username and password are added as a SIP account on the profile's
     * host.
     */
    private fun acquireAccount() {
        PrepareCall.prepareCall(this, Messaging.getInstance().getSafeJid(this), null, object : PrepareCall.PrepareCallback {
            override fun onSuccess(account: String?, username: String?, password: String?) {
                LinphoneManager.getInstance().addAccount(username, password, Profile.getHost(this@DiagnoseActivity), true)
                accountStatus = 1
            }

            override fun onError() {
                accountStatus = -1
            }
        })
    }

    /**
     * The multipart body has an optional "attachment" part holding the zip and a "log" part
     * holding the HTML report. HTTP 200 deletes the zip and shows a success toast. An IOException
     * saves the report through showSaveFailure so it can be resent. In every case the finally
     * block deletes any remaining zip and finishes the activity.
     */
    private fun sendReport(report: String, attachLogs: Boolean) {
        if (!active) return
        Thread(fun() {
            MessagingRequest.getHttpMethod(MessagingRequest.MessagingAction.SendDiagnose, true)
            val httpPost = HttpPost(MessagingRequest.buildUrl(this,
                    MessagingRequest.MessagingAction.SendDiagnose, null, null))
            val appToken = Messaging.getInstance().getRequestQueue().getToken()
            // The token goes in a request header, while the log line below masks its value.
            httpPost.setHeader("X-frSIP-App-Token", appToken)
            httpPost.setHeader("User-Agent", NetworkManager.getUserAgent(this))

            Logger2.log("Header: X-frSIP-App-Token: ***")
            Logger2.log("Header: User-Agent: " + NetworkManager.getUserAgent(this))

            // Upload progress is reported to a listener that ignores it.
            val fileTransferProgressListener = ProgressEntity.ProgressListener { num -> }

            val entity = ProgressEntity(fileTransferProgressListener)
            if (attachLogs) {
                val cbFile = FileBody(logFile, FileUtils.getMimeType(logFile))
                entity.addPart(FormBodyPart("attachment", cbFile))
            }
            val cbReport = StringBody(report)
            entity.addPart(FormBodyPart("log", cbReport))
            try {
                httpPost.entity = entity
                val response = FirebasePerfHttpClient.execute(Messaging.getInstance().createHttpClient(), httpPost)
                val httpStatusCode = response.statusLine.statusCode
                // Reads the response body to the end, which lets the client release the
                // connection.
                EntityUtils.consume(response.entity)
                if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                    logFile?.delete()
                    logFile = null
                    runOnUiThread {
                        Toast.makeText(this,
                                getString(R.string.diagnosis_successfully_sent),
                                Toast.LENGTH_LONG)
                                .show()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                showSaveFailure(report)
            } finally {
                if (logFile != null && logFile!!.exists()) logFile!!.delete()
                runOnUiThread { finish() }
            }
        }).start()
    }

    /**
     * Runs on the main thread. It snapshots the screen text, re-enables the button and resets all
     * four flags, so a later run does not see outcomes left over from this one.
     */
    private fun onDiagnoseFinished() {
        runOnUiThread {
            diagnoseText = diagnoseTextView.text.toString()
            diagnoseButton.isEnabled = true
            registrationStatus = 0
            accountStatus = 0
            callReleased = false
            audioStatsEnabled = false
            // The run that startDiagnose added this listener for is over; the next run adds it again.
            LinphoneManager.removeListener(this)
        }
    }

    /**
     * Clearing active makes the worker stop at its next check. Terminating a call whose streams
     * are running lets the Released callback end the worker's wait loop.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        active = false
        if (call != null && call?.state == Call.State.StreamsRunning)
            call!!.terminate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.setStatusBarColor(this, R.color.status_bar_bg)
        setContentView(R.layout.activity_diagnose)

        val toolbar = findViewById<Toolbar>(com.welsanor.meetMe.R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        webView = findViewById(R.id.wvDiagnose)
        diagnoseTextView = findViewById(R.id.tvDiagnose)
        diagnoseTextView.movementMethod = ScrollingMovementMethod()
        diagnoseButton = findViewById(R.id.btnDiagnose)
        webView.visibility = View.GONE
        // Both dialog buttons clear the stored report. "Yes" resends it without logs and disables
        // the button, and sendReport finishes the activity when the upload is done.
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        val previousReport = sharedPref.getString(diagnosePrefKey, "")!!
        if (previousReport.isNotEmpty()) {
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle("Information")
            dialog.setMessage("Your previous diagnosis" +
                    " report wasn't sent successfully. Do you want to re-send it now?")
            dialog.setIcon(android.R.drawable.ic_dialog_info)
            dialog.setNegativeButton("No") { dialog, id ->
                dialog.dismiss()
                with(sharedPref.edit()) {
                    putString(diagnosePrefKey, "")
                    apply()
                }
            }
            dialog.setPositiveButton("Yes") { dialog, id ->
                diagnoseButton.isEnabled = false
                sendReport(previousReport, false)
                dialog.dismiss()
                with(sharedPref.edit()) {
                    putString(diagnosePrefKey, "")
                    apply()
                }
            }
            dialog.show()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        if (call != null && call?.state == Call.State.StreamsRunning)
            call!!.terminate()
        super.onDestroy()
    }

    /**
     * Restores the report, the screen text and the registration flag saved by onSaveInstanceState;
     * onResume then shows the report and the text again.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        diagnoseHtml = "${savedInstanceState.getString("diagnose")}"
        diagnoseText = "${savedInstanceState.getString("diagnoseText")}"
        registrationStatus = savedInstanceState.getInt("registrationStatus")
    }

    /**
     * The WebView is hidden in onCreate, so loading diagnoseHtml here fills it without showing it;
     * the restored text goes back into the TextView.
     */
    override fun onResume() {
        super.onResume()
        if (diagnoseHtml.isNotEmpty()) {
            webView.loadData(diagnoseHtml, "text/html", null)
        }
        if (diagnoseText.isNotEmpty()) {
            diagnoseTextView.text = diagnoseText
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("diagnose", diagnoseHtml)
        outState.putString("diagnoseText", diagnoseText)
        outState.putInt("registrationStatus", registrationStatus)
    }

    /**
     * Starts the flow by zipping the logs. The dialog that LogCompressTask shows afterwards calls
     * startDiagnose with the user's choice about attaching.
     */
    fun onDiagnoseClicked(v: View) {
        LogCompressTask(this).execute()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground names the zip,
     * zips every entry of filesDir/logs and returns a readable size. onPostExecute asks whether to
     * attach the zip. Because the question cannot be cancelled, one of its two buttons always
     * starts a run.
     */
    internal inner class LogCompressTask(val context: Context) : AsyncTask<Void, Void, String>() {
        var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Void?): String {
            logFile = File(context.filesDir, buildFileName())

            // A zip left from the same minute has the same name, so it is deleted before the new
            // one is written.
            if (logFile != null && logFile!!.exists()) logFile!!.delete()

            val dir = File(context.filesDir.toString() + "/logs")
            // The array is sized to the number of entries in the logs directory and filled with
            // their paths in listing order.
            val filePaths = arrayOfNulls<String>(dir.listFiles().size)
            var i = 0
            for (file in dir.listFiles()) {
                filePaths[i++] = file.path
            }
            FileUtils.zipFiles(filePaths, logFile?.path)
            return FileUtils.getFileSize(logFile!!.length())
        }

        override fun onPostExecute(fileSize: String) {
            progressDialog!!.dismiss()
            val dialog = AlertDialog.Builder(context)
            dialog.setTitle("Attach Logs?")
            dialog.setMessage("Attaching logs can be helpful for UChat " +
                    "developers to analyze the problem." +
                    "The archived log file size is $fileSize. " +
                    "Would you like to attach the log with the report?")
            dialog.setIcon(android.R.drawable.ic_dialog_alert)
            // "No" starts a run without the attachment, and "Attach Logs" starts one with it.
            dialog.setNegativeButton("No") { i, id ->
                i.dismiss()
                startDiagnose(false)
            }
            dialog.setPositiveButton("Attach Logs") { i, id ->
                i.dismiss()
                startDiagnose(true)
            }
            dialog.setCancelable(false)
            dialog.show()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage("Compressing logs..")
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setCancelable(false)
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.show()
        }

    }
}
