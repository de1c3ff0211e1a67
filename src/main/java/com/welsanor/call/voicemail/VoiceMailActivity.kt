/*
 * Shows two tabs, voicemails and greetings, and swaps a new fragment into one container whenever
 * the user picks a tab. When the greetings view model posts true on its type-changed data, a
 * headless permissions fragment asks for permission. Once it is granted, the system picker opens
 * for audio. A picked file over 5 MB is refused; otherwise it is copied into the cache directory
 * and passed to the greetings view model for upload. The toolbar's edit text turns delete mode on
 * and off in the voicemail view model, and its label follows that state.
 */
package com.welsanor.call.voicemail

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.welsanor.call.R
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import androidx.core.content.ContextCompat
import androidx.activity.result.contract.ActivityResultContracts
import unnamed.Logger2
import unnamed.PermissionRequester
import unnamed.PermissionsFragment

class VoiceMailActivity : FrsipBaseActivity() {
    lateinit var toolbar: Toolbar
    lateinit var tabLayout: TabLayout
    lateinit var edit: TextView
    private lateinit var voicemailsTab: TabLayout.Tab
    private lateinit var greetingsTab: TabLayout.Tab

    private lateinit var permissionsValidator: PermissionsFragment
    /**
     * Both view models are built directly from the application on first access, so each activity
     * instance gets its own fresh copy and they do not survive recreation.
     */
    val voiceMailViewModel: VoiceMailViewModel by lazy {
        VoiceMailViewModel(application)
    }
    val greetingsViewModel: GreetingsViewModel by lazy {
        GreetingsViewModel(application)
    }

    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * the result API requires. A null uri means the picker was dismissed, and nothing happens.
     */
    val filePickerLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            Logger2.debug("Pick result uri : %s", uri)
            Logger2.debug("Pick result uri scheme : %s", uri.scheme)
            val fd = applicationContext.contentResolver.openAssetFileDescriptor(
                uri,
                "r"
            )
            // The KB and MB values are truncated and only logged; the limit is checked against the
            // exact byte length. If the provider reports an unknown length of -1, it passes.
            val fileSizeInKb = (fd!!.length / 1024).toInt() // Size in KB
            val fileSizeInBytes = fd.length
            // Only the length was needed; copyUriToCache opens its own descriptor for the copy.
            fd.close()
            Logger2.debug("File size in KB : %s", fileSizeInKb)
            val fileSizeInMB = fileSizeInKb / 1024
            Logger2.debug("File size in MB : %s", fileSizeInMB)

