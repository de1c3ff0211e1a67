package com.welsanor.frsiplibrary.activities.profile;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welsanor.frsiplibrary.R;
import com.welsanor.frsiplibrary.profile.LoginCredentials;

import unnamed.AppUtils;

/**
 * View for each row in the servers list.
 */

public final class ProfileView extends LinearLayout {

    /**
     * Whether default values for layout params have been initialized.
     */
    public static boolean initialized = false;

    /**
     * Shared by every row and filled once by ProfileDefaults.init. They stay null or zero until
     * the first ProfileView is constructed.
     */
    public static AbsListView.LayoutParams profileLayoutParams;
    public static LinearLayout.LayoutParams extLayoutParams;
    public static LinearLayout.LayoutParams pwdLayoutParams;
    public static int horizontalPadding;
    public static int verticalPadding;
    public static String withPassword;
    public static String withoutPassword;
    public static String fromQrCode;
    /**
     * Displays profile's extension.
     */
    public final TextView nameView;

    /**
     * Displays whether profile's password is saved or not.
     */
    public final TextView statusView;

    /**
     * The profile displayed by this row.
     */
    public LoginCredentials profile;
    public static final ProfileDefaults defaults = new ProfileDefaults();

    public static final class ProfileDefaults {
        public ProfileDefaults() {
        }

        public void init(@NonNull Context context) {
            // Only the first call does any work. Later contexts are ignored, so sizes and strings
            // keep the resources of whichever context came first.
            if (!initialized) {
                initialized = true;
                profileLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        AppUtils.dpToPx(context, 50));
                extLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                pwdLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                horizontalPadding = AppUtils.dpToPx(context, 20);
                verticalPadding = AppUtils.dpToPx(context, 5);
                withPassword = context.getResources().getString(R.string.with_password);
                withoutPassword = context.getResources().getString(R.string.without_password);
                fromQrCode = context.getString(R.string.qr_code);
            }
        }
    }

    /**
     * Creates a new row for this profile. And initializes its important sub views.
     *
     * @param context the context of this application
     */
    public ProfileView(@NonNull Context context) {
        super(context);

        defaults.init(context);

        // Set LinearLayout params
        setElevation(5);
        setOrientation(LinearLayout.HORIZONTAL);
        // Every row uses the same params instance, a full-width row 50dp tall.
        setLayoutParams(profileLayoutParams);
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        // Make a TextView to display extension
        nameView = new TextView(context);
        nameView.setGravity(Gravity.CENTER_VERTICAL);
        nameView.setMaxLines(1);
        // extLayoutParams is one shared object, so this sets the weight for all rows. Width 0 with
        // weight 1 gives the name whatever space the status view leaves.
        extLayoutParams.weight = 1;
        addView(nameView, extLayoutParams);

        // Make a TextView to display passwordSaved
        statusView = new TextView(context);
        statusView.setGravity(Gravity.CENTER_VERTICAL);
        statusView.setMaxLines(1);
        addView(statusView, pwdLayoutParams);

        setClickable(true);
        setFocusable(true);
        setBackgroundResource(R.drawable.recycler_row_selected_background);
    }

    @Nullable
    public LoginCredentials getProfile() {
        return profile;
    }

    /**
     * Assigns a new profile to be displayed by this row.
     *
     * @param newProfile the new profile that needs to be displayed by this view
     */
    public void setProfile(@Nullable LoginCredentials newProfile) {
        profile = newProfile;
        // A null profile blanks both text views rather than leaving the previous row's text.
        nameView.setText(newProfile == null ? "" : newProfile.getExtension());
        // The QR code flag is checked first, so a profile with both getRememberPin and getPinSaved
        // true shows the QR code text.
        statusView.setText(newProfile == null ? ""
                : newProfile.getRememberPin() ? fromQrCode
                : newProfile.getPinSaved() ? withPassword
                : withoutPassword);
    }
}
