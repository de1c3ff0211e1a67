/*
 * Keeps the voicemail screen's state in LiveData and turns user actions into VoiceMailRepository
 * calls that report back through listener callbacks. Each callback clears the loading flag.
 * Successful mark-read and delete requests also clear the selection and reload the list. Selection
 * is tracked twice, as an isSelected flag on each item and as a separate selected list, and the
 * toggle and select-all methods update both. Playback looks for a local file named after the
 * voicemail id. When none exists it downloads the file and marks the voicemail read before passing
 * on the path. Every position argument indexes the current voiceMails list.
 */
package com.welsanor.call.voicemail

import android.app.Application
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welsanor.frsiplibrary.applications.FrsipApplication
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.FileStorage
import unnamed.Logger2
import unnamed.VoiceMailItem

class VoiceMailViewModel(context: Application) : ViewModel() {
    private val application = context
    /**
     * Replaced as a whole on each load, but its items are changed in place (isSelected,
     * isDownloaded, filePath, isRead) without setting a new value, so observers are not notified
     * of those changes.
     */
    private val voiceMails = MutableLiveData<List<VoiceMailItem>>()
    /**
     * Holds the same item objects as voiceMails, and contains and remove rely on VoiceMailItem
     * equality. It is set once in init and afterwards only cleared or filled in place.
     */
    private val selectedVoiceMails = MutableLiveData<MutableList<VoiceMailItem>>()
    private val loading = MutableLiveData<Boolean>()
    /**
     * Set true by toggleVoiceMailSelection while at least one item is selected. Reset to false
     * after a successful mark-read or delete.
     */
    private val deleteEnabled = MutableLiveData<Boolean>(false)
    val voiceMailsLiveData: LiveData<List<VoiceMailItem>>
        get() = voiceMails

    val selectedVoiceMailsLiveData: LiveData<MutableList<VoiceMailItem>>
        get() = selectedVoiceMails

    val loadingLiveData: MutableLiveData<Boolean>
        get() = loading
    val deleteEnabledData: MutableLiveData<Boolean>
        get() = deleteEnabled
    private val repository = VoiceMailRepository(context)

    /**
     * Only setFilePath writes this value, and no other method here reads it.
     */
    private val filePath = MutableLiveData<String>("")
    val filePathData: MutableLiveData<String>
        get() = filePath

    /**
     * startAudioCall fills callName and callNumber before setting this to true, so an observer can
     * read them when the flag flips. Nothing in this class resets it.
     */
    val audioCallReady = MutableLiveData<Boolean>(false)
    var callName: String = ""
        private set

    var callNumber: String = ""
        private set

    /**
     * loadVoiceMails only launches a coroutine here, so the selected list is already set before
     * the repository replies.
     */
    init {
        loadVoiceMails()
        selectedVoiceMails.value = ArrayList()
    }

    // Flags each voicemail whose audio or video file is already stored locally
    private fun markDownloadedVoiceMails(vamails: List<VoiceMailItem>): List<VoiceMailItem> {
        for (e in vamails) {
            // getLocalFilePath returns an empty string when no file exists, which gives false
            // here.
            e.isDownloaded = (getLocalFilePath(e) != "")
        }
        return vamails
    }

    /**
     * Joins the ids with commas, so items with ids 4 and 9 are sent in one request as "4,9". A
     * null list throws at the !! inside the launched coroutine.
     */
    fun readVoiceMails(unreadVoicemails: List<VoiceMailItem>?) {
        loading.value = true
        viewModelScope.launch {
            var markAsReadIds = unreadVoicemails!!.joinToString(",") { it.id }
            repository.readVoiceMail(markAsReadIds,
                object : VoiceMailRepository.ResponseListener {
                    override fun onSuccess(data: JSONObject) {
                        loading.value = false
                        clearSelection()
                        deleteEnabled.value = false
                        // Reloads from the server so the list shows the new read state.
                        loadVoiceMails()
                    }

                    override fun onError(error: String?) {
                        loading.value = false
                        Logger2.i("onFailure : %s", error)
                    }
                })
        }
    }

    fun loadVoiceMails() {
        viewModelScope.launch {
            loading.value = true
            repository.getVoiceMails(object : VoiceMailRepository.ResponseListener {
                override fun onSuccess(data: JSONObject) {
                    loading.value = false
                    // A throwaway VoiceMailItem is used only to call parseList. getJSONArray
                    // throws JSONException if the response has no "list" key.
                    val list = VoiceMailItem("")
                        .parseList(
                            data.getJSONArray("list")
                        )
                    // toList stores a new list instance, and each item's downloaded flag is set
                    // from local storage first.
                    voiceMails.value = markDownloadedVoiceMails(list).toList()
                }

                override fun onError(error: String?) {
                    loading.value = false
                }
            });
        }
    }

