/*
 * Shows a swipeable full-screen preview of the image paths passed in the "images" extra, with a
 * caption box for each image, and returns the chosen paths and captions to the caller. onCreate
 * builds the strip of selected images first, then the pager, then the caption and emoji views, so
 * the grid adapter and RecyclerView exist before any page callback reaches selectPage. The
 * captions list is indexed like files and the pager pages, and selectedIndex tracks which entry
 * the caption box is editing. Rotate and crop reach the current page's PreviewFragment through
 * PreviewPagerAdapter.getFragmentAt. Each exit sets a different result: send, cancel, back and the
 * add tile.
 */
package com.welsanor.imagechooser.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welsanor.imagechooser.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import unnamed.AndroidUtils
import com.rockerhieu.emojicon.EmojiconGridFragment
import unnamed.ImageFileManager
import unnamed.ImageGridAdapter
import unnamed.ImageLoader
import unnamed.ImageGridAdapter.ItemClickListener
import unnamed.PreviewFragment
import androidx.fragment.app.FragmentStatePagerAdapter

class PreviewImageActivity : AppCompatActivity(), EmojiconGridFragment.OnEmojiconClickedListener,
    EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    private val previewFromChooser: Boolean by lazy { intent.getBooleanExtra(FROM_CHOOSER, false) }
    /**
     * Every setup path dereferences this with !!, so the "images" extra must be present when the
     * activity starts.
     */
    private val files: ArrayList<String>? by lazy { intent.extras?.getStringArrayList("images") }
    private val isCustomPath: Boolean by lazy { intent.getBooleanExtra(CUSTOM_PATH, false) }
    private val fileProviderPackage: String? by lazy {
        intent.extras?.getString("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE")
    }
    private lateinit var imageLoader: ImageLoader
    private var selectedIndex = 0
    private lateinit var viewPager: ViewPager
    private lateinit var previewPagerAdapter: PreviewPagerAdapter
    private lateinit var imagePreviewAdapter: ImageGridAdapter
    private lateinit var rvImages: RecyclerView
    private lateinit var fabSend: FloatingActionButton
    private lateinit var frameLayoutEmoji: LinearLayout
    private lateinit var flInputEmoji: FrameLayout
    private lateinit var etCaption: EditText
    private val captions = ArrayList<String>()
    private val defaultCaption = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)
        imageLoader = ImageLoader(this)
        setupActionBar()
        setupSelectedImages()
        setupViewPager()
        setupViews()
    }

    private fun setupActionBar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // An empty title is used when no receiver extra is passed.
        val receiver = if (intent.hasExtra("receiver")) {
            getString(R.string.receiver, intent.extras!!.getString("receiver"))
        } else ""

        // The int extras are used as resource ids and fall back to the platform black colour
        // resource.
        val color = if (intent.hasExtra("theme.color")) intent.extras?.getInt("theme.color")
        else android.R.color.black

        val statusBarColor = if (intent.hasExtra("status.bar.color")) intent.extras
            ?.getInt("status.bar.color")
        else android.R.color.black

        val actionBar = supportActionBar
        actionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setBackgroundDrawable(resources.getDrawable(color ?: android.R.color.black))
            setTitle(receiver)
            // With a custom path the toolbar is still set as the action bar but is hidden.
            if (isCustomPath) hide()
        }

        AndroidUtils.setTranslucentStatusBar(this, statusBarColor ?: android.R.color.black)
    }

    private fun setupViews() {
        frameLayoutEmoji = findViewById(R.id.flEmojicon)
        flInputEmoji = findViewById(R.id.flInputEmoticon)
        fabSend = findViewById(R.id.fab_send)
        etCaption = findViewById(R.id.edtCaption)
        // Tapping the caption box closes the emoji panel, so the keyboard it brings up does not
        // sit alongside the panel.
        etCaption.setOnClickListener {
            hideEmojiPanel(it)
        }
        flInputEmoji.setOnClickListener {
            toggleEmojiPanel(it)
        }
    }

    private fun hideEmojiPanel(view: View) {
        frameLayoutEmoji.visibility = View.GONE
    }

    private fun toggleEmojiPanel(view: View) {
        if (frameLayoutEmoji.visibility == View.GONE) {
            frameLayoutEmoji.visibility = View.VISIBLE
            // The keyboard is dismissed only when the panel opens, not when it closes.
            AndroidUtils.hideKeyboard(this)
        } else frameLayoutEmoji.visibility = View.GONE
    }

    /**
     * Moves the pager and, in chooser mode, moves the highlight in the thumbnail strip to the same
     * index; outside chooser mode the strip is hidden and left alone.
     */
    private fun selectPage(index: Int) {
        viewPager.currentItem = index

        if (previewFromChooser) {
            imagePreviewAdapter.run {
                // The old selection is cleared and the list refreshed before the new index is
                // marked.
                clearSelection()
                notifyDataSetChanged()
                setSelected(index, true)
            }
            rvImages.scrollToPosition(index)
        }
    }

    /**
     * Holds the URI being cropped from launch until onActivityResult, which passes it to the
     * current page's fragment.
     */
    private var cropUri: Uri? = null

    private fun cropImage(source: Uri) {
        this.cropUri = source
        try {
            //Start Crop Activity
            val cropIntent = Intent("com.android.camera.action.CROP")
            // indicate image type and Uri
            cropIntent.setDataAndType(source, "image/*")
            // set crop properties
            cropIntent.putExtra("crop", "true")
            // indicate aspect of desired crop
            cropIntent.putExtra("outputX", 200)
            cropIntent.putExtra("outputY", 200)
            cropIntent.putExtra("aspectX", 1)
            cropIntent.putExtra("aspectY", 1)
            // retrieve data on return
            cropIntent.putExtra("scale", true)
            cropIntent.putExtra("return-data", true)
            cropIntent.putExtra("output", source)
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())

            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, 0)
        }
        // respond to users whose devices do not support the crop action
        catch (anfe: ActivityNotFoundException) {
            // Cleared so a later result is not matched to a crop that never started.
            cropUri = null
            Toast.makeText(
                this, "Whoops - your device doesn't support the crop action!",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onEmojiconClicked(emojicon: Emojicon) {
        EmojiconsFragment.input(etCaption, emojicon)
    }

    private fun setupSelectedImages() {
        // A copy, so the "add" tile below goes only into the grid and not into files, captions or
        // the pager.
        val items = files?.clone() as ArrayList<String>
        if (files!!.size < 10)
            // The add tile appears only while fewer than ten images are selected; for example,
            // with 3 files the grid has 4 items and the tile sits at position 3.
            items.add("add")
        // One empty caption per file keeps captions aligned with files and pager positions.
        files?.forEach { _ -> captions.add(defaultCaption) }

        imagePreviewAdapter = ImageGridAdapter(
            this, R.layout.item_preview_selected_image,
            imageLoader, items
        ).apply {
            clickListener = object : ItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // A click at position files.size can only be the add tile, which closes the
                    // preview with RESULT_CANCELED and hideContextualActionBar set to false.
                    if (files != null && position == files!!.size) {
                        setResult(Activity.RESULT_CANCELED, Intent().apply {
                            putExtra("hideContextualActionBar", false)
                        })
                        finish()
                    } else selectPage(position)
                }
            }
        }

        rvImages = findViewById<RecyclerView>(R.id.rvSelectedImages).apply {
            layoutManager = LinearLayoutManager(this@PreviewImageActivity,
                LinearLayoutManager.HORIZONTAL, false)
            adapter = imagePreviewAdapter
            itemAnimator = null
            visibility = if (previewFromChooser) View.VISIBLE else View.GONE
        }
    }

    private fun setupViewPager() {
        previewPagerAdapter = PreviewPagerAdapter(supportFragmentManager, files!!)

        viewPager = findViewById<ViewPager>(R.id.vpPreview).apply {
            // Keeps ten pages on each side of the current one alive, so getFragmentAt can usually
            // find the fragment for rotate and crop.
            offscreenPageLimit = 10
            adapter = previewPagerAdapter
            setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Zero offset means the pager is resting on a page; its stored caption is
                    // loaded with the cursor at the end and it becomes the page being edited.
                    if (positionOffset == 0.0f && positionOffsetPixels == 0) {
                        etCaption.setText(captions[position])
                        etCaption.setSelection(captions[position].length)
                        selectedIndex = position
                    } else {
                        // Both branches give selectedIndex, so while the pager moves, the text is
                        // saved under the page it was typed on; for example, swiping from page 2
                        // to 3 stores the text in captions[2] before captions[3] is loaded.
                        saveCaption(if (position != selectedIndex) selectedIndex else position)
                    }
                }

                override fun onPageSelected(position: Int) {
                    selectPage(position)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
        }
    }

    /**
     * Overwrites the caption at the given index with the box's current text; the index must be
     * within captions.
     */
    private fun saveCaption(selectedIndex: Int) {
        captions[selectedIndex] = etCaption.text.toString()
    }

    private fun refreshImage(filePath: String) {
        if (previewFromChooser) {
            // Drops the cached bitmap for the resolved file so the thumbnail is reloaded, then
            // redraws that row of the strip.
            imageLoader.removeFromCache(
                ImageFileManager.getInstance().getFile(filePath).path)
            files?.let {
                val index = it.indexOf(filePath)
                imagePreviewAdapter.notifyItemChanged(index)
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0
            && resultCode == Activity.RESULT_OK
        ) {
            // The crop result goes to the fragment of the page showing now, which is expected to
            // be the one that started the crop.
            previewPagerAdapter.getFragmentAt(viewPager.currentItem)?.run {
                setCropResult(data, cropUri)
            }
            cropUri = null
        }
    }

    override fun onBackPressed() {
        // A first back press only closes an open emoji panel; the next one leaves with
        // RESULT_CANCELED and hideContextualActionBar set to true.
        if (frameLayoutEmoji.visibility == View.VISIBLE) {
            frameLayoutEmoji.visibility = View.GONE
        } else {
            setResult(Activity.RESULT_CANCELED, Intent().apply {
                putExtra("hideContextualActionBar", true)
            })
            finish()
        }
    }

    fun onCancelClicked(v: View) {
        // Cancel is reported as RESULT_OK with GO_BACK_TO_APP true, which sets it apart from the
        // back press and the add tile.
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP", true)
        })
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_preview, menu)
        return true
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Frees the loader created in onCreate.
        imageLoader.release()
    }

    override fun onEmojiconBackspaceClicked(view: View) {
        EmojiconsFragment.backspace(etCaption)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.rotate) {
            // Does nothing when no fragment has been recorded for the current page.
            val fragment = previewPagerAdapter.getFragmentAt(viewPager.currentItem)
            fragment?.rotateImage()
        } else if (item.itemId == R.id.crop) {
            val filePath = files?.get(viewPager.currentItem)
            // Turns the file path into a content URI with the authority passed in, so the crop app
            // can be given read and write access through the intent flags.
            val uri = FileProvider.getUriForFile(this, fileProviderPackage ?: "",
                ImageFileManager.getInstance().getFile(filePath))
            cropImage(uri)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun onSendClicked(v: View) {
        val fileList = ArrayList<String>()
        val captionList = ArrayList<String>()
        // Saves the text still in the box for the current page, which onPageScrolled has not
        // stored yet.
        saveCaption(selectedIndex)
        files?.forEachIndexed { index, item ->
            val file = ImageFileManager.getInstance().getFile(item)
            // Files that getFile does not resolve are skipped together with their captions, so
            // images and captions stay paired.
            file?.run {
                fileList.add(path)
                captionList.add(captions[index])
            }
        }

        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra("images", fileList)
            putExtra("captions", captionList)
            // GO_BACK_TO_APP false marks this as a send, unlike onCancelClicked.
            putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.GO_BACK_TO_APP", false)
        })
        finish()
    }

    /**
     * Keeps a map from position to the PreviewFragment for that page, so the activity can call
     * into the visible page.
     */
    inner class PreviewPagerAdapter(
        fm: FragmentManager,
        private val mFiles: ArrayList<String>
    ) : FragmentStatePagerAdapter(fm) {
        private val fragments = HashMap<Int, PreviewFragment>()

        override fun getCount(): Int {
            return mFiles.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as PreviewFragment
            // Also recorded here because FragmentStatePagerAdapter can restore a saved fragment
            // without calling getItem.
            fragments[position] = fragment
            return fragment
        }

        override fun getItem(position: Int): Fragment {
            val fragment = PreviewFragment.newInstance(mFiles[position])
            fragments[position] = fragment
            return fragment
        }

        /**
         * Returns null for a position that has not been instantiated.
         */
        fun getFragmentAt(position: Int) = fragments[position]
    }

    /**
     * Intent extra keys the caller sets to choose chooser mode and custom-path mode.
     */
    companion object {
        const val FROM_CHOOSER = "com.welsanor.imagechooser.activity.PreviewImageActivity.FROM_CHOOSER"
        const val CUSTOM_PATH = "com.welsanor.imagechooser.activity.PreviewImageActivity.CUSTOM_PATH"
    }
}
