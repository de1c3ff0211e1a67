/*
 * Opens the system content picker for images on first creation, copies each picked item into its
 * own folder under the app cache on an IO coroutine, and then launches PreviewImageActivity with
 * the cached paths, the status bar color, the receiver and the file provider package. The
 * preview's result decides the outcome. A go-back flag or a cancel finishes this activity as
 * cancelled; otherwise the "images" and "captions" lists are handed back with RESULT_OK. Before
 * each finish, ActivityStack is told to remove or retain this activity. mDirPath drives the
 * toolbar title and subtitle and is saved across recreation.
 */
package com.welsanor.imagechooser.activity

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.welsanor.imagechooser.R
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActionModeController
import unnamed.ActivityStack
import unnamed.AndroidUtils
import unnamed.Logger2

/**
 * Also listens for fragment back stack changes so it can retitle the toolbar from the top entry's
 * name.
 */
class NativePhotoPickerActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener {

    companion object

    private lateinit var toolbar: Toolbar

    private var fragmentManager: FragmentManager? = null
    private lateinit var mDirPath: String
    /**
     * This is the reference path compared against mDirPath: equality selects the "Images" title
     * and an empty subtitle.
     */
    private val rootDirPath: String = Environment.getExternalStorageDirectory().absolutePath

    /**
     * onCreate replaces this with the "receiver" extra, and openPreviewActivity forwards it to the
     * preview.
     */
    private var receiver = "Chung"
    private var filePackage = ""

    /**
     * Holds a color resource id rather than a color value, because setupActionBar passes it to
     * getDrawable.
     */
    private var themeColor = R.color.action_bar_holo_dark_theme
    private var statusBarColor = themeColor

