/*
 * Backs a profile picker list as a ViewModel that survives view recreation. It holds the loaded
 * LoginCredentials, a sparse map of selected positions and a weak reference to the view. create
 * either reuses an earlier presenter or builds a new one restored from a Bundle, then binds
 * presenter and view to each other. start shows the cached list, syncs selection mode and reloads
 * from the ProfileHandler; every reload goes through updateProfiles, which moves each selected
 * position to where the same profile sits in the new list. Deletion asks the handler to remove the
 * selected profiles, then clears matching saved-login preferences and the selection.
 */
package com.welsanor.frsiplibrary.activities.profile

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.View
import com.welsanor.frsiplibrary.profile.LoginCredentials
import com.welsanor.frsiplibrary.utilities.sparseArrayToList
import com.welsanor.frsiplibrary.utilities.sparseBooleanArrayToList
import java.lang.ref.WeakReference
import androidx.lifecycle.ViewModel
import unnamed.Logger2
import unnamed.ProfileHandler
import unnamed.ProfilePickerPresenter
import unnamed.ProfilePickerView

class FrsipProfilePresenter<Server : View, Profile : View> private constructor() : ViewModel(),
        ProfilePickerPresenter<Server, Profile> {

    companion object {
        /**
         * Helps in creating a [FrsipProfilePresenter] with safe restoration from saved [Bundle]
         */
        fun <Server : View, Profile : View> create(
                old: ProfilePickerPresenter<Server, Profile>?,
                lazyProfileHandler: () -> ProfileHandler,
                view: ProfilePickerView<Server, Profile>,
                savedInstanceState: Bundle?
        ): FrsipProfilePresenter<Server, Profile> {
            // The safe cast yields null when old is absent or of another class; the type arguments
            // are not checked because generics are erased at runtime.
            @Suppress("UNCHECKED_CAST")
            val oldFrsipPresenter: FrsipProfilePresenter<Server, Profile>? = old as? FrsipProfilePresenter<Server, Profile>

            val restoredState = oldFrsipPresenter != null
            val profileHandler = oldFrsipPresenter?.let {
                it.mProfileHandler
            }
            @Suppress("NAME_SHADOWING")
            val old = oldFrsipPresenter ?: FrsipProfilePresenter<Server, Profile>()
            // Only a freshly built presenter is filled from the Bundle; a reused one already holds
            // live state that the saved copy would overwrite.
            if (!restoredState && savedInstanceState != null) {
                old.restoreState(savedInstanceState)
            }
            // The handler factory is only invoked when no existing handler was carried over, so a
            // reused presenter keeps its handler.
            if (profileHandler == null) {
                old.setProfileHandler(lazyProfileHandler())
            }
            // Binding must happen before start, which throws when the view is missing.
            old.setView(view)
            view.setPresenter(old)
            Logger2.i("presenter created:$old, view:$view")
            return old
        }

    }

    init {
        Logger2.i("initializing FrsipProfilePresenter")
    }

    private var mProfileHandler: ProfileHandler? = null
    /**
     * Held weakly so the longer-lived presenter does not keep the view alive; once it is collected
     * or onDestroy runs, every view?. call below silently does nothing.
     */
    var mView: WeakReference<ProfilePickerView<Server, Profile>>? = null
    private val mProfiles: ArrayList<LoginCredentials> = ArrayList()
    /**
     * Keys are positions into mProfiles, so selections must be remapped whenever the list changes
     * order or content.
     */
    private val mCurrentlySelected: SparseBooleanArray = SparseBooleanArray()
    /**
     * Set after any removal attempt, whether it succeeded or not, and not reset anywhere here.
     */
    var mPendingRequest = false

    fun setView(view: ProfilePickerView<Server, Profile>) {
        this.mView = WeakReference(view)
    }

    fun setProfileHandler(profileHandler: ProfileHandler) {
        mProfileHandler = profileHandler
    }

    /**
     * Throws unless both handler and view are set; the cached list is shown before the reload so
     * restored data appears at once.
     */
    override fun start() {
        if (mProfileHandler == null) {
            throw RuntimeException("mProfileHandler has not been initialized")
        }

        if (view == null) {
            throw RuntimeException("mView has not been initialized")
        }

        view?.showProfiles(mProfiles)
        updateSelectionState()
        refreshData()
    }

    override fun onDestroy() {
        Logger2.v("onDestroy")
        mView = null
    }

    /**
     * This is where state is applied to the object when it is being recreated.
     * @param savedInstanceState
     */
    fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null)
            return

        // A missing key leaves the selection empty because it is cleared first.
        val selectedProfiles = savedInstanceState.getIntegerArrayList("selected_profile_key")
        mCurrentlySelected.clear()
        if (selectedProfiles != null) for (i in selectedProfiles) {
            mCurrentlySelected.append(i, true)
        }
        val profileList = savedInstanceState.getParcelableArrayList<LoginCredentials>("profile_list_key")
        Logger2.i("onRestore, profiles size:${profileList?.size}, was:${mProfiles.size}, selected: $mCurrentlySelected")
        // Clearing and refilling the same instance would empty it, hence the identity check; a
        // missing list key leaves mProfiles empty.
        if (mProfiles !== profileList) {
            mProfiles.clear()
            if (profileList != null)
                mProfiles.addAll(profileList)
        }
    }

    /**
     * By implementing this, you allow a view instance to save its state in a [Bundle],
     * feel free to do nothing in this method if resuming the state of the instance is not required
     * @param bundle the instance of a [Bundle] to store the state to
     */
    override fun saveState(bundle: Bundle?) {
        if (bundle == null)
            return

        // Only true entries are written, as positions; for example entries {0:true, 3:true} are
        // saved as [0, 3].
        val selectedProfiles = ArrayList<Int>()
        for (index in 0..(mCurrentlySelected.size() - 1)) {
            if (mCurrentlySelected.valueAt(index)) {
                selectedProfiles.add(mCurrentlySelected.keyAt(index))
            }
        }
        Logger2.i("onSaveInstance, saving profile (size:${mProfiles.size}), and current selection: $mCurrentlySelected")
        bundle.putParcelableArrayList("profile_list_key", mProfiles)
        bundle.putIntegerArrayList("selected_profile_key", selectedProfiles)
        Logger2.i("onSaveInstance bundle: $bundle")
    }

    /**
     * @return true once a removal of profiles has been attempted
     */
    override fun isModified(): Boolean {
        return mPendingRequest
    }

    /**
     * Sorting by serverName, then extension, gives a stable order, so equal data from the handler
     * compares equal to mProfiles in refreshData.
     */
    private fun fetchProfileData(): List<LoginCredentials> {
        var profiles: List<LoginCredentials> = mProfileHandler?.loadProfiles()
                ?: throw RuntimeException("mProfileHandler cannot be null")
        profiles = profiles.sortedWith(compareBy(LoginCredentials::serverName, LoginCredentials::extension))
        return profiles
    }

    /**
     * Whether the profile at [position] is currently selected.
     */
    override fun isItemSelected(position: Int): Boolean =
            mCurrentlySelected.get(position, false)


    override fun toggleSelection(position: Int) {
        // Throws IndexOutOfBoundsException, through setSelected, for a position at or past the
        // list size.
        if (!setSelected(position, !isSelected(position))) {
            Logger2.w("unable to flip selection for position:$position")
        }
    }

    override fun clearSelection() {
        // Positions are collected first because deleting from the SparseBooleanArray while walking
        // it by index would shift the remaining entries.
        val listToBeRemoved = ArrayList<Int>()
        for (index in 0..(mCurrentlySelected.size() - 1)) {
            val k = mCurrentlySelected.keyAt(index)
            val v = mCurrentlySelected.valueAt(index)
            if (v) {
                // Collect all selected positions
                listToBeRemoved.add(k)
            }
        }
        for (i in listToBeRemoved) {
            mCurrentlySelected.delete(i)
            view?.refreshItem(i)
        }
        // With the selection now empty, this makes the view leave selection mode.
        updateSelectionState()
    }

    override fun deleteSelected() {
        val emptySelection = getSelectedProfiles().sparseArrayToList()
        // The selection is cleared only when the handler removed exactly as many rows as were
        // requested.
        if (removeSelectedProfiles(emptySelection)) {
            clearSelection()
        }
    }

    /**
     * Updates the selection of a position and, if it changed, refreshes the UI and [updateSelectionState]
     * @param position
     * @param selected
     * @return true if the selection was changed
     */
    private fun setSelected(position: Int, selected: Boolean): Boolean {
        if (position >= mProfiles.size) {
            throw IndexOutOfBoundsException("unable to get mProfiles at index: $position, size: ${mProfiles.size}")
        }

        val currentlySelected = isSelected(position)

        return if (selected != currentlySelected) {
            Logger2.i("setSelected, position:" + position + ", selected:" + selected + ", currently:" + currentlySelected)
            if (selected) {
                // Deselecting deletes the key instead of storing false, so this path only ever
                // leaves true entries.
                mCurrentlySelected.put(position, true)
            } else mCurrentlySelected.delete(position)
            view?.refreshItem(position)
            updateSelectionState()
            true
        } else {
            Logger2.d("setSelected, position:" + position + ", is already selected:" + selected)
            false
        }
    }

    /**
     * Refreshes the UI in regards to states related to [mCurrentlySelected] content.
     */
    private fun updateSelectionState() {
        // Counts true values; two selected rows give the summary "2", shown as the mode title.
        val totalSelected = mCurrentlySelected.sparseBooleanArrayToList().count { it }
        val newSelectionSummary = totalSelected.toString()
        val selectionActive = totalSelected != 0
        // Selection mode is entered or left only on a change of state, while the title is
        // refreshed on every call during an active selection.
        if (view?.isInSelectionMode() != selectionActive) {
            if (selectionActive) {
                view?.enterSelectionMode(newSelectionSummary)
            } else {
                view?.exitSelectionMode()
            }
        }
        if (selectionActive) {
            view?.updateSelectionModeTitle(newSelectionSummary)
        }

    }

    val view: ProfilePickerView<Server, Profile>?
        get() = mView?.get()

    fun isSelected(position: Int): Boolean {
        if (position >= mProfiles.size) {
            throw IndexOutOfBoundsException("unable to get mProfiles at index: " + position + ", size: " + mProfiles.size)
        }
        return mCurrentlySelected.get(position, false)
    }

    /**
     * Maps position to profile for each selected row, so callers get both the profile and where it
     * sits.
     */
    fun getSelectedProfiles(): SparseArray<LoginCredentials> {
        val currentlySelected = SparseArray<LoginCredentials>()
        mProfiles.forEachIndexed { position, profile ->
            if (isSelected(position))
                currentlySelected.put(position, profile)
        }
        Logger2.i("Final current selection list: " + currentlySelected.size())
        return currentlySelected
    }

    /**
     * Update `mProfiles` and `mCurrentlySelected` and then update the UI
     *
     * @param incomingProfiles
     */
    fun updateProfiles(incomingProfiles: List<LoginCredentials> = this.mProfiles) {
        // Only a different instance with equal content is skipped; calling with the default
        // argument, mProfiles itself, still remaps the selection and re-shows the list.
        if (mProfiles == incomingProfiles && mProfiles !== incomingProfiles) {
            Logger2.d("same content, skip calculation")
            return
        }
        if (mCurrentlySelected.size() > 0) {
            val listToBeRemoved = ArrayList<Int>(mCurrentlySelected.size())
            val listToBeAdded = ArrayList<Int>(mCurrentlySelected.size())
            for (index in 0..(mCurrentlySelected.size() - 1)) {
                val k = mCurrentlySelected.keyAt(index)
                val v = mCurrentlySelected.valueAt(index)

                // A selection is dropped if its index is past the current list, its value is
                // false, or the profile at that index is absent from the incoming list. Kept
                // selections move to the profile's index in the incoming list.
                if (this.mProfiles.size <= k || !(v && incomingProfiles.contains(this.mProfiles[k]))) {
                    // Drop selections that are out of range or no longer present
                    listToBeRemoved.add(k)
                } else {
                    // For example, a profile selected at position 2 that sits at 0 in the incoming
                    // list is removed from key 2 and added at key 0.
                    val newIndex = incomingProfiles.indexOf(this.mProfiles[k])
                    if (newIndex != k) {
                        listToBeRemoved.add(k)
                        listToBeAdded.add(newIndex)
                    }
                }
            }

            // All removals run before additions, so a position vacated by one profile and taken by
            // another ends up selected.
            for (i in listToBeRemoved) {
                mCurrentlySelected.delete(i)

                // Only dropped positions are refreshed one by one; newly added positions are drawn
                // by the showProfiles call below.
                view?.refreshItem(i)
            }
            for (i in listToBeAdded) {
                mCurrentlySelected.put(i, true)
            }
        }

        // Same reason as in restoreState: clearing and refilling mProfiles from itself would empty
        // it.
        if (mProfiles !== incomingProfiles) {
            mProfiles.clear()
            mProfiles.addAll(incomingProfiles)
        }
        view?.showProfiles(mProfiles)
    }

    fun refreshData() {
        val profiles = fetchProfileData()
        // Equal content means no change, so positions and selection stay as they are.
        if (profiles == mProfiles)
            return

        Logger2.i("refreshData returned with new list of size: " + profiles.size)
        updateProfiles(profiles)
    }

    fun removeSelectedProfiles(selectedProfiles: List<LoginCredentials>): Boolean {
        // Throws when no handler is set; requesting 3 removals and getting a count of 2 counts as
        // failure.
        val removedRowCount: Int = mProfileHandler?.removeProfiles(selectedProfiles)
                ?: throw RuntimeException("mProfileHandler cannot be null")
        val successfullyRemoved = removedRowCount == selectedProfiles.size
        Logger2.i("removeSelectedProfiles " + (if (successfullyRemoved) "succeeded" else "failed") + " with " + removedRowCount + " items removed")
        if (successfullyRemoved) {
            for (selectedProfile in selectedProfiles) {
                clearSavedCredentials(selectedProfile)
                // mProfiles is shrunk in place, then updateProfiles is called with its default
                // argument to re-show that same list.
                this.mProfiles.remove(selectedProfile)
            }
            updateProfiles()
        } else {
            // Failed so get fresh data out
            refreshData()
        }
        mPendingRequest = true
        return successfullyRemoved
    }

    private fun clearSavedCredentials(selectedProfile: LoginCredentials) {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(view?.getActivity())
        val extensionLast: String? = sharedPreferences.getString("pref_username_toshow_saved_profile_key", "")
        sharedPreferences.getString("pref_passwd_toshow_saved_profile_key", "")
        val domainLast: String? = sharedPreferences.getString("pref_domain_toshow_saved_profile_key", "")
        // Saved credentials are cleared only when the deleted profile's extension and server name
        // match the stored username and domain pair.
        if (selectedProfile.extension == extensionLast && selectedProfile.serverName == domainLast) {
            val editor = sharedPreferences.edit()
            editor.putString("pref_username_toshow_saved_profile_key", "")
            editor.putString("pref_passwd_toshow_saved_profile_key", "")
            editor.putString("pref_domain_toshow_saved_profile_key", "")
            // The plain toshow keys are blanked together with the saved-profile keys, so neither
            // set keeps the deleted login.
            editor.putString("pref_username_toshow_key", "")
            editor.putString("pref_passwd_toshow_key", "")
            editor.putString("pref_domain_toshow_key", "")
            // apply commits the edit in memory at once and writes it to disk asynchronously.
            editor.apply()
        }
    }

}
