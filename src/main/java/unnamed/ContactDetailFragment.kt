/*
 * Shows one corporate contact: a name header, company, department and job-title lines (hidden when
 * empty), and a list of its non-empty detail fields. The contact arrives as a parcelable argument
 * set by newInstance and is read in onCreate, before onViewCreated uses it. The fragment is also
 * the click listener for every detail row, and its onClick does nothing, so only the row buttons
 * act.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.welsanor.contacts.picker.corporate.CorporateContact

import welsanor.com.root.R
import androidx.core.content.ContextCompat

class ContactDetailFragment : Fragment(), View.OnClickListener {

    /**
     * Assigned in onViewCreated before bindContactDetails sets its adapter.
     */
    lateinit var listView : ListView
    /**
     * Set only in onCreate from the arguments. The adapter also reads it for display names. If the
     * argument is missing, the first access throws UninitializedPropertyAccessException.
     */
    lateinit var contact : CorporateContact

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_corporate_contact_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.ContactNameLabel).text = contact.getDisplayName(requireContext())
        // Must be assigned before bindContactDetails, because that method sets the adapter on this
        // field.
        listView = view.findViewById<ListView>(R.id.frSIPContactDetails)
        bindContactDetails(view)

        val rlMenu = view.findViewById<RelativeLayout>(R.id.rlMenu)
        // The menu bar colour is applied in code at view creation.
        rlMenu.setBackgroundColor(ContextCompat.getColor(
                requireContext(),
                R.color.login_bg))
    }


    private fun bindContactDetails(view : View) {

        // The order of the checks below is the order of the rows: pronunciations, other name,
        // title, phone, mobile, other, SMS, fax, email, location. Empty fields produce no row, so
        // a contact with none of them gets an empty list.
        val details = ArrayList<Pair<Int,String>>()

        if (contact.firstNamePronunciation.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_first_name_pronunciation, contact.firstNamePronunciation))
        }

        if (contact.lastNamePronunciation.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_last_name_pronunciation, contact.lastNamePronunciation))
        }

        if (contact.otherName.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_other_name, contact.otherName))
        }

        if (contact.nameTitle.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_name_title, contact.nameTitle))
        }

        if (contact.phoneNumber.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_phone_number, contact.phoneNumber))
        }

        if (contact.mobileNumber.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_mobile_number, contact.mobileNumber))
        }

        if (contact.otherNumber.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_other_number, contact.otherNumber))
        }

        if (contact.smsNumber.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_sms_number, contact.smsNumber))
        }

        if (contact.fax.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_fax, contact.fax))
        }

        if (contact.email.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_email, contact.email))
        }

        if (contact.location.isNotEmpty()) {
            details.add(Pair(R.string.contact_view_location, contact.location))
        }

        // The company, department and job-title header lines are not list rows. Each is removed
        // from layout with GONE when its field is empty.
        val company = view.findViewById<TextView>(R.id.ContactCompany)
        if (contact.company.isEmpty()) {
            company.visibility = View.GONE
        } else {
            company.text = contact.company

        }
        val department = view.findViewById<TextView>(R.id.ContactDepartment)
        if (contact.department.isEmpty()) {
            department.visibility = View.GONE
        } else {
            department.text = contact.department

        }
        val jobTitle = view.findViewById<TextView>(R.id.ContactJobTitle)
        if (contact.jobTitle.isEmpty()) {
            jobTitle.visibility = View.GONE
        } else {
            jobTitle.text = contact.jobTitle
        }

        // create the arraAdapter that contains the data we want to show
        val adapter = ContactDetailAdapter(
            details,
            this,
            requireActivity(),
            R.layout.contact_detail_list_item,
            R.id.details
        )

        // bind the adapter to the list view
        listView.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or missing parcel leaves `contact` unset rather than failing here.
        // Create the fragment through newInstance so the argument is always present.
        arguments?.let {
            it.getParcelable<CorporateContact>(ARG_CONTACT)?.let {
                this.contact = it
            }
        }
    }

    /**
     * Every detail row is wired to this listener, and the body is empty, so tapping a row outside
     * its buttons has no effect.
     */
    override fun onClick(view: View?) {
    }


    companion object {
        private const val ARG_CONTACT = "contact"

        /**
         * The only place the ARG_CONTACT argument is written. Arguments survive fragment
         * re-creation, so onCreate can read the contact again.
         */
        fun newInstance(contact: CorporateContact): ContactDetailFragment {
            val fragment = ContactDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_CONTACT, contact)
            fragment.arguments = bundle
            return fragment
        }
    }
}
