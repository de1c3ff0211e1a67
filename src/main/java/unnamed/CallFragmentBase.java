package unnamed;

/**
 * The view of a ringing incoming call on the call screen (IncomingCallFragment): who calls, and
 * the caller's ringing page when the call brought one.
 */
public interface CallFragmentBase extends BaseView<IncomingCallPresenter> {

    /** Whether the view is on screen, so that the presenter may update it. */
    boolean isActive();

    void showCallerName(String name);

    void showCallerNumber(String number);

    /** Shows the caller's ringing page. */
    void showWebPage(String url);

    void hideWebPage();
}
