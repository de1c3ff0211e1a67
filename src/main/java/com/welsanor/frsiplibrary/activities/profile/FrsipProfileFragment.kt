/*
 * Shows stored login profiles in a RecyclerView and lets the user either pick one to return to the
 * calling activity or select several for deletion. The presenter holds the list and selection
 * state. The fragment acts as its view, and it also acts as the binder and click listener that the
 * adapter calls to create and bind server header rows and profile rows. Selection mode exists
 * exactly while a support ActionMode is open, and destroying that mode clears the presenter's
 * selection. setPresenter must run before onResume, because mPresenter is lateinit and is used
 * there.
 */
package com.welsanor.frsiplibrary.activities.profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.R
import com.welsanor.frsiplibrary.profile.LoginCredentials
import com.welsanor.frsiplibrary.utilities.crypto.DataCipher
import org.jetbrains.anko.doAsyncResult
import unnamed.ItemClickListener
import unnamed.Logger2
import unnamed.ProfileAdapter
import unnamed.ProfileItemBinder
import unnamed.ProfilePickerPresenter
import unnamed.ProfilePickerView

open class FrsipProfileFragment :
    Fragment(),
    ProfilePickerView<ServerHeaderView, ProfileView>,
    ProfileItemBinder<ServerHeaderView, ProfileView>,
    ItemClickListener {

    // current presenter associated with this view
    private lateinit var mPresenter: ProfilePickerPresenter<ServerHeaderView, ProfileView>
    /**
     * Built on first use. It reads EXTRA_SHOW_SERVER from the arguments and falls back to false
     * when there are no arguments or the key is absent. This fragment is passed as both the item
     * binder and the click listener.
     */
    private val adapter by lazy {
        val showServer: Boolean = arguments?.getBoolean(EXTRA_SHOW_SERVER) ?: false
        ProfileAdapter(this, this, showServer)
    }
    private lateinit var recyclerView: RecyclerView
    /**
     * Built lazily once, then reused for every selection-mode ActionMode this fragment starts.
     */
    private val actionModeCallback: ActionMode.Callback by lazy {
        object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
                when (item.itemId) {
                    // Only the delete action is consumed; any other item returns false so it is
                    // not treated as handled.
                    R.id.action_delete -> mPresenter.deleteSelected()
                    else -> return false
                }
                return true
            }

            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                mode?.menuInflater?.inflate(R.menu.menu_profile, menu)
                // Returning false when mode is null cancels creation of the action mode.
                return mode != null
            }

            /**
             * Runs both when the user closes the bar and after exitSelectionMode finishes it.
             * Nulling actionMode here is what makes isInSelectionMode report false again.
             */
            override fun onDestroyActionMode(mode: ActionMode?) {
                Logger2.debug("onDestroyActionMode")
                mPresenter.clearSelection()
                actionMode = null
            }

            /**
             * False tells the framework the menu was not changed when it is prepared again.
             */
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
        }
    }
    /**
     * Non-null exactly while selection mode is active; isInSelectionMode and onSaveInstanceState
     * both read this.
     */
    private var actionMode: ActionMode? = null

    override fun isItemSelected(adapterPosition: Int): Boolean {
        return mPresenter.isItemSelected(adapterPosition)
    }

    // a long click toggles the selection of the item when selection is allowed
    override fun onItemLongClick(adapterPosition: Int): Boolean {
        // A long click only toggles while not yet in selection mode; once selection mode is active
        // it returns false and normal taps do the toggling.
        if (canSelectOnLongClick(adapterPosition)) {
            mPresenter.toggleSelection(adapterPosition)
            return true
        }
        return false
    }

    override fun isItemClickable(adapterPosition: Int): Boolean {
        return true
    }

    override fun setItemActivated(view: ProfileView, activated: Boolean) {
        view.isActivated = activated
    }

    /**
     * Check if checkbox should be visible on long click.
     *
     * @param adapterPosition the adapter position of the clicked view
     * @return `true` if allow and `false` if prevent
     */
    override fun canSelectOnLongClick(adapterPosition: Int): Boolean {
        return !isInSelectionMode()
    }

    override fun bindProfileView(view: ProfileView, item: LoginCredentials) {
        view.setProfile(item)
    }

    override fun createProfileView(): ProfileView {
        // Throws if the fragment is not attached, since the row view needs a context.
        return ProfileView(activity ?: throw RuntimeException("cannot get activity"))
    }

    override fun bindServerHeaderView(view: ServerHeaderView, item: String) {
        view.setText(item)
    }

    override fun createServerHeaderView(): ServerHeaderView {
        return ServerHeaderView(activity ?: throw RuntimeException("cannot get activity"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Records whether selection mode was open and its title, so onActivityCreated can reopen
        // the action mode after recreation.
        outState.putBoolean(BUNDLE_KEY_ACTION_MODE_STATE, actionMode != null)
        outState.putString(BUNDLE_KEY_ACTION_MODE_TITLE, actionMode?.title.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Relies on onCreateView having inflated fragment_profile_picker, which contains the
        // recyclerView.
        recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
            ?: throw RuntimeException("unable to initialize recycler view")
        recyclerView.run {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = DefaultItemAnimator()
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            adapter = this@FrsipProfileFragment.adapter
        }

        // Without saved state the method returns here. With saved state, the action mode is
        // restarted only if the saved flag is true, and it gets the saved title.
        if (savedInstanceState?.getBoolean(BUNDLE_KEY_ACTION_MODE_STATE) ?: return) {
            actionMode = (activity as? AppCompatActivity)?.startSupportActionMode(actionModeCallback)
            actionMode?.setTitle(savedInstanceState.getString(BUNDLE_KEY_ACTION_MODE_TITLE))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_profile_picker, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    // null while no presenter has been set yet
    fun getPresenterOrNull(): ProfilePickerPresenter<ServerHeaderView, ProfileView>? =
        if (::mPresenter.isInitialized) mPresenter else null

    override fun onResume() {
        super.onResume()
        Logger2.debug("onResume this view:$this, mPresenter:$mPresenter")
        // Throws UninitializedPropertyAccessException if setPresenter has not given a presenter
        // yet.
        mPresenter.start()
    }

    override fun exitSelectionMode() {
        // Finishing the mode triggers onDestroyActionMode, which clears the selection and resets
        // actionMode.
        actionMode?.finish()
    }

    override fun onItemClick(adapterPosition: Int): Boolean {
        // In selection mode a tap toggles the row; otherwise it picks that row's profile. The
        // click is always reported as consumed.
        if (isInSelectionMode()) {
            mPresenter.toggleSelection(adapterPosition)
        } else {
            adapter.getItem(adapterPosition).let { item ->
                useProfile(item)
            }
        }
        return true
    }

    override fun refreshItem(fromPosition: Int) {
        adapter.refreshItem(fromPosition)
    }

    override fun showProfiles(data: List<LoginCredentials>) {
        adapter.setData(data)
    }

    override fun setPresenter(presenter: ProfilePickerPresenter<ServerHeaderView, ProfileView>?) {
        if (presenter != null) {
            // A null presenter is ignored with a warning, so any presenter set earlier stays in
            // place.
            this.mPresenter = presenter
        } else {
            Logger2.warn("trying to setPresenter to null")
        }
    }

    override fun isInSelectionMode(): Boolean {
        return actionMode != null
    }

    override fun updateSelectionModeTitle(title: String) {
        Logger2.debug("updateSelectionModeTitle: $title")
        // Throws IllegalArgumentException when called outside selection mode.
        require(actionMode != null)
        actionMode?.run {
            setTitle(title)
            // invalidate makes the framework call onPrepareActionMode again.
            invalidate()
        }
    }

    override fun enterSelectionMode(title: String) {
        val activity = activity as? AppCompatActivity
            ?: throw IllegalArgumentException("enterSelectionMode error: current activity is not AppCompatActivity: ${this.activity?.localClassName}")
        // actionMode is assigned before updateSelectionModeTitle runs, because that method
        // requires it to be non-null.
        actionMode = activity.startSupportActionMode(actionModeCallback)
        updateSelectionModeTitle(title)
    }

    /**
     * Close the hosting activity and set the applyProfile as a result
     */
    open fun useProfile(applyProfile: LoginCredentials) {
        val activity = activity
        if (activity == null) {
            Logger2.error("useProfile error: unable to get activity for the fragment")
            return
        }

        // A stored password is decrypted on a background thread with Anko's doAsyncResult. If
        // decryption fails, a toast is shown and the activity stays open. If it succeeds,
        // finishing is posted back to the UI thread.
        if (applyProfile.passwordStored) {
            doAsyncResult {
                // pass crypto to decrypt
                try {
                    applyProfile.decryptPassword(DataCipher.factory.get(activity))
                } catch (e: Exception) {
                    Logger2.error("useProfile error: unable to decrypt password: $e")
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Unable to read the stored password", Toast.LENGTH_SHORT).show()
                    }
                    return@doAsyncResult
                }

                activity.runOnUiThread {
                    finishActivityWithProfile(activity, applyProfile)
                }
            }
        } else {
            // Without a stored password, nothing needs decrypting, so the activity finishes at
            // once on the calling thread.
            finishActivityWithProfile(activity, applyProfile)
        }
    }

    /**
     * The result intent carries the chosen profile under "profile_key" and the presenter's
     * modified flag under "profiles_modified_key", so the caller can tell that the list changed,
     * for example after deletions. Finishing the activity with RESULT_OK returns both to the
     * caller.
     */
    private fun finishActivityWithProfile(activity: Activity, applyProfile: LoginCredentials) {
        Logger2.debug("finishActivityWithProfile, modified: ${mPresenter.isModified()}, applyProfile: $applyProfile")

        val resultIntent = Intent().apply {
            putExtra("profile_key", applyProfile)
            putExtra("profiles_modified_key", mPresenter.isModified())
        }
        activity.run {
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    companion object {
        /**
         * The argument key that the lazy adapter reads to decide whether server header rows are
         * shown.
         */
        const val EXTRA_SHOW_SERVER = "com.welsanor.frsiplibrary.activities.profile.FrsipProfileFragment.EXTRA_SHOW_SERVER"
        private const val BUNDLE_KEY_ACTION_MODE_STATE = "bundle_key_action_mode_state"
        private const val BUNDLE_KEY_ACTION_MODE_TITLE = "bundle_key_action_mode_title"
    }
}
