package unnamed;

import org.linphone.core.Call;

/**
 * What the more-calls screen asks of its call list (CallsPresenter).
 */
public interface CallsView {

    /** The call shown as the current one; the list is drawn again. */
    void setCurrentCall(Call call);
}
