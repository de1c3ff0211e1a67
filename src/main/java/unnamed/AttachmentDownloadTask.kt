/*
 * Downloads one message's attachment on a background thread into a directory chosen by media type,
 * and reports percentage progress through local broadcasts and Messaging's
 * attachmentMsgIdsInProgress map. doInBackground builds the download URL and picks a local file
 * name that does not clash, saving it back onto the attachment. It then streams the response body
 * to disk and sets downloadSuccess. onPreExecute, onProgressUpdate and onPostExecute run on the
 * main thread, as AsyncTask requires. The map is keyed by message id: onPreExecute seeds it with
 * 0, progress updates overwrite it, and onPostExecute removes the id whether or not the download
 * worked.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.network.MessagingRequest
import com.welsanor.messaging.v2.data.MessageDetails
import com.welsanor.messaging.v2.data.source.MessageRepository
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap

class AttachmentDownloadTask(private var messageDetails: MessageDetails) : AsyncTask<Void, Int, Void>() {
    private val context: Context = Messaging.getInstance().application
    /**
     * Set to true only after the whole body has been copied. onPostExecute reads it only to log
     * it.
     */
    private var downloadSuccess = false
    /**
     * Milliseconds of the last progress broadcast. It starts at 0, so the first update always
     * passes the 500 ms throttle.
     */
    var lastUpdateTime : Long = 0

    override fun doInBackground(vararg voids: Void): Void? {
        val pathParams = HashMap<String, String>()
        val attachment = messageDetails.attachment
        // With no attachment nothing is downloaded, but onPostExecute still removes the id and
        // broadcasts that the download finished.
        if (attachment != null) {
            val message = messageDetails.message
            val user = messageDetails.user
            pathParams["fileid"] = attachment!!.id
            val params = HashMap<String, String>()
            params["filename"] = DateFormatter.urlEncode(attachment!!.name)
            params["download"] = "1"
            params["attachmentType"] = "0"
            // An incoming message from a server that is not the local one adds the host mapped
            // from the user's server name as the "domain" parameter.
            if (message!!.isIncoming && !DomainManager.isLocalServer(context, user!!.serverName)) {
                params["domain"] = DomainManager.getHostForServer(context, user!!.serverName)
            }
            val fileDownloadUrl = MessagingRequest.buildUrl(context, MessagingRequest.MessagingAction.AttachmentDownload, params, pathParams)
            downloadSuccess = false
            // The first matching case wins: audio, image and video each go to their own directory
            // whatever the direction. Only other files are split into incoming and outgoing.
            var file = when {
                attachment!!.isAudio -> FileUtils.getAudioDirectory()
                attachment!!.isImage -> FileUtils.getImageDirectory()
                attachment!!.isVideo -> FileUtils.getVideoDirectory()
                messageDetails.message.isIncoming -> FileUtils.getIncomingDirectory()
                else -> FileUtils.getOutgoingDirectory()
            }
            Logger2.log("File Downloading : %s", attachment)
            Logger2.log("File Directory: %s", file)
            // Keeps only the last path component of the stored name, so "a/b/photo.jpg" becomes
            // "photo.jpg".
            var fileName = File(attachment.name!!).name
            var downloadFile = File(file, fileName)
            // On a clash the attachment id goes before the extension: "photo.jpg" with id 42
            // becomes "photo_42.jpg", and "notes" becomes "notes_42". This is done once; if that
            // name also exists, the loop below is skipped and the existing file is written over.
            if (downloadFile.exists()) {
                val dot = fileName.lastIndexOf('.')
                fileName = if (dot < 0) fileName + "_" + attachment.id else fileName.substring(0, dot) + "_" + attachment.id + fileName.substring(dot)
                Logger2.log("temp fileName = $fileName")
                downloadFile = File(file, fileName)
            }
            Logger2.log("final fileName = $fileName")
            // When the file is created, the final name is stored on the attachment and saved
            // through the repository, and the loop ends because the file now exists. On
            // IOException the name is shortened and retried. Once the name is one character or
            // empty, the loop breaks and the task goes on with the last name tried.
            while (!downloadFile.exists()) {
                try {
                    downloadFile.createNewFile()
                    attachment.name = fileName
                    MessageRepository.Companion.getInstance(context).launchUpdateAttachment(attachment)
                } catch (e : IOException) {
                    Logger2.log("$e, fileName = $fileName")
                    // Shorten the name and try again
                    if (fileName.length > 2)
                        // Two characters are cut per try, so "photo_42.jpg" becomes "photo_42.j".
                        // The extension can be lost this way.
                        fileName = fileName.substring(0, fileName.length-2)
                    else if (fileName.length == 2)
                        fileName = fileName.substring(0, fileName.length-1)
                    else
                        break
                    downloadFile = File (file, fileName)
                }
            }



            var connection: HttpURLConnection? = null
            try {
                // download the file
                val url = URL(fileDownloadUrl)
                val fileToken =  Messaging.getInstance().requestQueue.token
                connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", NetworkManager.getUserAgent(context))
                connection.setRequestProperty("X-frSIP-App-Token", fileToken)
                connection.useCaches = false
                // Both timeouts are in milliseconds, so 150 seconds each.
                connection.connectTimeout = 150000
                connection.readTimeout = 150000

                // Reading responseCode is what actually sends the request.
                val responseCode = connection.responseCode
                Logger2.log("" + responseCode + " - " + connection.responseMessage)

                // 404 means we can't find the file on the server, remove any files locally
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Removes the empty placeholder created above. downloadSuccess stays false,
                    // and the finally block still runs on this return.
                    downloadFile.delete()
                    return null
                } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) { //Invalid token
                    // A Toast must be shown from the main thread, so it is posted to the main
                    // looper.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, "Token is expired. Please sign in again.", Toast.LENGTH_LONG).show()
                    }
                    Messaging.getInstance().requestQueue.clearToken()

                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"))

                    downloadFile.delete()
                    return null
                }

                // For 4xx and 5xx codes other than the two above, HttpURLConnection's
                // getInputStream throws. The catch below then deletes the placeholder.
                if (connection.inputStream == null) {
                    return null
                }

                // The value is -1 when the server sends no length. In that case only a single 100
                // is published at the end.
                val contentLength = connection.contentLength
                Logger2.log("contentLength: " + contentLength + ", filename: " + downloadFile.name)

                val stream: InputStream? = connection.inputStream

                // Both use blocks close their stream, so the buffered output is flushed before
                // success is recorded.
                stream.use { input ->
                    val output = BufferedOutputStream(FileOutputStream(downloadFile))
                    output.use {
                        val data = ByteArray(8192)
                        var count = input!!.read(data)
                        var total: Long = 0

                        // read returns -1 at end of stream. total is a Long, so 100 * total cannot
                        // overflow. For example, 16384 of 65536 bytes gives 25.
                        while (count >= 0) {
                            output.write(data, 0, count)
                            total += count.toLong()
                            count = input.read(data)
                            if (contentLength > 0) {
                                val percentage = 100 * total / contentLength
                                publishProgress(percentage.toInt())
                            }
                        }
                        if (contentLength <= 0) publishProgress(100)
                    }
                }
                // Done writing to file
                downloadSuccess = true
                Logger2.log("Finish success")
            } catch (e: Exception) {
                e.printStackTrace()
                Logger2.e(e, "exception occurred")
                // Any failure while connecting or copying deletes the partial file so a truncated
                // attachment is not kept.
                downloadFile.delete()
            } finally {
                // The finally block runs for the early returns above as well.
                connection?.errorStream?.close()
                connection?.disconnect()
            }

            Logger2.log("Finish success")
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        Logger2.log("Finished downloading file. result = $downloadSuccess")
        // The finished broadcast carries no extras, so receivers must read the state again
        // themselves.
        Messaging.getInstance().attachmentMsgIdsInProgress.remove(messageDetails.message.messageId)
        val intent = Intent("attachmentDownloadFinished")
        LocalBroadcastManager.getInstance(Messaging.getInstance().application).sendBroadcast(intent)

    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        Logger2.d("update progress")

        val message = messageDetails.message

        val currentTime = System.currentTimeMillis()
        // Throttle updates, but always let the first 100 % through
        if (currentTime-lastUpdateTime > 500 || values[0]!! >= 100 && Messaging.getInstance().attachmentMsgIdsInProgress[message.messageId]!! < 100) {
            lastUpdateTime = currentTime
            val intent = Intent("attachmentUpdate")
            intent.putExtra("com.welsanor.hkbu.message.id", message.messageId)
            intent.putExtra("attachmentProgress", values[0])
            var msgIdsInProgress = Messaging.getInstance().attachmentMsgIdsInProgress
            msgIdsInProgress[message.messageId] = values[0]!!
            LocalBroadcastManager.getInstance(Messaging.getInstance().application).sendBroadcast(intent)
        }
    }

    /**
     * lastUpdateTime is still 0 here, so this call always passes the throttle and puts the id into
     * the map at 0.
     */
    override fun onPreExecute() {
        //initialzing the progress to 0
        onProgressUpdate(0)
    }
}
