/*
 * Shows and edits one routing status: its name, its ordered list of routing steps, and controls to
 * save, rename or delete the status and to add, remove, reorder or open steps. The screen reads
 * and writes static state in StatusManager (current status, step list, saved and new flags) and
 * hands the chosen step to StepDetailActivity through the static currentStep and selectedStep
 * fields. Save, rename and delete run as AsyncTasks. Each background half calls a static network
 * method and refreshes the status list through SettingsActivity.fetchStatuses, which SaveTask does
 * only on success. Each UI half then shows a result dialog. Every network method builds an XML
 * request, AES-encrypts and Base64-wraps it, sends it over a socket to port 13134, reads one reply
 * line, decrypts it when wrapped, and returns 0 for an ok result or 1 otherwise, also setting
 * saveSucceeded.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welsanor.frsiplibrary.profile.Profile;

import welsanor.com.root.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.linphone.setup.AbstractLoginFragment;
import org.linphone.ui.DragNDropListView;

import android.util.Base64;
import unnamed.DropListener;
import unnamed.DragListener;
import unnamed.RoutingStep;

/**
 * A fragment that is also the item-click listener of its own step list, so tapping a row reaches
 * onItemClick. Most fields are public and several are static, so their values outlive any one
 * instance of this screen.
 */
public class StepsActivity extends Fragment implements AdapterView.OnItemClickListener{
    public EditText statusNameField;
    public TextView windowHeadingView;
    public TextView saveButton;
    public EditText nameEditor;
    public TextView editNameButton;
    /**
     * The step handed to StepDetailActivity. It is set before every launch of that activity: on a
     * row click, on a description click, on the add-step button and on the first-step prompt.
     */
    public static RoutingStep currentStep;
    /**
     * The list's own step object for the last opened row. On a row click it is the same object as
     * currentStep. On a description click, currentStep is instead a new RoutingStep built from it.
     */
    public static RoutingStep selectedStep;
    /**
     * Adapter over StatusManager.stepList. The delete, drop and onResume handlers call
     * notifyDataSetChanged on it so the list redraws after the shared list changes.
     */
    public ArrayAdapter<RoutingStep> stepsAdapter;
    public Context context;
    /**
     * Set to true just before StepDetailActivity opens for a step that was appended a moment
     * earlier.
     */
    public static boolean addingStep;
    /**
     * Per-instance saved flag. Edits set it to false, a successful SaveTask sets it to true, and
     * onResume reloads it from StatusManager.statusSaved.
     */
    public boolean saved;
    /**
     * Written by every network method and by checkStepsNotEmpty. It is true only after a reply
     * containing an ok result.
     */
    public static boolean saveSucceeded;
    /**
     * The status name when the screen last resumed. renameStatus sends it as oldName. saveStatus
     * compares it with the current name to decide whether to send oldName, then clears it.
     */
    public static String oldStatusName = "";
    public Typeface typeface;
    /**
     * When true, the next name change is not treated as a user edit. The watcher clears the flag
     * on that change.
     */
    public boolean suppressNameWatcher;
    public View rootView;
    /**
     * Holds the delete icon of the row that getView built last, so it is null until a row is
     * drawn. The button helpers check for that.
     */
    public ImageView deleteStepImage;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs each time the screen comes back to the front, for example after StepDetailActivity
     * closes. It reapplies fonts, resynchronises the saved state and redraws the step list.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((RootMainActivity)getActivity()).confirmationShown = false;
        ((TextView)rootView.findViewById(R.id.saveStatus)).setTypeface(typeface);
        ((TextView)rootView.findViewById(R.id.editStatusNameButton)).setTypeface(typeface);
        ((TextView)rootView.findViewById(R.id.delStatus)).setTypeface(typeface);
        ((Button)rootView.findViewById(R.id.addStepButton)).setTypeface(typeface);
        TextView addNewStepText = ((TextView)rootView.findViewById(R.id.addNewStepLabel));
        if (addNewStepText != null) {
            addNewStepText.setTypeface(typeface);
        }
        // Reloads the local flag from the shared one. It also records the current name as the old
        // name, so a rename typed after this point is sent together with its previous name on the
        // next save.
        saved = StatusManager.statusSaved;
        oldStatusName = StatusManager.currentStatus.name;
        // Save is enabled exactly when the shared status is not saved. The adapter is then told to
        // redraw from the shared step list, and the activity updates its own UI.
        if(!StatusManager.statusSaved)
            ((TextView)(rootView.findViewById(R.id.saveStatus))).setEnabled(true);
        else
            ((TextView)(rootView.findViewById(R.id.saveStatus))).setEnabled(false);
        ((ArrayAdapter<RoutingStep>)((ListView)rootView.findViewById(R.id.frSIPStepsList)).getAdapter()).notifyDataSetChanged();
        ((RootMainActivity)getActivity()).updateUi();
    }

    /**
     * Disables save, the delete icon of the last drawn row and the rename control while a network
     * task runs.
     */
    public void disableActionButtons() {
        saveButton.setEnabled(false);
        if (deleteStepImage != null)
            deleteStepImage.setEnabled(false);
        editNameButton.setEnabled(false);
    }

    /**
     * Called when a task finishes. It also leaves all three controls disabled, so save becomes
     * enabled again only through a later edit, a drop, or onResume finding the status unsaved.
     */
    public void resetActionButtons() {
        saveButton.setEnabled(false);
        if (deleteStepImage != null)
            deleteStepImage.setEnabled(false);
        editNameButton.setEnabled(false);
    }

    /**
     * Shows a dialog the user cannot dismiss by tapping outside. Pressing OK clears the activity's
     * currentScreenFragment and pops the back stack, so every result shown this way, success or
     * failure, leaves this screen.
     */
    public void showMessage(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(getString(R.string.confirm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((RootMainActivity)getActivity()).currentScreenFragment = null;
                        getFragmentManager().popBackStack();
                    }
                });
        alertDialog.show();
    }

    /**
     * Same dialog, but when target is non-null, OK asks the activity to show target with bundle.
     * Only when target is null does it fall back to clearing the fragment reference and popping
     * the back stack.
     */
    public void showMessageThen(String message, final FragmentsAvailable target, final Bundle bundle, final boolean addToBackStack) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(getString(R.string.confirm_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (target != null) {
                            ((RootMainActivity)getActivity()).showFragment(target, bundle);
                        } else {
                            ((RootMainActivity)getActivity()).currentScreenFragment = null;
                            getFragmentManager().popBackStack();
                        }
                    }
                });
        alertDialog.show();
    }

    /**
     * With zero steps, shows a warning, clears saveSucceeded and returns false. Otherwise it
     * returns true. It builds a dialog, so it has to run on the UI thread, as it does from
     * SaveTask.onPreExecute.
     */
    public boolean checkStepsNotEmpty() {
        if (StatusManager.currentStatus.steps.size() == 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getString(R.string.message_no_step));
            alertDialog.setButton(getString(R.string.confirm_ok),
                    new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            saveSucceeded = false;
            return false;
        }
        return true;
    }

    /**
     * Opens a name dialog whose text field starts with StatusManager.statusName. OK copies the
     * text into statusName, the current status and the visible name field. Cancel only closes the
     * dialog, and nothing is changed.
     */
    public void showEditNameDialog() {
        nameEditor = new EditText(getActivity(), null);
        nameEditor.setText(StatusManager.statusName);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.enter_new_status_name)).
                setPositiveButton(getString(R.string.confirm_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                StatusManager.statusName = nameEditor.getText()
                                        .toString();
                                StatusManager.currentStatus.name = StatusManager.statusName;
                                ((TextView)rootView.findViewById
                                        (R.id.statusName)).setText
                                        (StatusManager.currentStatus.name);
                                // Only a status that exists on the server and is currently saved
                                // is renamed there at once. A new or unsaved status keeps the name
                                // locally, and it reaches the server with the next save.
                                if(!StatusManager.isNewStatus &&
                                        StatusManager.statusSaved) {
                                    new RenameTask()
                                            .execute(new Void[0]);
                                }
                                dialog.dismiss();
                                // Cleared after the task is started. RenameTask.onPostExecute runs
                                // later on the UI thread, so a successful rename sets the flag
                                // back to true after this line.
                                StatusManager.statusSaved =
                                        false;
                            }
                        }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).setView(nameEditor).show();
    }

    /**
     * Sends the rename on a background thread and reports the outcome in a dialog that leaves the
     * screen when dismissed.
     */
    public class RenameTask extends AsyncTask<Void, Void, Void> {
        /**
         * 0 for success and 1 for failure, copied from renameStatus.
         */
        public int result;

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the request, so the controls are off while the rename
            // is in flight.
            disableActionButtons();
        }

        @Override
        public Void doInBackground(Void... unused) {
            // The status list is fetched again whether or not the rename succeeded.
            result = renameStatus();
            SettingsActivity.fetchStatuses(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void args) {
            resetActionButtons();
            if(result == 0) {
                showMessage(getString(R.string.message_status_renamed_successfully));
                // Only a successful rename marks the shared status as saved again. A failure
                // leaves it unsaved, as showEditNameDialog set it.
                StatusManager.statusSaved = true;
            } else {
                showMessage(getString(R.string.message_status_renaming_unsuccessful));
            }
        }
    }

    /**
     * Sends a setMyStatus request with the new name, the old name, the active flag and every step
     * of the current status. It returns 0 only when the reply contains an ok result element. A
     * network error, a timeout, a malformed reply or a decryption failure ends in a catch block
     * and returns 1.
     */
    public int renameStatus() {
        Socket request1 = null;
        OutputStream outToServer = null;
        InputStream inFromServer = null;
        try {
            // Only the new name goes through encryptString here. The credentials, oldName, active
            // flag and all step values are inserted into the XML as they stand.
            String request = "<request><auth><user>"
                    + Profile.getUsername(getActivity())
                    + "</user><password>"
                    + Profile.getPassword(getActivity())
                    + "</password></auth><action><name>setMyStatus</name>" +
                    "<data><myStatus><name>" + AbstractLoginFragment.encryptString(StatusManager.statusName) + "</name><oldName>"
                    + oldStatusName
                    + "</oldName><active>"+ StatusManager.currentStatus.active
                    + "</active>";
            // append the steps to the request
            for(int i = 0; i < StatusManager.currentStatus.steps.size(); i++) {
                // Each step becomes a step element holding its index and a details element that
                // describes either a dial or a voicemail action.
                request += "<step><index>"
                        + StatusManager.currentStatus.steps.get(i).index
                        + "</index><details>";
                // Any voicemail.enabled value other than exactly "yes" is sent as a dial step,
                // including "YES" or an empty string.
                if(!StatusManager.currentStatus.steps.get(i).voicemail.enabled.equals("yes")) { // DIAL
                    request += "<dial><ringTime>"
                            + StatusManager.currentStatus.steps.get(i).dial.ringTime /* RING TIME */
                            + "</ringTime><deskAndSoft>"
                            + StatusManager.currentStatus.steps.get(i).dial.deskAndSoft /* DESK/SOFTCODE */
                            + "</deskAndSoft><mobile>"
                            + StatusManager.currentStatus.steps.get(i).dial.mobile /* MOBILE */
                            + "</mobile>";
                    // each of the following below is optional (can have 0 or more).
                    for (int n = 0; n < StatusManager.currentStatus.steps.get(i).dial.otherNumbers
                            .size(); n++) {
                        // Each extra number becomes its own otherNum element. An empty list adds
                        // none, and callScreening follows straight after mobile.
                        String otherNum = StatusManager.currentStatus.steps.get(i).dial.otherNumbers.
                                get(n);
                        request += "<otherNum>" + otherNum + "</otherNum>";
                    }
                    // end of multiple others.
                    request += "<callScreening>"
                            + StatusManager.currentStatus.steps.get(i).dial.callScreening
                            + "</callScreening></dial>";
                } else { // VOICEMAIL
                    // A voicemail step sends only its greeting.
                    request += "<vm><greeting>"
                            + StatusManager.currentStatus.steps.get(i).voicemail.greeting
                            + "</greeting></vm>";
                }
                // Closing the step here keeps both branches inside the same details and step
                // elements.
                request += "</details></step>";
            }
            // The request is complete at this point; the step loop leaves it with no steps when
            // the status has none.
            request += "</myStatus></data></action></request>";

            // Encrypt the request
            String key = "REPLACE_WITH_KEY";
            // The key is the UTF-8 bytes of the key string, fitted into the 16-byte array below.
            byte[] keyBytes = key.getBytes("UTF-8");
            // Only the first 16 bytes are used. A shorter key leaves the remaining bytes at Java's
            // default zero, and a longer one is cut, so a 20-byte key keeps its first 16.
            byte [] keyInBytes = new byte [ 16 ];
            System.arraycopy(keyBytes, 0, keyInBytes, 0, Math.min(keyBytes.length, 16));
            Cipher cipher = null; // Mode: AES - 128bit,CBC
            SecretKeySpec key2 = new SecretKeySpec(keyInBytes, "AES");
            // CBC with PKCS5 padding always adds padding up to a whole 16-byte block. A 100-byte
            // request becomes 112 bytes of ciphertext, and a 96-byte one becomes 112 as well.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A new 16-byte IV array is built here, and the decryption below builds the same kind
            // of array, so both directions use the same IV bytes.
            byte [] iv2 = new byte [ 16 ];
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv2);
            cipher.init(Cipher.ENCRYPT_MODE, key2, ivSpec);
            byte [] ciphertext = cipher.doFinal(request.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 text free of line breaks inside the encrypt element of the
            // outgoing request.
            String encryptedRequest ="<request><encrypt>" + Base64.encodeToString(ciphertext, Base64.NO_WRAP) + "</encrypt></request>";

            // Send the request to the server
            request1 = new Socket(
                    Profile.getHost(getActivity()).trim(),
                    Integer.parseInt("13134"));
            // Each read waits at most 15 seconds. A timeout throws, and the method returns 1.
            request1.setSoTimeout(15000);

            outToServer = new DataOutputStream(
                    request1.getOutputStream());

            inFromServer = new DataInputStream(
                    request1.getInputStream());
            ((DataOutputStream) outToServer).writeBytes(encryptedRequest);

            // Only one line of reply is read. If the server closes first, readLine returns null,
            // the next substring throws, and the method returns 1.
            String sentence = ((DataInputStream) inFromServer)
                    .readLine();

            // Drops the first 10 characters here and the last 11 on the next line. For a
            // 60-character line, st holds characters 10 to 48 of the original.
            sentence = sentence.substring(10); // strip the outer tags
            String st = sentence.substring(0,
                    sentence.length() - 11);

            // Decrypt the response if it is encrypted
            if (st.contains("<encrypt>")) {
                // 9 is the length of "<encrypt>" and 10 the length of "</encrypt>", so these two
                // cuts keep just the Base64 text, assuming st starts with "<encrypt>".
                String setStatus = st.substring(9);
                // AES Decryption Code
                String decryptedString = setStatus
                        .substring(0, setStatus.length() - 10);
                byte[] iv = new byte[16];

                SecretKeySpec key22 = new SecretKeySpec(keyInBytes, "AES");
                // Calling init again reuses the encrypting cipher object in decrypt mode, with the
                // same 16-byte key and a new IV array.
                cipher.init(Cipher.DECRYPT_MODE, key22, new IvParameterSpec(iv));
                // DEFAULT decoding accepts Base64 split over several lines.
                byte [] ciphertext2 = Base64.decode(decryptedString, Base64.DEFAULT);

                byte[] raw = cipher.doFinal(ciphertext2);

                // request now holds the decrypted reply. new String decodes the bytes with the
                // platform's default charset.
                request = new String(raw);
            }

            // Check the result
            if ((st.contains("<encrypt>") ? request.substring(21) : sentence.substring(11)).contains(
                    "<result>ok</result>")) {
                // Reached when the checked text contains an ok result element. For an encrypted
                // reply that text is the plaintext after its first 21 characters; otherwise it is
                // the trimmed line after its first 11. Any other reply returns 1.
                saveSucceeded = true;
                return 0;
            } else {
                saveSucceeded = false;
                return 1;
            }

        } catch (UnknownHostException e) {
            // An unknown host and every other exception give the same result: saveSucceeded is
            // cleared and 1 is returned.
            saveSucceeded = false;
            return 1;
        } catch (Exception e) {
            saveSucceeded = false;
            return 1;
        } finally {
            // Errors while closing are swallowed, so the value returned by the try or catch block
            // stands.
            try {
                request1.close();
                inFromServer.close();
                outToServer.close();
            } catch (Throwable t) {}
        }
    }

    /**
     * Clears saveSucceeded and runs SaveTask on AsyncTask's thread-pool executor, so the save does
     * not queue behind other tasks on the serial default executor.
     */
    public void startSave() {
        saveSucceeded = false;
        new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Same as startSave, but on success the result dialog opens target with bundle instead of
     * leaving the screen.
     */
    public void startSaveThen(final FragmentsAvailable target, final Bundle bundle, final boolean addToBackStack) {
        saveSucceeded = false;
        new SaveTask(target, bundle, addToBackStack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Validates the steps on the UI thread, saves in the background, then updates the shared flags
     * and reports the outcome.
     */
    public class SaveTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts at 1, so when the step check fails and nothing is sent, the failure message still
         * appears after the no-step warning.
         */
        public int result = 1;
        /**
         * Result of checkStepsNotEmpty. It is taken on the UI thread and read on the worker
         * thread.
         */
        public boolean shouldSave;
        /**
         * Optional screen to open after a successful save. It stays null for the plain
         * constructor, which makes success leave the screen instead.
         */
        public FragmentsAvailable nextFragment;
        public Bundle nextBundle;
        public boolean showNext;

        /**
         * Used by startSave; the next-screen fields stay at their defaults.
         */
        public SaveTask() {}

        /**
         * Used by startSaveThen; the three values go to showMessageThen on success.
         */
        public SaveTask(final FragmentsAvailable nextFragment, final Bundle nextBundle, final boolean showNext) {
            this.nextFragment = nextFragment;
            this.nextBundle = nextBundle;
            this.showNext = showNext;
        }

        @Override
        public void onPreExecute() {
            disableActionButtons();
            // The empty-step check runs here because it may show a dialog, which needs the UI
            // thread. doInBackground only reads its answer.
            shouldSave = checkStepsNotEmpty();
        }

        @Override
        public Void doInBackground(Void... unused) {
            // With no steps nothing is sent, and result stays 1.
            if (shouldSave) {
                result = saveStatus(getActivity());
            }
            if(result == 0) {
                // The status list is refreshed only after a successful save.
                SettingsActivity.fetchStatuses(getActivity());
            }
            return null;
        }

        @Override
        public void onPostExecute(Void args) {
            resetActionButtons();
            if(result == 0) {
                // Success marks the status as saved and no longer new, both on this fragment and
                // in StatusManager and StatusManagerNew.
                saved = true;
                StatusManager.isNewStatus = false;
                StatusManager.statusSaved = true;
                StatusManagerNew.isNewStatus = false;
                StatusManagerNew.isSaved = true;
                if (nextFragment != null) {
                    showMessageThen(getString(R.string.message_status_saved_successfully), nextFragment, nextBundle, showNext);
                } else {
                    showMessage(getString(R.string.message_status_saved_successfully));
                }
            } else {
                // A failed save also uses showMessage, so dismissing the message leaves the screen
                // either way.
                showMessage(getString(R.string.message_add_status_not_success));
            }
        }
    }

    /*
     * Adds the new status or updates the current one on the server.
     * Returns 0 on success, 1 otherwise.
     */
    public static int saveStatus(Context context) {
        // These stay null if the method fails before connecting; the finally block then hits an
        // exception that it swallows.
        Socket request = null;
        DataOutputStream outToServer = null;
        DataInputStream inFromServer = null;
        // An existing status whose editable flag is not "yes", in any case, is refused before
        // anything is built or sent. This return happens before try, so finally does not run.
        if (!StatusManager.isNewStatus && !StatusManager.currentStatus.editable.equalsIgnoreCase("yes")) {
            return 1;
        }
        try {
            // The status's current name, kept in statusName by the name watcher and the rename
            // dialog.
            String newStatusName = StatusManager.statusName;
            String request1;
            // A new status uses addMyStatus with only its name and active flag. An existing one
            // uses setMyStatus and may also carry oldName.
            if (StatusManager.isNewStatus) {
                request1 = "<request><auth><user>" + Profile.getUsername(context)
                        + "</user><password>" + Profile.getPassword(context)
                        + "</password></auth><action><name>addMyStatus</name>"
                        + "<data><myStatus><name>"
                        + AbstractLoginFragment.encryptString(newStatusName) + "</name><active>"
                        + AbstractLoginFragment.encryptString(StatusManager.currentStatus.active) + "</active>";
            } else {
                // When the current name equals oldStatusName, the oldName part is an empty string.
                // With name "Home" and old name "Home", no oldName is sent; with old name
                // "Office", oldName Office is sent. The whole fragment, tags included, passes
                // through encryptString.
                request1 = "<request><auth><user>" + Profile.getUsername(context)
                        + "</user><password>" + Profile.getPassword(context)
                        + "</password></auth><action><name>setMyStatus</name>"
                        + "<data><myStatus><name>"
                        + AbstractLoginFragment.encryptString(newStatusName)
                        + "</name>"
                        + AbstractLoginFragment.encryptString(StatusManager.currentStatus.name.equals(oldStatusName) ? "" :
                        "<oldName>" + oldStatusName + "</oldName>")
                        + "<active>"
                        + AbstractLoginFragment.encryptString(StatusManager.currentStatus.active) + "</active>";
            }
            // Cleared once the request text is built. onResume sets it again from the current
            // name.
            oldStatusName = "";
            // append the steps to the request
            for (int i = 0; i < StatusManager.currentStatus.steps.size(); i++) {
                // Unlike renameStatus, every step value here, index included, goes through
                // encryptString.
                request1 += "<step><index>"
                        + AbstractLoginFragment.encryptString(StatusManager.currentStatus.steps.get(i).index)
                        + "</index><details>";
                // Only an enabled value equal to "no", in any case, sends a dial step. Every other
                // value, including "yes" or an empty string, sends a voicemail step.
                if (StatusManager.currentStatus.steps.get(i).voicemail.enabled.equalsIgnoreCase("no")) { // DIAL
                    request1 += "<dial><ringTime>"
                            + AbstractLoginFragment.encryptString(StatusManager.currentStatus.steps.get(i).dial.ringTime) /* RING TIME */
                            + "</ringTime><deskAndSoft>"
                            + AbstractLoginFragment.encryptString(StatusManager.currentStatus.steps.get(i).dial.deskAndSoft) /* DESK/SOFTCODE */
                            + "</deskAndSoft><mobile>"
                            + AbstractLoginFragment.encryptString(StatusManager.currentStatus.steps.get(i).dial.mobile) /* MOBILE */
                            + "</mobile>";
                    // each of the following below is optional (can have 0 or
                    // more).
                    for (int n = 0; n < StatusManager.currentStatus.steps.get(i).dial.otherNumbers.size(); n++) {
                        // Each extra number becomes its own otherNum element. With no extra
                        // numbers, callScreening follows straight after mobile.
                        String otherNum = StatusManager.currentStatus.steps.get(i).dial.
                                otherNumbers.get(n);
                        request1 += "<otherNum>"
                                + AbstractLoginFragment.encryptString(otherNum)
                                + "</otherNum>";
                    }
                    // end of multiple others.
                    request1 += "<callScreening>"
                            + AbstractLoginFragment.encryptString(StatusManager.currentStatus.steps.get(i).dial.callScreening)
                            + "</callScreening></dial>";
                } else { // VOICEMAIL
                    // A voicemail step sends only its greeting.
                    request1 += "<vm><greeting>"
                            + AbstractLoginFragment.encryptString(StatusManager.currentStatus.steps.get(i).voicemail.greeting)
                            + "</greeting></vm>";
                }
                // Closes the step for both the dial and the voicemail branch.
                request1 += "</details></step>";
            }
            // With no steps the request has no step elements, but SaveTask does not call this
            // method in that case.
            request1 += "</myStatus></data></action></request>";

            // Encrypt the request
            String key = "REPLACE_WITH_KEY";
            // Same key fitting as in renameStatus: the UTF-8 bytes are copied into a 16-byte
            // array, truncated when longer and padded with zero bytes when shorter.
            byte[] keyBytes = key.getBytes("UTF-8");
            byte [] keyInBytes = new byte [ 16 ];
            System.arraycopy(keyBytes, 0, keyInBytes, 0, Math.min(keyBytes.length, 16));
            Cipher cipher = null; // Mode: AES - 128bit,CBC
            SecretKeySpec key2 = new SecretKeySpec(keyInBytes, "AES");
            // AES in CBC mode with PKCS5 padding, so the ciphertext length is the next multiple of
            // 16 above the request length.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte [] iv2 = new byte [ 16 ];
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv2);
            cipher.init(Cipher.ENCRYPT_MODE, key2, ivSpec);
            byte [] ciphertext = cipher.doFinal(request1.getBytes("UTF-8"));
            // The Base64 ciphertext is sent on one line inside an encrypt element.
            String encryptedRequest ="<request><encrypt>" + Base64.encodeToString(ciphertext, Base64.NO_WRAP) + "</encrypt></request>";

            // Send the request to the server
            request = new Socket(Profile.getHost(context).trim(),
                    Integer.parseInt("13134"));
            // Each read is limited to 15 seconds. A timeout throws, and 1 is returned.
            request.setSoTimeout(15000);

            outToServer = new DataOutputStream(request.getOutputStream());

            inFromServer = new DataInputStream(request.getInputStream());
            // The whole envelope goes out in a single write, and the reply is read right after it.
            outToServer.writeBytes(encryptedRequest);

            // Reads a single reply line. A null line makes the next substring throw, which gives
            // 1.
            String sentence = inFromServer.readLine();
            // The first 10 and last 11 characters are cut off. What remains is either
            // "<encrypt>…</encrypt>" or a plain payload.
            sentence = sentence.substring(10); // strip the outer tags
            String st = sentence.substring(0, sentence.length() - 11);

            // Decrypt the response if it is encrypted
            if (st.contains("<encrypt>")) {
                // Cuts 9 characters for "<encrypt>" here and 10 for "</encrypt>" below, leaving
                // the Base64 text.
                String setStatus = st.substring(9);

                // AES Decryption Code
                String decryptedString = setStatus
                        .substring(0, setStatus.length() - 10);
                byte[] iv = new byte[16];

                SecretKeySpec key22 = new SecretKeySpec(keyInBytes, "AES");
                // Reuses the cipher in decrypt mode with the same key bytes and an IV array built
                // the same way as for encryption.
                cipher.init(Cipher.DECRYPT_MODE, key22, new IvParameterSpec(iv));
                byte [] ciphertext2 = Base64.decode(decryptedString, Base64.DEFAULT);

                byte[] raw = cipher.doFinal(ciphertext2);

                // The decrypted reply replaces the request text, which is no longer needed.
                request1 = new String(raw);
            }

            // Check the result
            if ((st.contains("<encrypt>") ? request1.substring(21) : sentence.substring(11)).contains(
                    "<result>ok</result>")) {
                // Besides returning 0, success updates the shared flags here, so they change even
                // when this method is called without SaveTask.
                StatusManager.statusSaved = true;
                StatusManager.isNewStatus = false;
                saveSucceeded = true;
                return 0;
            } else {
                saveSucceeded = false;
                return 1;
            }

        } catch (UnknownHostException e) {
            // Every failure path clears saveSucceeded and returns 1, leaving the shared saved and
            // new flags unchanged.
            saveSucceeded = false;
            return 1;
        } catch (Exception e) {
            saveSucceeded = false;
            return 1;
        } finally {
            // Close errors are ignored; the result chosen above is kept.
            try {
                request.close();
                inFromServer.close();
                outToServer.close();
            } catch (Throwable t) {}
        }
    }

    /**
     * Opens StepDetailActivity for the tapped row with currentStep and selectedStep pointing at
     * the same list object. A null item opens nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        currentStep = (RoutingStep) parent
                .getItemAtPosition(position);
        selectedStep = (RoutingStep) parent
                .getItemAtPosition(position);
        if (currentStep != null) {
            Intent detailIntent = new Intent(getActivity(),
                    StepDetailActivity.class);
            startActivity(detailIntent);
        }
    }

    /**
     * Builds the whole screen: heading, name field and its watcher, step adapter, first-step
     * prompt, and the save, add-step, delete-status, rename and drag-and-drop handlers. The
     * listeners read the shared StatusManager state when they fire, not when they are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        super.onCreate(savedInstance);
        // For an existing status, the setText further down must not count as an edit, so the
        // watcher skips exactly one change. For a new status, that same setText marks it unsaved.
        if(!StatusManager.isNewStatus)
            suppressNameWatcher = true;
        else
            suppressNameWatcher = false;

        // One typeface is loaded from the app assets and applied to the heading, labels, buttons
        // and list rows.
        typeface = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");
        rootView = inflater.inflate(R.layout.activity_steps, container,
                false);
        windowHeadingView = (TextView) rootView
                .findViewById(R.id.windowHeading);
        // The heading has three cases: a new status, an editable existing status, or an existing
        // status that can only be viewed.
        if (StatusManager.isNewStatus) {
            windowHeadingView.setText(getString(R.string.message_add_status_screen_header));
        } else if (StatusManager.currentStatus.editable
                .equalsIgnoreCase("yes")) {
            windowHeadingView.setText(getString(R.string.status_edit_status));
        } else {
            windowHeadingView.setText(getString(R.string.message_view_status_screen_header));
        }

        // Kept for the adapter's inflater lookup and for the dialog in checkStepsNotEmpty.
        context = getActivity();
        ((RootMainActivity)getActivity()).confirmationShown = false;
        statusNameField = (EditText) rootView
                .findViewById(R.id.statusName);
        statusNameField.setTypeface(typeface);
        // Non-editable statuses keep the name field read-only.
        if (!StatusManager.currentStatus.editable.equalsIgnoreCase("yes")) {
            statusNameField.setEnabled(false);
        }
        statusNameField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Every change, including the initial setText, copies the text into both the
                // status and statusName.
                StatusManager.currentStatus.name = s.toString();
                StatusManager.statusName = StatusManager.currentStatus.name;
                // Every change after the suppressed one marks the status unsaved and enables save.
                if (!suppressNameWatcher) {
                    saved = false;
                    (rootView.findViewById(R.id.saveStatus)).setEnabled(true);
                } else {
                    suppressNameWatcher = false;
                }
            }
        });
        ((TextView) rootView.findViewById(R.id.statusNameLabel)).setTypeface(typeface);
        ((TextView) rootView.findViewById(R.id.windowHeading)).setTypeface(typeface);
        // Setting the text fires onTextChanged once. Html.fromHtml turns any markup or entities in
        // the stored name into styled text before it is shown.
        statusNameField.setText(Html.fromHtml(StatusManager.statusName));
        // The list view is looked up once here and reused for the adapter and the drag-and-drop
        // check below.
        View statusListView = rootView
                .findViewById(R.id.frSIPStepsList);
        ((ListView) statusListView).setOnItemClickListener(this);

        // Draws each step of StatusManager.stepList as a custom row. Each row has a bold heading,
        // a sentence describing what the step does, and a delete icon when the status is editable.
        stepsAdapter = new ArrayAdapter<RoutingStep>(
                getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1,
                StatusManager.stepList) {
            public View getView(final int position,
                                View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row is reused as it is. A null convertView inflates a new row without
                // a parent.
                if (v == null) {
                    LayoutInflater vi;
                    vi = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.steps_list_item, null);
                }
                RoutingStep step = getItem(position);
                if (step != null) {
                    TextView name = (TextView) v
                            .findViewById(R.id.statusname);
                    if (name != null) {
                        // The heading string resource is formatted with the step's toString and
                        // wrapped in bold.
                        name.setText(Html.fromHtml("<b>"
                                + String.format(
                                getString(R.string.step_num_heading),
                                step.toString()) + "</b>"));
                        name.setTypeface(typeface);
                    }
                    TextView dialText = (TextView) v
                            .findViewById(R.id.description);
                    dialText.setTypeface(typeface);
                    // Tapping the description opens the detail screen for this row's step.
                    // position is captured per row, so each listener refers to its own item.
                    dialText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // selectedStep keeps the list's object, while currentStep is a new
                            // RoutingStep built from it. The shared new-status flag is then taken
                            // from StatusManagerNew before the detail screen opens.
                            RoutingStep toPass = getItem(position);
                            selectedStep = (toPass);
                            currentStep = new RoutingStep(
                                    toPass);
                            StatusManager.isNewStatus = StatusManagerNew.isNewStatus;
                            Intent detailIntent = new Intent(getActivity(),
                                    StepDetailActivity.class);
                            startActivity(detailIntent);
                        }
                    });
                    // Each drawn row overwrites this field, so it ends up holding the icon of the
                    // row built last.
                    deleteStepImage = (ImageView) v
                            .findViewById(R.id.deleteStep);
                    // Only an editable status shows the delete icon with a handler.
                    if (StatusManager.currentStatus.editable
                            .equalsIgnoreCase("yes")) {
                        deleteStepImage.setImageResource(R.drawable.cancel_override);
                        deleteStepImage.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Removes the step at this position from the status's
                                        // steps, marks the status unsaved and enables save. Both
                                        // notify calls make the list redraw.
                                        StatusManager.currentStatus.steps
                                                .remove(position);
                                        saved = false;
                                        (rootView.findViewById(R.id.saveStatus)).setEnabled(true);
                                        stepsAdapter.notifyDataSetChanged();
                                        stepsAdapter.notifyDataSetInvalidated();
                                    }
                                });
                    } else {
                        // Clearing both the listener and the image leaves the row with no delete
                        // action.
                        deleteStepImage.setOnClickListener(null);
                        deleteStepImage.setImageDrawable(null);
                    }
                    // now set the text for each Step.
                    if (step.voicemail.enabled
                            .equalsIgnoreCase("yes")) {
                        // Builds the voicemail sentence that is shown for this step.
                        String voicemail = "Go to Voicemail with";
                        // A greeting longer than one character and not "No" is shown with its
                        // first letter capitalised, so "busy" gives "Go to Voicemail with Busy
                        // greeting.". Otherwise "out greeting" is appended, giving "Go to
                        // Voicemail without greeting.".
                        if (step.voicemail.greeting.length() > 1
                                && !step.voicemail.greeting
                                .equalsIgnoreCase("No"))
                            voicemail += " "
                                    + (""
                                    + step.voicemail.greeting
                                    .charAt(0))
                                    .toUpperCase()
                                    + step.voicemail.greeting
                                    .substring(1,
                                            step.voicemail.greeting
                                                    .length())
                                    + " greeting";
                        else
                            voicemail += "out greeting";
                        voicemail += ".";
                        dialText.setText(voicemail);
                    } else {
                        // Builds a sentence such as "Ring Deskphone, Mobile Number for 20
                        // seconds.". "Ring" is 4 characters long, so the length > 4 tests add a
                        // comma only when something already follows it.
                        String dialInfo = new String("Ring");
                        int cnt = 0;
                        if (step.dial.deskAndSoft
                                .equalsIgnoreCase("yes"))
                            dialInfo += " Deskphone";
                        if (step.dial.mobile
                                .equalsIgnoreCase("yes"))
                            dialInfo += ((dialInfo
                                    .length() > 4) ? ","
                                    : "") + " Mobile Number";
                        // The other-numbers part is added only when the list is non-empty, after a
                        // comma if desk or mobile came first.
                        if (step.dial.otherNumbers.size() > 0) {
                            dialInfo += ((dialInfo
                                    .length() > 4) ? ","
                                    : "")
                                    + " Other number(s): ";
                            cnt = step.dial.otherNumbers.size();
                            // Joins the other numbers in a readable way. One number gives "A", two
                            // give "A and B". Three or more list all but the last with ", " and
                            // put " and " before the last: for A, B, C, i=0 adds "A, ", i=1 adds
                            // "B", and i=2 adds " and C", giving "A, B and C".
                            for (int i = 0; i < cnt; i++) {
                                if (cnt == 1) {
                                    // only 1 number
                                    dialInfo += step.dial.otherNumbers
                                            .get(0);
                                    break;
                                } else if (cnt == 2) {
                                    // 2 numbers - just
                                    // separate with an
                                    // "and"
                                    dialInfo += step.dial.otherNumbers
                                            .get(0)
                                            + " and "
                                            + step.dial.otherNumbers
                                            .get(1);
                                    break;
                                } else {
                                    // more than 2 numbers: comma
                                    // separated, the last one
                                    // joined with "and"
                                    if (i != (cnt - 1))
                                        dialInfo += step.dial.otherNumbers
                                                .get(i)
                                                + ((i != (cnt - 2) ? ", "
                                                : ""));
                                    else
                                        dialInfo += " and "
                                                + step.dial.otherNumbers
                                                .get(i);
                                }
                            }
                        }
                        // Call screening is mentioned only when its flag is "yes" in any case.
                        if (step.dial.callScreening
                                .equalsIgnoreCase("yes"))
                            dialInfo += " with call screening";
                        // An empty ringTime adds no duration and no closing full stop.
                        if (step.dial.ringTime.length() > 0)
                            dialInfo = dialInfo
                                    + " for "
                                    + step.dial.ringTime
                                    + " seconds.";
                        dialText.setText(dialInfo);
                    }
                }
                return v;
            }
        };
        ((ListView) statusListView)
                .setAdapter(stepsAdapter);
        // offer to add the first step of a new status that has no steps yet
        if (StatusManager.isNewStatus && StatusManager.newStatus.steps.size() < 1) {
            // A new status with no steps is offered an immediate first step. Because this runs in
            // onCreateView, the offer is made each time the view is built while that holds.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getString(R.string.question_add_step)).
                    setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    currentStep = new RoutingStep();
                                    // The new step's index is one more than the last step's
                                    // numeric index, so a last index of "3" gives "4". An empty
                                    // list gives "1".
                                    if (StatusManager.newStatus.steps.size() > 0) {
                                        try {
                                            RoutingStep lastStep = StatusManager.newStatus.steps
                                                    .get(StatusManager.newStatus.steps
                                                            .size() - 1);
                                            currentStep.index = ""
                                                    + (Integer.parseInt(lastStep.index) + 1);
                                        } catch (NumberFormatException e) {
                                            // the last step has no numeric index;
                                            // the new step keeps its index unset
                                        }
                                    } else {
                                        currentStep.index = "1";
                                    }
                                    // The step is appended to newStatus before the detail screen
                                    // starts, so it is already in the list while it is being
                                    // edited.
                                    StatusManager.newStatus.steps
                                            .add(currentStep);
                                    addingStep = true;
                                    Intent detailIntent = new Intent(
                                            getActivity(),
                                            StepDetailActivity.class);
                                    startActivity(detailIntent);
                                }
                            }).setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
        // Save runs startSave, which checks the steps, sends the status and shows the result.
        saveButton = (TextView) rootView.findViewById(R.id.saveStatus);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSave();
                }
            });
        }
        Button addStatusButton = (Button) rootView
                .findViewById(R.id.addStepButton);
        // Appends a blank step numbered one past the current count, so 3 steps give index "4". It
        // then marks the status unsaved and opens the new step for editing.
        addStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.println(Log.ERROR, "I'm in add step block",
                        "ok");
                RoutingStep step = new RoutingStep();
                currentStep = step;
                addingStep = true;
                step.index = "" + (StatusManager.stepList.size() + 1);
                StatusManager.stepList.add(step);
                saved = false;
                Intent detailIntent = new Intent(getActivity(),
                        StepDetailActivity.class);
                startActivity(detailIntent);
            }
        });

        // Uses the saved flag as it stands on this instance; onResume sets it again from the
        // shared flag.
        if (saved) {
            TextView saveStatusButton = (TextView) rootView.findViewById(R.id.saveStatus);
            saveStatusButton.setEnabled(false);
        }

        // Deleting asks for confirmation, and only when removable contains "yes" after
        // lowercasing, so "Yes" passes. Otherwise an explanation dialog is shown.
        rootView.findViewById(R.id.delStatus)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.println(Log.VERBOSE, "It is",
                                StatusManager.currentStatus.removable);
                        // only deletable statuses can be removed
                        if (StatusManager.currentStatus.removable
                                .toLowerCase().contains("yes")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(
                                    getActivity()).create();
                            alertDialog.setCancelable(false);
                            alertDialog
                                    .setMessage(getString(R.string.message_delete_status));
                            alertDialog
                                    .setButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // A status never saved to the server is only dropped
                                                    // from the local list, and the screen switches to
                                                    // the status manager without any request.
                                                    if (StatusManager.isNewStatus) {
                                                        SettingsActivity.statuses
                                                                .remove(StatusManager.currentStatus);
                                                        StatusManager.currentStatus = null;
                                                        ((RootMainActivity) getActivity()).switchFragment(
                                                                FragmentsAvailable.STATUSMANAGER,
                                                                null, false);
                                                    } else {
                                                        // An existing status is removed on the server by
                                                        // DeleteTask on the thread-pool executor. Its result
                                                        // dialog then leaves the screen.
                                                        new DeleteTask()
                                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                        (Void[]) null);
                                                        dialog.dismiss();
                                                    }
                                                }
                                            });
                            alertDialog
                                    .setButton2("No", new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                        }
                                    });

                            alertDialog.show();
                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(
                                    getActivity()).create();
                            alertDialog.setCancelable(false);
                            alertDialog
                                    .setMessage(getString(R.string.message_cannot_delete_status));
                            alertDialog.setButton(getString(R.string.confirm_ok),
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    }
                });
        // The button is disabled unless removable equals "yes" ignoring case. The click handler's
        // looser contains test matters only while the button is enabled.
        if (!StatusManager.currentStatus.removable.equalsIgnoreCase("yes"))
            (rootView.findViewById(R.id.delStatus))
                    .setEnabled(false);

        // Rename clears saveSucceeded and opens the name dialog. For a status that already exists
        // on the server, the status list is fetched in parallel.
        editNameButton = (TextView) rootView.findViewById(R.id.editStatusNameButton);
        editNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSucceeded = false;
                showEditNameDialog();

                if (!StatusManager.isNewStatus) {
                    new RefreshTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            (Void[]) null);
                }
            }
        });
        // Drag-and-drop handlers are attached only when the layout's list is a DragNDropListView.
        if (statusListView instanceof DragNDropListView) {
            DragNDropListView draggableListView = (DragNDropListView) statusListView;
            draggableListView.setDropListener(new DropListener() {
                @Override
                public void onDrop(int srcPosition, int destPosition) {
                    // Dropping a row where it started only redraws the list.
                    if (srcPosition == destPosition) {
                        stepsAdapter.notifyDataSetChanged();
                    } else {
                        ArrayAdapter<RoutingStep> adapterToChange = stepsAdapter;
                        ((TextView) (rootView.findViewById(R.id.saveStatus)))
                                .setEnabled(true);
                        // Moves the step and renumbers all steps from 1. Moving position 0 to 2 in
                        // A, B, C gives B, C, A with indices "1", "2", "3".
                        RoutingStep toMove = StatusManager.stepList.get(srcPosition);
                        StatusManager.stepList.remove(srcPosition);
                        StatusManager.stepList.add(destPosition, toMove);
                        // update the indices
                        for (int i = 0; i < StatusManager.stepList.size(); i++) {
                            StatusManager.stepList.get(i).index = "" + (i + 1);
                        }
                        stepsAdapter.notifyDataSetChanged();
                        stepsAdapter.notifyDataSetInvalidated();

                        // A real move marks the status unsaved and enables save.
                        saved = false;
                    }
                }
            });

            // Changes the dragged row's look during a drag and restores it afterwards.
            draggableListView.setDragListener(new DragListener() {
                public int backgroundColor;
                // Fixed colour painted behind the dragged row.
                public int defaultBackgroundColor = 0xe0c8c8c8;

                @Override
                public void onDragStart(View view) {
                    // Hides the row during the drag and remembers its drawing-cache background
                    // colour so onDragEnd can restore it.
                    view.setVisibility(View.INVISIBLE);
                    backgroundColor = view.getDrawingCacheBackgroundColor();
                    view.setBackgroundColor(defaultBackgroundColor);

                    ImageView iv = (ImageView) view
                            .findViewById(R.id.ImageView01);
                    if (iv != null) {
                        iv.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onDrag(int x, int y, ListView listView) {
                    // Movement needs no handling here.
                    return;
                }

                @Override
                public void onDragEnd(View view) {
                    // Without a view there is nothing to restore.
                    if (view == null) {
                        return;
                    }
                    view.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(backgroundColor);

                    ImageView iv = (ImageView) view
                            .findViewById(R.id.ImageView01);
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Only fetches the status list in the background; nothing follows once it finishes.
     */
    public class RefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... unused) {
            SettingsActivity.fetchStatuses(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void args) {
        }
    }

    /**
     * Removes the current status on a background thread and reports the outcome in a dialog that
     * leaves the screen.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Void> {
        /**
         * 0 for success and 1 for failure, copied from removeStatus.
         */
        public int result;

        @Override
        public void onPreExecute() {
            disableActionButtons();
        }

        @Override
        public Void doInBackground(Void... unused) {
            result = removeStatus(getActivity());
            // The status list is fetched again whether or not removal succeeded.
            SettingsActivity.fetchStatuses(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void args) {
            resetActionButtons();

            // Both outcomes use showMessage, so dismissing either message pops the back stack.
            if (result == 0) {
                showMessage(getString(R.string.message_delete_status_success));
            } else {
                showMessage(getString(R.string.message_delete_status_not_success));
            }
        }
    }

    /*
     * Removes the current status on the server.
     * Returns 0 on success, 1 otherwise.
     */
    public static int removeStatus(Context context) {
        // Stay null until the connection is made; a close on a null reference in finally is
        // swallowed.
        Socket requestRemove = null;
        DataOutputStream outToServer = null;
        DataInputStream inFromServer = null;
        // For an existing status, editable must be exactly "yes", case-sensitive. The return comes
        // before try, so finally does not run and the local list is untouched.
        if (!StatusManager.isNewStatus
                && !StatusManager.currentStatus.editable
                .equals("yes")) {
            return 1;
        }
        // The status leaves the local list before the request is sent, whatever the server
        // answers.
        SettingsActivity.statuses.remove(StatusManager.currentStatus);
        try {
            // The request identifies the status to remove by its name alone.
            String request = "<request><auth><user>"
                    + Profile.getUsername(context) + "</user><password>"
                    + Profile.getPassword(context)
                    + "</password></auth><action><name>removeMyStatus</name>"
                    + "<data><myStatus><name>"
                    + AbstractLoginFragment.encryptString(StatusManager.currentStatus.name) + "</name>";

            request += "</myStatus></data></action></request>";
            // Encrypt the request
            String key = "REPLACE_WITH_KEY";
            // The key string's UTF-8 bytes are fitted into 16 bytes, truncated when longer and
            // padded with zero bytes when shorter.
            byte[] keyBytes = key.getBytes("UTF-8");
            byte [] keyInBytes = new byte [ 16 ];
            System.arraycopy(keyBytes, 0, keyInBytes, 0, Math.min(keyBytes.length, 16));
            Cipher cipher = null;
            SecretKeySpec key2 = new SecretKeySpec(keyInBytes, "AES");
            // Same AES/CBC/PKCS5 setup as in the other network methods, so replies can be
            // decrypted with the same key bytes.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte [] iv2 = new byte [ 16 ];
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv2);
            cipher.init(Cipher.ENCRYPT_MODE, key2, ivSpec);
            byte [] ciphertext = cipher.doFinal(request.getBytes("UTF-8"));
            String encryptedRequest ="<request><encrypt>" + Base64.encodeToString(ciphertext, Base64.NO_WRAP) + "</encrypt></request>";

            // Send the request to the server
            requestRemove = new Socket();
            // The host from the profile is trimmed so surrounding spaces do not break the lookup.
            String ip = Profile.getHost(context);
            ip = ip.trim();
            int port = Integer.parseInt("13134");
            // Here the connect itself is limited to 15 seconds, in addition to each read.
            requestRemove
                    .connect(new InetSocketAddress(ip, port), 15000);
            requestRemove.setSoTimeout(15000);
            outToServer = new DataOutputStream(requestRemove.getOutputStream());

            inFromServer = new DataInputStream(requestRemove.getInputStream());
            outToServer.writeBytes(encryptedRequest);
            // One reply line is read. A null line makes the trimming throw, which gives 1.
            String sentence = inFromServer.readLine();
            // Cuts 10 leading and 11 trailing characters from the line, as the other methods do.
            sentence = sentence.substring(10); // strip the outer tags
            String st = sentence.substring(0, sentence.length() - 11);
            // Decrypt the response if it is encrypted
            if (st.contains("<encrypt>")) {
                // Cuts 9 characters for "<encrypt>" and 10 for "</encrypt>" to leave the Base64
                // text.
                String setStatus = st.substring(9);

                // AES Decryption Code
                String decryptedString = setStatus
                        .substring(0, setStatus.length() - 10);
                byte[] iv = new byte[16];

                SecretKeySpec key22 = new SecretKeySpec(keyInBytes, "AES");
                // The cipher is reinitialised in decrypt mode with the same key bytes and a new IV
                // array.
                cipher.init(Cipher.DECRYPT_MODE, key22, new IvParameterSpec(iv));
                byte [] ciphertext2 = Base64.decode(decryptedString, Base64.DEFAULT);

                byte[] raw = cipher.doFinal(ciphertext2);

                // request now holds the decrypted reply text.
                request = new String(raw);
            }
            if ((st.contains("<encrypt>") ? request.substring(21) : sentence.substring(11)).contains(
                    "<result>ok</result>")) {
                // Reached when the checked part of the reply holds an ok result element: the
                // decrypted text after 21 characters, or the trimmed line after 11.
                saveSucceeded = true;
                return 0;
            } else {
                saveSucceeded = false;
                return 1;
            }
        } catch (UnknownHostException e) {
            // Any failure, from host lookup to decryption, gives 1.
            saveSucceeded = false;
            return 1;
        } catch (Exception e) {
            saveSucceeded = false;
            return 1;
        } finally {
            try {
                // Close errors are ignored, so the result chosen above stands.
                requestRemove.close();
                inFromServer.close();
                outToServer.close();
            } catch (Throwable t) {}

        }
    }

    /*
     * Marks the current status as the active one, locally and on the server.
     * Returns 0 on success, 1 otherwise.
     */
    public static int useStatus(Context context) {
        // Marks only the status equal to currentStatus as active and every other one as inactive.
        // This happens before the request and whatever the server answers.
        for (int i = 0; i < SettingsActivity.statuses.size(); i++) {
            if (SettingsActivity.statuses.get(i).equals(
                    StatusManager.currentStatus)) {
                SettingsActivity.statuses.get(i).active = "yes";
            } else {
                SettingsActivity.statuses.get(i).active = "no";
            }
        }

        // Stay null until connected; close errors in finally are swallowed.
        DataInputStream inFromServer = null;
        Socket requestUse = null;
        OutputStream outToServer = null;
        try {
            // The request carries only the name of the status to activate. Unlike saveStatus and
            // removeStatus, no editable check comes first.
            String request = "<request><auth><user>"
                    + Profile.getUsername(context) + "</user><password>"
                    + Profile.getPassword(context)
                    + "</password></auth><action><name>useMyStatus</name>"
                    + "<data><myStatus><name>"
                    + AbstractLoginFragment.encryptString(StatusManager.currentStatus.name) + "</name></myStatus></data></action></request>";
            // Encrypt the request
            String key = "REPLACE_WITH_KEY";
            // The same key fitting: at most 16 UTF-8 bytes, with zero bytes filling any remainder.
            byte[] keyBytes = key.getBytes("UTF-8");
            byte [] keyInBytes = new byte [ 16 ];
            System.arraycopy(keyBytes, 0, keyInBytes, 0, Math.min(keyBytes.length, 16));
            Cipher cipher = null;
            SecretKeySpec key2 = new SecretKeySpec(keyInBytes, "AES");
            // AES-128 in CBC mode with PKCS5 padding, matching the other requests.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte [] iv2 = new byte [ 16 ];
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv2);
            cipher.init(Cipher.ENCRYPT_MODE, key2, ivSpec);
            byte [] ciphertext = cipher.doFinal(request.getBytes("UTF-8"));
            // The ciphertext travels Base64-encoded on one line inside an encrypt element.
            String encryptedRequest ="<request><encrypt>" + Base64.encodeToString(ciphertext, Base64.NO_WRAP) + "</encrypt></request>";

            // Send the request to the server
            requestUse = new Socket(
                    Profile.getHost(context).trim(),
                    Integer.parseInt("13134"));
            // Reads time out after 15 seconds, which throws and gives 1.
            requestUse.setSoTimeout(15000);

            outToServer = new DataOutputStream(
                    requestUse.getOutputStream());

            inFromServer = new DataInputStream(
                    requestUse.getInputStream());

            ((DataOutputStream) outToServer).writeBytes(encryptedRequest);

            // A single reply line is read. A null line makes the next substring throw, which gives
            // 1.
            String sentence = inFromServer
                    .readLine();

            // Cuts 10 leading and 11 trailing characters from the reply line.
            sentence = sentence.substring(10); // strip the outer tags
            String st = sentence.substring(0,
                    sentence.length() - 11);

            // Decrypt the response if it is encrypted
            if (st.contains("<encrypt>")) {
                // Cuts 9 characters for "<encrypt>" and 10 for "</encrypt>", keeping only the
                // Base64 text.
                String setStatus = st.substring(9);
                // AES Decryption Code
                String decryptedString = setStatus
                        .substring(0, setStatus.length() - 10);
                byte[] iv = new byte[16];

                SecretKeySpec key22 = new SecretKeySpec(keyInBytes, "AES");
                // Reuses the cipher in decrypt mode with the same key bytes.
                cipher.init(Cipher.DECRYPT_MODE, key22, new IvParameterSpec(iv));
                byte [] ciphertext2 = Base64.decode(decryptedString, Base64.DEFAULT);

                byte[] raw = cipher.doFinal(ciphertext2);

                // The decrypted reply replaces the request text for the result check below.
                request = new String(raw);

            }
            if ((st.contains("<encrypt>") ? request.substring(21) : sentence.substring(11)).contains(
                    "<result>ok</result>")) {
                // Reached when the checked part of the reply holds an ok result element, the same
                // test as in the other methods.
                saveSucceeded = true;
                return 0;
            } else {
                saveSucceeded = false;
                return 1;
            }

        } catch (UnknownHostException e) {
            // Every failure clears saveSucceeded and returns 1, but the active flags set above
            // stay as they are.
            saveSucceeded = false;
            return 1;
        } catch (Exception e) {
            saveSucceeded = false;
            return 1;
        } finally {
            try {
                // Close errors are swallowed, keeping the result from the try or catch block.
                requestUse.close();
                inFromServer.close();
                outToServer.close();
            } catch (Throwable t) {}
        }
    }
}
