package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welsanor.healthcare.activities.RootWebActivity;

/** Shows the web screen's progress bar while a page loads, and hides it when the page is done. */
public class WebViewLoadingClient extends WebViewClient {
    private final RootWebActivity activity;

    public WebViewLoadingClient(RootWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        RootWebActivity.getProgressBar(activity).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        RootWebActivity.getProgressBar(activity).setVisibility(View.GONE);
    }
}
