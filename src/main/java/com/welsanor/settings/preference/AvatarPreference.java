/*
 * Shows the account row in settings: name, summary and avatar from an AvatarInfo, a presence
 * status button and a sign-out area. The presence state and text are read at construction and can
 * be changed later by setStatus; onBindViewHolder draws them and keeps the button so setStatus can
 * update it in place. Picking a state from the button's popup starts an activity that receives
 * that state, and tapping the sign-out area calls back into AvatarInfo.
 */
package com.welsanor.settings.preference;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welsanor.frsiplibrary.presence.State;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.v2.edit.status.EditPresenceStatusDialogActivity;

import welsanor.com.root.R;

import org.linphone.setup.RootChangePasswordActiveActivity;

import unnamed.AppUtils;
import unnamed.AvatarLoader;
import androidx.preference.PreferenceViewHolder;
import unnamed.PresenceStateText;

public class AvatarPreference extends NormalPreference {
    public AvatarInfo info;
    public Button statusButton;

    /**
     * Context kept by loadStatus; used to launch activities and look up presence and avatar data.
     */
    public Context contextTemp;

    /**
     * Presence state number and free text; non-empty text is shown instead of the state's standard
     * label.
     */
    public int tempStatus = 1;
    public String tempStatusText = "";

    /**
     * Each constructor calls this after super, so contextTemp is set before any bind.
     */
    public void loadStatus(Context context) {
        contextTemp = context;
        tempStatus = AppUtils.getPresenceState(contextTemp);
        tempStatusText = AppUtils.getPresenceStatus(contextTemp);
    }

    /**
     * Reached only from the change-password view, which onBindViewHolder hides.
     */
    public final void openChangePassword(View v) {
        Intent intent = new Intent(contextTemp, RootChangePasswordActiveActivity.class);
        contextTemp.startActivity(intent);
    }

    public AvatarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        loadStatus(context);
    }

    public AvatarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStatus(context);
    }

    public AvatarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStatus(context);
    }

    public AvatarPreference(Context context) {
        super(context);
        loadStatus(context);
    }

    /**
     * Fetches the current user's avatar and, when done, rebinds the row through notifyChanged so
     * the image is reloaded.
     */
    public void showAvatarPicker() {
        AvatarLoader.fetchAvatar(contextTemp, Profile.getUsername(contextTemp), new AvatarLoader.AvatarCallback() {
            @Override
            public void onComplete() {
                onAvatarChanged();
            }
        });
    }

    public void onAvatarChanged() {
        notifyChanged();
    }

    public void setInfo(AvatarInfo info) {
        this.info = info;
    }

    /**
     * Before the first bind statusButton is null, so only the stored values change and the next
     * bind shows them.
     */
    public void setStatus(int status, String statusText) {
        tempStatus = status;
        tempStatusText = statusText;
        if (statusButton != null) {
            if (!tempStatusText.equals("")) {
                statusButton.setText(tempStatusText);
            } else {
                statusButton.setText(PresenceStateText.getStatusText(tempStatus, getContext()));
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        TextView title = (TextView) view.findViewById(android.R.id.title);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        TextView change_password = (TextView) view.findViewById(R.id.change_password);
        ImageView image = (ImageView) view.findViewById(android.R.id.icon);
        FrameLayout flSignOut = (FrameLayout) view.findViewById(R.id.flSignOut);
        // Kept in the field so setStatus can update the text without a rebind.
        statusButton = (Button) view.findViewById(R.id.bt_status);

        if (!tempStatusText.equals("")) {
            statusButton.setText(tempStatusText);
        } else {
            statusButton.setText(PresenceStateText.getStatusText(tempStatus, contextTemp));

        }

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupMenu popup = new PopupMenu(getContext(), view);
                // Each item's id is the state number, which the listener passes on as the state
                // extra.
                popup.getMenu().add(Menu.NONE, State.AVAILABLE.getState(), Menu.NONE, State.AVAILABLE.getStatus());
                popup.getMenu().add(Menu.NONE, State.BREAK.getState(), Menu.NONE, State.BREAK.getStatus());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Intent intent = new Intent(contextTemp, EditPresenceStatusDialogActivity.class);
                        intent.putExtra("state", menuItem.getItemId());
                        contextTemp.startActivity(intent);
                        return true;
                    }
                });
                popup.show();
            }
        });

        // hide status button when the version is older than 5.3
        if (!AppUtils.isVersionAtLeast(AppUtils.getLastLoginServerVersion(getContext()), "5.3")) {
            statusButton.setVisibility(View.GONE);
        } else {
            statusButton.setVisibility(View.VISIBLE);
        }

        flSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without info, tapping the sign-out area does nothing.
                if (info != null)
                    info.onSignOut();
            }
        });
        change_password.setVisibility(View.GONE);
        change_password.setOnClickListener(v -> openChangePassword(v));
        // With no info set, the title, summary, icon and sign-out enabling keep whatever the
        // layout or superclass gave them.
        if (info != null) {
            title.setText(info.getName());
            summary.setText(info.getSummary());

            // The avatar is looked up by the signed-in username from Profile, not by anything in
            // info.
            AvatarLoader.loadAvatar(getContext(), image, Profile.getUsername(contextTemp), R.drawable.user_avatar_default, false);

            flSignOut.setEnabled(info.isSignOutAllowed());
        }
    }

    public interface AvatarInfo {
        String getName();
        String getSummary();

        void onSignOut();
        boolean isSignOutAllowed();
    }
}
