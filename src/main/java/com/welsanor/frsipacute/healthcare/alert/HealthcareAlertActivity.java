/*
 * Shows each alert as a full-screen web page over the lock screen and keeps it until it times out,
 * is cancelled or is accepted and then closed. Every launch intent, first in onCreate and later in
 * onNewIntent, goes to showAlert. showAlert shows an AlertDialogFragment tagged with the alert id,
 * posts a timeout on the shared handler and records both in the alerts map under that id. The
 * timeout, a local cancel broadcast and the second tap on the dialog's button all end in
 * dismissAlert, which finishes the task once the map is empty. The first tap stops ringing,
 * cancels the timeout, acknowledges the alert and marks its entry dismissed, after which cancel
 * broadcasts no longer close it.
 */
package com.welsanor.frsipacute.healthcare.alert;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsanor.call.LinphoneManager;
import com.welsanor.frsipacute.R;
import com.welsanor.frsiplibrary.custom.views.EditableWebView;

import java.util.HashMap;
import java.util.Map;

import unnamed.Logger2;

/**
 * Display an alert
 */
public class HealthcareAlertActivity extends AppCompatActivity {
    /**
     * Handler to remove stale alerts.
     */
    public Handler handler = new Handler();

    /**
     * Map holding all the displayed alerts.
     */
    public Map<String, AlertEntry> alerts = new HashMap<>();