    private var actionMode: ActionModeController? = null
    /**
     * Both launchers are registered as property initializers, so registration happens before the
     * activity is started, which the result API requires.
     */
    private val previewLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPickerResult(result)
        }
    /**
     * GetMultipleContents delivers a list that may be empty when the user backs out of the picker.
     */
    private val pickerLauncher =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            onMediaSelected(uris)
        }

    /**
     * Returns null when no descriptor opens, when the target escapes cacheDir, or when reading or
     * writing throws. The uri must be non-null because of the !! below. Once a descriptor has
     * opened, the finally block closes it on every path.
     */
    private fun copyUriToCache(uri: Uri?): File? {
        val parcelFileDescriptor: ParcelFileDescriptor? =
            applicationContext.contentResolver.openFileDescriptor(uri!!, "r", null)

        if (parcelFileDescriptor != null) {
            try {
                val inputStream = FileInputStream(parcelFileDescriptor.fileDescriptor)
                // The cached file keeps the display name in a folder of its own, so two picks with
                // the same name write to different files.
                val file = File(
                    File(cacheDir, UUID.randomUUID().toString()).apply { mkdirs() },
                    File(queryDisplayName(applicationContext.contentResolver, uri)).name
                )
                // The display name comes from the content provider. File(...).name keeps only its
                // last segment, but a name such as ".." still resolves to a parent of that folder,
                // so any copy whose canonical path is not strictly inside cacheDir is refused.
                if (!file.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                    // The stream is closed before the early return; the finally block still closes
                    // the descriptor.
                    inputStream.close()
                    return null
                }
                file.outputStream().use { outputStream ->
                    var readCount = 0
                    val buffer = ByteArray(1024)
                    // read returns the number of bytes filled, or -1 at the end, so only the
                    // filled part is written. For a 2348-byte file the writes are 1024, 1024 and
                    // 300 bytes.
                    while (inputStream.read(buffer).also { readCount = it } != -1) {
                        outputStream.write(buffer, 0, readCount)
                    }
                    outputStream.flush()
                }
                inputStream.close()
                Logger2.debug("New File path : %s", file.path)
                // Integer division truncates, so a 1.9 MB file logs as 1.
                Logger2.debug("NEW File size in MB : %s", (file.length() / 1024 / 1024).toInt())
                return file
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return null
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } finally {
                parcelFileDescriptor.close()
            }
        }
        return null
    }

    /**
     * Reads DISPLAY_NAME from the first row of the provider's cursor, and returns an empty string
     * when the query yields no cursor.
     */
    private fun queryDisplayName(resolver: ContentResolver, uri: Uri): String {
        val returnCursor = resolver.query(uri, null, null, null, null)
        return if (returnCursor != null) {
            val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            returnCursor.moveToFirst()
            val name: String = returnCursor.getString(nameIndex)
            returnCursor.close()
            name
        } else ""
    }

    /**
     * Must run after setContentView, since it looks up the toolbar in the inflated layout. getInt
     * yields 0 for an absent key, but a missing extras bundle throws.
     */
    private fun setupActionBar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        themeColor =
            intent.extras!!.getInt("theme.color")
        statusBarColor = intent.extras!!
            .getInt("status.bar.color")

        supportActionBar!!.setBackgroundDrawable(
            resources.getDrawable(themeColor)
        )
        AndroidUtils.setTranslucentStatusBar(this, statusBarColor)
    }

    fun onMediaSelected(uris: List<Uri>?) {
        // A null or empty list means nothing was picked, so the activity finishes as cancelled.
        if (!uris.isNullOrEmpty()) {
            Logger2.info("PhotoPicker Selected URI: $uris")
            handleSelectedUris(uris)
        } else {
            Logger2.info("PhotoPicker No media selected")
            ActivityStack.getInstance().removeActivity(this)
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * RESULT_OK with data returns the preview's lists unless the go-back flag is set;
     * RESULT_CANCELED finishes as cancelled. Any other code, and RESULT_OK without data, does
     * nothing here.
     */
    fun onPickerResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {

            /* Terminates the chooser process */
            if (result.data?.extras?.getBoolean("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP") == true) {
                ActivityStack.getInstance().removeActivity(this)
                setResult(Activity.RESULT_CANCELED)
                finish()
                return
            }

            /* Stops further chooser activity from closing */
            ActivityStack.getInstance().retainActivity(this)

            // Either list may be null if the preview omitted it; it is passed back unchanged.
            val chosenImages = result.data!!.extras?.getStringArrayList("images")
            val captions = result.data!!.extras?.getStringArrayList("captions")
            Logger2.debug("Choosing images: %s", chosenImages?.toString())
            val returnIntent = Intent()
            returnIntent.putExtra("images", chosenImages)
            returnIntent.putExtra("captions", captions)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        } else if (result.resultCode == Activity.RESULT_CANCELED) {

            /* Clears the contextual action bar when the result asks for it */
            if (result.data != null && result.data!!.getBooleanExtra("hideContextualActionBar", false))
                actionMode?.hideActionMode()

            ActivityStack.getInstance().removeActivity(this)
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Copies every uri off the main thread and silently drops any that return null. For example,
     * if three uris are picked and one copy fails, two paths reach the preview. If all of them
     * fail, the activity finishes as cancelled.
     */
    fun handleSelectedUris(uris: List<Uri>) {
        lifecycleScope.launch(Dispatchers.IO) {
            val acceptedImages = ArrayList<String>()
            val captions = ArrayList<String>()
            uris.forEach { uri ->
                copyUriToCache(uri)?.let { fileToPass ->
                    acceptedImages.add(fileToPass.path)
                    captions.add("")
                }
            }

            // Switches back to the main thread because setResult, finish and launching the preview
            // touch the activity. lifecycleScope cancels this work if the activity is destroyed
            // first.
            withContext(Dispatchers.Main) {
                if (acceptedImages.isNotEmpty()) {
                    onFilesAccepted(acceptedImages)
                } else {
                    Logger2.info("PhotoPicker No file selected")
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }
        }
    }

    fun onFilesAccepted(files: ArrayList<String>) {
        openPreviewActivity(files)
    }

    /**
     * The extras mirror what this activity received, and FROM_CHOOSER tells the preview where it
     * was launched from.
     */
    fun openPreviewActivity(filesSelected: ArrayList<String>) {
        val intent = Intent(this, PreviewImageActivity::class.java).apply {
            putExtra("images", filesSelected)
            putExtra("status.bar.color", statusBarColor)
            putExtra("receiver", receiver)
            putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.FROM_CHOOSER", true)
            putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", filePackage)
        }
        previewLauncher.launch(intent)
    }

    /**
     * Uses the top back stack entry's name as the path, or rootDirPath when the stack is empty.
     * The title is its last segment, so "/storage/emulated/0/DCIM/Camera" becomes "Camera".
     */
    override fun onBackStackChanged() {
        val backStackCount = fragmentManager!!.backStackEntryCount
        mDirPath =
            if (backStackCount > 0) fragmentManager!!.getBackStackEntryAt(
                backStackCount - 1
            ).name.toString() else rootDirPath
        // A plain split keeps trailing empties, so a path ending in "/" gives an empty title here.
        // onCreate drops those empties and uses the segment before the slash.
        supportActionBar!!.title = if (mDirPath == rootDirPath) "Images"
        else mDirPath.split("/")[mDirPath.split("/").size - 1]
        supportActionBar!!.subtitle = if (mDirPath == rootDirPath) ""
        else "Tap and hold to select multiple"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the layout inflated below.
        setTheme(R.style.ImageChooserAppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_chooser)
        setupActionBar()

        // Both string extras are required; a missing one throws through !!.
        receiver = intent.extras!!.getString("receiver")!!
        filePackage = intent.extras!!.getString("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE")!!

        // The picker is launched only on a fresh start, so recreation after a configuration change
        // does not reopen it.
        if (savedInstanceState == null) {
            mDirPath = rootDirPath
            supportActionBar!!.title = "Images"
            pickerLauncher.launch("image/*")
        } else {
            // toString turns a missing key into the text "null", which never equals rootDirPath.
            val path = savedInstanceState.getString("dirPath").toString()
            mDirPath = path
            supportActionBar!!.title =
                if (mDirPath == rootDirPath) "Images" else mDirPath.split("/".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()[mDirPath.split("/".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray().size - 1]
            supportActionBar!!.subtitle =
                if (mDirPath == rootDirPath) "" else "Tap and hold to select multiple"
        }
    }

    /**
     * Saves mDirPath so that onCreate can rebuild the title and subtitle after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("dirPath", mDirPath)
    }
}
