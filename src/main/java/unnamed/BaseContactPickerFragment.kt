/*
 * Builds a contact picker screen. onCreateView inflates the layout and wires the contact-type
 * spinner, the coloured menu bar and the search field, and onViewCreated prepares two indefinite
 * snackbars that carry progress spinners. Searching runs only through the keyboard search action,
 * which hands the query to the presenter inherited from AdapterHelper. A scroll listener added in
 * onActivityCreated asks that presenter, cast to CorporateContactPresenter, for more results near
 * the end of the list. Choosing the welsanor or phone entry in the spinner leaves the screen
 * through the activity's back handling, and the lateinit views and snackbars are assigned in these
 * lifecycle callbacks, so their users must run after them.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.contacts.picker.corporate.CorporateContactPresenter
import com.google.android.material.snackbar.Snackbar
import welsanor.com.root.R
import androidx.core.content.ContextCompat

abstract class BaseContactPickerFragment : AdapterHelper() {

  lateinit var mSpinnerContactTypes: Spinner

  lateinit var mRelativeLayoutMenu: RelativeLayout

  lateinit var mEditTextSearch: EditText

  override fun onViewCreated(view: View, bundle: Bundle?) {
    super.onViewCreated(view, bundle)
    // Both snackbars stay up until dismissed, and a ProgressBar is appended to each layout. They
    // must exist before any of the show or dismiss helpers below run, because those helpers use
    // them without a check.
    snackbarSearching = Snackbar.make(view, R.string.searching, Snackbar.LENGTH_INDEFINITE).also {
      (it.view as Snackbar.SnackbarLayout).addView(ProgressBar(getActivity()))
    }
    snackbarLoadingMore = Snackbar.make(view, R.string.loading_more, Snackbar.LENGTH_INDEFINITE).also {
      (it.view as Snackbar.SnackbarLayout).addView(ProgressBar(getActivity()))
    }
  }

  override fun onActivityCreated(bundle: Bundle?) {
    super.onActivityCreated(bundle)
    // With this watcher removed, searching is started only by the keyboard search action set up in
    // setupSearchBar. mEditTextSearch must already be assigned by onCreateView, or this lateinit access
    // throws.
    mEditTextSearch.removeTextChangedListener(textWatcher)
    @Suppress("NAME_SHADOWING")
    val layoutManager = recyclerView.run {
      layoutManager  as LinearLayoutManager
    }
    recyclerView.addOnScrollListener(LoadMoreScrollListener(layoutManager, this))
  }

  abstract fun getMenuColor(): Int

  companion object {
    /** Whether the welsanor entry last picked from the type spinner was its first entry. */
    @JvmStatic
    var lastSelectedWelsanorFirst = false
  }

  /**
   * Reacts only to the welsanor and phone titles. The corporate title matches neither branch, so
   * picking it keeps the fragment open. Matching is by displayed text, so if two titles had the
   * same text the welsanor branch would win.
   */
  class ContactTypeSelectedListener(
      private val welsanorTitle: String, private val fragment: BaseContactPickerFragment,
      private val phoneTitle: String
  ) :
      AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
      val itemSelected = parent.adapter.getItem(position).toString()
      when (itemSelected) {
        welsanorTitle -> {
          //cache selection
          lastSelectedWelsanorFirst = position == 0
          // activity is null once the fragment is detached, and in that case the back press is
          // skipped.
          fragment.activity?.onBackPressed()
        }
        phoneTitle -> fragment.activity?.onBackPressed()
      }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }
  }

  class LoadMoreScrollListener(
      private val layoutManager: LinearLayoutManager,
      private val fragment: BaseContactPickerFragment
  ) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      super.onScrolled(recyclerView, dx, dy)
      val visibleItemCount = layoutManager.itemCount
      val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

      // itemCount is the total adapter size, not the visible count. With 40 items and the first
      // visible item at 35, 40 <= 35 + 5 holds and loadMore is called. This repeats on every
      // scroll callback while the condition stays true.
      if (visibleItemCount <= firstVisibleItem + fragment.pageThreshold) {
        (fragment.presenter as CorporateContactPresenter).loadMore()
      }
    }
  }

  lateinit var snackbarSearching: Snackbar

  lateinit var snackbarLoadingMore: Snackbar

  fun showLoadingMoreSnackbar() = snackbarLoadingMore.show()

  fun showSearchingSnackbar() = snackbarSearching.show()

  fun dismissLoadingMoreSnackbar() = snackbarLoadingMore.dismiss()

  fun dismissSearchingSnackbar() = snackbarSearching.dismiss()

  /**
   * Builds the spinner entries in a fixed order: welsanor first (only if ContactUtils reports such
   * contacts), then phone, then corporate.
   */
  fun setupContactTypes(view: View) {
    mSpinnerContactTypes = view.findViewById(R.id.spinContactTypes)
    val langs = arrayListOf<String>()
    //add welsanor contacts strings
    val welsanorContactString = getString(getWelsanorContactsStringRes())
    val phoneContactString = getString(getPhoneContactsStringRes())
    val corporateContactsString = getString(getCorporateStringRes())
    if (ContactUtils.hasWelsanorContacts(requireContext())) {
      langs.add(welsanorContactString)
    }
    langs.add(phoneContactString)
    langs.add(corporateContactsString)

    val adapter = ArrayAdapter(requireContext(), R.layout.spinner_title, langs).also {
      it.setDropDownViewResource(R.layout.spinner_dropdown_item)
    }
    mSpinnerContactTypes.adapter = adapter
    // Preselect the corporate entry. It is index 2 when the welsanor entry was added first,
    // otherwise index 1. The listener is attached afterwards, and it ignores the corporate entry
    // anyway.
    mSpinnerContactTypes.setSelection(if (ContactUtils.hasWelsanorContacts(requireContext())) 2 else 1, false)
    mSpinnerContactTypes.onItemSelectedListener = ContactTypeSelectedListener(
        welsanorContactString,
        this,
        phoneContactString)
  }

  open fun getWelsanorContactsStringRes(): Int = R.string.welsanor_contacts

  open fun getPhoneContactsStringRes(): Int = R.string.phone_contacts

  open fun getCorporateStringRes(): Int = R.string.corporate

  fun setupMenu(view: View) {
    mRelativeLayoutMenu = view.findViewById(R.id.rlMenu)
    // getMenuColor returns a colour resource id; 0 means none and falls back to R.color.login_bg.
    val colorId =
        if (getMenuColor() == 0) R.color.login_bg else getMenuColor()
    mRelativeLayoutMenu.setBackgroundColor(ContextCompat.getColor(requireContext(), colorId))
  }

  fun setupSearchBar(view: View) {
    mEditTextSearch = view.findViewById(R.id.edtSearch)
    // Returning true consumes only the search action; every other action returns false, so the
    // default editor handling still applies.
    mEditTextSearch.setOnEditorActionListener { textView: TextView, i: Int, _: KeyEvent? ->
      if (i == EditorInfo.IME_ACTION_SEARCH) {
        presenter.search(textView.text.toString())
        // Making the menu focusable and focusing it takes focus off the search field before the
        // keyboard is hidden.
        mRelativeLayoutMenu.isFocusable = true
        mRelativeLayoutMenu.requestFocus()
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        return@setOnEditorActionListener true
      }
      return@setOnEditorActionListener false
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_contact_picker_temp, container, false)
    // The three setup calls assign mSpinnerContactTypes, mRelativeLayoutMenu and mEditTextSearch,
    // which later callbacks use; the search handler also reads mRelativeLayoutMenu, which
    // setupMenu assigns.
    setupContactTypes(view ?: return null)
    setupMenu(view)
    setupSearchBar(view)
    return view
  }

  fun scrollToPosition(position: Int) {
    // Does nothing when the RecyclerView has no layout manager.
    recyclerView.layoutManager?.scrollToPosition(position)
  }

  /**
   * How close, in positions, the first visible row may come to the item count before
   * LoadMoreScrollListener asks for the next page.
   */
  val pageThreshold = 5
}
