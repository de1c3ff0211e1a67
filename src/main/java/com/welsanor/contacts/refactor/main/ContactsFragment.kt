/*
 * Runs the contacts screen. It inflates one of two layouts and binds the search field, tabs,
 * spinner, department chips and generic filters to LiveData from ContactsViewModel. It also puts a
 * ContactListFragment into R.id.flContainer, and that fragment's ContactListViewModel receives
 * search and reset requests. Clicks go into ContactsViewModel calls, and its observers come back
 * through the private extension helpers below to update views. viewModel is created in
 * onCreateView, but listViewModel is only assigned by showContactList, which runs when
 * getContactListAction emits. The alternate layout lacks the department and tree-filter views, so
 * those references are null and the helpers that receive them take nullable parameters.
 */
package com.welsanor.contacts.refactor.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.ContactFilters
import com.welsanor.contacts.refactor.list.ContactListFragment
import com.welsanor.contacts.refactor.list.ContactListViewModel
import com.welsanor.contacts.refactor.view.ContactViewActivity
import com.welsanor.messaging.v2.view.RoundImageView2
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

import java.util.regex.Pattern


import dagger.android.support.DaggerFragment
import javax.inject.Inject
import unnamed.ContactGroup
import unnamed.ContactsArgs
import androidx.core.content.ContextCompat
import unnamed.DeviceFeatures
import androidx.lifecycle.Observer
import unnamed.ContactQuery as Query
import unnamed.ColorCache
import unnamed.applyBackgroundResource
import unnamed.applyImageResource
import unnamed.applyTextColor
import unnamed.tintDrawable

class ContactsFragment : DaggerFragment() {

    /**
     * Supplied by Dagger injection before the view is created, and used to build both view models.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Keeps the focus listener registered in onViewCreated so that onDestroyView can unregister it
     * and drop the reference.
     */
    private var windowFocusListener: ViewTreeObserver.OnWindowFocusChangeListener? = null
    /**
     * Scoped to this fragment and assigned in onCreateView, so it exists before any observer in
     * onViewCreated is registered.
     */
    private lateinit var viewModel: ContactsViewModel
    /**
     * Assigned only in showContactList. Any path that reads it first, such as the FAB click or the
     * searchRequest and searchEnabled observers, would throw UninitializedPropertyAccessException.
     */
    private lateinit var listViewModel: ContactListViewModel
    /**
     * Kept as a field because the tab listener and the emptyState observer in showContactList pass
     * it to view model calls after onViewCreated returns.
     */
    private lateinit var editTextSearch: EditText
    /**
     * Field so that rotateDownArrow can animate it from the window-focus callback.
     */
    private lateinit var downArrow: ImageView

