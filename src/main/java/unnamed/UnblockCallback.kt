package unnamed

import android.widget.Toast
import com.welsanor.blockage.BlockListFragment
import welsanor.com.root.R

/**
 * Result of an unblock asked from the block list: on success the list is reloaded (the item is
 * gone from the stored list by then), on failure the user is told.
 */
class UnblockCallback(private val listener: BlockListFragment.UnblockListener) : BlockListActions.BlockCallback {

    override fun onSuccess() {
        val fragment = listener.fragment
        if (fragment.view != null) {
            BlockListFragment.refresh(fragment)
        }
    }

    override fun onFailure() {
        val context = listener.fragment.context ?: return
        Toast.makeText(context, R.string.unblock_failed_message, Toast.LENGTH_LONG).show()
    }
}