            // Anything above 5 MB is rejected before upload.
            if (fileSizeInBytes > 5L * 1024 * 1024) {
                Logger2.debug("Warning Maximum file size grater than 5 MB")
                // The dialog is not cancelable, so only the OK button closes it.
                val builder = AlertDialog.Builder(this)
                builder.setCancelable(false)
                builder.setTitle("Error!")
                builder.setMessage(getString(R.string.file_too_large))
                builder.setPositiveButton("OK") { dialog, which -> dialog.cancel() }
                builder.create().show()
            } else {
                Logger2.debug("uploadGreetings")
                // A null copy means the copy failed, and the upload is then skipped without any
                // message to the user.
                val newFile = copyUriToCache(uri)

                if (newFile != null) {
                    greetingsViewModel.uploadGreetings(
                        newFile,
                        greetingsViewModel.greetingType, true
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val layoutId = getLayoutId()
        // The class is final and getLayoutId returns 0, so activity_voicemail is always the layout
        // used.
        setContentView(if (layoutId == 0) R.layout.activity_voicemail else layoutId)

        // initPermissionsValidator must run before initListener, because the observer registered
        // there reads the lateinit permissionsValidator.
        initToolbar()
        initTabs()
        initPermissionsValidator()
        initListener()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow goes through the back dispatcher, so any registered back callbacks run just
        // as they do for system back.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun getLayoutId(): Int {
        return 0
    }

    private fun initPermissionsValidator() {
        // The lookup by tag comes first so that after recreation the fragment restored by the
        // manager is reused instead of adding a second one.
        val fragment = supportFragmentManager.findFragmentByTag(PermissionsFragment.fragmentTag)

        if (fragment == null) {
            permissionsValidator = PermissionsFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(permissionsValidator, PermissionsFragment.fragmentTag)
                .commit()
        } else {
            permissionsValidator = fragment as PermissionsFragment
        }
    }

    @Throws(FileNotFoundException::class)
    fun copyUriToCache(uri: Uri?): File? {
        // A null uri throws here. A null descriptor from the resolver makes the method return null
        // without copying.
        val parcelFileDescriptor =
            applicationContext.contentResolver.openFileDescriptor(uri!!, "r", null)
                ?: return null

        var inputStream: FileInputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            val fileDescriptor: FileDescriptor = parcelFileDescriptor.fileDescriptor
            inputStream = FileInputStream(fileDescriptor)
            // Only the last path segment of the display name is used, so the copy stays in the cache dir
            val outputFile = File(
                cacheDir,
                File(applicationContext.contentResolver.getFileName(uri)).name
            )

            outputStream = FileOutputStream(outputFile)
            val buffer = ByteArray(1024)
            var bytesRead: Int
            // Copies in 1024-byte chunks until read returns -1 at end of stream; only the bytes
            // actually read are written.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }

            // On success the streams are closed here, and the finally block closes them again
            // along with the descriptor. On an IOException the finally block does the closing, and
            // the method falls through to return null.
            inputStream.close()
            outputStream.flush()
            outputStream.close()

            Logger2.debug("New File path : %s", outputFile.path)
            // Integer division truncates, so a 3.9 MB copy logs as 3.
            Logger2.debug("NEW File size in MB : %s", (outputFile.length() / 1024 / 1024).toInt())
            return outputFile
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
            outputStream?.close()
            parcelFileDescriptor.close()
        }

        return null
    }

    /**
     * Declared inside the activity, so this extension is only visible here. It reads DISPLAY_NAME
     * from the first row of the query and returns an empty name when the resolver gives no cursor.
     */
    fun ContentResolver.getFileName(uri: Uri): String {
        var name = ""
        val returnCursor = this.query(uri, null, null, null, null)
        if (returnCursor != null) {
            val nameIndex: Int = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            returnCursor.moveToFirst()
            name = returnCursor.getString(nameIndex)
            returnCursor.close()
        }
        return name
    }

    private fun initTabs() {
        tabLayout = findViewById(R.id.tlVoicemailType)
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        // Unselected tab labels use the secondary text color and the selected one uses white.
        tabLayout.setTabTextColors(
            ContextCompat.getColor(this, android.R.color.secondary_text_light_nodisable),
            ContextCompat.getColor(this, android.R.color.white)
        )
        tabLayout.setSelectedTabIndicatorColor(
            ContextCompat.getColor(
                this,
                android.R.color.white
            )
        )

        voicemailsTab = tabLayout.newTab()
            .setText(R.string.voicemails)
        greetingsTab = tabLayout.newTab()
            .setText(R.string.greeting)

        tabLayout.addTab(voicemailsTab)
        tabLayout.addTab(greetingsTab)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The edit control is shown only on the voicemails tab, since it toggles delete
                // mode in the voicemail view model. Each selection builds a new fragment instance.
                if (tab == voicemailsTab){
                    replaceFragment(VoiceMailFragment())
                    edit.setVisibility(View.VISIBLE) }
            else {
                replaceFragment(GreetingsFragment())
                    edit.setVisibility(View.GONE) }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        // Adding the first tab already selected it before the listener existed, so this call only
        // counts as a reselect and does nothing. The explicit replaceFragment call is what shows
        // the first fragment.
        tabLayout.selectTab(voicemailsTab)
        replaceFragment(VoiceMailFragment())
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }

        edit = findViewById(R.id.tv_edit)
        edit.setOnClickListener {
            // A null value counts as false, so the first tap turns delete mode on.
            voiceMailViewModel.deleteEnabledData.setValue(!(voiceMailViewModel.deleteEnabledData.value == true))

        }
        // The observer is tied to the activity lifecycle. The label reads done while delete mode
        // is on and edit otherwise.
        voiceMailViewModel.deleteEnabledData.observe(this@VoiceMailActivity) {
            if (it) {
                edit.text = getString(R.string.done)
            } else {
                edit.text = getString(R.string.edit)
            }
        }

    }

    fun initListener() {
        // Only true values lead to a permission request; false is ignored.
        greetingsViewModel.greetingTypeChanged.observe(this@VoiceMailActivity) {
            if (it)
                // A denial is only logged, and the picker is not opened.
                permissionsValidator.requestPermission(7, object : PermissionRequester.Callback {
                    override fun onPermissionDenied() {
                        Logger2.error("Permission Denied")
                    }

                    override fun onPermissionGranted() {
                        if (it) filePickerLauncher.launch("audio/*")
                    }
                })
        }
    }

    /**
     * Whatever is in flContainer is replaced. The transaction is not added to the back stack, so
     * pressing back leaves the activity instead of undoing a tab switch.
     */
    fun replaceFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().run {
            replace(R.id.flContainer, fragment)
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            commit()
        }
    }

}
