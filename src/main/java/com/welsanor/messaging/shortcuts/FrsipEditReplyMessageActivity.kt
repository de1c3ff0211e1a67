/*
 * Hosts the shortcut editing screen: a list fragment is shown first, and each shortcut id emitted
 * by the view model swaps in an edit fragment on the back stack. onCreate sets up the toolbar and
 * the delete button before the fragments, because the back stack listener added in initFragments
 * writes to the lateinit delete button. The delete button, the toolbar navigation and the back
 * stack listener share shortcutId and the fragment manager to decide whether to pop back to the
 * list or close the screen. Subclasses supply only the content type used for the status bar.
 */
package com.welsanor.messaging.shortcuts

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.welsanor.messaging.R
import unnamed.AndroidUtils
import androidx.lifecycle.Observer
import unnamed.ShortcutEditFragment
import unnamed.ShortcutListFragment
import unnamed.ShortcutsViewModel

abstract class FrsipEditReplyMessageActivity : AppCompatActivity() {

    lateinit var deleteShortcutButton: ImageButton
    /**
     * -1 means no shortcut has been picked, and while it holds, onBackStackChanged keeps the
     * delete button hidden.
     */
    var shortcutId: Int = -1
    abstract fun getContentType(): Int

    lateinit var shortcutsViewModel: ShortcutsViewModel

    private fun setupToolbar() {
        findViewById<Toolbar>(R.id.toolbar).let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            it.setNavigationOnClickListener(this::onNavigationClick)
            AndroidUtils.setTranslucentStatusBar(this, getContentType())
        }
    }

    private fun setupDeleteButton() {
        deleteShortcutButton = findViewById(R.id.delete_shortcut)
        deleteShortcutButton.setOnClickListener(this::onDeleteClick)
    }

    private fun initViewModel() {
        val viewModel = ViewModelProvider(this).get(ShortcutsViewModel::class.java)
        viewModel.apply {
            init(this@FrsipEditReplyMessageActivity)
            // Observers are tied to this activity's lifecycle, so emissions reach them only while
            // it is active.
            shortcutSelected.observe(
                this@FrsipEditReplyMessageActivity,
                Observer<Int> { showShortcutFragment(it) })
            toastMessage.observe(
                this@FrsipEditReplyMessageActivity,
                Observer<String> {
                    Toast.makeText(this@FrsipEditReplyMessageActivity, it, Toast.LENGTH_SHORT).show()
                })
        }
        shortcutsViewModel = viewModel
    }

    fun setDeleteButtonVisible(visible: Boolean) {
        deleteShortcutButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun showShortcutFragment(id: Int) {
        // Stored before the transaction so that the back stack change from the commit finds the id
        // set and shows the delete button.
        shortcutId = id
        val fragment = ShortcutEditFragment()
        val args = Bundle()
        args.putInt("content_shortcut", id)
        fragment.arguments = args
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.fragment_container, fragment)
            // The back stack entry lets back, toolbar navigation and deletion return to the list
            // through popBackStack.
            addToBackStack(null)
            commit()
        }
    }

    fun initFragments() {
        // After recreation the fragment manager restores the fragment already in the container, so
        // a new list is added only when the container is empty.
        if (findViewById<View>(R.id.fragment_container) != null &&
            supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            val fragment = ShortcutListFragment()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
        }

        supportFragmentManager.addOnBackStackChangedListener(this::onBackStackChanged)
    }

    private fun onDeleteClick(view: View) {
        shortcutsViewModel.deleteShortcut(this, shortcutId)
        supportFragmentManager.popBackStack()
    }

    private fun onNavigationClick(view: View) {
        // With the edit fragment on top, navigation returns to the list; from the list it closes
        // the activity.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container)
                .let { it != null && it is ShortcutEditFragment }) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    private fun onBackStackChanged() {
        // Shown only while an edit fragment is stacked and an id is set: count 1 with id 5 shows
        // it, and count 0 after popping hides it.
        setDeleteButtonVisible(
            supportFragmentManager.backStackEntryCount != 0 && shortcutId != -1
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_reply_message)
        setupToolbar()
        setupDeleteButton()
        initFragments()
        initViewModel()
    }
}
