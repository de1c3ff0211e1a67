/*
 * Lets the user pick a contact and one of its numbers, then returns both to the caller as an
 * activity result. A view pager shows one or two tabs, and each page is a new fragment wired to a
 * presenter that reports back through showNumberSelectionDialog. On phones, onCreate queues a
 * permission request through a headless PermissionsFragment. TabSwitchCallback then rebuilds the
 * pager with two pages when permission is granted, or one when it is denied. The dialog keeps the
 * highlighted number in selectedNumber, and confirming puts the name and number into the result
 * intent and finishes.
 */
package com.welsanor.contacts.picker

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.welsanor.contacts.R
import com.google.android.material.tabs.TabLayout
import unnamed.AdapterHelper
import unnamed.AppUtils
import unnamed.DeviceFeatures
import unnamed.FrsipContactsPresenter
import unnamed.PermissionRequester
import unnamed.PermissionsFragment
import unnamed.PhoneContactsPresenter

class ContactPickerActivity : AppCompatActivity(), ContactPickerPresenter.ContactSelectionListener {

    private var viewPager: ViewPager? = null
    private lateinit var loadingFrame: FrameLayout
    private var pagerAdapter: TransferPagerAdapter? = null
    /**
     * Index of the number currently highlighted in the dialog; reset to the first entry each time
     * a dialog opens.
     */
    private var selectedNumberIndex = 0
    /**
     * Added without a container view, so it has no UI of its own; kept so the permission request
     * can be sent through it.
     */
    private var contactFragment: PermissionsFragment? = null
    private var selectedNumber: String = ""
    private val simpleName = ContactPickerActivity::class.java.simpleName

    companion object {
        /**
         * Passed to setResult as the result code in place of a standard result constant.
         */
        const val RESULT_CODE = 5
        const val EXTRA_CONTACT_NAME = "com.welsanor.contacts.picker.ContactPickerActivity.CONTACT_NAME"
        const val EXTRA_CONTACT_NUMBER = "com.welsanor.contacts.picker.ContactPickerActivity.CONTACT_NUMBER"
    }

    private fun addContactFragment() {
        val fragment = PermissionsFragment.newInstance()
        supportFragmentManager.beginTransaction().add(fragment, PermissionsFragment.fragmentTag).commit()
        contactFragment = fragment
    }

    private fun onNumberChosen(numbersList: ArrayList<String>, dialog: DialogInterface, which: Int) {
        // Only records the choice; the dialog stays open until the positive button is pressed.
        selectedNumberIndex = which
        selectedNumber = numbersList[which]
    }

    /**
     * The which value from the positive button is not a list index, so the returned number comes
     * from selectedNumber, which the single-choice handler set.
     */
    private fun onContactConfirmed(name: String, dialog: DialogInterface, which: Int) {
        val contactPickerIntent = Intent()
        contactPickerIntent.putExtra(EXTRA_CONTACT_NAME, name)
        contactPickerIntent.putExtra(EXTRA_CONTACT_NUMBER, selectedNumber)
        setResult(RESULT_CODE, contactPickerIntent)
        finish()
    }

