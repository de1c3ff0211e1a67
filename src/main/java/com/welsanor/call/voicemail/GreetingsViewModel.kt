/*
 * Holds the voicemail greetings screen state and sends greeting list, download, upload and delete
 * requests through VoiceMailRepository listener callbacks. A fetch starts when the view model is
 * built and turns the server's "data" array into one GreetingItem per GreetingType, published on
 * greetingsView. A successful upload or delete fetches again, so the list follows the server. Each
 * repository request sets loading to true, and both of its callbacks set it back to false.
 * Position-based calls index into the last fetched list, so a fetch must have finished first.
 */
package com.welsanor.call.voicemail

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsanor.call.R
import com.welsanor.call.voicemail.data.GreetingType
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import unnamed.GreetingItem
import unnamed.Logger2
import unnamed.FileStorage

class GreetingsViewModel(private val context: Application) : ViewModel() {
    private val greetingsLiveData = MutableLiveData<List<GreetingItem>>()
    val greetingsView: LiveData<List<GreetingItem>> = greetingsLiveData

    val loading = MutableLiveData<Boolean>()
    private val repository = VoiceMailRepository(context)

    /**
     * Set to true by changeGreetingType and never reset in this class, so observers must reset it
     * themselves.
     */
    val greetingTypeChanged = MutableLiveData(false)
    /**
     * Set to true by changeSelectedType and set back to false once a delete request has been
     * issued.
     */
    val selectionChanged = MutableLiveData(false)
    var greetingType = GreetingType.BUSY
        private set
    // Currently selected greeting type
    var selectedType: GreetingType = GreetingType.BUSY
        private set

    init {
        fetchGreetings()
    }

    /**
     * Only records the choice and raises selectionChanged; nothing is sent to the server.
     */
    fun changeSelectedType(type: GreetingType) {
        selectedType = type
        selectionChanged.value = true
    }

    private fun deleteGreetingFile(type: GreetingType) {
        // The cached copy is the file VoiceMailRepository.downloadGreeting saves: <type>.m4a.
        val file = File(FileStorage.greetingDir(), "${type.fileName}.m4a")
        if (file.exists()) file.delete()
    }

    /**
     * On success the local cached file is removed before refetching, so a stale copy is not reused
     * for that type.
     */
    fun deleteGreetings(type: GreetingType) {
        loading.value = true
        viewModelScope.launch {
            repository.deleteGreetings(type, object : VoiceMailRepository.ResponseListener {
                override fun onSuccess(data: JSONObject) {
                    loading.value = false
                    Logger2.info("deleteGreetings : success")
                    deleteGreetingFile(type)
                    fetchGreetings()
                }

                override fun onError(errorMsg: String?) {
                    loading.value = false
                    Logger2.info("onFailure : %s", errorMsg)
                }
            })
            // This runs right after the request is handed to the repository, whatever the delete's
            // outcome.
            selectionChanged.value = false
        }
    }

    interface GreetingCallback {
        fun onSuccess(path: String)
        fun onError(message: String)
    }

    /**
     * Passes the "path" field of the response to the caller; optString gives an empty string
     * rather than null when the field is absent.
     */
    private fun downloadGreetings(type: GreetingType, response: GreetingCallback) {
        loading.value = true
        viewModelScope.launch {
            repository.downloadGreeting(type, object : VoiceMailRepository.ResponseListener {
                override fun onSuccess(data: JSONObject) {
                    loading.value = false
                    val downloadPath = data.optString("path")
                    Logger2.debug(" Download Success File path: %s", downloadPath)
                    response.onSuccess(downloadPath!!)
                }

                override fun onError(errorMsg: String?) {
                    loading.value = false
                    response.onError(errorMsg!!)
                    Toast.makeText(context, "Error Downloading Greetings", Toast.LENGTH_SHORT).show()
                }

            })
        }
    }

