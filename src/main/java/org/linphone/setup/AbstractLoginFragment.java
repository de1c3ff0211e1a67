/*
 * Drives a login form (username, password, domain) with remember-me and remember-password toggles,
 * backed by a static list of saved profiles. onCreateView binds the views and prefills them from
 * shared preferences and Profile. It then either logs in at once through the presenter or loads
 * saved profiles on a background task. Edits to the username or domain reschedule a 100 ms matcher
 * that looks the typed values up in the saved list and fills or resets the toggles. The presenter
 * answers through onLoginSuccess, onLoginError or onTwoFactorRequired; success saves, updates or
 * deletes the profile per the toggles, sometimes after a confirm dialog, and then saveAndConnect
 * stores preferences and hands off to the activity.
 */
package org.linphone.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.jobservices.RefreshTokenWorker;
import com.welsanor.frsiplibrary.login.RootQrcodeScannerActivity;
import com.welsanor.frsiplibrary.profile.DatabaseHandler;
import com.welsanor.frsiplibrary.profile.LoginCredentials;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.frsiplibrary.utilities.crypto.DataCipher;

import welsanor.com.root.R;

import java.util.ArrayList;

import org.json.JSONObject;
import org.linphone.RootApplication;

import unnamed.BaseFragment;
import androidx.core.content.ContextCompat;
import unnamed.DeviceFeatures;
import unnamed.DeviceRegistration;
import unnamed.Logger2;
import unnamed.QrLoginFragment;
import unnamed.ServerConfig;
import unnamed.ServerLogin;
import unnamed.StringEncryptor;
import unnamed.SyncNotifier;

/**
 * Subclasses supply the server name, the forgot-password and profile activity classes, whether the
 * domain is hidden, and the dialog button colour. setPresenter must run before onResume, which
 * calls the presenter without a null check.
 */
public abstract class AbstractLoginFragment extends BaseFragment implements View.OnClickListener, TextWatcher, LoginContract.LoginView {

    /**
     * Static, so every instance shares it. LoadCredentialsTask replaces the whole list with a
     * fresh read from the database, and removeCredentials drops single entries.
     */
    public static ArrayList<LoginCredentials> savedCredentials = new ArrayList<LoginCredentials>();
    /**
     * The saved profile the form now matches, or null. The matcher, the dialogs, the QR and
     * profile-picker results and the load task all write it.
     */
    public static LoginCredentials currentCredentials;
    /**
     * Fragment-level copies of the two toggles. resetCheckState rebuilds the boxes and the static
     * flags below from these.
     */
    public boolean rememberMeChecked = false;
    public boolean rememberPasswordChecked = false;
    public AlertDialog confirmDialog;
    public AlertDialog errorDialog;
    public Context appContext;
    public Button applyButton;
    public CompoundButton rememberMeCheck;
    public CompoundButton rememberPasswordCheck;
    public View selectProfileView;
    public View loadingView;
    public TextView loadingText;
    public ImageView spinnerView;
    public AnimationDrawable spinnerDrawable;
    public boolean fromQrCode = false;
    public boolean autoLogin = false;
    public Handler handler;
    /**
     * When true, the next edit to the username or domain field empties the password once.
     * fillFieldsFromCredentials and onActivityResult set it after putting a password into the
     * field.
     */
    public boolean clearPasswordPending = false;
    public LoginContract.Presenter presenter;