    /**
     * Handles spinner selections. It copies the chosen title into the spinner's text view and
     * applies it as the list filter key. Being nested, it can read the fragment's private
     * viewModel and listViewModel.
     */
    class SpinnerItemSelectionListener(
        private val textView: TextView,
        private val fragment: ContactsFragment
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // position indexes viewModel.tabTitles, the same list given to the spinner's
            // ArrayAdapter, so adapter positions and titles line up one to one. For example,
            // position 0 shows and applies tabTitles[0].
            textView.text = fragment.viewModel.tabTitles[position]
            // Reads listViewModel, so a selection made before showContactList has run would fail
            // on the lateinit property.
            fragment.listViewModel.applyFilterKey(fragment.viewModel.tabTitles[position])
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val context = requireContext()

        // The alternate layout drops the tree-filter and department views, so every lookup below
        // for those ids is skipped when this check is true.
        val layout = if (DeviceFeatures.isAlternateLayout(context)) {
            R.layout.fragment_contacts_tototalk
        } else R.layout.fragment_contacts

        val rootView = inflater.inflate(layout, container, false)
        // Must stay before onViewCreated, because every observer registered there reads this
        // property.
        viewModel = ViewModelProvider(this, viewModelFactory).get(ContactsViewModel::class.java)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These lookups run for both layouts, so both layout files need these ids or the non-null
        // uses below fail.
        val layoutParent = view.findViewById<RelativeLayout>(R.id.layoutParent)
        val layoutIndex = view.findViewById<FrameLayout>(R.id.layoutIndex)
        val layoutAction = view.findViewById<RelativeLayout>(R.id.layoutAction)
        val textName = view.findViewById<AppCompatTextView>(R.id.textName)
        val textNickName = view.findViewById<AppCompatTextView>(R.id.textNickName)
        val layoutImage = view.findViewById<RelativeLayout>(R.id.layoutImage)
        val textImage = view.findViewById<TextView>(R.id.textImage)
        val layoutExactMatch = view.findViewById<LinearLayout>(R.id.layoutExactMatch)
        val checkBoxExactMatch = view.findViewById<MaterialCheckBox>(R.id.checkBoxExactMatch)
        val ivGenericFilter = view.findViewById<ImageView>(R.id.ivGenericFilter)
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        editTextSearch = view.findViewById<EditText>(R.id.editTextSearch)
        val fabAdd = view.findViewById<FloatingActionButton>(R.id.fabAdd)
        val imageViewClear = view.findViewById<ImageView>(R.id.imageViewClear)
        val relativeLayoutSearch = view.findViewById<RelativeLayout>(R.id.relativeLayoutSearch)
        val layoutGenericFilter = view.findViewById<LinearLayout>(R.id.layoutGenericFilter)
        val layoutParentExactMatch = view.findViewById<LinearLayout>(R.id.layoutParentExactMatch)
        val imageContact = view.findViewById<RoundImageView2>(R.id.imageContact)

        val firstLevelLayout = view.findViewById<LinearLayout>(R.id.ll_online_filter)
        // Nullable because the spinner row may be missing. All spinner wiring at the end of
        // onViewCreated is guarded on it.
        val spinner: Spinner? = view.findViewById(R.id.online_filter)
        downArrow = view.findViewById(R.id.img_arrow_down)
        val spinnerText = view.findViewById<TextView>(R.id.spinner_text)

        // Each of these references is null in the alternate layout.
        // DeviceFeatures.isAlternateLayout is re-evaluated for each one with the same context as
        // in onCreateView.
        val ivTreeFilter: ImageView? = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<ImageView?>(R.id.ivTreeFilter)
        else null

        val ivBackButton = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<ImageView>(R.id.ivBack)
        else null

        val jumpToRootImageView = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<ImageView>(R.id.ivJumpToRoot)
        else null

        val selectedDepartmentChip = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<Chip>(R.id.selectedDepartmentChip)
        else null

        val departmentChipsHorizontalScrollView = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<HorizontalScrollView>(R.id.departmentChipsHorizontalScrollView)
        else null

        val subDepartmentChipsHorizontalScrollView = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<HorizontalScrollView>(R.id.subDepartmentChipsHorizontalScrollView)
        else null

        // used to show UI for already selected department
        val selectedDepartmentBarLayout = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<ConstraintLayout>(R.id.selectedDepartmentBarLayout)
        else null

        val departmentChipGroup = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<ChipGroup>(R.id.departmentChipGroup)
        else null

        val subDepartmentChipGroup = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<ChipGroup>(R.id.subDepartmentChipGroup)
        else null

        val layoutTreeFilter = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<ConstraintLayout>(R.id.layoutTreeFilter)
        else null

        val motionLayout = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<MotionLayout>(R.id.contactsFragmentMotionLayout)
        else null

        val clearAllButton = if (!DeviceFeatures.isAlternateLayout(requireContext()))
            view.findViewById<Button>(R.id.clearAllButton)
        else null

        // Starts the exact-match row as hidden placeholder content. The exactMatchLiveData and
        // notFoundLiveData observers later fill or reset it.
        layoutParent.applyBackgroundResource(R.drawable.light_press_effect)
        layoutParent.visibility = View.GONE
        layoutIndex.visibility = View.GONE
        layoutAction.visibility = View.GONE
        textName.applyTextColor(
            ContextCompat.getColor(
                requireContext(),
                android.R.color.white
            )
        )
        textNickName.applyTextColor(ContextCompat.getColor(requireContext(), R.color.secondary_text_color))
        textNickName.visibility = View.GONE
        textName.text = getString(R.string.no_record_found)
        layoutImage.visibility = View.GONE
        textImage.background = ColorCache.INSTANCE.createGradientDrawable(requireContext(), "")
        // Clicking the whole row flips the checkbox and pushes the new state to the view model.
        // For example, unchecked becomes checked, then setExactMatch(true) is called. The
        // exactMatchVisibility observer can later overwrite isChecked.
        layoutExactMatch.setOnClickListener {
            val checked = checkBoxExactMatch.isChecked.not()
            checkBoxExactMatch.isChecked = checked
            viewModel.setExactMatch(checked)
        }
        if (DeviceFeatures.isGenericFilterDisabled()) {
            ivGenericFilter?.visibility = View.GONE
        }
        // Tints the filter icon's drawable with the primary color; updateGenericFilter later swaps
        // the drawable between active and inactive icons.
        ivGenericFilter.drawable.tintDrawable(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorPrimary
            )
        )

