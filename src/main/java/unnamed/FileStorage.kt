package unnamed

import android.os.Environment
import java.io.File

/**
 * Where voicemail and greeting audio files are kept on the device: one folder for downloaded
 * voicemails (named by voicemail id, e.g. 42.mp3) and one for greetings (one file per greeting
 * type). Each folder is created on first use.
 */
object FileStorage {
    private const val VOICEMAIL_DIR = "Voicemails"
    private const val GREETINGS_DIR = "Greetings"

    @JvmStatic
    fun getDirectory(): File = voiceMailDir()

    @JvmStatic
    fun voiceMailDir(): File = dir(VOICEMAIL_DIR)

    @JvmStatic
    fun greetingDir(): File = dir(GREETINGS_DIR)

    private fun dir(name: String): File {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
}
