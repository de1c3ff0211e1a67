package unnamed;

/**
 * Hears a SwipeButton of the incoming call screen: setDragEnabled(false) while the button is being
 * dragged (the swipe hints are hidden), setDragEnabled(true) once it is let go short of the end,
 * and onSwipeComplete(true) when the answer button, onSwipeComplete(false) when the decline button
 * was swiped all the way.
 */
public interface CallViewListener {
    void setDragEnabled(boolean enabled);

    void onSwipeComplete(boolean isAnswerCall);
}
