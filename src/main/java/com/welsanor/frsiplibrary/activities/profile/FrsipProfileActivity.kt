/*
 * Hosts the profile picker. On creation it reuses a retained profile fragment found by its tag, or
 * builds a new one, and wires a presenter to it over a database-backed profile handler. The
 * presenter field is assigned in onCreate, before onDestroy, onSaveInstanceState and the home
 * handler read it. Pressing home cancels with an empty result intent. Subclasses decide whether
 * the server header is shown.
 */
package com.welsanor.frsiplibrary.activities.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import com.welsanor.frsiplibrary.R
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity
import unnamed.AppUtils
import unnamed.Logger2
import unnamed.ProfilePickerPresenter
import unnamed.setupActionBar

/**
 * Activity for letting the user choose or create an FRS profile
 */
abstract class FrsipProfileActivity : FrsipBaseActivity() {
    @LayoutRes
    override fun getLayoutId() = R.layout.activity_profile_picker

    @ColorRes
    open fun getThemeColor() = R.color.accent_material_light

    abstract fun shouldShowServer(): Boolean

    private lateinit var mPresenter: ProfilePickerPresenter<ServerHeaderView, ProfileView>

    /**
     * Reports RESULT_CANCELED with an empty intent, so the caller receives no selected profile.
     */
    private fun cancelAndFinish() {
        Logger2.log("finishActivity, modified: ${mPresenter.isModified()}, without profile selected")
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Every finish, cancel included, replaces the default exit animation with a slide-down and no
     * enter animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.slide_out_down)
    }

    private fun createProfileFragment() = FrsipProfileFragment().apply {
        val bundle = Bundle()
        // Passes the subclass's shouldShowServer answer to the fragment under this fully
        // spelled-out key.
        bundle.putBoolean("com.welsanor.frsiplibrary.activities.profile.FrsipProfileFragment.EXTRA_SHOW_SERVER", shouldShowServer())
        arguments = bundle
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())

        AppUtils.setStatusBarColor(this, getThemeColor())

        setupActionBar(R.id.toolbar) {
            setTitle(R.string.activity_profile_title)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // the fragment might have been retained
        val existingFragment = supportFragmentManager.findFragmentByTag(TAG_SELECT_PROFILE) as? FrsipProfileFragment
        // A retained fragment may still hold a presenter; it is handed to create as old, together
        // with the saved bundle, and is null for a fresh fragment.
        val existingPresenter = existingFragment?.getPresenterOrNull()
        val isPresenterExisting = existingFragment != null
        val fragment = existingFragment ?: createProfileFragment()
        mPresenter = FrsipProfilePresenter.create(old = existingPresenter, savedInstanceState = savedInstanceState,
                view = fragment,
                lazyProfileHandler = { DatabaseProfileHandler(this) })
        // Only a newly created fragment is added, because a retained one is already attached under
        // the tag and adding it again would place a second copy.
        if (!isPresenterExisting) {
            supportFragmentManager.apply {
                beginTransaction().apply {
                    add(R.id.profile_root_frame_layout, fragment, TAG_SELECT_PROFILE)
                }.commit()
            }

        }
    }


    override fun onPause() {
        super.onPause()
    }


    override fun onDestroy() {
        super.onDestroy()
        Logger2.log("activity onDestroy")
        // Releases the presenter, which onCreate always initialised before this can run.
        mPresenter.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                cancelAndFinish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Presenter state goes into the same bundle that onCreate later passes to create as
        // savedInstanceState.
        mPresenter.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    companion object {
        private const val TAG_SELECT_PROFILE = "FrsipProfileFragment"
    }
}