        // Tabs are hidden only when the argument is the string "true". A missing argument bundle
        // or key falls back to "false" and keeps the tabs.
        if ((arguments?.getString(ContactsArgs.hideTabsKey(), "false") ?: "false") == "true") {
            tabLayout.visibility = View.GONE
        }

        // Unselected tab text uses the lighter primary color and the selected tab uses
        // colorPrimary, matching the indicator set next.
        tabLayout.setTabTextColors(
            ContextCompat.getColor(requireContext(), R.color.colorPrimaryLight),
            ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        )
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))

        viewModel.setupTabs(tabLayout)
        // Each tab switch clears the search text and collapses the search and option panels before
        // the view model handles the new tab. The order keeps the old query from being applied to
        // the new tab.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                viewModel.resetSearch(editTextSearch)
                viewModel.collapseSearchAndOptions()
                viewModel.onTabSelected(activity, tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        // Tabs arrive through LiveData and are appended to whatever tabs the TabLayout already
        // holds.
        viewModel.tabs.observe(viewLifecycleOwner) { tabItems ->
            tabLayout.addTabs(tabItems)
        }

        // The action is a function that takes the list view model. Running showContactList first
        // both replaces the list fragment and assigns listViewModel, so the function receives the
        // new instance.
        val contactListAction = viewModel.getContactListAction()
        contactListAction.observe(
            viewLifecycleOwner,
            Observer {
                showContactList()
                it(listViewModel)
            }
        )

        fabAdd.setOnClickListener {
            listViewModel.openContactEditor(requireContext())
        }

        // The clear icon and the clear-all button call different view model methods: clearSearch
        // versus resetSearch.
        imageViewClear.setOnClickListener {
            viewModel.clearSearch(editTextSearch)
        }

        clearAllButton?.setOnClickListener {
            viewModel.resetSearch(editTextSearch)
        }

        ivGenericFilter.setOnClickListener {
            viewModel.toggleOptionsExpanded()
        }

        // ivTreeFilter is null in the alternate layout, so the tree-filter toggle is wired only in
        // the default layout.
        if (ivTreeFilter != null) {
            ivTreeFilter.setOnClickListener {
                viewModel.toggleSearchExpanded()
            }
        }

        // The chip's close icon acts as an expand/collapse control; updateDepartmentChipArrow
        // swaps its arrow drawable to match detailsExpanded.
        selectedDepartmentChip?.setOnCloseIconClickListener {
            viewModel.toggleDetailsExpanded()
        }
        ivBackButton?.setOnClickListener {
            viewModel.selectCurrentDepartment()
        }
        jumpToRootImageView?.setOnClickListener {
            viewModel.clearDepartmentSelection()
        }

        viewModel.setupSearch(editTextSearch)
        // Each search query emitted by the view model is forwarded to listViewModel.search through
        // onContactSelected.
        viewModel.searchRequest.observe(viewLifecycleOwner) {
            it.onContactSelected()
        }
        // Whatever the emitted Boolean holds, onListReset ignores it and resets the list's search.
        viewModel.searchEnabled.observe(viewLifecycleOwner) {
            it.onListReset()
        }
        // Sets the clear icon's visibility and feeds the same value back to the view model via
        // updateFilterVisibility.
        viewModel.clearButtonVisibility.observe(viewLifecycleOwner) {
            imageViewClear.onIndexVisibilityChanged(it)
        }
        viewModel.filterVisibility.observe(viewLifecycleOwner) { resource ->
            clearAllButton.bindButtonVisibility(resource)
        }
        relativeLayoutSearch.visibility = View.VISIBLE
        viewModel.contactListVisibility.observe(viewLifecycleOwner) { resource ->
            fabAdd.bindFabVisibility(resource)
        }
        // Rebuilds the generic filter panel on every emission. Each category gets an optional
        // header and one single-line ChipGroup, wrapped in a HorizontalScrollView so a long row
        // scrolls sideways.
        viewModel.filtersAction.observe(
            viewLifecycleOwner,
            Observer {
                layoutGenericFilter.removeAllViews()
                // The Empty category gets no header, so its chips appear without a label.
                it.forEach { (category, list) ->
                    if (category != ContactFilters.Category.Empty) {
                        val categoryLabel = layoutInflater.inflate(
                            R.layout.filter_header,
                            view.parent as ViewGroup,
                            false
                        ) as TextView
                        categoryLabel.text = ContactFilters.categoryLabel(requireContext(), category)
                        layoutGenericFilter.addView(categoryLabel)
                    }
                    val chipGroup = ChipGroup(requireContext())
                    val margin = resources.getDimension(R.dimen.activity_horizontal_margin).toInt()
                    chipGroup.isSingleLine = true
                    chipGroup.setPadding(margin, 0, margin, 0)
                    list.forEach { column ->
                        val filterChip = layoutInflater.inflate(
                            R.layout.filter_chip,
                            view.parent as ViewGroup,
                            false
                        ) as Chip
                        filterChip.text = ContactFilters.columnLabel(requireContext(), column)
                        chipGroup.addView(filterChip)
                        // Checking a chip adds its column filter and unchecking removes it.
                        // Because the panel is rebuilt on each emission, new chips start
                        // unchecked.
                        filterChip.setOnCheckedChangeListener { _, isChecked ->
                            if (isChecked) viewModel.addColumnFilter(column)
                            else viewModel.removeColumnFilter(column)
                        }
                    }
                    val scrollView = HorizontalScrollView(requireContext())
                    scrollView.addView(chipGroup)
                    layoutGenericFilter.addView(scrollView)
                }
            }
        )
        // A root department list shows the root chip row and hides the selected-department bar and
        // the sub-department row.
        viewModel.rootDepartments.observe(viewLifecycleOwner) { departments ->
            departments.populateDepartmentChips(
                departmentChipsHorizontalScrollView,
                selectedDepartmentBarLayout,
                subDepartmentChipsHorizontalScrollView,
                departmentChipGroup,
                this,
                view
            )
        }

        // A sub-department list replaces the root row with the sub-department row.
        viewModel.departmentsLiveData
            .observe(viewLifecycleOwner) { departments: List<ContactGroup> ->

                departments.populateSubDepartmentChips(
                    subDepartmentChipsHorizontalScrollView,
                    departmentChipsHorizontalScrollView,
                    subDepartmentChipGroup,
                    this,
                    view
                )
            }

        // The receiver is selectedDepartmentChip, and it is also passed as a parameter. The helper
        // works only through its parameters.
        viewModel.selectedDepartment.observe(viewLifecycleOwner) { department ->
            selectedDepartmentChip.updateSelectedDepartment(
                selectedDepartmentBarLayout,
                selectedDepartmentChip,
                jumpToRootImageView,
                this,
                department
            )
        }
        // Whenever subDepartments emits, the generic filter panel is cleared and shows a single
        // unavailable label instead of filter chips.
        viewModel.subDepartments.observe(
            viewLifecycleOwner,
            Observer {
                layoutGenericFilter.removeAllViews()
                val unavailableLabel = layoutInflater.inflate(
                    R.layout.filter_unavailable,
                    view.parent as ViewGroup,
                    false
                ) as TextView
                layoutGenericFilter.addView(unavailableLabel)
            }
        )

        viewModel.nativeVisibility.observe(viewLifecycleOwner) { resource ->
            layoutParentExactMatch.applyLayoutVisibility(resource)
        }
        // The checkbox is checked exactly when the emitted visibility is VISIBLE. The row's
        // contents are then reset to the not-found state.
        viewModel.exactMatchVisibility.observe(viewLifecycleOwner) { resource ->
            checkBoxExactMatch.bindExactMatchState(
                layoutParent,
                layoutImage,
                textName,
                textNickName,
                resource
            )
        }
        // Fills the exact-match row with the matched contact. The nickname line is hidden when the
        // formatted pronunciation name is blank.
        viewModel.exactMatchLiveData.observe(
            viewLifecycleOwner,
            Observer {
                layoutIndex.visibility = View.GONE
                layoutImage.visibility = View.VISIBLE
                textNickName.visibility = View.VISIBLE
                textName.text = it.getDisplayName(requireContext())
                textNickName.text = it.getFormattedPronunciationName(requireContext())
                textNickName.visibility = if (textNickName.text.isNullOrBlank()) View.GONE else View.VISIBLE
                // The image is reset to a transparent drawable before loading, so a previous
                // contact's photo is not shown while the new one loads.
                if (it.hasPhoto()) {
                    imageContact.applyImageResource(R.drawable.transparent_image)
                    viewModel.loadContactImage(imageContact, it.photoUri, false, R.drawable.transparent_image)
                } else {
                    imageContact.applyImageResource(R.drawable.transparent_image)
                }
                // The initials circle takes its gradient from the contact's colorKey, so the same
                // key gives the same color on each bind.
                textImage.background = ColorCache.INSTANCE.createGradientDrawable(requireContext(), it.colorKey)
                textImage.text = it.getInitials(requireContext())
                it.getIndexLetter(requireContext())
                Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZ\u3042\u304b\u3055\u305f\u306a\u306f\u307e\u3084\u3089\u308f]")
            }
        )
        // Resets the row to its not-found text and hides the image and nickname lines.
        viewModel.notFoundLiveData.observe(
            viewLifecycleOwner,
            Observer {
                layoutImage.visibility = View.GONE
                textNickName.visibility = View.GONE
                textName.text = "No record found"
            }
        )
        viewModel.contactSelection.observe(
            viewLifecycleOwner,
            Observer {
                // Every selected contact opens ContactViewActivity with areFromGoogleContacts set
                // to true.
                ContactViewActivity.start(requireContext(), it, areFromGoogleContacts = true)
            }
        )

        // Both panel observers share motionLayout. Each helper collapses the motion only when the
        // other panel is also closed.
        viewModel.optionsExpanded.observe(viewLifecycleOwner) {
            ivGenericFilter.updateGenericFilter(this, layoutGenericFilter, motionLayout, it)
        }
        viewModel.searchExpanded.observe(viewLifecycleOwner) {
            ivTreeFilter.updateTreeFilter(this, layoutTreeFilter, motionLayout, it)
        }
        viewModel.detailsExpanded.observe(viewLifecycleOwner) {
            selectedDepartmentChip.updateDepartmentChipArrow(
                this,
                subDepartmentChipsHorizontalScrollView,
                it
            )
        }
        // A null or false value hides the tree-filter icon with GONE.
        viewModel.showDepartmentFilter.observe(viewLifecycleOwner) {
            ivTreeFilter.setViewVisibleOrGone(it)
        }
        // Unlike setViewVisibleOrGone, this uses INVISIBLE, so the row keeps its space in the
        // layout when hidden.
        viewModel.showSearchHint.observe(viewLifecycleOwner) {
            firstLevelLayout.setLayoutVisibleOrHidden(it)
        }
        // Treats true as a one-shot event. The value is set back to false first, so the
        // re-delivered false does nothing, and the spinner returns to position 0.
        viewModel.isCorporateAllowed.observe(viewLifecycleOwner) { isCorporateAllowed ->
            if (isCorporateAllowed == true) {
                viewModel.isCorporateAllowed.value = false
                spinner?.setSelection(0)
            }
        }

        if (spinner != null) {
            val items = viewModel.tabTitles
            // The adapter is built from the same tabTitles list that SpinnerItemSelectionListener
            // indexes by position.
            val adapter = ArrayAdapter(requireContext(), R.layout.spinner_item, items)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter
            spinner.onItemSelectedListener =
                SpinnerItemSelectionListener(spinnerText, this)
            // Both the arrow and the text label open the same spinner dropdown through
            // performClick.
            downArrow.setOnClickListener {
                spinner.openSpinnerFromArrow(it)
            }
            spinnerText.setOnClickListener {
                spinner.openSpinnerFromText(it)
            }
            val viewTreeObserver = spinner.viewTreeObserver
            // When the window loses focus, for example while the dropdown popup is open, the arrow
            // rotates to 180 degrees. It returns to 0 when focus comes back.
            val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
                rotateDownArrow(hasFocus)
            }
            windowFocusListener = focusListener
            viewTreeObserver?.addOnWindowFocusChangeListener(focusListener)
        }
    }

    override fun onDestroyView() {
        // Unregisters the stored listener through the activity decor view's ViewTreeObserver. The
        // field is then cleared so the listener is not kept past the view.
        windowFocusListener?.let { listener ->
            activity?.window?.decorView?.viewTreeObserver?.removeOnWindowFocusChangeListener(listener)
        }
        windowFocusListener = null
        super.onDestroyView()
    }

    /**
     * A null or false value makes the layout INVISIBLE. A null receiver does nothing.
     */
    private fun LinearLayout?.setLayoutVisibleOrHidden(isVisible: Boolean?) {
        if (isVisible?.equals(true) == true) this?.visibility = View.VISIBLE
        else this?.visibility = View.INVISIBLE

    }

    private fun ImageView?.setViewVisibleOrGone(isVisible: Boolean?) {
        if (isVisible?.equals(true) == true) this?.visibility = View.VISIBLE
        else this?.visibility = View.GONE
    }

    /**
     * Expanded shows the down-arrow icon and reveals the sub-department row. Collapsed or null
     * shows the up arrow and hides the row with GONE.
     */
    private fun Chip?.updateDepartmentChipArrow(
        contactsFragment: ContactsFragment,
        subDepartmentChipsHorizontalScrollView: HorizontalScrollView?,
        detailsExpanded: Boolean?
    ) {
        if (detailsExpanded == true) {
            this?.closeIcon = contactsFragment.resources.getDrawable(R.drawable.ic_down_arrow_for_chip)
            subDepartmentChipsHorizontalScrollView?.visibility = android.view.View.VISIBLE
        }else {
            this?.closeIcon = contactsFragment.resources.getDrawable(R.drawable.ic_up_arrow_for_chip)
            subDepartmentChipsHorizontalScrollView?.visibility = android.view.View.GONE
        }
    }

    /**
     * Updates the tree filter views based on the given visibility.
     *
     * @param contactsFragment The [ContactsFragment] instance.
     * @param layoutTreeFilter The [ConstraintLayout] for the tree filter.
     * @param motionLayout The [MotionLayout] for animations.
     * @param isVisible The visibility state of the tree filter.
     */
    private fun ImageView?.updateTreeFilter(
        contactsFragment: ContactsFragment,
        layoutTreeFilter: ConstraintLayout?,
        motionLayout: MotionLayout?,
        isVisible: Boolean?
    ) {
        // Expanding runs the motion forward only when its progress is exactly 0, that is, when it
        // is at its start state.
        if (isVisible == true) {
            this?.setImageDrawable(contactsFragment.resources.getDrawable(R.drawable.ic_tree_filter_active))
            layoutTreeFilter?.visibility = android.view.View.VISIBLE
            val noProgress = motionLayout?.progress == 0.0f
            if (noProgress) motionLayout?.transitionToEnd()
        } else {
            this?.setImageDrawable(contactsFragment.resources.getDrawable(R.drawable.ic_tree_filter))
            layoutTreeFilter?.visibility = android.view.View.GONE
            // Collapsing reads optionsExpanded with !!, so that LiveData must already hold a
            // value. The motion goes back to start only if the generic filter panel is also
            // closed.
            val expanded = contactsFragment.viewModel.optionsExpanded.value!!
            if (!expanded && motionLayout != null) {
                motionLayout.transitionToStart()
            }
        }
    }

    /**
     * Updates the generic filter views based on the given visibility.
     *
     * @param contactsFragment The [ContactsFragment] instance.
     * @param layoutGenericFilter The [LinearLayout] for the generic filter.
     * @param motionLayout The [MotionLayout] for animations.
     * @param isVisible The visibility state of the generic filter.
     */
    private fun ImageView.updateGenericFilter(
        contactsFragment: ContactsFragment,
        layoutGenericFilter: LinearLayout,
        motionLayout: MotionLayout?,
        isVisible: Boolean?,
    ) {
        // Mirrors updateTreeFilter. It runs the motion to its end only from progress 0, and on
        // collapse it returns to start only when searchExpanded is false.
        if (isVisible == true) {
            this.setImageDrawable(contactsFragment.resources.getDrawable(R.drawable.ic_generic_filter_active))
            layoutGenericFilter.visibility = android.view.View.VISIBLE
            if (motionLayout?.progress == 0.0f)
                motionLayout?.transitionToEnd()
        } else {
            this.setImageDrawable(contactsFragment.resources.getDrawable(R.drawable.ic_generic_filter))
            layoutGenericFilter.visibility = android.view.View.GONE
            // searchExpanded.value is read with !!, so it must be set before this panel collapses.
            if (!contactsFragment.viewModel.searchExpanded.value!! && motionLayout != null) {
                motionLayout.transitionToStart()
            }
        }
    }

    /**
     * Each call clears the sub-department chip group and adds one chip per group. Clicking a chip
     * selects that group through setSelectedDepartment.
     */
    private fun List<ContactGroup>.populateSubDepartmentChips(
        subDepartmentChipsHorizontalScrollView: HorizontalScrollView?,
        departmentChipsHorizontalScrollView: HorizontalScrollView?,
        subDepartmentChipGroup: ChipGroup?,
        contactsFragment: ContactsFragment,
        view: View
    ) {
        subDepartmentChipsHorizontalScrollView?.visibility = android.view.View.VISIBLE
        departmentChipsHorizontalScrollView?.visibility = android.view.View.GONE
        subDepartmentChipGroup?.removeAllViews()
        this.forEach { contactGroup ->
            subDepartmentChipGroup?.addView(
                (contactsFragment.layoutInflater.inflate(
                    R.layout.child_contact_group_chip,
                    view.parent as ViewGroup,
                    false
                ) as Chip).apply {
                    text = contactGroup.name
                    setOnClickListener {
                        contactsFragment.viewModel.setSelectedDepartment(contactGroup)
                    }
                }
            )
        }
    }

    /**
     * Returns one of four chip layouts chosen uniformly at random on each call.
     */
    private fun randomContactGroupChipLayout(): Int {
        return listOf(
            R.layout.contact_group_chip_1,
            R.layout.contact_group_chip_2,
            R.layout.contact_group_chip_3,
            R.layout.contact_group_chip_4
        ).random()
    }

    private fun Chip?.updateSelectedDepartment(
        selectedDepartmentBarLayout: ConstraintLayout?,
        selectedDepartmentChip: Chip?,
        jumpToRootImageView: ImageView?,
        contactsFragment: ContactsFragment,
        contactGroup: ContactGroup?
    ) {
        // The jump-to-root icon is hidden when the group's parentId is -1. It is shown otherwise,
        // including when contactGroup is null.
        selectedDepartmentBarLayout?.visibility = android.view.View.VISIBLE
        selectedDepartmentChip?.text = contactGroup?.name
        jumpToRootImageView?.visibility = if (contactGroup?.parentId == -1) {
            android.view.View.GONE
        } else android.view.View.VISIBLE

        // A null group is passed as id -1, so showDepartmentsFilters always receives an Int.
        contactsFragment.viewModel.showDepartmentsFilters(
            contactGroup?.id ?: -1
        )
    }

    /**
     * Shows only the root chip row, then rebuilds its chips with click handlers that select the
     * tapped department.
     */
    private fun List<ContactGroup>.populateDepartmentChips(
        departmentChipsHorizontalScrollView: HorizontalScrollView?,
        selectedDepartmentBarLayout: ConstraintLayout?,
        subDepartmentChipsHorizontalScrollView: HorizontalScrollView?,
        departmentChipGroup: ChipGroup?,
        contactsFragment: ContactsFragment,
        view: View
    ) {
        departmentChipsHorizontalScrollView?.visibility = android.view.View.VISIBLE
        selectedDepartmentBarLayout?.visibility = android.view.View.GONE
        subDepartmentChipsHorizontalScrollView?.visibility = android.view.View.GONE

        departmentChipGroup?.removeAllViews()
        // Both start at -1, so the while loop always draws at least once for the first chip.
        var previousRandomItem = -1
        var randomItem = -1
        // After each chip, previousRandomItem equals randomItem, so the loop redraws until it gets
        // a different layout. For example, four chips might get layouts 2, 4, 2, 1, and no two
        // neighbours ever share a style.
        this.forEach { contactGroup ->
            // pick a chip style different from the previous chip's
            while (randomItem == previousRandomItem) {
                randomItem = contactsFragment.randomContactGroupChipLayout()
            }
            departmentChipGroup?.addView(
                (contactsFragment.layoutInflater.inflate(
                    randomItem,
                    view.parent as ViewGroup,
                    false
                ) as Chip).apply {
                    text = contactGroup.name
                    setOnClickListener {
                        contactsFragment.viewModel.setSelectedDepartment(contactGroup)
                    }
                }
            )
            previousRandomItem = randomItem
        }
    }

    /**
     * resource is a View visibility constant. A null value throws NullPointerException through !!.
     */
    private fun LinearLayout.applyLayoutVisibility(resource: Int?) {
        this.visibility = resource!!
    }

    /**
     * A null query throws through !!, and listViewModel must already be assigned by
     * showContactList.
     */
    private fun Query?.onContactSelected() {
        listViewModel.search(this!!)
    }

    private fun Boolean?.onListReset() {
        listViewModel.resetSearch()
    }

    /**
     * Applies the visibility to the clear icon, then reports the same non-null value to the view
     * model.
     */
    private fun ImageView.onIndexVisibilityChanged(resource: Int?) {
        this.visibility = resource!!
        viewModel.updateFilterVisibility(resource)
    }

    /**
     * A null button is skipped, but a null visibility still throws through !!.
     */
    private fun Button?.bindButtonVisibility(visibility: Int?) {
        this?.visibility = visibility!!
    }

    private fun FloatingActionButton.bindFabVisibility(visibility: Int?) {
        this.visibility = visibility!!
    }

    private fun MaterialCheckBox.bindExactMatchState(
        layoutParent: RelativeLayout,
        layoutImage: RelativeLayout,
        textName: AppCompatTextView,
        textNickName: AppCompatTextView,
        resource: Int?
    ) {
        // Checked only for VISIBLE. GONE or INVISIBLE unchecks the box and is also applied to
        // layoutParent.
        isChecked = resource == View.VISIBLE
        layoutParent.visibility = resource!!
        layoutImage.visibility = View.GONE
        textNickName.visibility = View.GONE
        textName.text = "No record found"
    }

    /**
     * Appends each tab in list order. A null list throws through !!.
     */
    private fun TabLayout.addTabs(tabs: ArrayList<TabLayout.Tab>?) {
        tabs!!.forEach { tabItem ->
            this.addTab(tabItem)
        }
    }

    /**
     * Puts a new [ContactListFragment] into the container and observes its view model.
     */
    private fun showContactList() {
        // Each call makes a new list fragment and replaces whatever fragment is in flContainer.
        // The list view model is then obtained from that new fragment's store, so listViewModel
        // always points at the current fragment's model.
        val contactListFragment = ContactListFragment()
        val transaction = fragmentManager?.beginTransaction()
        transaction?.replace(R.id.flContainer, contactListFragment)
        transaction?.commit()
        ViewModelProvider(
            contactListFragment,
            viewModelFactory
        ).get(ContactListViewModel::class.java)
            .also { listViewModel = it }
            .emptyStateLiveData
            .observe(viewLifecycleOwner) {
                viewModel.refreshSearch(editTextSearch)
            }
    }

    /**
     * Both helpers ignore clickedView and just open the dropdown.
     */
    private fun Spinner.openSpinnerFromArrow(clickedView: View) {
        this.performClick()
    }

    private fun Spinner.openSpinnerFromText(clickedView: View) {
        this.performClick()
    }

    /**
     * Animates rather than snapping, so the arrow turns smoothly between 0 and 180 degrees as the
     * dropdown opens and closes.
     */
    private fun rotateDownArrow(hasFocus: Boolean) {
        if (hasFocus) {
            downArrow.animate().rotation(0f).start()
        } else {
            downArrow.animate().rotation(180f).start()
        }
    }
}
