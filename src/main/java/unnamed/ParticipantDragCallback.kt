/*
 * Turns off long-press drag and swipe for the ItemTouchCallback wrapping the participants adapter.
 */
package unnamed

class ParticipantDragCallback constructor(participantsAdapter: ParticipantsAdapter?): ItemTouchCallback(participantsAdapter) {
    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false
}
