/*
 * Binds contact rows for a fast-scroll RecyclerView from one of two sources: a Cursor of native
 * contacts, which wins whenever it is non-null, or a list of PhonebookContact objects driven by
 * ContactListViewModel. Each row gets a name, optional nickname and number lines, an avatar with a
 * coloured initial, and a section header that shows only on the first row of each section.
 * getSectionIndex supplies both those headers and the fast-scroll bubble text. Presence states
 * arrive as a map of JSON objects keyed by IM user and are shown only in list mode. Row clicks go
 * to the view model with either the cursor positioned on the row or the list item.
 */
package unnamed

import android.app.Activity
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.list.ContactListViewModel
import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.frsiplibrary.utilities.getDotCharacter
import com.welsanor.frsiplibrary.utilities.getSlashCharacter
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONObject

class PresenceContactListAdapter(
    val activity: Activity,
    var contacts: List<PhonebookContact> = emptyList(),
    var cursor: Cursor? = null,
    private val viewModel: ContactListViewModel
) : RecyclerView.Adapter<PresenceContactListAdapter.ContactViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    /**
     * These are the section letters allowed in headers: Latin capitals and the listed kana. find()
     * searches anywhere in the string, so a longer string that contains one of these characters
     * also passes.
     */
    private val namePattern = Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZあかさたなはまやらわ]")

    /**
     * setPresenceMap replaces this map as a whole; its keys are compared with contact.imUser in
     * bindContact.
     */
    private var presenceMap = HashMap<String, JSONObject>()

    override fun onBindViewHolder(holder: ContactViewHolder, i: Int) {

        if (cursor != null) {
            bindCursorItem(holder, i)
        } else {
            bindContact(holder, i)
        }
    }

    /**
     * Every field of row i is read before getSectionIndex is called. That call repositions the
     * shared cursor, so any column read after it would come from another row.
     */
    fun bindCursorItem(holder: ContactViewHolder, i: Int) {

        val indexLetter: String
        var contactID: String
        var displayName = ""
        var nickName = ""

        cursor?.run {
            moveToPosition(i)
            contactID =
                    getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) ?: ""
            val firstName = getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2)) ?: ""
            val lastName = getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA3)) ?: ""
            displayName =
                    getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) ?: ""
            nickName = getString(getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_NAME)) ?: ""
            // indexer is not a ContactsContract column, so the cursor's projection must supply a
            // column under that name.
            indexLetter = getString(getColumnIndex("indexer"))

            // Example: firstName "Ana" and lastName "Ruiz" give "Ana Ruiz" when
            // AppUtils.getContactsOrderBy returns 0, and "Ruiz Ana" otherwise. With only one of
            // the two set, that one is used alone; with neither set, the DISPLAY_NAME value stays.
            displayName = if (firstName.isEmpty() && lastName.isEmpty()) {
                displayName
            } else if (firstName.isNotEmpty() && lastName.isNotEmpty()) {
                if (AppUtils.getContactsOrderBy(activity) == 0) {
                    "$firstName $lastName"
                } else {
                    "$lastName $firstName"
                }
            } else if (firstName.isEmpty()) {
                lastName
            } else {
                firstName
            }

            val firstChar = indexLetter.substring(0, 1).uppercase(Locale.getDefault())
            // The photo URI appends the display-photo path to the contact's URI, so contactID must
            // parse as a Long or toLong throws.
            val uri = Uri.withAppendedPath(
                ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI,
                    contactID.toLong()
                ),
                ContactsContract.Contacts.Photo.DISPLAY_PHOTO
            )
            com.squareup.picasso.Picasso.with(activity).load(uri).into(holder.imageView)

            holder.nameText.text = displayName
            holder.nickNameText.text = nickName
            holder.nickNameText.visibility = if(holder.nickNameText.text.isNullOrBlank()) View.GONE else View.VISIBLE
            // Cursor rows never show a number line or presence, so they always use the two-line
            // height.
            holder.numberText.visibility = View.GONE
            holder.presenceView.visibility = View.GONE
            holder.layoutParent.minimumHeight =
                    activity.resources.getDimensionPixelOffset(R.dimen.default_recycler_view_height_two_lines_dense)

            val firstLetter = getSectionIndex(i)
            // A header shows only when the section differs from the previous row's; otherwise a
            // single space fills the text view. Sections A, A, B give the headers "A", " ", "B".
            holder.indexText.text = if(i != 0 && getSectionIndex(i-1) == firstLetter) " " else firstLetter
            holder.imageText.background =
                    ColorCache.INSTANCE.createGradientDrawable(activity, contactID)
            holder.imageText.text = firstChar

        }
    }

    /**
     * List-mode binding sets every view state on each call, including the avatar reset and every
     * visibility, because recycled holders keep whatever the previous row set.
     */
    fun bindContact(holder: ContactViewHolder, i: Int) {

        val contact = contacts[i]

        holder.nameText.text = contact.getDisplayName(activity)

        // set nick name
        if (viewModel.isSearching) {
            holder.nickNameText.text = viewModel.getDisplayTitle(contact)
            // set number
            holder.numberText.text = viewModel.getSearchMatch(contact)
            holder.numberText.visibility = View.VISIBLE
        } else {
            holder.nickNameText.text = viewModel.getDisplayName(contact)
            // set number
            holder.numberText.text = viewModel.getPhoneLabel(activity, contact)
        }
        // A secondary line is shown only when its text is non-blank.
        holder.nickNameText.visibility =
                if (!holder.nickNameText.text.isNullOrBlank() && !holder.nickNameText.text.isBlank()) View.VISIBLE else View.GONE

        // The match ignores case, so a label such as "SMS" or "Sms" also gets the SMS colour.
        if (holder.numberText.text.contains("sms", true)) {
            holder.numberText.setTextColor(activity.resources.getColor(R.color.sms_message_item_color))
        } else {
            holder.numberText.setTextColor(activity.resources.getColor(R.color.digitColor))
        }

        holder.numberText.visibility =
                if (!holder.numberText.text.isNullOrBlank() && !holder.numberText.text.isBlank()) View.VISIBLE else View.GONE

        if (contact.hasImUser()) {
            // The image is cleared to the transparent drawable first, so a recycled row does not
            // keep the previous contact's avatar while loadAvatar runs.
            holder.imageView.applyImageResource(R.drawable.transparent_image)
            viewModel.loadAvatar(
                holder.imageView,
                contact.imUser,
                false,
                R.drawable.transparent_image
            )
        } else {
            holder.imageView.applyImageResource(R.drawable.transparent_image)
        }

        // Presence appears only for a contact whose IM user is non-empty and present in the map;
        // optInt falls back to state 1 when the JSON has no usable state field.
        if (contact.imUser.isNotEmpty() && presenceMap.containsKey(contact.imUser)) {
            holder.presenceView.visibility = View.VISIBLE
            val presence = presenceMap[contact.imUser]
            presence?.run {
                holder.presenceView.setStatus(this.optInt("state", 1), "", false, true)
            }
        } else {
            holder.presenceView.visibility = View.GONE
        }
        holder.imageText.background =
                ColorCache.INSTANCE.createGradientDrawable(activity, contact.contactId)
        holder.imageText.text = contact.getIndexLetter(activity)

        // show index contact
        holder.indexText.text = if (i == 0 || contacts[i - 1].getIndexLetterPronunciation(activity) != contact.getIndexLetterPronunciation(activity)) {
            when (contacts[i].getIndexLetterPronunciation(activity)) {
                "\uffff" -> {
                    //show "#" at the end of list
                    "#"
                }
                getDotCharacter().toString() -> {
                    "★"
                }
                getSlashCharacter().toString() -> {
                    "..."
                }
                else -> {

                    val firstName = contacts[i].getIndexLetterPronunciation(activity)
                    if (namePattern.matcher(firstName).find()) {
                        firstName
                    } else {
                        ""
                    }
                }
            }
        } else {
            ""
        }
        // The three-line height is used only when both the nickname and number lines are visible.
        // A search match with a blank title therefore keeps two lines.
        holder.layoutParent.minimumHeight =
                activity.resources.getDimensionPixelOffset(if (holder.nickNameText.visibility == View.VISIBLE && holder.numberText.visibility == View.VISIBLE) R.dimen.default_recycler_view_height_three_lines_dense else R.dimen.default_recycler_view_height_two_lines_dense)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ContactViewHolder {
        val view = inflater.inflate(R.layout.adapter_contact_list, parent, false)
        return ContactViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The cursor count wins whenever a cursor is set, even if contacts is non-empty.
        return cursor?.count ?: contacts.size
    }

    override fun getSectionName(position: Int): String {
        return getSectionIndex(position)
    }

    /**
     * Produces the same section text for both binding paths. In cursor mode it moves the shared
     * cursor to position as a side effect.
     */
    private fun getSectionIndex(position: Int): String {
        return cursor?.run {
            var indexLetter = " "
            moveToPosition(position)
            indexLetter = getString(getColumnIndex("indexer"))

            var firstLetter = ""

            // Only the first character of indexer counts, uppercased with the default locale.
            indexLetter = indexLetter.substring(0, 1).uppercase(Locale.getDefault())
            firstLetter = when {
                // Digits, "+" and "-" map to "#", so an indexer of "+81" gives "#". Other letters
                // keep their value only when namePattern matches, so "b" gives "B" while a letter
                // outside the listed set gives "". Everything else, such as punctuation, gives
                // "...".
                Character.isDigit(indexLetter[0]) || indexLetter[0].toString() == "+" || indexLetter[0].toString() == "-" -> {
                    "#"
                }
                Character.isLetterOrDigit(indexLetter[0]) -> {
                    if (namePattern.matcher(indexLetter).find()) {
                        indexLetter
                    } else {
                        ""
                    }
                }
                else -> {
                    "..."
                }
            }
            return@run firstLetter
        } ?: run {
            val firstName = contacts[position].getIndexLetterPronunciation(activity)
            return@run when (firstName) {
                "\uffff" -> {
                    //show "#" at the end of list
                    "#"
                }
                getDotCharacter().toString() -> {
                    "★"
                }
                getSlashCharacter().toString() -> {
                    "..."
                }
                else -> {
                    if (namePattern.matcher(firstName).find()) {
                        firstName
                    } else {
                        ""
                    }
                }
            }
        }
    }

    /**
     * A null map is ignored and the previous presence data stays. Otherwise the given map object
     * itself is stored, not a copy, and every row is rebound.
     */
    fun setPresenceMap(presenceMap: HashMap<String, JSONObject>?) {
        if (presenceMap != null) {
            this.presenceMap = presenceMap
            notifyNickNameText()
        }
    }

    fun notifyNickNameText() {
        // Rebinds every row, not only the nickname text, so presence, headers and heights are all
        // recomputed.
        notifyDataSetChanged()
    }

    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layoutParent: RelativeLayout = itemView.findViewById(R.id.layoutParent)
        val nameText: TextView = itemView.findViewById(R.id.textName)
        val nickNameText: TextView = itemView.findViewById(R.id.textNickName)
        val numberText: TextView = itemView.findViewById(R.id.textNumber)
        val imageView: ImageView = itemView.findViewById(R.id.imageContact)
        val imageText: TextView = itemView.findViewById(R.id.textImage)
        val indexText: TextView = itemView.findViewById(R.id.textIndex)
        val presenceView: PresenceView = itemView.findViewById(R.id.user_presence)

        init {

            layoutParent.setOnClickListener {
                // NO_POSITION means the row is no longer bound to adapter data, so the click is
                // dropped.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                if (cursor != null) {
                    cursor?.run {
                        // The cursor is moved to the clicked row before it is handed over, so the
                        // view model receives it positioned on that row.
                        moveToPosition(adapterPosition)
                        viewModel.onNativeContactClicked(activity, this)
                    }
                } else viewModel.onContactClicked(activity, contacts[adapterPosition])
            }
        }
    }
}
