package unnamed

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.welsanor.frsiplibrary.profile.LoginCredentials

/**
 * Presenter of the profile picker: the saved profiles, which of them are selected, deleting the
 * selected ones. [S] is the server header view, [P] the profile row view.
 */
interface ProfilePickerPresenter<S : View, P : View> {
    fun start()

    fun onDestroy()

    fun saveState(bundle: Bundle?)

    /** Whether profiles were removed while the picker was open. */
    fun isModified(): Boolean

    fun isItemSelected(position: Int): Boolean

    fun toggleSelection(position: Int)

    fun clearSelection()

    fun deleteSelected()
}

/** The profile picker screen as its presenter sees it. */
interface ProfilePickerView<S : View, P : View> {
    fun setPresenter(presenter: ProfilePickerPresenter<S, P>?)

    fun showProfiles(data: List<LoginCredentials>)

    fun refreshItem(fromPosition: Int)

    fun isInSelectionMode(): Boolean

    fun enterSelectionMode(title: String)

    fun exitSelectionMode()

    fun updateSelectionModeTitle(title: String)

    fun getActivity(): Activity?
}

/** Creates and fills the rows of the profile list. */
interface ProfileItemBinder<S : View, P : View> {
    fun createProfileView(): P

    fun bindProfileView(view: P, item: LoginCredentials)

    fun createServerHeaderView(): S

    fun bindServerHeaderView(view: S, item: String)

    fun setItemActivated(view: P, activated: Boolean)

    fun isItemSelected(adapterPosition: Int): Boolean
}

/** Taps on the rows of the profile list. */
interface ItemClickListener {
    fun onItemClick(adapterPosition: Int): Boolean

    fun onItemLongClick(adapterPosition: Int): Boolean

    fun isItemClickable(adapterPosition: Int): Boolean

    fun canSelectOnLongClick(adapterPosition: Int): Boolean
}