    override fun showNumberSelectionDialog(name: String, numbers: Map<String, String>, isVideoRequested: Boolean) {
        val nbrCount = numbers.size
        // A contact with no numbers gets a toast and no dialog.
        if (nbrCount == 0) {
            Toast.makeText(this@ContactPickerActivity, getString(R.string.please_choose_a_valid_contact),
                    Toast.LENGTH_LONG).show()
            return
        }
        // Each label is the number, plus its map value in parentheses when that value is
        // non-empty. For example, entries "1001" to "Work" and "1002" to "" give the labels "1001
        // (Work)" and "1002".
        val items = Array<CharSequence>(nbrCount, { "" })
        numbers.entries.forEachIndexed { index, mutableEntry ->
            items[index] = "${mutableEntry.key}${if (mutableEntry.value.isEmpty()) "" else " (${mutableEntry.value})"}"
        }
        //dialog used for numbers
        val numbersList = ArrayList(numbers.keys)
        // numbersList comes from the map's keys, which iterate in the same order as its entries,
        // so list positions match label positions. Preselecting index 0 means pressing Select
        // without tapping returns the first number.
        selectedNumberIndex = 0
        selectedNumber = numbersList[0]

        val selectNumberAlertDialog = AppUtils.createAlertDialogBuilder(this@ContactPickerActivity).apply {
            setTitle(name)
            setSingleChoiceItems(items, selectedNumberIndex) { dialog, index ->
                onNumberChosen(numbersList, dialog, index)
            }
            setPositiveButton(getString(R.string.select)) { dialog, which ->
                onContactConfirmed(name, dialog, which)
            }
        }
        selectNumberAlertDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppUtils.setStatusBarColor(this@ContactPickerActivity, R.color.colorPrimaryDark)
        setContentView(R.layout.activity_contact_picker)

        addContactFragment()

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = getString(R.string.select_a_contact)

        loadingFrame = findViewById(R.id.flLoading)

        viewPager = findViewById(R.id.vpTransfer)
        viewPager?.offscreenPageLimit = 1
        // Starts with a single page until the permission outcome decides whether the second page
        // is shown.
        pagerAdapter = TransferPagerAdapter(supportFragmentManager, 1)
        viewPager?.adapter = pagerAdapter

        val tabLayout = findViewById(R.id.tlTransferType) as TabLayout
        tabLayout.setupWithViewPager(viewPager)

        // Tablets make no permission request, so the pager keeps its single page.
        if (!DeviceFeatures.isTablet(this@ContactPickerActivity)) {
            // Posted to the main thread's queue so it runs after onCreate returns, behind the
            // fragment transaction committed in addContactFragment.
            Handler().post {
                setupPagerWhenReady(tabLayout)
            }
        }
    }

    private fun setupPagerWhenReady(tabLayout: TabLayout) {
        contactFragment?.requestPermission(5, TabSwitchCallback(this, tabLayout))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The page count is fixed for each instance, so changing the number of tabs means building a
     * new adapter, as TabSwitchCallback does.
     */
    inner class TransferPagerAdapter(fm: FragmentManager, val pageCount: Int) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int = pageCount

        override fun getPageTitle(position: Int): CharSequence {
            return titleForPosition(position)
        }

        override fun getItem(position: Int): Fragment {
            return fragmentForPosition(position)
        }

        private fun titleForPosition(position: Int): String {
            return if (position == 0) {
                getString(R.string.frsip_contacts)
            } else {
                getString(R.string.phone_contacts)
            }
        }

        private fun fragmentForPosition(position: Int): Fragment {
            // Each call builds a new fragment and a new presenter. The presenter gets this
            // activity as its selection listener, and no reference to the presenter is kept here.
            val fragment = AdapterHelper()
            if (position == 0) {
                FrsipContactsPresenter(applicationContext, fragment, this@ContactPickerActivity)
            } else {
                PhoneContactsPresenter(applicationContext, fragment, this@ContactPickerActivity)
            }
            return fragment
        }
    }

    /**
     * Each outcome installs a new adapter sized to the allowed pages, sets the off-screen limit to
     * that same count, and links the tab layout to the pager again.
     */
    class TabSwitchCallback(val activity: ContactPickerActivity, val layout: TabLayout) : PermissionRequester.Callback {
        override fun onPermissionDenied() {
            // only the FRSIP contacts page
            activity.viewPager?.offscreenPageLimit = 1
            activity.pagerAdapter = activity.TransferPagerAdapter(activity.supportFragmentManager, 1)
            activity.viewPager?.adapter = activity.pagerAdapter
            layout.setupWithViewPager(activity.viewPager)
        }

        override fun onPermissionGranted() {
            // FRSIP contacts and phone contacts pages
            activity.viewPager?.offscreenPageLimit = 2
            activity.pagerAdapter = activity.TransferPagerAdapter(activity.supportFragmentManager, 2)
            activity.viewPager?.adapter = activity.pagerAdapter
            layout.setupWithViewPager(activity.viewPager)
        }
    }
}