    /**
     * Broadcast receiver to receive alert cancel.
     */
    public BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an alertId extra are ignored.
            if (intent != null && intent.getStringExtra("alertId") != null) {
                String alertId = intent.getStringExtra("alertId");
                // An alert the user has already accepted stays open when a cancel arrives. An id
                // with no map entry counts as not dismissed, so dismissAlert still runs: it stops
                // ringing and finishes the activity if no alerts remain.
                if (!isAlertDismissed(alertId)) {
                    Logger2.debug("cancel alert received. stopping alert");
                    dismissAlert(alertId);
                }
            }
        }
    };

    /**
     * Class to hold an alert.
     */
    public static class AlertEntry {
        public DialogFragment dialog;

        /**
         * Set true when the alert is accepted.
         */
        public boolean dismissed = false;

        /**
         * Runnable to run to time out the alert.
         */
        public Runnable timeoutTask;

        /**
         * timeoutTask is the exact runnable posted to the handler, kept so cancelTimeout can
         * remove that same instance later.
         */
        public AlertEntry(DialogFragment dialog, Runnable timeoutTask) {
            this.dialog = dialog;
            this.timeoutTask = timeoutTask;
        }

        public Runnable getTimeoutTask() {
            return timeoutTask;
        }

        public boolean isDismissed() {
            return dismissed;
        }

        public void setDismissed(boolean dismissed) {
            this.dismissed = dismissed;
        }
    }

    /**
     * Full-screen dialog that loads the alert's URL in a web view and has a two-step accept
     * button. It must be hosted by HealthcareAlertActivity, because its button listeners cast
     * getActivity() to that class.
     */
    public static class AlertDialogFragment extends DialogFragment {
        public EditableWebView webView;
        public android.widget.ProgressBar progressBar;
        public Button acceptButton;
        public String alertId;

        /**
         * The URL and id go into the argument bundle so they survive fragment re-creation;
         * onCreateDialog reads them back.
         */
        public static AlertDialogFragment newInstance(String callUrl, String alertId) {
            AlertDialogFragment fragment = new AlertDialogFragment();
            Bundle b = new Bundle();
            b.putString("url", callUrl);
            b.putString("alertId", alertId);
            fragment.setArguments(b);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View v = getActivity().getLayoutInflater().inflate(2131558681, null);

            // The fullscreen no-title theme, plus the MATCH_PARENT window layout below, makes the
            // dialog cover the whole screen.
            Dialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    .setView(v).create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Together with the empty onBackPressed, this leaves the button, the timeout and the
            // cancel broadcast as the only ways to close an alert.
            setCancelable(false);

            progressBar = (android.widget.ProgressBar) v.findViewById(R.id.webviewProgressBar);

            // initialize the webview
            webView = (EditableWebView) v.findViewById(R.id.webview);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            // Caching is turned off so each alert loads its page fresh.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(final WebView view, int errorCode, String description,
                                            String failingUrl) {
                    // A load error only shows a short toast; the dialog stays open.
                    Toast.makeText(getContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    progressBar.setProgress(progress);
                    // Progress reaches 100 when loading ends, and the bar is then hidden. Nothing
                    // here shows it again for later page loads.
                    if (progress >= 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });

            // load the url passed in the fragment arguments
            String callUrl = getArguments().getString("url");
            webView.loadUrl(callUrl);

            alertId = getArguments().getString("alertId");
            acceptButton = (Button) v.findViewById(R.id.acceptCallButton);
            // First tap accepts. Stopping the ringing and the timeout, then marking the entry
            // dismissed, means the alert can no longer close by itself or through a cancel
            // broadcast.
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopRingtoneOf((HealthcareAlertActivity) getActivity());
                    cancelTimeoutOf((HealthcareAlertActivity) getActivity(), alertId);
                    setAlertDismissed((HealthcareAlertActivity) getActivity(), alertId, true);
                    com.welsanor.frsipacute.network.AlertAcknowledger.acknowledgeAlert(getContext(), alertId, null);


                    // The button is relabelled and its listener replaced, so a second tap closes
                    // the alert through dismissAlertOf.
                    acceptButton.setText(getString(2132017566));
                    acceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissAlertOf((HealthcareAlertActivity) getActivity(), alertId);
                        }
                    });
                }
            });
            return dialog;
        }
    }

    /**
     * These static helpers forward to the activity's instance methods, so the fragment's listeners
     * can reach them through the cast activity.
     */
    public static void stopRingtoneOf(HealthcareAlertActivity activity) {
        activity.stopRingtone();
    }

    public static void cancelTimeoutOf(HealthcareAlertActivity activity, String alertId) {
        activity.cancelTimeout(alertId);
    }

    public static void setAlertDismissed(HealthcareAlertActivity activity, String alertId, boolean
            dismissed) {
        activity.setDismissed(alertId, dismissed);
    }

    public static void dismissAlertOf(HealthcareAlertActivity activity, String alertId) {
        activity.dismissAlert(alertId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAlertFromIntent(getIntent());
        // Registered after the first alert is shown and unregistered in onDestroy. Only local
        // broadcasts with this action reach cancelReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter("X-frSIP-Healthcare-Alert-Cancel"));

        // show over the lock screen and keep the screen on
        Window window = getWindow();
        // These window flags let alerts appear while the device is locked and keep the screen on.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending timeout, so none runs dismissAlert after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showAlertFromIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Override so back key does not do anything on this activity.
    }

    /**
     * Unknown ids are ignored.
     */
    public final void setDismissed(String alertId, boolean dismissed) {
        if (alerts.containsKey(alertId)) {
            alerts.get(alertId).setDismissed(dismissed);
        }
    }

    /**
     * Runs after every dismissal; finishAndRemoveTask also takes the task out of the recents list.
     */
    public final void finishIfNoAlerts() {
        if(alerts.size() == 0) {
            finishAndRemoveTask();
        }
    }

    public final boolean isAlertDismissed(String alertId) {
        return alerts.containsKey(alertId) && alerts.get(alertId).isDismissed();
    }

    public final void removeAlertFragment(String alertId) {
        FragmentManager sfm = getSupportFragmentManager();
        Fragment fragment = sfm.findFragmentByTag(alertId);
        if (fragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity state
            // was saved, for example when a timeout fires while the app is in the background.
            sfm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        Logger2.debug("removed alert of " + alertId);
    }

    /**
     * Removes only the runnable stored in this id's entry, so other alerts' timeouts keep running.
     * An id with no entry, or an entry with no task, only logs.
     */
    public final void cancelTimeout(String alertId) {
        if (alerts.containsKey(alertId)) {
            Runnable timeout = alerts.get(alertId).getTimeoutTask();
            if(timeout != null) {
                handler.removeCallbacks(timeout);
                Logger2.debug("removed timeout of " + alertId);
            }
        } else {
            Logger2.debug("cannot remove timeout for " + alertId + ". Doesn't exists" +
                    " in mMapAlerts");
        }
    }

    /**
     * Missing extras arrive as null. A null ringDuration fails parsing in showAlert, and the alert
     * then gets no timeout.
     */
    public final void showAlertFromIntent(Intent intent) {
        showAlert(intent.getStringExtra("alertId"), intent.getStringExtra("url"),
                intent.getStringExtra("ringDuration"));
    }

    /**
     * The alertId serves as both the fragment tag and the map key. A repeated id replaces the
     * earlier map entry. A dialog the activity restored under the id, which has no entry yet, is
     * kept rather than shown a second time; its timeout and entry are set up again.
     */
    public final void showAlert(final String alertId, String url, String ringDuration) {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(alertId);
        if (dialog == null || alerts.containsKey(alertId)) {
            dialog = AlertDialogFragment.newInstance(url, alertId);
            dialog.show(getSupportFragmentManager(), alertId);
        }
        Logger2.debug("dialog show for alert id " + alertId);

        // When it fires, the timeout dismisses the alert by its id.
        Runnable stopDialogTask = new Runnable() {
            @Override
            public void run() {
                Logger2.debug("stopping " + alertId);
                dismissAlert(alertId);
            }
        };
        int duration = 0;
        // ringDuration is in seconds: "30" gives 30000 ms, and "0" gives 0, so the timeout runs on
        // the handler's next turn. A non-numeric or null value gives -1, and the alert then stays
        // until it is accepted or cancelled.
        try {
            duration = Integer.parseInt(ringDuration) * 1000;
        } catch (NumberFormatException e) {
            Logger2.error("cannot parse ring duration from Alert. " + ringDuration);
            duration = -1;
        }
        // Cancels any earlier timeout for a repeated id before posting the new one. Otherwise the
        // old runnable would dismiss the new alert early.
        cancelTimeout(alertId);
        if (duration != -1) {
            handler.postDelayed(stopDialogTask, duration);
            Logger2.debug("time out started for " + alertId);
        }
        // put replaces any earlier entry for the id, which resets dismissed to false. The entry
        // also keeps the new task so a later cancelTimeout can find it.
        alerts.put(alertId, new AlertEntry(dialog, stopDialogTask));
    }

    /**
     * cancelTimeout must run before alerts.remove, because it finds the task through the map
     * entry. Once the entry is gone, the posted runnable could no longer be removed.
     */
    public final void dismissAlert(String alertId) {
        stopRingtone();
        removeAlertFragment(alertId);
        cancelTimeout(alertId);
        alerts.remove(alertId);
        finishIfNoAlerts();
    }

    /**
     * Stops all ringing, not only this alert's, and only when LinphoneManager has already been
     * instantiated.
     */
    public final void stopRingtone() {
        if (LinphoneManager.isInstantiated()) {
            LinphoneManager.getInstance().stopRingingAll();
        }
    }
}
