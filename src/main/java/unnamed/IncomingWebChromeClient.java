package unnamed;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.linphone.IncomingCallActivity;

/**
 * Loading of the caller's ringing page (X-NC-URI-Ringing) on the incoming call screen: once the
 * page is fully loaded the hide/show button can be used.
 */
public class IncomingWebChromeClient extends WebChromeClient {

    private final Context context;
    private final IncomingCallActivity activity;

    public IncomingWebChromeClient(Context context, IncomingCallActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (newProgress == 100) {
            activity.hideButton.setEnabled(true);
        }
    }
}
