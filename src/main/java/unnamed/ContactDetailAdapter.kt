/*
 * Renders each (label resource, value) pair of a contact as a list row. It resolves the label to
 * its text and compares that text with known label strings to pick the action buttons: phone-type
 * rows get dial and video-dial buttons, email rows get a single mail button, and other rows get
 * none. The click handlers in the companion pass the row's value, together with the fragment's
 * contact display name, to CallMaker or to a mailto intent. Rows are recycled through convertView,
 * so each branch sets the visibility of both buttons again.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.PhoneNumberUtils
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.welsanor.call.maker.CallMaker

import welsanor.com.root.R

class ContactDetailAdapter(details: ArrayList<Pair<Int, String>>,
                           val fragment : ContactDetailFragment, activity: FragmentActivity, layout: Int, id: Int) :
    ArrayAdapter<Pair<Int, String>>(activity, layout, id, details) {

    companion object {
        /**
         * Dial button handler: passes the row's raw value (`typeDeatil[1]`, not the reformatted
         * text) and the contact's display name to CallMaker.dialNumberWithName.
         */
        private fun onCallClick(fragment: ContactDetailFragment, typeDeatil: Array<String>, adapter: ContactDetailAdapter, it: View) {
            CallMaker.dialNumberWithName(fragment.requireActivity(), typeDeatil[1], fragment.contact.getDisplayName(adapter.context))

        }

        /**
         * The video-dial button routes here and passes the same number and name to
         * CallMaker.makeCallWithName instead.
         */
        private fun onVideoCallClick(fragment: ContactDetailFragment, typeDeatil: Array<String>, adapter: ContactDetailAdapter, it: View?) {
            CallMaker.makeCallWithName(fragment.requireActivity(), typeDeatil[1], fragment.contact.getDisplayName(adapter.context))

        }

        private fun onEmailClick(typeDeatil: Array<String>, fragment: ContactDetailFragment, it: View) {
            // An empty address starts nothing. Otherwise the address is appended to "mailto:" and
            // opened with ACTION_VIEW from the fragment.
            if (typeDeatil[1].isNotEmpty()) {
                val emailIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("mailto:" + typeDeatil[1])
                )
                fragment.startActivity(emailIntent)
            }
        }
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v: View?

        v = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(
                R.layout.contact_detail_list_item,
                null
            )


        val  detail = getItem(position)
        if (detail != null) {
            // Index 0 holds the resolved label text and index 1 the raw value. The lambdas below
            // capture this array, so each bind gives a recycled row new click targets.
            val typeDeatil = arrayOf(
                fragment.getString(detail.first),
                detail.second
            )
            var isNumber = false
            // Rows are classified by comparing localized label text, not resource ids. Fax is not
            // in this list, so fax rows get no call buttons but are still reformatted below.
            if (typeDeatil[0] == fragment.getString(R.string.contact_view_phone_number)
                || typeDeatil[0] == fragment.getString(R.string.contact_view_work_number)
                || typeDeatil[0] == fragment.getString(R.string.contact_view_mobile_number)
                || typeDeatil[0] == fragment.getString(R.string.contact_view_other_number)
                || typeDeatil[0] == fragment.getString(R.string.contact_view_sms_number)) {
                val dial = v!!.findViewById<ImageView>(R.id.dial)
                val videoDial = v.findViewById<ImageView>(R.id.video_dial)
                dial.visibility = View.VISIBLE
                videoDial.visibility = View.VISIBLE
                isNumber = true
                dial.setOnClickListener { onCallClick(fragment, typeDeatil, this, it) }
                videoDial.setOnClickListener { onVideoCallClick(fragment, typeDeatil, this, it) }
                // The dial button is shared with the email branch, so its icon is set again on
                // every bind.
                dial.setImageResource(R.drawable.call_answer)
            } else if (typeDeatil[0] == fragment.getString(R.string.contact_view_email)) {
                val dial = v!!.findViewById<ImageView>(R.id.dial)
                // Hiding the video button keeps its layout space, so the mail icon stays aligned
                // with phone rows.
                v.findViewById<View>(R.id.video_dial).visibility = View.INVISIBLE
                dial.visibility = View.VISIBLE
                dial.setOnClickListener {
                    onEmailClick(typeDeatil, fragment, it)

                }
                dial.setImageResource(R.drawable.email)
            } else {
                (v!!.findViewById<View>(R.id.dial) as ImageView).setImageDrawable(null)
                v.setOnClickListener(null)
                v.findViewById<View>(R.id.dial).setOnClickListener(null)
                v.findViewById<View>(R.id.dial).visibility = View.INVISIBLE
                v.findViewById<View>(R.id.video_dial).visibility = View.INVISIBLE
            }

            // This runs after the branches, so the row-level listener cleared in the else branch
            // is replaced by the fragment for every row.
            v!!.setOnClickListener(fragment)
            val detailsName = v.findViewById<View>(R.id.detailType) as TextView
            val detailsValue = v.findViewById<View>(R.id.details) as TextView

            val textSendMessage = v.findViewById<View>(R.id.textSendMessage) as FrameLayout
            detailsName.visibility = View.VISIBLE
            detailsValue.visibility = View.VISIBLE
            // The send-message area is always hidden and its listener cleared, whatever the row
            // type.
            textSendMessage.visibility = View.GONE
            textSendMessage.setOnClickListener(null)
            detailsName.text = typeDeatil[0]
            // This applies to number and fax rows only. Spaces are removed, the value is
            // formatted, and hyphens become spaces. For example, a formatted "555-1234" is shown
            // as "555 1234".
            var value = typeDeatil[1]
            if (isNumber || typeDeatil[0] == fragment.getString(R.string.contact_view_fax)) {
                value = value.replace(" ".toRegex(), "")
                value = PhoneNumberUtils.formatNumber(value)
                value = value.replace("-".toRegex(), " ")
            }
            // The value is shown literally as plain text.
            detailsValue.text = value
        }

        // `v` is always non-null here, because it is either the recycled view or a freshly
        // inflated one.
        return v!!
    }
}