    fun deleteSelectedVoiceMails() {
        loading.value = true
        viewModelScope.launch {
            // The ids are captured before the request, because clearSelection on success empties
            // the selected list. The captured string is still needed to delete the local files.
            var deleteIds = selectedVoiceMails.value!!.joinToString(",") { it.id }
            repository.deleteVoiceMail(deleteIds,
                object : VoiceMailRepository.ResponseListener {
                    override fun onSuccess(data: JSONObject) {
                        loading.value = false
                        clearSelection()
                        deleteLocalVoiceMails(deleteIds)
                        deleteEnabled.value = false
                        loadVoiceMails()
                    }

                    override fun onError(error: String?) {
                        loading.value = false
                        Logger2.i("onFailure : %s", error)
                    }
                })
        }
    }

    // Removes the downloaded audio files of the given comma-separated voicemail ids
    private fun deleteLocalVoiceMails(voiceMailIds: String) {
        val storageDir = FileStorage.getDirectory()
        // Ids are trimmed after splitting, so "12, 15" maps to files 12.mp3 and 15.mp3 (12.mp4
        // and 15.mp4 for video); an empty string yields one empty id.
        val ids = voiceMailIds.split(",").map { it.trim() }
        for (id in ids) {
            for (ext in listOf(".mp3", ".mp4")) {
                val file = File(storageDir, "$id$ext")
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

    fun clearSelection() {
        // Resets the item flags and empties the shared list in place. It leaves deleteEnabled
        // alone, so callers set that themselves.
        voiceMails.value?.filter { it.isSelected }?.forEach { it.isSelected = false }
        selectedVoiceMails.value?.clear()
    }

    /**
     * An empty path is ignored. get throws IndexOutOfBoundsException for a position outside the
     * list.
     */
    private fun storeDownloadedPath(position: Int, filepath: String) {
        if (filepath != "") {
            var voiceMail = voiceMails.value?.get(position)
            voiceMail?.filePath = filepath
            voiceMail?.isDownloaded = true
        }
    }

    private fun getVoiceMailItem(position: Int): VoiceMailItem? {
        return voiceMails.value?.get(position)
    }

    /**
     * Marks every item, then refills the selected list with the full list. deleteEnabled is not
     * updated here.
     */
    fun selectAllVoiceMails() {
        voiceMails.value?.filter { it.isSelected == false }?.forEach { it.isSelected = true }
        voiceMailsLiveData.value?.let {
            selectedVoiceMails.value?.clear()
            selectedVoiceMails.value?.addAll(it)
        }
    }

    // Selects only the voicemail at the given position and deletes it right away
    fun selectForDeletion(position: Int) {
        Logger2.i("selectAndDeleteVoiceMail : %s", position)
        // After clearSelection the selected list is empty, so contains is false and the else
        // branch adds just this item. The delete request then carries only its id.
        clearSelection()
        val voiceMail = getVoiceMailItem(position)

        if (voiceMail != null) {
            if (selectedVoiceMails.value?.contains(voiceMail) == true) {
                selectedVoiceMails.value?.remove(voiceMail)
                voiceMails.value?.get(position)?.isSelected = false
            } else {
                selectedVoiceMails.value?.add(voiceMail)
                voiceMails.value?.get(position)?.isSelected = true
            }
        }
        deleteSelectedVoiceMails()
    }

    /**
     * Flips one item in both the flag and the list. For example, selecting two items and toggling
     * one off leaves size 1, so deleteEnabled stays true.
     */
    fun toggleVoiceMailSelection(position: Int) {
        Logger2.i("selectVoiceMail : %s", position)
        val voiceMail = getVoiceMailItem(position)

        if (voiceMail != null) {
            if (selectedVoiceMails.value?.contains(voiceMail) == true) {
                selectedVoiceMails.value?.remove(voiceMail)
                voiceMails.value?.get(position)?.isSelected = false
            } else {
                selectedVoiceMails.value?.add(voiceMail)
                voiceMails.value?.get(position)?.isSelected = true
            }
        }

        // The !! holds because init sets the selected list before any toggle can run.
        deleteEnabled.value = selectedVoiceMails.value?.size!! > 0
    }

    /**
     * Builds the name from the id and the media type, so a video with id "12" is looked up as
     * "12.mp4" in FileStorage's directory. Returns the file's path, or an empty string when it is
     * absent.
     */
    fun getLocalFilePath(voicemail: VoiceMailItem): String {
        val storageDir = FileStorage.getDirectory()
        val voiceMailFileName = voicemail.id + (if (voicemail.isVideo) ".mp4" else ".mp3")
        var file = File(storageDir, voiceMailFileName)
        if (file.exists()) {
            return file.path
        } else {
            return ""
        }
    }

    /**
     * Copies the item's name and number into the public fields before raising audioCallReady. An
     * unknown position does nothing.
     */
    fun startAudioCall(position: Int) {
        Logger2.i("audioCall VoiceMail : %s", position)
        val voiceMail = getVoiceMailItem(position)

        if (voiceMail != null) {
            Logger2.i("audio call for VM :" + voiceMail)
            Logger2.i("audio call for VM :" + voiceMail.name + ", " + voiceMail.number)
            callNumber = voiceMail.number
            callName = voiceMail.name
            audioCallReady.value = true
        }
    }

    fun setVoiceMailDownloaded(position: Int, isDowloading: Boolean) {
        voiceMails.value?.get(position)?.isDownloaded = isDowloading
    }

    /**
     * onSuccess receives a local file path from downloadVoiceMail and playVoiceMail, and an empty
     * string from readVoiceMail.
     */
    interface ResponseCallback {
        fun onSuccess(filePath: String)
        fun onError(error: String)
    }

    /**
     * Sets loading before launching. If no item exists at the position, the coroutine returns
     * without sending a request.
     */
    fun downloadVoiceMail(
        position: Int,
        response: ResponseCallback
    ) {
        loading.value = true
        viewModelScope.launch {
            var voiceMail = getVoiceMailItem(position) ?: return@launch
            repository.downloadVoiceMail(voiceMail = voiceMail, object : VoiceMailRepository.ResponseListener {
                override fun onSuccess(data: JSONObject) {
                    loading.value = false
                    // optString yields an empty string when "path" is missing. storeDownloadedPath
                    // then skips it, but the item is still flagged downloaded by the next line.
                    val filePath = data.optString("path")
                    Logger2.i(" Download Success File path: %s", filePath)
                    setVoiceMailDownloaded(position, true)
                    storeDownloadedPath(position, filePath)

                    // An unread voicemail is marked as read before it is handed over
                    if(voiceMail!!.isRead) {
                        response.onSuccess(filePath)
                    } else {
                        // Either outcome of the read request still hands the file path to the
                        // caller, so playback goes on. isRead is set locally only when the request
                        // succeeds.
                        readVoiceMail(voicemailId = voiceMail!!.id ,  object: ResponseCallback{
                            override fun onError(errorMsg: String) {
                                Logger2.i("error Marking Read Voicemail")
                                response.onSuccess(filePath)
                            }

                            override fun onSuccess(data: String) {
                                voiceMails.value?.get(position)?.isRead = true
                                response.onSuccess(filePath)
                            }

                        })
                    }
                }

                override fun onError(error: String?) {
                    loading.value = false
                    // Clears the downloaded flag and reports the same message through both a toast
                    // and the callback.
                    setVoiceMailDownloaded(position, false)
                    Toast.makeText(
                        application,
                        "Error Downloading Voicemail",
                        Toast.LENGTH_SHORT
                    ).show()
                    response.onError("Error Downloading Voicemail")
                }
            })
        }
    }


    // Plays the local copy when present, otherwise downloads it first
    fun playVoiceMail(position: Int, response: ResponseCallback) {
        // A local hit reports the path at once without touching loading. A miss delegates to
        // downloadVoiceMail, which calls the same callback later.
        val voiceMail = voiceMailsLiveData.value?.get(position)

        if (voiceMail != null) {
            var fileLocalPath = getLocalFilePath(voiceMail)
            if (fileLocalPath == "") {
                Logger2.i("Voicemail NOT Downloaded Beginning Download")
                downloadVoiceMail(position, response)
            } else {
                // Records the found path on the item, so it carries filePath and isDownloaded even
                // if it was loaded before the file existed.
                storeDownloadedPath(position, getLocalFilePath(voiceMail))
                response.onSuccess(fileLocalPath)
            }
        }
    }

    fun setFilePath(path: String) {
        filePath.value = path
    }

    /**
     * Implements FrsipApplication.LogoutCallback only to log the outcome of an avatar load.
     */
    class AvatarLoadListener : FrsipApplication.LogoutCallback {
        override fun onSuccess() {
            Logger2.d("Avatar fetched successfully.")
        }

        override fun onFailure() {
            Logger2.d("Avatar failed to fetch")
        }
    }

    /**
     * Casts the Application to FrsipApplication, which throws ClassCastException if it is another
     * type.
     */
    fun loadAvatar(imageView: ImageView, imUser: String, isCircular: Boolean, size: Int) {
        (application as FrsipApplication).loadAvatarWithCallback(imageView, imUser, isCircular, size, AvatarLoadListener())
    }

    /**
     * Marks a single id read. It passes an empty string to both callback methods and shows a toast
     * on failure.
     */
    private fun readVoiceMail(voicemailId: String, responseCallback: ResponseCallback) {
        loading.value = true
            viewModelScope.launch {
                repository.readVoiceMail(voicemailId,
                    object: VoiceMailRepository.ResponseListener{
                        override fun onSuccess(data: JSONObject) {
                            loading.value = false
                            Logger2.i("Read Voicemail Success data")
                            responseCallback.onSuccess("")
                        }

                        override fun onError(error: String?) {
                            loading.value = false
                            Toast.makeText(
                                application,
                                "Error Reading Voicemail",
                                Toast.LENGTH_SHORT
                            ).show()
                            responseCallback.onError("")
                        }
                    })
            }
    }
}
