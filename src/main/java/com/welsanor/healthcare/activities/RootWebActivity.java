/*
 * Base screen that shows one web page, named by the "url" extra, inside a WebView with a progress
 * bar and a close button. onCreate inflates the layout and colors the status bar and page from the
 * two abstract color getters, falling back to black when a subclass returns 0. The close button is
 * hidden when the intent marks the page as the home page. WebViewLoadingClient and
 * WebViewProgressClient get this activity; the static getProgressBar gives code holding it a way
 * to reach the bar.
 */
package com.welsanor.healthcare.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import welsanor.com.root.R;
import unnamed.AppUtils;
import androidx.core.content.ContextCompat;
import unnamed.CloseButtonClickListener;
import unnamed.Logger2;
import unnamed.WebViewLoadingClient;
import unnamed.WebViewProgressClient;

public abstract class RootWebActivity extends FragmentActivity {
    public WebView webView;
    public ProgressBar progressBar;
    public ImageButton closeButton;
    public FrameLayout parentLayout;

    /**
     * Read from the intent in onCreate; false when the extra is absent, which leaves the close
     * button visible.
     */
    public boolean isShowingHomePage;

    public static ProgressBar getProgressBar(
            RootWebActivity activity
    ) {
        return activity.progressBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // A return of 0 from getStatusBarColor means "no color chosen", and black is used instead;
        // getBackgroundColor follows the same rule below.
        AppUtils.setStatusBarColor(RootWebActivity.this,
                getStatusBarColor() == 0 ?
                        android.R.color.black :
                        getStatusBarColor());

        parentLayout = (FrameLayout)
                findViewById(R.id.flParentWeb);
        int parentBgRes = getBackgroundColor() != 0 ?
                getBackgroundColor() : android.R.color.black;
        parentLayout
                .setBackgroundColor(
                        ContextCompat.getColor(RootWebActivity.this, parentBgRes));

        progressBar = (ProgressBar)
                findViewById(R.id.progressBar);
        closeButton = (ImageButton)
                findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new CloseButtonClickListener(RootWebActivity.this));

        isShowingHomePage = getIntent().getExtras()
                .getBoolean("com.welsanor.key.is_showing_home_page", false);
        //close button should be invisible when we are in home page
        closeButton.setVisibility(isShowingHomePage ? View.GONE : View.VISIBLE);

        webView = (WebView) findViewById(R.id.webView);
        // JavaScript and DOM storage are enabled, and overview mode with a wide viewport scales
        // the page to fit the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // LOAD_NO_CACHE makes the WebView skip its cache and load each page from the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewLoadingClient(RootWebActivity.this));
        webView.setWebChromeClient(new WebViewProgressClient(RootWebActivity.this));
        String urlToLoad = getIntent().getExtras().getString("url");
        Logger2.log("URL to load = " + urlToLoad);
        webView.loadUrl(urlToLoad);
    }

    /**
     * A color resource id for the status bar, or 0 to get black.
     */
    public abstract int getStatusBarColor();

    public abstract int getBackgroundColor();
}