    /**
     * Static mirrors of the toggles. onLoginSuccess reads them to decide whether to save, update
     * or delete the profile.
     */
    public static boolean rememberPassword;
    public static boolean rememberMe;
    public EditText usernameField;
    public EditText passwordField;
    public EditText domainField;
    public TextView forgotPasswordLink;
    /**
     * Registered on the password field only. The username and domain fields use this fragment's
     * own TextWatcher methods.
     */
    public PasswordTextWatcher passwordWatcher = new PasswordTextWatcher();
    /**
     * Holds the address passed to onTwoFactorRequired. It is written as the login server when the
     * two-factor activity returns RESULT_OK.
     */
    public String pendingUsername = "";
    /**
     * Turning remember-me on or off always unchecks remember-password, and enables that box only
     * while remember-me is on.
     */
    public CompoundButton.OnCheckedChangeListener rememberMeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            rememberMe = isChecked;
            rememberMeChecked = isChecked;
            // Unchecking the password box also fires rememberPasswordListener. The explicit
            // assignments keep both password flags false either way.
            rememberPasswordCheck.setEnabled(rememberMeChecked);
            rememberPasswordChecked = false;
            rememberPasswordCheck.setChecked(false);
            rememberPassword = false;
        }
    };
    public CompoundButton.OnCheckedChangeListener rememberPasswordListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            rememberPasswordChecked = isChecked;
            rememberPassword = isChecked;
        }
    };
    /**
     * Runs 100 ms after the last edit of the username or domain. It builds credentials from the
     * three fields and looks for an equal saved profile. If the typed values equal the current
     * profile, it returns at once so the form is not refilled.
     */
    public Runnable credentialsMatcher = new Runnable() {
        @Override
        public void run() {
            if (savedCredentials == null || savedCredentials.size() < 1) {
                return;
            }
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String domain = domainField.getText().toString();
            LoginCredentials dummy = new LoginCredentials(domain, username, password);
            if (dummy.equals(currentCredentials)) {
                return;
            }
            for (LoginCredentials cr : savedCredentials) {

                if (dummy.equals(cr)) {
                    //If stored login password using new security, decrypt it
                    if (cr.getPasswordStored()) {
                        // Decrypted before filling, because fillFieldsFromCredentials reads getPin
                        // to decide the remember-password box.
                        cr.decryptPassword(DataCipher.factory.get(requireActivity()));
                    }
                    currentCredentials = cr;
                    // Listeners are detached so the programmatic setChecked calls do not run
                    // rememberMeListener, which would uncheck remember-password.
                    clearCheckListeners();
                    fillFieldsFromCredentials(false);
                    restoreCheckListeners();
                    return;
                }
            }
            // No saved profile matches the fields, so the form no longer shows a stored profile.
            // The boxes fall back to the fragment flags.
            currentCredentials = null;
            clearCheckListeners();
            resetCheckState();
            restoreCheckListeners();

        }

    };


    /**
     * Remove given credentials from saved stored credentials list if they're
     * there.
     */
    public static void removeCredentials(LoginCredentials cred) {
        // The match goes by server name and extension through indexOf, not by
        // LoginCredentials.equals. An entry that is not in the list leaves the list unchanged.
        int index = indexOf(cred);

        if (index >= 0) {
            savedCredentials.remove(index);
        }
    }

    /**
     * The int is first turned into its decimal text, for example 42 into "42", and then encrypted.
     */
    public static String encryptInt(int i) {
        return encryptString(i + "");
    }

    /**
     * A null sequence yields null instead of an encrypted value.
     */
    public static String encryptSequence(CharSequence string) {
        if (string != null) {
            return encryptString(string.toString());
        }
        return null;
    }

    public static String encryptString(String string) {
        if (string != null) {
            return StringEncryptor.encrypt(string);
        }
        return null;
    }

    /**
     * @return index of given credentials in the saved credentials array list or
     * -1 if it isn't there
     */
    public static int indexOf(LoginCredentials credentials) {
        // A null argument gives -1 without scanning the list.
        if (credentials == null) {
            return -1;
        }
        String serverName = credentials.getServerName();
        String username = credentials.getExtension();
        return indexOfUserDomain(serverName, username);
    }

    /**
     * @return index of credentials in the saved credentials array list or
     * -1 if it isn't there
     */
    public static int indexOfUserDomain(String serverName, String username) {
        // A null or empty server name or username gives -1 before the list is scanned.
        if (serverName == null || serverName.length() < 1 || username == null
                || username.length() < 1) {
            return -1;
        }

        if (savedCredentials == null || savedCredentials.size() < 1) {
            return -1;
        }

        for (int i = 0; i < savedCredentials.size(); i++) {
            LoginCredentials cred = savedCredentials.get(i);
            // Null entries are skipped and the first hit is returned. A later entry with the same
            // server and extension is never found here.
            if (cred != null && cred.getServerName().equals(serverName) && cred.getExtension().equals(username)) {
                return i;
            }
        }
        return -1;
    }

    public abstract String getServerName();

    public abstract Class<? extends RootForgotPasswordActivity> getForgotPasswordActivityClass();

    public abstract Class<? extends Activity> getProfileActivityClass();

    public abstract boolean isDomainHidden();

    public abstract int getButtonColor();

    /** The flavor's login layout; 0 uses the generic one. */
    public int getLayoutId() {
        return 0;
    }

    /**
     * May be called from any thread. The activity and attachment checks run once before posting
     * and again on the UI thread, since the activity can finish in between. Any existing error
     * dialog is replaced, and any exception is logged instead of thrown.
     */
    public void showErrorDialog(final String message) {
        try {
            final FragmentActivity activity = getActivity();
            if (activity == null) return;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    if (!isAdded()) {
                        return;
                    }
                    dismissErrorDialog();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // Not cancelable, so only the OK button closes it.
                    builder.setCancelable(false);
                    builder.setMessage(message);
                    builder.setPositiveButton(activity.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    errorDialog = null;
                                }
                            });
                    errorDialog = builder.create();

                    // Clears the field on any dismissal, so dismissErrorDialog never touches a
                    // closed dialog through this reference.
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            errorDialog = null;
                        }
                    });

                    errorDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // getButtonColor is used as a colour resource id. A value of 0 falls
                            // back to the platform black.
                            final int buttonColor = getButtonColor() == 0 ? android.R.color.black
                                    : getButtonColor();
                            if (errorDialog != null) {
                                Button positivebutton = errorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                if (positivebutton != null) {
                                    positivebutton.setTextColor(ContextCompat.getColor(activity, buttonColor));
                                }
                            }
                        }
                    });

                    try {
                        errorDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        Logger2.error("DialogError %s",
                                "Dialog could not be shown: " + e.getMessage());
                        errorDialog = null;
                    }
                }
            });
        } catch (Exception e) {
            Logger2.exception(e);
        }
    }

    /**
     * Called after LoadCredentialsTask has reloaded savedCredentials. The profile selector is
     * shown only when at least one profile exists, and a matching profile is then loaded into the
     * form.
     */
    public void updateProfileList(boolean fill) {
        if (presenter != null) {
            presenter.onProfilesLoaded();
        }
        if (savedCredentials != null && savedCredentials.size() > 0) {
            selectMatchingProfile(fill);
            selectProfileView.setVisibility(View.VISIBLE);
        } else {
            selectProfileView.setVisibility(View.GONE);
        }
        // No profile is selected, so the boxes are rebuilt from the fragment flags.
        if (currentCredentials == null) {
            resetCheckState();
        }

    }

    /**
     * Paired with restoreCheckListeners around programmatic setChecked calls, so those changes do
     * not run the toggle listeners.
     */
    public void clearCheckListeners() {
        rememberMeCheck.setOnCheckedChangeListener(null);
        rememberPasswordCheck.setOnCheckedChangeListener(null);
    }

    public void restoreCheckListeners() {
        rememberMeCheck.setOnCheckedChangeListener(rememberMeListener);
        rememberPasswordCheck.setOnCheckedChangeListener(rememberPasswordListener);
    }

    /**
     * First handles a pending clear request from the presenter by dropping the current profile and
     * posting a form reset. The fill argument is stored in clearPasswordPending so a filled
     * password is wiped by the next username or domain edit. Without a current profile, the
     * credentials found from the fields are used only if savedCredentials contains them. The
     * server name and username are then copied into the fields, the password only when fill is
     * true, and the boxes are set.
     */
    public void fillFieldsFromCredentials(final boolean fill) {
        if (presenter != null && presenter.shouldClearCredentials()) {
            removeCredentials(currentCredentials);
            currentCredentials = null;
            if (getView() != null) {
                // Posted to the view's queue, so the fields are emptied after this call returns.
                // The remember-me uncheck is posted once more and runs after the other resets.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDomainHidden()) {
                            domainField.setText("");
                        }
                        usernameField.setText("");
                        passwordField.setText("");
                        rememberMeCheck.post(new Runnable() {
                            @Override
                            public void run() {
                                rememberMeCheck.setChecked(false);
                            }
                        });
                        rememberPasswordCheck.setChecked(false);
                        usernameField.setEnabled(true);
                        passwordField.setEnabled(true);
                        domainField.setEnabled(true);
                        // Cleared inside the posted reset, so the request is handled only once.
                        presenter.setClearCredentials(false);
                    }
                });
            }
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }
        }

        clearPasswordPending = fill;

        LoginCredentials cr = findCredentialsFromFields();

        if (currentCredentials == null) {
            if (cr != null) {
                if (savedCredentials != null && !savedCredentials.contains(cr)) {
                    // no such credentials
                    return;
                }
            }
            if (cr == null) {
                // nothing matches the fields, reset the check state
                resetCheckState();
                return;
            } else {
                // check if the credentials exist
                if (savedCredentials == null || !savedCredentials.contains(cr)) {
                    resetCheckState();
                    return;
                }
                if (savedCredentials != null && savedCredentials.contains(cr)) {
                    // mark them as current credentials
                    currentCredentials = cr;
                }
            }
        } else {
            // The current profile may have been removed from the list, for example by
            // onLoginSuccess when remember-me was off. In that case the boxes are reset instead of
            // filled.
            if (savedCredentials != null
                    && !savedCredentials.contains(currentCredentials)) {
                // current credentials don't exist anymore, reset the check state
                resetCheckState();
                return;
            }
        }
        String domain = domainField.getText().toString();
        String username = usernameField.getText().toString();
        // A hidden domain field is never written.
        if (!domain.equals(currentCredentials.getServerName()) && !isDomainHidden()) {
            domainField.setText(currentCredentials.getServerName());
        }
        if (!username.equals(currentCredentials.getExtension())) {
            usernameField.setText(currentCredentials.getExtension());
        }
        if (fill) {
            passwordField.setText(currentCredentials.getPin());
        }

        // now select some rememberme options
        clearCheckListeners();
        // While the form shows a saved profile, remember-me is checked and the box is disabled so
        // it cannot be turned off.
        rememberMe = true;
        rememberMeCheck.setChecked(true);
        rememberMeCheck.setEnabled(false);
        // An empty pin means no stored password, so remember-password is left unchecked but can
        // still be turned on.
        if (currentCredentials.getPin().length() > 0) {
            // the password exists, check remember password box
            rememberPasswordCheck.setChecked(true);
            rememberPasswordCheck.setEnabled(true);
            rememberPassword = true;
        } else {
            // the password is empty, uncheck remember password box
            rememberPasswordCheck.setChecked(false);
            rememberPasswordCheck.setEnabled(true);
            rememberPassword = false;
        }
        restoreCheckListeners();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with subscribe in onResume.
        presenter.unsubscribe();
    }

    /**
     * Rebuilds the boxes and the static flags from the fragment flags, and forces remember-me on
     * whenever a current profile exists. Example: rememberMeChecked true and
     * rememberPasswordChecked false gives remember-me checked, the password box enabled and
     * unchecked, and rememberPassword false.
     */
    public void resetCheckState() {
        rememberMeChecked = rememberMeChecked || (currentCredentials != null);
        rememberMeCheck.setEnabled(true);
        rememberPasswordCheck.setEnabled(false);
        rememberMe = rememberMeChecked;
        rememberMeCheck.setChecked(rememberMeChecked);
        // The earlier setEnabled(false) is overridden here, so the password box ends up enabled
        // exactly when remember-me is.
        rememberPasswordCheck.setEnabled(rememberMeChecked);
        rememberPassword = rememberMeChecked && rememberPasswordChecked;
        rememberPasswordCheck.setChecked(rememberPasswordChecked);
    }

    @Override
    public void setPresenter(LoginContract.Presenter p) {
        this.presenter = (p);
    }

    public void savePreference(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString(key, value);
        // commit writes synchronously, unlike the apply used in saveAndConnect.
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        presenter.subscribe();
        presenter.start();

        // onActivityResult sets fromQrCode before this resume, and handleQrCodeData has already
        // filled the fields. Resetting the flag means only that one resume skips the refill.
        if (!fromQrCode) {
            fillFieldsFromCredentials(true);
        }
        fromQrCode = false;

        // The selector may have been shown earlier but is hidden when no profiles are loaded.
        if (savedCredentials == null || savedCredentials.size() < 1) {
            selectProfileView.setVisibility(View.GONE);
        }
    }

    public boolean isAllFieldsEmpty() {
        return domainField.getText().toString().isEmpty() && usernameField.getText().toString().isEmpty() && passwordField.getText().toString().isEmpty();
    }

    @Override
    public void onTwoFactorRequired(String username, String password, String address, boolean isQrCode, String email, String registrationId, Long expiryTime) {
        // Inputs are re-enabled before the two-factor activity starts. Its result comes back under
        // request code 6905 in onActivityResult.
        pendingUsername = address;
        hideInputs();
        Intent twoFactorIntent = new Intent(getActivity(), getTwoFactorActivityClass());
        twoFactorIntent.putExtra(RootTwoFactorAuthenticationActivity.getUsernameKey(), username);
        twoFactorIntent.putExtra(RootTwoFactorAuthenticationActivity.getPasswordKey(), password);
        twoFactorIntent.putExtra(RootTwoFactorAuthenticationActivity.getAddressKey(), address);
        twoFactorIntent.putExtra(RootTwoFactorAuthenticationActivity.isQrCodeKey(), isQrCode);
        twoFactorIntent.putExtra(RootTwoFactorAuthenticationActivity.getEmailKey(), email);
        twoFactorIntent.putExtra(RootTwoFactorAuthenticationActivity.getRegistrationIdKey(), registrationId);
        twoFactorIntent.putExtra(RootTwoFactorAuthenticationActivity.getExpiryTimeKey(), expiryTime);
        startActivityForResult(twoFactorIntent, 6905);
    }

    /**
     * Registered on the username and domain fields. The forgot-password link is shown only while
     * the domain is non-empty, and apply is enabled only when all three fields are filled.
     */
    @Override
    public void afterTextChanged(Editable editable) {

        if (forgotPasswordLink != null) {
            if (domainField.getText().toString().length() > 0) {
                forgotPasswordLink.setVisibility(View.VISIBLE);
            } else {
                forgotPasswordLink.setVisibility(View.INVISIBLE);
            }
        }

        if (isAllFieldsFilled()) {
            applyButton.setEnabled(true);
        } else {
            applyButton.setEnabled(false);
        }
        // With listeners attached, unchecking remember-me here also runs rememberMeListener.
        if (isAllFieldsEmpty()) {
            rememberMeCheck.setChecked(false);
            rememberPasswordCheck.setChecked(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //nothing to do
    }

    @Override
    public void showLoading(boolean show, String message) {
        // The drawable is set only while loading and removed on hide, so the animation does not
        // run while hidden.
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
            loadingText.setText(message);
            spinnerView.setImageDrawable(spinnerDrawable);
            spinnerDrawable.start();
        } else {
            loadingView.setVisibility(View.GONE);
            spinnerDrawable.stop();
            spinnerView.setImageDrawable(null);
        }
    }

    /**
     * Asked when a remembered profile logs in with a different password. Yes saves cr and makes it
     * current if saveProfile returns true. Both buttons call the listener, so the login continues
     * either way. The dialog is not cancelable, so the only way out runs the listener.
     */
    public void showUpdatePasswordDialog(final LoginCredentials cr, final DatabaseHandler mydb, final String[] credentials, final OnConfirmListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.update_password_heading));

        builder
                .setMessage(getString(R.string.update_password_question))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (mydb.saveProfile(cr, true)) {
                                    currentCredentials = cr;
                                }
                                if (listener != null) {
                                    listener.onConfirm();
                                }
                            }
                        })

                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onConfirm();
                                }
                            }
                        });

        confirmDialog = builder.create();
        // Buttons are coloured in the show listener, because AlertDialog creates its buttons only
        // when shown.
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                final int buttonColor = getButtonColor() == 0 ? android.R.color.black
                        : getButtonColor();
                confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(
                                ContextCompat
                                        .getColor(getActivity(), buttonColor));
                confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(
                                ContextCompat
                                        .getColor(getActivity(), buttonColor));
            }
        });
        confirmDialog.show();
    }

    /**
     * Asked when remember-password is off but the matching saved profile still has a pin. Yes
     * clears the Profile password, turns off rememberPin and saves with false. Both buttons go on
     * to the listener.
     */
    public void showRemovePasswordDialog(final LoginCredentials cr, final DatabaseHandler mydb, final String[] credentials, final OnConfirmListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.remove_password_heading));
        builder
                .setMessage(getString(R.string.remove_password_question))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                Profile.setPassword(getActivity(), "");
                                cr.setRememberPin(false);
                                if (mydb.saveProfile(cr, false)) {
                                    currentCredentials = cr;
                                }
                                if (listener != null) {
                                    listener.onConfirm();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onConfirm();
                                }
                            }
                        });
        confirmDialog = builder.create();
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                final int buttonColor = getButtonColor() == 0 ? android.R.color.black
                        : getButtonColor();
                confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(
                                ContextCompat
                                        .getColor(getActivity(), buttonColor));
                confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(
                                ContextCompat
                                        .getColor(getActivity(), buttonColor));
            }
        });
        confirmDialog.show();
    }

    /**
     * Subclasses can override this to start a different two-factor activity, which still has to
     * use the same extra keys.
     */
    public Class<? extends RootTwoFactorAuthenticationActivity> getTwoFactorActivityClass() {
        return RootTwoFactorAuthenticationActivity.class;
    }

    public void dismissErrorDialog() {
        // A dialog that exists but is not showing is left referenced.
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            this.errorDialog.dismiss();
            this.errorDialog = null;
        }
    }

    /**
     * Builds the profile from the Profile login server, the Profile password and the given
     * username, keeping the current profile's login type. With both toggles on, a changed
     * non-empty stored pin asks the update dialog; otherwise the profile is saved with true. With
     * only remember-me, a stored non-empty pin asks the remove dialog; otherwise it is saved with
     * false. With remember-me off, the profile is deleted. Example: stored pin "old", new password
     * "new", both toggles on: the update dialog is shown.
     */
    @Override
    public void onLoginSuccess(final String username, final String password, final String domain, final String address) {
        ((RootApplication) getActivity().getApplication()).reinjectDagger();
        dismissErrorDialog();

        final String loginServer = Profile.getLoginServer(getActivity());
        final String serverName = Profile.getLoginServer(getActivity());
        final String loginPassword = Profile.getPassword(getActivity());
        Profile.setQrLogin(getActivity(), autoLogin);

        final LoginCredentials cr;


        if (currentCredentials != null) {
            cr = new LoginCredentials(loginServer, username, loginPassword, currentCredentials.getLoginType());
            // autoLogin applies to this one login only and is reset right after being copied into
            // rememberPin.
            cr.setRememberPin(autoLogin);
            autoLogin = false;
        } else {
            cr = new LoginCredentials(loginServer, username, loginPassword);
            cr.setRememberPin(autoLogin);
            autoLogin = false;
        }

        final DatabaseHandler mydb = DatabaseHandler.Companion.getInstance(appContext);
        if (rememberMe) {
            // These saved-profile preferences are read back in onCreateView. The username prefills
            // the field, and the password and domain are pushed into Profile.
            savePreference(getString(R.string.pref_username_toshow_saved_profile_key), username);
            savePreference(getString(R.string.pref_domain_toshow_saved_profile_key), serverName);
            if (rememberPassword) {
                savePreference(getString(R.string.pref_passwd_toshow_saved_profile_key), loginPassword);
                if (currentCredentials != null
                        && currentCredentials.equals(cr)
                        && currentCredentials.getPin() != null
                        && currentCredentials.getPin().length() > 0
                        && !currentCredentials.getPin().equals(
                        cr.getPin())) {
                    showUpdatePasswordDialog(cr, mydb, new String[]{password, domain, loginServer}, new OnConfirmListener() {

                        @Override
                        public void onConfirm() {
                            saveAndConnect(password, domain, address);
                        }
                    });
                    // Returns early: saveAndConnect runs from the dialog's listener after either
                    // button instead.
                    return;
                } else {
                    if (currentCredentials != null && currentCredentials.equals(cr)) {
                        currentCredentials.setPin(loginPassword);
                    }
                    mydb.saveProfile(cr, true);
                }
            } else {
                if (currentCredentials != null
                        && currentCredentials.equals(cr)
                        && currentCredentials.getPin() != null
                        && currentCredentials.getPin().length() > 0) {
                    showRemovePasswordDialog(currentCredentials, mydb, new String[]{password, domain, loginServer}, new OnConfirmListener() {

                        @Override
                        public void onConfirm() {
                            saveAndConnect(password, domain, address);
                        }
                    });
                    return;
                } else {
                    if (currentCredentials != null && currentCredentials.equals(cr)) {
                        currentCredentials.setPin("");
                    }
                    if (mydb.saveProfile(cr, false)) {
                        currentCredentials = cr;
                    }
                }
            }
        } else {
            // Deletion is skipped when the pin equals "-1". The in-memory list is trimmed only if
            // the database delete succeeds.
            if (!cr.getPin().equals("-1")) {
                if (mydb.deleteProfile(cr)) {
                    removeCredentials(cr);
                }
            }
        }
        // Reached on every path except the two that wait for a confirm dialog.
        saveAndConnect(password, domain, address);
    }

    /**
     * onPreExecute reads the fields on the UI thread. doInBackground replaces savedCredentials
     * from the database and takes the first profile that matches those fields as current. That
     * profile is decrypted if needed and sets the toggle flags. onPostExecute then refreshes the
     * form on the UI thread.
     */
    public class LoadCredentialsTask extends AsyncTask<Void, Void, Void> {
        public LoginCredentials pendingCredentials = null;
        public boolean fillFields;

        public LoadCredentialsTask(boolean fillFields) {
            this.fillFields = fillFields;
        }

        @Override
        public Void doInBackground(Void... arg0) {
            DatabaseHandler mydb = DatabaseHandler.Companion.getInstance(getActivity());
            savedCredentials = mydb.getAllProfiles();

            ArrayList<LoginCredentials> updatedProfiles = new ArrayList<LoginCredentials>();
            for (LoginCredentials cr : savedCredentials) {


                if (!cr.matches(pendingCredentials)) {
                    continue;
                }
                //If stored login password using new security, decrypt it
                if (cr.getPasswordStored()) {
                    cr.decryptPassword(DataCipher.factory.get(getActivity()));
                }
                // a match, use it as the current credentials
                currentCredentials = cr;
                rememberMeChecked = true;
                // The remember-password flag follows whether this profile has its pin saved, and
                // remember-me is forced on.
                rememberPasswordChecked = cr.getPinSaved();
                if (cr.getNeedsPassword()) {
                    updatedProfiles.add(cr);
                }
                // Only the first match is used, so updatedProfiles holds at most one profile.
                break;
            }

            // Saved even when the list is empty, in which case it holds no profiles.
            mydb.saveProfiles(updatedProfiles);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            updateProfileList(fillFields);
            // Cleared so a later run starts from a fresh read of the fields in onPreExecute.
            pendingCredentials = null;
        }

        @Override
        public void onPreExecute() {
            this.pendingCredentials = findCredentialsFromFields();
        }

    }

    /**
     * Disables the inputs while a login is in flight, shows an error if any field text is null,
     * and applies the subclass server name when one is given. The button is re-enabled as soon as
     * presenter.login returns, while the fields stay disabled until hideInputs runs.
     */
    public void applyLogin() {
        applyButton.setEnabled(false);
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        domainField.setEnabled(false);
        SyncNotifier.notifyChange(getActivity(), true);
        if (usernameField.getText() == null || passwordField.getText() == null || domainField.getText() == null) {
            showErrorDialog(getString(R.string.first_launch_no_login_password));
            hideInputs();
            return;
        }

        String mServer = getServerName();
        if (mServer != null && !mServer.isEmpty()) {
            presenter.setServerName(mServer);
        }

        presenter.login(usernameField.getText().toString(),
                passwordField.getText().toString(),
                domainField.getText().toString(), autoLogin);
        applyButton.setEnabled(true);

    }

    /**
     * Profiles are reloaded with fillFields false, so the password the user typed is not
     * overwritten.
     */
    @Override
    public void onLoginError(String s) {
        final String errorMessage = s;
        showErrorDialog(errorMessage);
        new LoadCredentialsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        hideInputs();
    }

    /**
     * Re-enables the apply button and all three fields. It is called when a login attempt ends or
     * is handed off.
     */
    public final void hideInputs() {
        applyButton.setEnabled(true);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        domainField.setEnabled(true);
    }

    /**
     * Hides the keyboard, stores the login preferences with autostart on, binds and restarts the
     * services and schedules the token refresh. It registers the device when wipe is allowed, then
     * signs in through the host. The host activity must be a RootLoginActivity, because it is cast
     * to one.
     */
    public final void saveAndConnect(String username, String password, String domain) {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null && getActivity().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    0);
        }
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).edit();
        editor.putString(getString(R.string.pref_username_key), username);
        editor.putString(getString(R.string.pref_passwd_key), password);
        editor.putString(getString(R.string.pref_domain_key), domain);
        editor.putBoolean(getString(R.string.pref_autostart_key), true);
        // apply writes in the background, so these values may not yet be on disk when onSignedIn
        // runs.
        editor.apply();
        ((RootApplication) getActivity().getApplication()).tryToBindServices();
        ((FrsipApplication) getActivity().getApplication()).restartServices();
        RefreshTokenWorker.scheduleRefreshToken(getActivity());
        if (RootLoginActivity.wipeAllowed) {
            DeviceRegistration.register(getActivity(), Profile.getHost(getActivity()), "13134", Profile.getUsername(getActivity()), Profile.getPassword(getActivity()));
        }

        ((RootLoginActivity) getActivity()).onSignedIn(username, password, domain);

        hideInputs();
    }

    @Override
    public void clearCredentials() {
        removeCredentials(currentCredentials);
        currentCredentials = null;
        if (getView() == null) {
            // The form is not made yet: it clears itself on resume (presenter.shouldClearCredentials).
            return;
        }
        // A hidden domain field keeps its text.
        if (!isDomainHidden()) {
            domainField.setText("");
        }
        usernameField.setText("");
        passwordField.setText("");
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        domainField.setEnabled(true);
        // These calls fire the attached toggle listeners, which also clear the static flags.
        rememberMeCheck.setChecked(false);
        rememberPasswordCheck.setChecked(false);
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanner result: fromQrCode is set first so onResume skips its refill.
        // clearPasswordPending is set only after handleQrCodeData, so that method's own writes to
        // the username and domain fields do not wipe the scanned password.
        if (requestCode == RootQrcodeScannerActivity.getRequestCode() && resultCode == Activity.RESULT_OK) {

            fromQrCode = true;
            String extraData = data.getStringExtra(RootQrcodeScannerActivity.getExtraDataKey());
            handleQrCodeData(extraData);
            clearPasswordPending = true;
        } else if (requestCode == QrLoginFragment.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Profile-picker result: the chosen profile becomes current and fills the fields, with
            // its password decrypted if stored.
            LoginCredentials cr = data.getParcelableExtra("profile_key");
            if (cr.getPasswordStored()) {
                cr.decryptPassword(DataCipher.factory.get(getActivity()));
            }
            currentCredentials = cr;
            usernameField.setText(cr.getExtension());
            passwordField.setText(cr.getPin());

            if (!isDomainHidden()) {
                domainField.setText(cr.getServerName());
            }
            clearPasswordPending = true;

        }else if (requestCode == 6905 && resultCode == Activity.RESULT_OK) {
            // Two-factor result: the address saved in onTwoFactorRequired becomes the login server
            // before onLoginSuccess reads it back from Profile.
            Profile.setLoginServer(appContext, pendingUsername);
            RootTwoFactorAuthenticationActivity.Companion element = RootTwoFactorAuthenticationActivity.Companion;
            onLoginSuccess(data.getStringExtra(element.getFinalUsernameKey()), data.getStringExtra(element.getSipUsernameKey()),
                    data.getStringExtra(element.getSipPasswordKey()), data.getStringExtra(element.getAddressResultKey()));
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Kept for DatabaseHandler in onLoginSuccess and for Profile.setLoginServer on the
        // two-factor result.
        appContext = activity;
    }

    /**
     * Like credentialsMatcher, but it does not stop early when the fields equal the current
     * profile, and it passes the fill flag through. An exception while checking one profile is
     * printed and that profile is skipped.
     */
    public void selectMatchingProfile(boolean fillpass) {
        if (savedCredentials == null || savedCredentials.size() < 1) {
            return;
        }
        LoginCredentials dummy = new LoginCredentials(
                domainField.getText().toString(),
                usernameField.getText().toString(),
                passwordField.getText().toString());
        for (LoginCredentials profile : savedCredentials) {
            if (profile == null) {
                continue;
            }

            try {
                if (profile.equals(dummy)) {
                    //If stored login password using new security, decrypt it
                    if (profile.getPasswordStored()) {
                        profile.decryptPassword(DataCipher.factory.get(requireActivity()));
                    }
                    currentCredentials = profile;
                    clearCheckListeners();
                    fillFieldsFromCredentials(fillpass);
                    restoreCheckListeners();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        clearCheckListeners();
        resetCheckState();
        restoreCheckListeners();
    }

    /**
     * Looks up a stored profile by server name and extension first. A valid stored profile is
     * returned with its password decrypted. Otherwise the typed values are returned when they are
     * valid on their own, and null when they are not. This reads the views, so it is called on the
     * UI thread, as in onPreExecute.
     */
    public LoginCredentials findCredentialsFromFields() {
        final LoginCredentials dummy = new LoginCredentials(domainField.getText().toString(), usernameField.getText().toString(), passwordField.getText().toString());

        final DatabaseHandler mydb = DatabaseHandler.Companion.getInstance(requireContext());
        LoginCredentials profile = mydb.getProfile(dummy.getServerName(), dummy.getExtension());

        if (profile != null && profile.getValid()) {
            //If stored login password using new security, decrypt it
            profile.decryptPassword(DataCipher.factory.get(requireContext()));
            profile.getPin();

            return profile;

        }else if (dummy.getValid()) {
            for (LoginCredentials sv : savedCredentials) {
                if (sv != null && sv.equals(dummy)) {
                    break;
                }
            }

            return dummy;
        }
        return null;
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A subclass layout id of 0 falls back to the generic layout.
        View view = inflater.inflate(getLayoutId() != 0 ? getLayoutId() : R.layout.fragment_generic_login, container, false);
        rememberMeChecked = false;
        rememberPasswordChecked = false;
        loadingText = (TextView) view.findViewById(R.id.loading_text);
        // Fields are reset on each view creation, so a recreated form starts with both toggles
        // off.
        spinnerDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.black_spining_progress_indicator);

        spinnerView = (ImageView) view.findViewById(R.id.spinner);
        loadingView = view.findViewById(R.id.loading_view);
        rememberPassword = false;
        rememberMe = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String savedUsername;
        String savedPassword;
        String savedDomain;
        usernameField = (EditText) view.findViewById(R.id.setup_username);
        Typeface bodyeFace = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");
        Typeface headerFace = Typeface.createFromAsset(getResources().getAssets(), "myriad_pro_regular.otf");
        usernameField.setTypeface(bodyeFace);
        passwordField = (EditText) view.findViewById(R.id.setup_password);
        passwordField.setTypeface(bodyeFace);
        domainField = (EditText) view.findViewById(R.id.setup_domain);
        domainField.setTypeface(bodyeFace);
        rememberMeCheck = (CompoundButton) view.findViewById(R.id.remember_me);

        rememberPasswordCheck = (CompoundButton) view.findViewById(R.id.remember_my_password);
        selectProfileView = view.findViewById(R.id.select_from_profile);
        applyButton = (Button) view.findViewById(R.id.setup_apply);
        applyButton.setOnClickListener(this);
        // Created before the text watchers are added, because the setText calls further down
        // already run onTextChanged, which uses this handler.
        handler = new Handler();

        // The link is wired only when the device supports it and the layout has the view. It
        // starts hidden until a domain is typed.
        if (DeviceFeatures.isForgotPasswordSupported()) {
            forgotPasswordLink = (TextView) view.findViewById(R.id.tv_forgot_password);
            if (forgotPasswordLink != null) {
                forgotPasswordLink.setVisibility(View.INVISIBLE);
                forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), getForgotPasswordActivityClass());
                        intent.putExtra("serverName", domainField.getText().toString().trim());
                        startActivity(intent);
                    }
                });
            }
        }
        domainField.addTextChangedListener(this);
        usernameField.addTextChangedListener(this);


        savedUsername = prefs.getString(getString(R.string.pref_username_toshow_saved_profile_key), "");
        String toShowPassword = prefs.getString(getString(R.string.pref_passwd_toshow_key), "");
        String toShowDomain = prefs.getString(getString(R.string.pref_domain_toshow_key), "");

        savedPassword = prefs.getString(getString(R.string.pref_passwd_toshow_saved_profile_key), "");
        savedDomain = prefs.getString(getString(R.string.pref_domain_toshow_saved_profile_key), "");
        // Non-empty saved-profile values are pushed into Profile before the fields are filled from
        // it.
        if (savedPassword.length() > 0) {
            Profile.setPassword(getActivity(), savedPassword);
        }
        if (savedDomain.length() > 0) {
            Profile.setAddress(getActivity(), savedDomain);
        }
        // Each field prefers the preference value and falls back to Profile. The domain always
        // comes from the Profile login server.
        String username = savedUsername.length() > 0 ? savedUsername : Profile
                .getUsername(getActivity());
        String password = toShowPassword.length() > 0 ? toShowPassword : Profile
                .getPassword(getActivity());
        String domain = Profile.getLoginServer(getActivity());

        usernameField.setText(username);
        passwordField.setText(password);
        if (!isDomainHidden()) {
            domainField.setText(domain);
        }

        // Empty on and off labels, so the toggles show no text.
        if (rememberMeCheck instanceof ToggleButton) {
            ((ToggleButton) rememberMeCheck).setTextOn("");
            ((ToggleButton) rememberMeCheck).setTextOff("");
        }
        if (rememberPasswordCheck instanceof ToggleButton) {
            ((ToggleButton) rememberPasswordCheck).setTextOn("");
            ((ToggleButton) rememberPasswordCheck).setTextOff("");
        }
        selectProfileView.setOnClickListener(new ProfileSelectClickListener());
        restoreCheckListeners();


        // When the saved username, the shown password and the shown domain are all non-empty, the
        // form logs in at once. Remember-pin comes from the current profile if there is one, else
        // from autoLogin. Otherwise the profiles are loaded with fillFields true.
        if (savedUsername.length() > 0 && toShowPassword.length() > 0
                && toShowDomain.length() > 0) {
            boolean rememberPass = autoLogin;
            if (currentCredentials != null) {
                rememberPass = currentCredentials.getRememberPin();
            }

            String mServer = getServerName();
            if (mServer != null && !mServer.isEmpty()) {
                presenter.setServerName(mServer);
            }

            presenter.login(
                    savedUsername,
                    toShowPassword, toShowDomain, rememberPass);

            selectProfileView.setVisibility(View.GONE);

        } else {
            new LoadCredentialsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (isAllFieldsFilled()) {
            applyButton.setEnabled(true);
        }else {
            applyButton.setEnabled(false);
        }
        if (isAllFieldsEmpty()) {
            rememberMeCheck.setChecked(false);
            rememberPasswordCheck.setChecked(false);
        }
        // Added last, so the password prefill above does not run the watcher or change autoLogin.
        passwordField.addTextChangedListener(passwordWatcher);
        return view;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Drops every pending post on this handler, so rapid typing runs the matcher only once,
        // 100 ms after the last keystroke. Example: typing "abc" quickly gives a single run after
        // "c".
        handler.removeCallbacksAndMessages(null);
        if (clearPasswordPending) {
            clearPasswordPending = false;
            passwordField.setText("");
        }
        // While a QR result is being applied, edits do not trigger matching against saved
        // profiles.
        if (!fromQrCode) {
            handler.postDelayed(credentialsMatcher, 100);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a showing error dialog together with the fragment.
        dismissErrorDialog();
    }

    public final boolean isAllFieldsFilled() {
        // Requires all three fields to be non-empty, including the domain.
        return (domainField.getText().toString().length() > 0
                && usernameField.getText().toString().length() > 0
                && passwordField.getText().toString().length() > 0);
    }

    /**
     * Decrypts the scanned text, parses it as JSON and requires username, password and server
     * keys. It fills the fields and checks both boxes, sets autoLogin, and logs in at once. Any
     * parse failure or missing key resets autoLogin and shows a toast.
     */
    public final void handleQrCodeData(String data) {
        try {
            Logger2.debug("data from qrcode received");
            data = ServerLogin.decryptAes(data);

            Logger2.debug("qrcode data decrypted");
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("username") && jsonObject.has("password") && jsonObject.has("server")) {
                String username = jsonObject.getString("username");
                String domain = jsonObject.getString("server");

                if (!isDomainHidden()) {
                    // The server is resolved through the host alias table only when the device
                    // uses aliases and the domain is shown.
                    if (DeviceFeatures.usesHostAlias(requireContext())) {
                        domain = ServerConfig.INSTANCE.resolveHostAlias(domain);
                    }
                    domainField.setText(domain);
                }
                usernameField.setText(username);
                // The watcher is detached so writing the scanned password does not recompute
                // autoLogin from the previous profile.
                passwordField.removeTextChangedListener(passwordWatcher);
                passwordField.setText(jsonObject.getString("password"));
                passwordField.addTextChangedListener(passwordWatcher);
                //For QR code logins, we always check both boxes
                rememberMeCheck.setChecked(true);
                rememberPasswordCheck.setChecked(true);

                autoLogin = true;
                // The current profile is kept only when it has the same extension and server, and
                // then it is marked to remember its pin.
                if (currentCredentials != null && currentCredentials.getExtension().equals(username) && currentCredentials.getServerName().equals(domain)) {
                    currentCredentials.setRememberPin(true);
                } else {
                    currentCredentials = null;
                }
                applyLogin();

                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger2.debug("Error in parsing data from qrcode. " + e.getMessage());
        }
        autoLogin = false;
        Toast.makeText(getActivity(), R.string.qr_code_scan_error, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.setup_apply:
                applyLogin();
                break;

            default:
                break;
        }

    }


    /**
     * Watches the password field and recomputes autoLogin on each edit, then updates the apply
     * button and the boxes like afterTextChanged.
     */
    public class PasswordTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (currentCredentials != null && currentCredentials.getRememberPin()) {
                // autoLogin is true only when the current profile remembers its pin and the text
                // equals that pin exactly. Example: with stored pin "1234", typing "1234" gives
                // true and "12345" gives false.
                autoLogin = s.toString().equals(currentCredentials.getPin());
            } else {
                autoLogin = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isAllFieldsFilled()) {
                applyButton.setEnabled(true);
            } else {
                applyButton.setEnabled(false);
            }
            if (isAllFieldsEmpty()) {
                rememberMeCheck.setChecked(false);
                rememberPasswordCheck.setChecked(false);
            }
        }
    }

    /**
     * Shows a toast when no profiles exist. Otherwise it starts the profile activity from the host
     * activity with QrLoginFragment.REQUEST_CODE, the code that onActivityResult handles as a
     * picked profile.
     */
    public class ProfileSelectClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity == null) return;
            if (savedCredentials == null || savedCredentials.size() < 1) {
                Toast.makeText(getActivity(), getString(R.string.no_profile), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(getActivity(), getProfileActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivityForResult(intent, QrLoginFragment.REQUEST_CODE);
            activity.overridePendingTransition(R.anim.slide_in_up, 0);
        }
    }

    /**
     * Called after either button of the update or remove password dialog, so the login can
     * continue.
     */
    public interface OnConfirmListener {
        public void onConfirm();
    }
}
