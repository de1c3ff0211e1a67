package unnamed

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.contacts.picker.ContactPickerPresenter

/**
 * A page of the contact picker as its presenter sees it: a search field over a list.
 */
interface ContactPickerView {

    fun setPresenter(presenter: ContactPickerPresenter)

    fun setSearchText(text: String)

    fun setAdapter(adapter: RecyclerView.Adapter<*>)

    fun notifyDataSetChanged()

    fun getActivity(): FragmentActivity?
}
