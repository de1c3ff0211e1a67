/*
 * Wraps the voicemail and greeting server calls behind one callback interface. Listing, deleting
 * and marking voicemails as read, and listing and deleting greetings, each queue a Volley request
 * on the shared NetworkManager. Each reply goes through a handler pair that turns the JSON
 * "success" flag into onSuccess or onError. Downloads run as coroutines on this class's IO scope:
 * they choose a file name, create the file with createTarget, stream the HTTP body with
 * downloadToFile, and then report the saved path on the main thread. A greeting upload is a
 * suspend multipart call through a Retrofit API that is built lazily.
 */
package com.welsanor.call.voicemail

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.welsanor.call.network.GreetingsApi
import com.welsanor.call.network.VoiceMailRequest
import com.welsanor.call.network.VoiceMailRequest.VoiceMailAction
import com.welsanor.call.voicemail.data.GreetingType
import com.welsanor.frsiplibrary.profile.Profile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import unnamed.AppUtils
import unnamed.FileStorage
import unnamed.Logger2
import unnamed.NetworkManager
import unnamed.RetrofitClient
import unnamed.VoiceMailItem
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class VoiceMailRepository(val context: Context) {
    /**
     * Both download methods launch on this scope, so their work starts on the IO pool, and each
     * returned Job is the handle a caller can cancel.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Built on first use only, with the profile address read at that moment, so later uploads
     * reuse the same Retrofit instance.
     */
    private val greetingsApi: GreetingsApi by lazy {
        val retrofit = RetrofitClient.RetrofitFactory.createRetrofit(context, NetworkManager.getProfileAddress(context))
        retrofit.create(GreetingsApi::class.java)
    }

    /**
     * One callback pair serves every public call. Download results are posted on Dispatchers.Main,
     * while uploadFile calls it from whatever coroutine context the caller runs in.
     */
    interface ResponseListener {
        fun onSuccess(data: JSONObject)
        fun onError(message: String?)
    }

    //region VoiceMail

    private fun handleVoiceMailsResponse(response: ResponseListener, data: JSONObject?) {
        // A null body produces neither callback, so the caller hears nothing for that reply.
        if (data != null) {
            try {
                Logger2.debug("GetVoiceMails Response : %s", data)
                // getBoolean throws JSONException when "success" is missing or not a boolean, and
                // the catch reports that as an error. A false flag reports the server's "msg", or
                // an empty string when it is absent.
                if (data.getBoolean("success")) {
                    response.onSuccess(data)
                } else {
                    Logger2.error("Response Not Success")
                    response.onError(data.optString("msg", ""))
                }
            } catch (e: JSONException) {
                Logger2.error("Error in Parsing GetVoiceMails API Response: $e")
                response.onError(e.message)
            }
        }
    }

    /**
     * Passes the VolleyError message through unchanged, and that message may be null.
     */
    private fun handleVoiceMailsError(response: ResponseListener, e: VolleyError) {
        response.onError(e.message)
        Logger2.error("Error in GetVoiceMails API Response: $e")
    }

    /**
     * Uses the same success and msg mapping as the list handler, but does not log the body.
     */
    private fun handleDeleteVoiceMailResponse(responseListener: ResponseListener, data: JSONObject?) {
        if (data != null) {
            try {
                if (data.getBoolean("success")) {
                    responseListener.onSuccess(data)
                } else {
                    Logger2.error("Response Not Success")
                    responseListener.onError(data.optString("msg", ""))
                }
            } catch (e: JSONException) {
                Logger2.error("Error in Parsing API Response: $e")
                responseListener.onError(e.message)
            }
        }
    }

    private fun handleDeleteVoiceMailError(responseListener: ResponseListener, e: VolleyError) {
        responseListener.onError(e.message)
        Logger2.error("Error in API Response: $e")
    }

    private fun handleReadVoiceMailResponse(responseListener: ResponseListener, data: JSONObject?) {
        if (data != null) {
            try {
                if (data.getBoolean("success")) {
                    responseListener.onSuccess(data)
                } else if (data.optString("msg") == "Cannot move to the same folder.") {
                    Logger2.error("Already Read")
                    responseListener.onSuccess(data)
                } else {
                    Logger2.error("Response Not Success")
                    responseListener.onError(data.optString("msg", ""))
                }
            } catch (e: JSONException) {
                Logger2.error("Error in Parsing API Response: $e")
                responseListener.onError(e.message)
            }
        }
    }

    private fun handleReadVoiceMailError(responseListener: ResponseListener, e: VolleyError) {
        responseListener.onError(e.message)
        Logger2.error("Error in API Response: $e")
    }

    /**
     * Queues the request for the current profile user and returns at once; the result arrives
     * later through the handler pair.
     */
    fun getVoiceMails(response: ResponseListener) {
        val networkManager = NetworkManager.getInstance(context)
        val params: MutableMap<String, String> = LinkedHashMap()
        params["username"] = Profile.getUsername(context)
        val request = VoiceMailRequest(networkManager, VoiceMailAction.GetVoiceMails, null, params,
            Response.Listener { data -> handleVoiceMailsResponse(response, data) },
            Response.ErrorListener { error -> handleVoiceMailsError(response, error) })
        networkManager.addToRequestQueue(request)
    }

    fun deleteVoiceMail(voicemailId: String, responseListener: ResponseListener) {
        val networkManager = NetworkManager.getInstance(context)
        val params: MutableMap<String, String> = LinkedHashMap()
        params["voicemailId"] = voicemailId
        val request = VoiceMailRequest(networkManager, VoiceMailAction.DeleteVoiceMail, null, params,
            Response.Listener { data -> handleDeleteVoiceMailResponse(responseListener, data) },
            Response.ErrorListener { error -> handleDeleteVoiceMailError(responseListener, error) })
        networkManager.addToRequestQueue(request)
    }

    /**
     * Sends username and voicemailId as params and a body whose "read" entry is the string "true".
     */
    fun readVoiceMail(voicemailId: String, responseListener: ResponseListener) {
        val networkManager = NetworkManager.getInstance(context)
        val params: MutableMap<String, String> = LinkedHashMap()
        params["username"] = Profile.getUsername(context)
        params["voicemailId"] = voicemailId
        val bodyParams: MutableMap<String, String> = LinkedHashMap()
        bodyParams["read"] = "true"
        val request = VoiceMailRequest(networkManager, VoiceMailAction.ReadVoiceMail, bodyParams, params,
            Response.Listener { data -> handleReadVoiceMailResponse(responseListener, data) },
            Response.ErrorListener { error -> handleReadVoiceMailError(responseListener, error) })
        networkManager.addToRequestQueue(request)
    }

    /**
     * Runs the Retrofit call in the caller's coroutine and never switches dispatcher. IOException
     * and HttpException are reported through onError, and any other exception propagates to the
     * caller.
     */
    suspend fun uploadFile(file: File, type: GreetingType, responseListener: ResponseListener) {
        Logger2.error("name : ${type.fileName}")
        Logger2.error("file.name : ${file.name}")
        try {
            val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            // The greeting type's fileName becomes the multipart field name, and the local file's
            // name is sent as the part's file name.
            val body = MultipartBody.Part.createFormData(type.fileName, file.name, requestBody)
            // The four extra text parts each carry the literal "upload".
            val name = RequestBody.create(MediaType.parse("multipart/form-data"), "upload")
            val file = RequestBody.create(MediaType.parse("multipart/form-data"), "upload")
            val path = RequestBody.create(MediaType.parse("multipart/form-data"), "upload")
            val callId = RequestBody.create(MediaType.parse("multipart/form-data"), "upload")
            val response = greetingsApi.uploadFile(Profile.getUsername(context), body, name, file, path, callId)
            Logger2.error("uploadFile response : $response")
            // A successful response with a null body, or a failed one with no error body, triggers
            // neither callback.
            if (response.isSuccessful) {
                response.body()?.let { responseListener.onSuccess(it) }
            } else {
                response.errorBody()?.let { responseListener.onError(it.string()) }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            responseListener.onError(e.message)
        } catch (e: HttpException) {
            e.printStackTrace()
            responseListener.onError(e.message)
        }
    }

    // Creates the target file, shortening its name whenever creation fails
    private suspend fun createTarget(dir: File, filenameOrigin: File, responseListener: ResponseListener): File? {
        var target = filenameOrigin
        // If the file already exists, it is returned at once without creating anything. Otherwise
        // the loop runs until createNewFile succeeds under some name, or, once the name cannot be
        // shortened any further, reports the error to the listener and returns null.
        while (!target.exists()) {
            try {
                withContext(Dispatchers.IO) {
                    target.createNewFile()
                }
            } catch (e: IOException) {
                Logger2.debug("$e, fileName = ${target.name}")
                // Each failed createNewFile drops two characters, or one when exactly two remain,
                // so the extension goes first. For example, "12345.mp3" becomes "12345.m", then
                // "12345", "123" and "1". A failure at one character ends the loop with onError.
                var n = target.name
                if (n.length <= 1) {
                    withContext(Dispatchers.Main) {
                        responseListener.onError(e.message)
                    }
                    return null
                }
                if (n.length > 2) {
                    n = n.substring(0, n.length - 2)
                } else if (n.length == 2) {
                    n = n.substring(0, n.length - 1)
                }
                target = File(dir, n)
            }
        }
        return target
    }

    /**
     * Returns true only after the whole body is written to target. On 404 or 401 it reports
     * through the listener itself and returns false, and any other failure is thrown to the
     * caller.
     */
    private suspend fun downloadToFile(url: String, target: File, responseListener: ResponseListener): Boolean {
        val token = NetworkManager.getInstance(context).token
        val urlConnection = URL(url).openConnection() as HttpURLConnection
        try {
            urlConnection.apply {
                requestMethod = "GET"
                setRequestProperty("User-Agent", NetworkManager.getUserAgent(context))
                // The token is read from NetworkManager on each call, so a refreshed token is
                // picked up on the next download.
                setRequestProperty("X-frSIP-App-Token", token)
                useCaches = false
                // Both timeouts are in milliseconds, which gives 150 seconds each for connecting
                // and for reading.
                connectTimeout = 150000
                readTimeout = 150000
            }
            val responseCode = urlConnection.responseCode
            val responseMessage = urlConnection.responseMessage
            Logger2.debug("%s - %s", responseCode.toString(), responseMessage)
            // Removes the empty file that createTarget made, so a missing item leaves nothing
            // behind on disk.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                target.delete()
                withContext(Dispatchers.Main) {
                    responseListener.onError("Response Code : " + HttpURLConnection.HTTP_NOT_FOUND)
                }
                return false
            }

            // For an expired token it shows a toast on Main, broadcasts the automatic sign-out
            // action locally, deletes the empty target and then reports the 401.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Token is expired. Please sign in again.", Toast.LENGTH_SHORT).show()
                }
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"))
                target.delete()
                withContext(Dispatchers.Main) {
                    responseListener.onError("Response Code : " + HttpURLConnection.HTTP_UNAUTHORIZED + " Token is expired")
                }
                return false
            }

            // For other error statuses HttpURLConnection throws IOException here instead of
            // returning a stream. The caller's catch then deletes target and calls onError.
            val inputStream = urlConnection.inputStream
            if (inputStream == null) {
                withContext(Dispatchers.Main) {
                    responseListener.onError("")
                }
                return false
            }

            Logger2.debug("contentLength: " + urlConnection.contentLength + ", filename: " + target.name)
            inputStream.use { input ->
                BufferedOutputStream(FileOutputStream(target)).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var len: Int
                    while (input.read(buffer).also { len = it } != -1) {
                        output.write(buffer, 0, len)
                    }
                }
            }
            return true
        } finally {
            // Runs on every return and exception path, closing any error stream before the
            // connection is released.
            urlConnection.errorStream?.close()
            urlConnection.disconnect()
        }
    }

    /**
     * The base name is the voicemail id plus ".mp4" for video or ".mp3" otherwise, and the call
     * returns the launched Job immediately.
     */
    fun downloadVoiceMail(voiceMail: VoiceMailItem, responseListener: ResponseListener) = scope.launch {
        val dir = FileStorage.voiceMailDir()
        val filenameOrigin = voiceMail.id + if (voiceMail.isVideo) ".mp4" else ".mp3"
        var gotFile = File(dir, filenameOrigin)
        var count = 0
        // Append a numbered suffix to the original name until it is free
        while (gotFile.exists()) {
            val fileNameSplit = filenameOrigin.split(Regex("\\.")).toTypedArray()

            // For "42.mp3" the first candidate tried is "42_" + twoDigits(1) + ".mp3", then count
            // 2, and so on. Only the first and last dot-separated pieces are kept, so an id that
            // contains dots loses its middle pieces.
            val filename = fileNameSplit[0] + "_" + AppUtils.twoDigits(++count) + "." + fileNameSplit[fileNameSplit.size - 1]
            gotFile = File(dir, filename)
        }

        // Header and query maps both carry username and voicemailId. buildUrl turns them into the
        // URL string that downloadToFile opens directly, bypassing the Volley queue.
        val headerParams: MutableMap<String, String> = LinkedHashMap()
        headerParams["username"] = Profile.getUsername(context)
        headerParams["voicemailId"] = voiceMail.id
        val queryParams = HashMap<String, String>()
        queryParams["username"] = Profile.getUsername(context)
        queryParams["voicemailId"] = voiceMail.id
        val url = VoiceMailRequest.helper.buildUrl(context, VoiceMailAction.DownloadVoiceMail, headerParams, queryParams)

        // Null means createTarget has already reported the failure, so the coroutine simply ends.
        val target = createTarget(dir, gotFile, responseListener) ?: return@launch
        try {
            // A false result was already reported inside downloadToFile, so only success is
            // signalled here, with the saved path under the key "path".
            if (!downloadToFile(url, target, responseListener)) {
                return@launch
            }
            withContext(Dispatchers.Main) {
                responseListener.onSuccess(JSONObject().put("path", target.path))
            }
            Logger2.debug("Finish success")
        } catch (e: Exception) {
            e.printStackTrace()
            Logger2.exception(e, "exception occurred")
            target.delete()
            withContext(Dispatchers.Main) {
                responseListener.onError(e.message)
            }
        }
    }

    //endregion

    //region Greetings

    private fun handleGreetingsResponse(response: ResponseListener, data: JSONObject?) {
        // Uses the same mapping as the voicemail list handler: "success" true leads to onSuccess,
        // false leads to the "msg" text, and a parse failure leads to the exception message.
        if (data != null) {
            try {
                Logger2.debug("GetGreetings Response : %s", data)
                if (data.getBoolean("success")) {
                    response.onSuccess(data)
                } else {
                    Logger2.error("Response Not Success")
                    response.onError(data.optString("msg", ""))
                }
            } catch (e: JSONException) {
                Logger2.error("Error in Parsing GetGreetings API Response: $e")
                response.onError(e.message)
            }
        }
    }

    private fun handleGreetingsError(response: ResponseListener, e: VolleyError) {
        response.onError(e.message)
        Logger2.error("Error in GetGreetings API Response: $e")
    }

    /**
     * Follows the same success and msg rules as the voicemail delete handler.
     */
    private fun handleDeleteGreetingsResponse(responseListener: ResponseListener, data: JSONObject?) {
        if (data != null) {
            try {
                if (data.getBoolean("success")) {
                    responseListener.onSuccess(data)
                } else {
                    Logger2.error("Response Not Success")
                    responseListener.onError(data.optString("msg", ""))
                }
            } catch (e: JSONException) {
                Logger2.error("Error in Parsing API Response: $e")
                responseListener.onError(e.message)
            }
        }
    }

    private fun handleDeleteGreetingsError(responseListener: ResponseListener, e: VolleyError) {
        responseListener.onError(e.message)
        Logger2.error("Error in API Response: $e")
    }

    /**
     * Queues a GetGreetings request for the profile user; the handler pair delivers the result
     * later.
     */
    fun getGreetings(response: ResponseListener) {
        val networkManager = NetworkManager.getInstance(context)
        val params: MutableMap<String, String> = LinkedHashMap()
        params["username"] = Profile.getUsername(context)
        val request = VoiceMailRequest(
            networkManager, VoiceMailAction.GetGreetings, null, params,
            Response.Listener { data -> handleGreetingsResponse(response, data) },
            Response.ErrorListener { error -> handleGreetingsError(response, error) })
        networkManager.addToRequestQueue(request)
    }

    /**
     * Unlike voicemails, a greeting always targets greetingType.fileName plus ".m4a" and replaces
     * an existing copy rather than choosing a new name.
     */
    fun downloadGreeting(greetingType: GreetingType, responseListener: ResponseListener) = scope.launch {
        val dir = FileStorage.greetingDir()

        // For a type whose fileName is "busy", the target is "busy.m4a" inside the greeting
        // directory.
        val filename = greetingType.fileName + ".m4a"
        val filenameOrigin = File(dir, filename)

        val headerParams: MutableMap<String, String> = LinkedHashMap()
        headerParams["username"] = Profile.getUsername(context)
        headerParams["greetingType"] = greetingType.fileName
        val queryParams = HashMap<String, String>()
        queryParams["username"] = Profile.getUsername(context)
        queryParams["greetingType"] = greetingType.fileName
        val url = VoiceMailRequest.helper.buildUrl(context, VoiceMailAction.DownloadGreetings, headerParams, queryParams)

        // The old copy is removed first, on the IO dispatcher, so createTarget can create a fresh
        // empty file for the download.
        if (filenameOrigin.exists()) {
            withContext(Dispatchers.IO) {
                if (!filenameOrigin.delete()) {
                    Logger2.error("Unable to delete output file")
                    responseListener.onError("Unable to delete existing file")
                }
            }
        }

        // As with voicemails, a null target means the error was already delivered, so nothing
        // further happens.
        val target = createTarget(dir, filenameOrigin, responseListener) ?: return@launch
        try {
            if (!downloadToFile(url, target, responseListener)) {
                return@launch
            }
            withContext(Dispatchers.Main) {
                responseListener.onSuccess(JSONObject().put("path", target.path))
            }
            Logger2.debug("Finish success")
        } catch (e: Exception) {
            e.printStackTrace()
            Logger2.exception(e, "exception occurred")
            target.delete()
            withContext(Dispatchers.Main) {
                responseListener.onError(e.message)
            }
        }
    }

    /**
     * Sends username and greetingType as params with no body. Replies go through the delete
     * handlers, which use the same success and msg rules as the other requests.
     */
    fun deleteGreetings(greetingType: GreetingType, responseListener: ResponseListener) {
        val networkManager = NetworkManager.getInstance(context)
        val params: MutableMap<String, String> = LinkedHashMap()
        params["username"] = Profile.getUsername(context)
        params["greetingType"] = greetingType.fileName
        val request = VoiceMailRequest(
            networkManager, VoiceMailAction.DeleteGreetings, null, params,
            Response.Listener { data ->
                handleDeleteGreetingsResponse(responseListener, data)
            },
            Response.ErrorListener { error -> handleDeleteGreetingsError(responseListener, error) })
        networkManager.addToRequestQueue(request)
    }

    //endregion
}
