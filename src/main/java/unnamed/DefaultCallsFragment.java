/*
 * Supplies the calls page with a CallListAdapter whose avatar loading goes to AvatarLoader.
 */
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.welsanor.frsiplibrary.applications.FrsipApplication;

import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.Core;

/**
 * The calls page with the callers' avatars drawn by AvatarLoader.
 */
public class DefaultCallsFragment extends CallsFragment {

    @Override
    public CallListAdapter createAdapter(FrsipApplication app, List<Call> calls, Core core, Call currentCall,
                                         MoreCalls.Listener listener) {
        // An anonymous subclass that passes every constructor argument through unchanged and
        // overrides only loadAvatar, forwarding all five of its arguments as they are, including
        // the large-avatar flag.
        return new CallListAdapter(app, calls, core, currentCall, listener) {
            @Override
            public void loadAvatar(Context context, ImageView target, String imUser, int defaultResourceId, boolean loadLargeAvatar) {
                AvatarLoader.loadAvatar(context, target, imUser, defaultResourceId, loadLargeAvatar);
            }
        };
    }
}