    /**
     * Builds one item per GreetingType, in enum order, and scans the whole array for each type.
     * For example, an array holding only BUSY's file name yields a full list in which only the
     * BUSY item gets isAvailable set. All other items keep GreetingItem's defaults.
     */
    private fun buildGreetingList(array: JSONArray): List<GreetingItem> {
        val list = mutableListOf<GreetingItem>()
        GreetingType.values().forEach {
            val item = GreetingItem(it)
            for (i in 0 until array.length()) {
                val greeting = array.getJSONObject(i)
                if (greeting.optString("filename") == item.type.fileName) {
                    item.fileName = greeting.optString("filename")
                    item.isAvailable = true
                }
            }
            list.add(item)
        }
        return list
    }

    /**
     * The position must be an index into the currently published list. Because that list follows
     * enum order, the position maps to a GreetingType.
     */
    fun downloadGreeting(position: Int, response: GreetingCallback) {
        val item = greetingsLiveData.value?.get(position)!!
        downloadGreetings(item.type, response)
    }

    /**
     * Only builds a path under the greeting directory; whether the file exists is not checked.
     */
    private fun buildGreetingPath(filename: String): String {
        return File(FileStorage.greetingDir(), "$filename.wav").path
    }

    /**
     * Makes no repository call and leaves loading unchanged; it answers the callback right away.
     */
    fun getGreetingPath(position: Int, response: GreetingCallback) {
        val item = greetingsLiveData.value?.get(position)!!
        val path = buildGreetingPath(item.type.fileName)
        if (path == "") {
            Logger2.debug("Path empty")
            val errMsg = context.getString(R.string.file_path_error)
            response.onError(errMsg)
        } else {
            response.onSuccess(path)
        }
    }

    /**
     * Expects a "data" array in the response. getJSONArray throws JSONException if that array is
     * missing. On error the previous list stays published.
     */
    fun fetchGreetings() {
        viewModelScope.launch {
            loading.value = true
            repository.getGreetings(object : VoiceMailRepository.ResponseListener {
                override fun onSuccess(data: JSONObject) {
                    loading.value = false
                    Logger2.debug("getGreetings Data : %s", data.getJSONArray("data"))
                    val array = data.getJSONArray("data")
                    greetingsLiveData.value = buildGreetingList(array)
                }

                override fun onError(errorMsg: String?) {
                    loading.value = false
                }

            })
        }
    }

    /**
     * Changes only greetingType, not selectedType; the two are tracked separately.
     */
    fun changeGreetingType(type: GreetingType) {
        greetingType = type
        greetingTypeChanged.value = true
    }

    /**
     * The greetingType parameter shadows the property of the same name, and only the parameter is
     * sent. With deleteFile set, the local file is removed after either outcome.
     */
    fun uploadGreetings(file: File, greetingType: GreetingType, deleteFile: Boolean = false) {
        loading.value = true
        val fileSize = file.length()
        // Integer division truncates each step. For example, 3,000,000 bytes gives 2929 KB and
        // then 2 MB.
        val fileSizeInKB = fileSize / 1024
        val fileSizeInMB = fileSizeInKB / 1024

        Logger2.debug("File size : %s", fileSize)
        Logger2.debug("File size in KB : %s", fileSizeInKB)
        Logger2.debug("File size in MB : %s", fileSizeInMB)

        viewModelScope.launch {
            Logger2.debug("File size : %s", file.length())
            Logger2.debug("File size in KB : %s", file.length() / 1024)
            Logger2.debug("File size in MB : %s", file.length() / 1024 / 1024)
            repository.uploadFile(file, greetingType, object : VoiceMailRepository.ResponseListener {
                override fun onSuccess(data: JSONObject) {
                    loading.value = false
                    Logger2.info(" Upload Success File path:")
                    Logger2.info(" Upload Success : %s", data)
                    fetchGreetings()
                    if (deleteFile) file.delete()
                }

                override fun onError(errorMsg: String?) {
                    loading.value = false
                    Logger2.info("ErrorMsg: %s", errorMsg)
                    Toast.makeText(context, "Error Upload Greetings", Toast.LENGTH_SHORT).show()
                    if (deleteFile) file.delete()
                }
            })
        }
    }
}
