package com.welsanor.contacts.picker

/**
 * Fills one page of the contact picker and follows its search field.
 */
interface ContactPickerPresenter {

    /** Called with every change of the search text. */
    fun onSearchTextChanged(searchText: String?)

    /** The page is shown: its list is (re)loaded. */
    fun start()

    /** The page is gone. */
    fun stop()

    /** A search asked for explicitly (the keyboard's search action). */
    fun search(searchText: String) = onSearchTextChanged(searchText)

    /** Is told which contact was picked, to let the user choose one of its numbers. */
    interface ContactSelectionListener {
        /** [numbers] maps each number to its label (which may be empty). */
        fun showNumberSelectionDialog(name: String, numbers: Map<String, String>, isVideoRequested: Boolean)
    }
}
