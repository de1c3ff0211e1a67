package unnamed;

/**
 * The call list of the more-calls screen (CallListAdapter, one card per call).
 */
public interface MoreCalls {

    /**
     * Taps on a call's card and its buttons, by the card's position in the list.
     */
    interface Listener {
        void onCallClicked(int position);

        void onHoldClicked(int position);

        void onTransferClicked(int position);

        void onMergeClicked(int position);

        void onEndCallClicked(int position);

        void onAnswerClicked(int position);

        void onDeclineClicked(int position);
    }
}
