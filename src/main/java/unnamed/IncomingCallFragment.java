/*
 * Shows a ringing call's caller name, number and optional web page, filled in by an
 * IncomingCallPresenter that registers itself through setPresenter. The layout is inflated in
 * onCreateView and its views are looked up in onViewCreated. Each onResume asks the presenter to
 * start, and the presenter writes back through the show and hide methods. Those methods use the
 * views directly, so the presenter checks isActive before calling them.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import welsanor.com.root.R;

/**
 * The ringing incoming call on the call screen: the caller's name and number, and the caller's
 * ringing page. Answering and declining are the call screen's swipe buttons.
 */
public class IncomingCallFragment extends Fragment implements CallFragmentBase {

    public IncomingCallPresenter presenter;

    public TextView nameText;
    public TextView numberText;
    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_incoming_call, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameText = view.findViewById(R.id.tvIncomingName);
        numberText = view.findViewById(R.id.tvIncomingNumber);
        webView = view.findViewById(R.id.wvIncomingCall);
        // JavaScript is switched on here, before any page is loaded, so the caller's page can run
        // its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no presenter set yet, resuming leaves the views empty.
        if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    public void setPresenter(IncomingCallPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean isActive() {
        return isAdded() && getView() != null;
    }

    @Override
    public void showCallerName(String name) {
        nameText.setText(name);
    }

    @Override
    public void showCallerNumber(String number) {
        numberText.setText(number);
    }

    @Override
    public void showWebPage(String url) {
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    @Override
    public void hideWebPage() {
        webView.setVisibility(View.GONE);
    }
}
