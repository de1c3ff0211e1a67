package com.welsanor.contacts.refactor.data

import android.content.Context
import com.welsanor.contacts.R

/**
 * The columns a contact search can be limited to, grouped into categories for the filter chips.
 */
object ContactFilters {

    /** A heading of filter chips; [Empty] rows are shown without a heading. */
    enum class Category {
        Empty,
        Name,
        Contact
    }

    /**
     * A searchable column. The first six are columns of the app's contacts, the native and
     * phonetic ones are columns of the device address book.
     */
    enum class Column {
        firstNamePronunciation,
        lastNamePronunciation,
        otherName,
        nameTitle,
        email,
        location,
        nativeFirstName,
        nativeLastName,
        nativeNumber,
        phoneticFirstName,
        phoneticLastName
    }

    fun categoryLabel(context: Context, category: Category): String = when (category) {
        Category.Empty -> ""
        Category.Name -> context.getString(R.string.filter_category_name)
        Category.Contact -> context.getString(R.string.filter_category_contact)
    }

    fun columnLabel(context: Context, column: Column): String = context.getString(
        when (column) {
            Column.firstNamePronunciation -> R.string.contact_view_first_name_pronunciation
            Column.lastNamePronunciation -> R.string.contact_view_last_name_pronunciation
            Column.otherName -> R.string.contact_view_other_name
            Column.nameTitle -> R.string.contact_view_name_title
            Column.email -> R.string.contact_view_email
            Column.location -> R.string.contact_view_location
            Column.nativeFirstName -> R.string.filter_first_name
            Column.nativeLastName -> R.string.filter_last_name
            Column.nativeNumber -> R.string.filter_number
            Column.phoneticFirstName -> R.string.contact_view_first_name_pronunciation
            Column.phoneticLastName -> R.string.contact_view_last_name_pronunciation
        }
    )
}
