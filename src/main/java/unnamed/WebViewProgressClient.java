package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.welsanor.healthcare.activities.RootWebActivity;

/** Passes the page's load progress (0-100) on to the web screen's progress bar. */
public class WebViewProgressClient extends WebChromeClient {
    private final RootWebActivity activity;

    public WebViewProgressClient(RootWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        RootWebActivity.getProgressBar(activity).setProgress(newProgress);
    }
}
