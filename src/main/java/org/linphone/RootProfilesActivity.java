/*
 * Abstract picker screen that lists saved login profiles from the shared registry, showing a
 * server heading where the server changes. Tapping a row stores it as the selected profile and
 * closes the screen with a slide-down animation. In edit mode, each row shows a delete control
 * that removes the profile from storage and the registry, syncs, clears saved credential
 * preferences and rebuilds the list. Subclasses supply the colours, and Back returns a result
 * asking the caller to recheck login info.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import unnamed.AuthProfile;
import unnamed.CancelClickListener;
import androidx.core.content.ContextCompat;
import unnamed.DeleteStartClickListener;
import unnamed.DeviceHelper;
import welsanor.com.root.R;
import unnamed.ProfileRegistry;
import unnamed.ProfileStorage;
import unnamed.ProfileSync;

@Deprecated
public abstract class RootProfilesActivity extends Activity implements
        AdapterView.OnItemClickListener {
    public TextView cancelView;
    public TextView deleteStartView;
    public ListView profilesList;
    public RelativeLayout menuLayout;

    /**
     * When true, rows bound by the adapter show their delete control; showCancelButtons and
     * hideCancelButtons update rows already on screen.
     */
    public boolean inEditMode;

    /**
     * Colour resource ids; 0 means black is used.
     */
    public abstract int getStatusBarColor();

    public abstract int getBackgroundColor();

    public boolean isTabletDevice() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // no title bar

        inEditMode = false;
        if (isTabletDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.profile_picker);

        menuLayout = (RelativeLayout) findViewById(R.id.rlMenu);
        // A zero resource id falls back to black, for both the background and the status bar.
        int bgColor = getBackgroundColor() == 0 ? android.R.color.black : getBackgroundColor();
        menuLayout
                .setBackgroundColor(ContextCompat.getColor(this, bgColor));

        int statusBarColor = getStatusBarColor() != 0 ? getStatusBarColor() : android.R.color.black;
        DeviceHelper.setStatusBarColor(this, statusBarColor);

        cancelView = (TextView) findViewById(R.id.cancel);
        cancelView.setOnClickListener(new CancelClickListener(this));

        deleteStartView = (TextView) findViewById(R.id.deleteStart);
        deleteStartView.setSelected(false);
        deleteStartView.setOnClickListener(new DeleteStartClickListener(this));

        profilesList = (ListView) findViewById(R.id.profilesList);
        profilesList.setAdapter(new ProfileAdapter(this,
                ProfileRegistry.profiles));
        profilesList.setOnItemClickListener(this);
    }

    /**
     * Delete handler bound to the profile of one row, created anew each time a row is bound.
     */
    class DeleteProfileClickListener implements View.OnClickListener {

        public AuthProfile profile;

        public DeleteProfileClickListener(AuthProfile aProfile) {
            profile = aProfile;
        }

        /**
         * Blanks the stored username, password and domain under both sets of preference keys after
         * a deletion.
         */
        public final void clearSavedCredentials() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                    RootProfilesActivity.this).edit();

            editor.putString(getString(R.string.pref_username_toshow_saved_profile_key), "");
            editor.putString(getString(R.string.pref_passwd_toshow_saved_profile_key), "");
            editor.putString(getString(R.string.pref_domain_toshow_saved_profile_key), "");

            editor.putString(getString(R.string.pref_username_toshow_key), "");
            editor.putString(getString(R.string.pref_passwd_toshow_key), "");
            editor.putString(getString(R.string.pref_domain_toshow_key), "");

            editor.apply();
        }

        /**
         * Deletes from storage first; only on success is the profile removed from the registry,
         * synced and its credentials cleared. The adapter is rebuilt either way, so the rows
         * always match the registry.
         */
        @Override
        public void onClick(View v) {
            if (profile == null)
                return;
            boolean result = ProfileStorage.factory.getInstance(RootProfilesActivity.this)
                    .deleteProfile(profile);
            if (result) {
                Toast.makeText(RootProfilesActivity.this,
                        getString(R.string.profile_deleted),
                        Toast.LENGTH_LONG).show();
                ProfileRegistry.removeProfile(profile);

                ProfileSync.sync(RootProfilesActivity.this);

                clearSavedCredentials();
            }
            profilesList.setAdapter(new ProfileAdapter(
                    RootProfilesActivity.this, ProfileRegistry.profiles));
        }
    };

    public void showCancelButtons() {
        // Touches only rows currently attached to the list; rows bound later take their state from
        // inEditMode in getView.
        for (int i = 0; i < profilesList.getChildCount(); ++i) {
            View c = profilesList.getChildAt(i);
            c.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        }
    }

    public void hideCancelButtons() {
        for (int i = 0; i < profilesList.getChildCount(); ++i) {
            View c = profilesList.getChildAt(i);
            c.findViewById(R.id.cancel).setVisibility(View.GONE);
        }
    }

    class ProfileAdapter extends ArrayAdapter<AuthProfile> {
        public LayoutInflater inflater;

        public ProfileAdapter(Context context, List<AuthProfile> item) {
            // Resource ids are 0 because getView inflates and fills its own row layout.
            super(context, 0, 0, item);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; every field and listener is set again
            // below, so nothing from the previous profile remains.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.profiles_list_item, null);
            }
            AuthProfile profile = getItem(position);
            // Position 3 compares with item 2, and position 0 compares with itself. The server
            // heading shows at position 0 or where the server differs from the previous entry, so
            // only adjacent profiles are grouped under one heading.
            int prevPos = position - 1 < 0 ? 0 : position - 1;
            AuthProfile prevProfile = getItem(prevPos);

            TextView server = ((TextView) view.findViewById(R.id.server));
            if (position == 0
                    || !prevProfile.getServer()
                    .equals(profile.getServer())) {
                server.setVisibility(View.VISIBLE);
            } else {
                server.setVisibility(View.GONE);
            }
            TextView extension = ((TextView) view.findViewById(R.id.extension));
            TextView hasPassword = ((TextView) view.findViewById(R.id.hasPassword));

            // A hidden password shows a fixed placeholder; otherwise the label says whether a
            // non-empty password is stored.
            hasPassword.setText(profile.isPasswordHidden() ? "HAHAHA" : getContext().getString(
                    profile.getPassword() != null && profile.getPassword().length() > 0 ? R.string.with_password
                            : R.string.without_password));

            View cancel = view.findViewById(R.id.cancel);
            cancel.setOnClickListener(new DeleteProfileClickListener(profile));
            if (inEditMode) {
                cancel.setVisibility(View.VISIBLE);
            } else {
                cancel.setVisibility(View.GONE);
            }

            server.setText(profile.getServer());
            extension.setText(profile.getExtension());

            return view;
        }

    }

    /**
     * The choice is returned through the static selectedProfile field rather than an activity
     * result.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        ProfileRegistry.selectedProfile = ProfileRegistry.profiles
                .get(position);
        finish();
        overridePendingTransition(0,
                R.anim.slide_out_down);
    }

    /**
     * Back sets result code -1 (RESULT_OK) with a flag asking the caller to check login info
     * again, then finishes with the slide-down animation; the event still reaches the default
     * handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra(
                    getString(R.string.need_to_check_login_info_intent_key),
                    true);
            setResult(-1, intent);

            finish();
            overridePendingTransition(0,
                    R.anim.slide_out_down);
        }
        return super.onKeyDown(keyCode, event);
    }
}
