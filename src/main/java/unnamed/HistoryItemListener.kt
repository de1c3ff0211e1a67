package unnamed

/** What a row of the call history list reports; positions index the list shown. */
interface HistoryItemListener {
    fun onItemClick(position: Int)

    fun onItemLongClick(position: Int)

    /** The row's delete button, shown in edit mode, was tapped. */
    fun onItemDelete(position: Int)
}
