/*
 * Hosts the attachment screen, swapping fragment_container_view between AttachmentFragment, a
 * pager of single attachments, and AttachmentListFragment, a grid of all of them. Both fragments
 * share this activity's AttachmentViewModel, which is filled from the intent before anything reads
 * its position. A position of -2 means the list. Each pagerPositionLiveData emission switches back
 * to the pager, and the attachment_list menu item is visible only while the pager is on screen.
 */
package com.welsanor.messaging.v2.attachment

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.add
import androidx.fragment.app.commit
import androidx.fragment.app.replace
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.activity.IMBaseActivity
import unnamed.ViewModelFactoryHelper

class AttachmentActivity : IMBaseActivity() {

    private lateinit var toolBar: Toolbar
    private var menu: Menu? = null

    /**
     * Reports the status colour passed in the intent, not themeColor, which tints the action bar
     * instead.
     */
    override fun getThemeColor() = statusColor

    private val statusColor: Int by lazy {
        intent.getIntExtra("extra_status_color", android.R.color.black)
    }

    /**
     * Renames the JVM getter so it does not clash with the overridden getThemeColor().
     */
    @get:JvmName("getThemeColorRes")
    private val themeColor: Int by lazy {
        intent.getIntExtra("extra_theme_color", android.R.color.black)
    }

    private val mViewModel: AttachmentViewModel by viewModels {
        ViewModelFactoryHelper.create(application)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachments)
        // Must run before the position check below, since it loads the intent extras into the view
        // model.
        observeViewModel()
        initToolbar()
        // The list is shown even on recreation. The pager is added only on first creation, because
        // after a configuration change the fragment manager restores the existing fragment.
        if (mViewModel.position == -2) {
            showAttachmentList()
        } else if (savedInstanceState == null) {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                add<AttachmentFragment>(R.id.fragment_container_view)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_attachment_list, menu)
        this.menu = menu
        // The item is hidden when the screen opened on the list. The menu is stored so that later
        // fragment switches can toggle this item.
        menu?.findItem(R.id.attachment_list)?.isVisible = mViewModel.position != -2
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.attachment_list) {
            showAttachmentList()
            true
        } else super.onOptionsItemSelected(item)
    }

    private fun initToolbar() {
        toolBar = findViewById(R.id.toolbar)
        setupToolbar(toolBar)
        // themeColor is used as a colour resource id, and it falls back to black when the extra is
        // absent.
        supportActionBar?.setBackgroundDrawable(resources.getDrawable(themeColor))
    }

    private fun observeViewModel() {
        mViewModel.loadIntentExtras(intent)
        mViewModel.run {
            titleLiveData.observe(this@AttachmentActivity, ::updateTitle)
            subtitleLiveData.observe(this@AttachmentActivity, ::updateSubtitle)
            pagerPositionLiveData.observe(this@AttachmentActivity, ::showAttachmentFragment)
        }
    }

    private fun updateTitle(title: String?) {
        supportActionBar?.setTitle(title)
    }

    private fun updateSubtitle(title: String?) {
        supportActionBar?.setSubtitle(title)
    }

    private fun showAttachmentFragment(position: Int?) {
        supportFragmentManager.commit {
            setReorderingAllowed(true)
            replace<AttachmentFragment>(R.id.fragment_container_view)
            menu?.findItem(R.id.attachment_list)?.isVisible = true
        }
    }

    private fun showAttachmentList() {
        supportFragmentManager.commit {
            setReorderingAllowed(true)
            replace<AttachmentListFragment>(R.id.fragment_container_view)
        }
        menu?.findItem(R.id.attachment_list)?.isVisible = false
    }
}
