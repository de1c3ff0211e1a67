package unnamed;

import android.content.Context;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.linphone.IncomingCallActivity;

/**
 * The caller's ringing page on the incoming call screen: links open inside the page, the page is
 * shown once loaded and stays hidden (with its button) when it fails to load.
 */
public class IncomingWebViewClient extends WebViewClient {

    private final Context context;
    private final IncomingCallActivity activity;
    private boolean mainFrameFailed;

    public IncomingWebViewClient(Context context, IncomingCallActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mainFrameFailed) {
            return;
        }
        activity.hideButton.setTag(true);
        view.setVisibility(android.view.View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame()) {
            Logger2.warn("Ringing page failed to load: %s", error.getDescription());
            mainFrameFailed = true;
            view.setVisibility(android.view.View.GONE);
            activity.hideButton.setVisibility(android.view.View.GONE);
        }
    }
}
