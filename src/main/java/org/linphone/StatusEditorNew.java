/*
 * Provides a screen for editing the status held in StatusManagerNew.currentStatus: its name, its
 * description and two ordered step lists, a normal routing (type "0") and a busy routing (type
 * "1"), each shown in a drag-and-drop list. Text edits, reorders and the busy checkbox write
 * straight into the shared static currentStatus and clear StatusManagerNew.isSaved. Tapping or
 * adding a step hands it to StepDetailActivity through static fields of StepsActivity and
 * StatusManager. Save and delete run as AsyncTasks that build an XML request, AES-encrypt and
 * Base64-wrap it, send it over a socket to the profile's host, and read a one-line reply that may
 * be encrypted the same way. The integer result code then picks the dialog shown, and a success
 * also updates SettingsActivityNew.statusList and can close the editor.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welsanor.frsiplibrary.profile.Profile;

import welsanor.com.root.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.linphone.setup.AbstractLoginFragment;
import org.linphone.ui.DragNDropListView;

import android.util.Base64;
import unnamed.DragListener;
import unnamed.DropListener;
import unnamed.Routing;
import unnamed.RoutingStep;
import unnamed.RoutingStepAdapter;

/**
 * The fragment reads and writes the status through StatusManagerNew.currentStatus and keeps no
 * copy of it; most fields are view references set in onCreateView.
 */
public class StatusEditorNew extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Static so that sendSaveRequest can read it without an instance. It is set by the busy
     * checkbox listener and by populateViews, and when it is false the save drops the routing at
     * index 1 before sending.
     */
    public static boolean busyStepsChecked;
    public TextView addStepButton;
    public Button normalRoutingButton, busyRoutingButton;
    /**
     * Name and description taken from currentStatus in onCreateView, or empty strings when there
     * is no current status; the save path reads currentStatus directly, not these.
     */
    public String statusName, statusDescription;
    public Toast statusToast;

    /**
     * Cached routings for the two lists. The add-step click also reuses normalRouting for
     * whichever routing receives the new step, so afterwards it may point at the busy routing.
     */
    public Routing normalRouting, busyRouting;
    /**
     * The value of isSaved from before onCreateView ran. It is restored at the end of
     * onCreateView, because filling the text fields fires the TextWatchers and they set isSaved to
     * false.
     */
    public boolean previousSavedState;
    public ArrayAdapter<RoutingStep> normalAdapter, busyAdapter;
    public DragNDropListView normalList, busyList;
    public TextView saveButton, deleteButton, discardButton;
    public View rootView;

    @Override
    public void onPause() {
        super.onPause();
        if (statusToast != null) {
            statusToast.cancel();
        }
    }

    /**
     * Static entry point used by the delete button. It only forwards to requestDelete, which asks
     * for confirmation before any request is sent.
     */
    public static void handleDeleteClick(StatusEditorNew e) {
        e.requestDelete();
    }

    /**
     * Returns the first routing of the current status whose type matches, ignoring case. Only type
     * "1" is created on demand: an empty busy routing is appended and returned. Any other missing
     * type, including "0", gives null. So calling this with "1" can itself add a routing to
     * currentStatus.routings.
     */
    public static Routing findOrCreateRouting(String type) {
        for (int i = 0; i < StatusManagerNew.currentStatus.routings.size(); i++)
            if (StatusManagerNew.currentStatus.routings.get(i).type.equalsIgnoreCase(type))
                return StatusManagerNew.currentStatus.routings.get(i);

        if (type.equals("1")) {
            Routing r = new Routing();
            r.type = "1";
            StatusManagerNew.currentStatus.routings.add(r);
            return r;
        }

        return null;
    }

    /**
     * Validates the current status, turns it into XML, sends it encrypted to ip and reads the
     * reply. It returns 0 on success, 1 on any network, crypto or server failure, 2 for an empty
     * name and 3 when the normal routing has no steps. It runs on the save task's worker thread
     * and touches no views, but it does change currentStatus.routings, currentStatus.id and
     * SettingsActivityNew.statusList.
     */
    public static int sendSaveRequest(String username, String password, String ip) {
        int result = 0;
        Socket client = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        String line = "";

        // This check runs before the name check, so a status with no normal steps and no name
        // reports 3, not 2.
        if (findOrCreateRouting("0").steps.size() < 1) {
            result = 3;
            return result;
        }

        if (StatusManagerNew.currentStatus.name.length() < 1) {
            result = 2;
            return result;
        }

        // drop the busy routing when it is disabled or has no steps
        if (!busyStepsChecked || (findOrCreateRouting("1") != null && findOrCreateRouting("1").steps.size() < 1)) {
            // Removes whatever routing sits at index 1. When the checkbox is on, the
            // findOrCreateRouting("1") calls in the condition above may first append an empty busy
            // routing, and this line removes it again. An out-of-range index is swallowed by the
            // catch.
            try {
                StatusManagerNew.currentStatus.routings.remove(1);
            } catch (Throwable t) {

            }
        }
        try {
            // User and password go into the auth element as given. The action is addMyStatus for a
            // new status and setMyStatus otherwise, and only the update form carries the id. The
            // name element holds the encrypted toString() of the whole status, while the
            // description is encrypted on its own.
            String message = "<request><auth><user>" + username + "</user><password>" + password + "</password></auth>" +
                    "<action><name>" + (StatusManagerNew.isNewStatus ? "addMyStatus" : "setMyStatus") + "</name><data><myStatus>" + "<name>" + AbstractLoginFragment.encryptString(StatusManagerNew.currentStatus.toString()) + "</name>" +
                    ((StatusManagerNew.isNewStatus) ? "" : "<id>" + StatusManagerNew.currentStatus.id + "</id>") +
                    "<description>" + AbstractLoginFragment.encryptString(StatusManagerNew.currentStatus.description) + "</description>";

            // Each routing, in list order, becomes a routing element with its name, description
            // and type as plain text, followed by its steps in list order.
            for (int i = 0; i < StatusManagerNew.currentStatus.routings.size(); i++) {
                Routing r = StatusManagerNew.currentStatus.routings.get(i);
                message += "<routing><name>" + r.name + "</name><desc>" + r.description + "</desc><type>" + r.type + "</type>";

                for (int j = 0; j < r.steps.size(); j++) {
                    // The index element carries the step's stored index string, which the drop
                    // listeners and the add-step button keep as 1-based numbers.
                    message += "<step><index>" + r.steps.get(j).index + "</index><details>";

                    // A step whose voicemail flag equals "no" (in any case) is sent as a dial
                    // element. Any other value sends only the voicemail greeting, and the dial
                    // settings are left out of the request.
                    if (r.steps.get(j).voicemail.enabled.equalsIgnoreCase("no")) {
                        message += "<dial><ringTime>" + r.steps.get(j).dial.ringTime + "</ringTime><deskAndSoft>" + r.steps.get(j).dial.deskAndSoft + "</deskAndSoft><mobile>" + r.steps.get(j).dial.mobile + "</mobile>";

                        // Each extra number becomes its own otherNum element, so an empty list
                        // writes none.
                        for (int k = 0; k < r.steps.get(j).dial.otherNumbers.size(); k++) {
                            message += "<otherNum>" + r.steps.get(j).dial.otherNumbers.get(k) + "</otherNum>";
                        }

                        message += "<callScreening>" + r.steps.get(j).dial.callScreening + "</callScreening></dial>";
                    } else {
                        message += "<vm><greeting>" + r.steps.get(j).voicemail.greeting + "</greeting></vm>";
                    }

                    message += "</details></step>";
                }
                message += "</routing>";
            }

            message += "</myStatus></data></action></request>";


            // The AES-128 key is the first 16 UTF-8 bytes of the literal, padded with zero bytes
            // if the literal is shorter.
            byte[] raw = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
            byte[] keyData = new byte[16];
            System.arraycopy(raw, 0, keyData, 0, Math.min(raw.length, keyData.length));
            byte[] rawMessage = message.getBytes("UTF-8");

            SecretKeySpec key = new SecretKeySpec(keyData, "AES");
            // With CBC and PKCS5 padding, the ciphertext length is the message length rounded up
            // to the next multiple of 16, with a full extra block when the length is already a
            // multiple. For example, a 100-byte request encrypts to 112 bytes and a 96-byte one to
            // 112.
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The IV is a freshly allocated 16-byte array, and the reply path below builds its IV
            // the same way, so both directions in this method agree on it.
            byte[] iv = new byte[16];
            IvParameterSpec ivp = new IvParameterSpec(iv);
            c.init(Cipher.ENCRYPT_MODE, key, ivp);
            byte[] encrypted = c.doFinal(rawMessage);

            // NO_WRAP keeps the Base64 text free of line breaks, so the whole request goes out as
            // a single line.
            String request = "<request><encrypt>" + Base64.encodeToString(encrypted, Base64.NO_WRAP) + "</encrypt></request>";

            // Connects to port 13134 on the trimmed host. The 15-second read timeout makes
            // readLine throw instead of blocking, and that lands in the catch with result 1.
            client = new Socket(ip.trim(), Integer.parseInt("13134"));
            client.setSoTimeout(15000);
            out = new DataOutputStream(client.getOutputStream());
            in = new DataInputStream(client.getInputStream());

            // writeBytes sends only the low byte of each char. The request holds only ASCII tags
            // and Base64, so nothing is lost.
            out.writeBytes(request);
            // Only the first line of the reply is read. A null line from a closed connection makes
            // the contains call below throw, and the result becomes 1.
            line = in.readLine();

            // the reply, decrypted below if the server encrypted it
            message = line;
            if (line.contains("<encrypt>")) {
                // 9 is the length of "<encrypt>", so this takes the text between the tags; for
                // example "<encrypt>xyz</encrypt>" gives "xyz".
                line = line.substring(line.indexOf("<encrypt>") + 9, line.indexOf("</encrypt>"));
                iv = new byte[16];
                ivp = new IvParameterSpec(iv);
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyData, "AES"), ivp);

                byte[] decrypted = c.doFinal(Base64.decode(line, Base64.DEFAULT));
                // new String uses the platform default charset, which on Android is UTF-8.
                message = new String(decrypted);
            }

            // Success is any reply that contains the ok result tag. An id in the reply replaces
            // currentStatus.id, which gives a newly added status the id used by later setMyStatus
            // and removeMyStatus requests.
            if (message.contains("<result>ok</result>")) {
                if (message.contains("<id>"))
                    StatusManagerNew.currentStatus.id = message.substring(message.indexOf("<id>") + "<id>".length(), message.indexOf("</id>"));

                // Replaces the entry at currentStatusIndex with currentStatus and leaves the list
                // length unchanged.
                SettingsActivityNew.statusList.remove(StatusManagerNew.currentStatusIndex);
                SettingsActivityNew.statusList.add(StatusManagerNew.currentStatusIndex, StatusManagerNew.currentStatus);
            } else
                result = 1;
        } catch (UnknownHostException e) {
            result = 1;
            String err = "";

            for (int i = 0; i < e.getStackTrace().length; i++)
                err += e.getStackTrace()[i] + "\n";
        } catch (Exception e) {
            result = 1;

            String err = "";

            for (int i = 0; i < e.getStackTrace().length; i++)
                err += e.getStackTrace()[i] + "\n";
        } catch (Throwable t) {
            result = 1;
        } finally {
            // Closes socket, input and output in that order. When the socket never opened, client
            // is null and the resulting exception is swallowed here.
            try {
                client.close();
                in.close();
                out.close();
            } catch (Throwable t) {

            }
        }
        return result;
    }

    /**
     * Only shows the confirmation dialog; the delete task starts from that dialog's Yes button.
     */
    public final void requestDelete() {
        showDeleteConfirmation();
    }

    /**
     * Called while a save or delete task runs, so these buttons cannot start a second request
     * until onPostExecute enables them again.
     */
    public void disableButtons() {
        deleteButton.setEnabled(false);
        saveButton.setEnabled(false);
    }

    public void enableButtons() {
        deleteButton.setEnabled(true);
        saveButton.setEnabled(true);
    }

    /**
     * Fills the name and description fields and wires both lists. In onCreateView the TextWatchers
     * are already attached when this runs, so setting the text writes the same values back into
     * currentStatus and marks the status unsaved.
     */
    public void populateViews() {
        if (!StatusManagerNew.isNewStatus)
            ((TextView) rootView.findViewById(R.id.windowHeading)).setText(getString(R.string.status_edit_status));

        ((EditText) rootView.findViewById(R.id.statusName)).setText(StatusManagerNew.currentStatus.name);
        ((EditText) rootView.findViewById(R.id.statusDescription)).setText(StatusManagerNew.currentStatus.description);

        // currentStatus must already hold a type "0" routing, since findOrCreateRouting creates
        // only type "1".
        normalRouting = findOrCreateRouting("0");

        if (normalList instanceof DragNDropListView) {
            normalList.setDropListener(new DropListener() {
                @Override
                public void onDrop(int from, int to) {
                    // A drop onto the same row changes nothing, so the saved state is left alone.
                    if (from == to)
                        return;
                    normalList.getAdapter();

                    saveButton.setEnabled(true);

                    // Moves the step within the model list, then renumbers every step 1..n to
                    // match its position. For example, dragging the first of A,B,C to position 2
                    // removes A to give B,C and inserts it at 2 to give B,C,A, with indexes 1,2,3.
                    RoutingStep item = findOrCreateRouting("0").steps.get(from);
                    findOrCreateRouting("0").steps.remove(from);
                    findOrCreateRouting("0").steps.add(to, item);

                    for (int i = 0; i < findOrCreateRouting("0").steps.size(); i++) {
                        findOrCreateRouting("0").steps.get(i).index = "" + (i + 1);
                    }
                    // The adapter is told both that the data changed and that it is invalid, and
                    // the views are redrawn, so the rows show the new order and numbers.
                    normalAdapter.notifyDataSetChanged();
                    normalAdapter.notifyDataSetInvalidated();
                    normalList.invalidateViews();

                    StatusManagerNew.isSaved = false;
                }
            });

            normalList.setDragListener(new DragListener() {
                // Grey background for the dragged row. defaultBackgroundColor is set at drag start
                // and put back at drag end.
                int backgroundColor = Color.rgb(200, 200, 200);
                int defaultBackgroundColor;

                @Override
                public void onDrag(int x, int y, ListView listView) {
                }

                @Override
                public void onDragStart(View hiddenListCellView) {
                    // The row left in the list is hidden, together with its ImageView01 icon,
                    // while the drag runs; onDragEnd makes both visible again.
                    hiddenListCellView.setVisibility(View.INVISIBLE);
                    defaultBackgroundColor = Color.rgb(242, 242, 242);
                    hiddenListCellView.setBackgroundColor(backgroundColor);

                    ImageView iv = (ImageView) hiddenListCellView.findViewById(R.id.ImageView01);

                    if (iv != null)
                        iv.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onDragEnd(View hiddenListCellView) {
                    // Returns early when no row view is given.
                    if (hiddenListCellView == null)
                        return;
                    hiddenListCellView.setVisibility(View.VISIBLE);
                    hiddenListCellView.setBackgroundColor(defaultBackgroundColor);
                    ImageView iv = (ImageView) hiddenListCellView.findViewById(R.id.ImageView01);

                    if (iv != null)
                        iv.setVisibility(View.VISIBLE);
                }
            });
        }

        busyRouting = findOrCreateRouting("1");

        if (busyRouting == null) {
            busyRouting = new Routing();
            busyRouting.type = "1";
            busyRouting.steps = new ArrayList<RoutingStep>();
            StatusManagerNew.currentStatus.routings.add(busyRouting);
        }

        if (busyList instanceof DragNDropListView) {
            // Does the same reorder and renumbering as the normal list, but on the type "1"
            // routing. This listener has no early return when from equals to, so a drop in place
            // still marks the status unsaved.
            busyList.setDropListener(new DropListener() {
                @Override
                public void onDrop(int from, int to) {
                    busyList.getAdapter();

                    saveButton.setEnabled(true);

                    RoutingStep item = findOrCreateRouting("1").steps.get(from);
                    findOrCreateRouting("1").steps.remove(from);
                    findOrCreateRouting("1").steps.add(to, item);

                    for (int i = 0; i < findOrCreateRouting("1").steps.size(); i++) {
                        findOrCreateRouting("1").steps.get(i).index = "" + (i + 1);
                    }
                    busyAdapter.notifyDataSetChanged();
                    busyAdapter.notifyDataSetInvalidated();
                    busyList.invalidateViews();

                    StatusManagerNew.isSaved = false;
                }
            });

            busyList.setDragListener(new DragListener() {
                int backgroundColor = 0xE0103010;
                int defaultBackgroundColor;

                @Override
                public void onDrag(int x, int y, ListView listView) {
                }

                @Override
                public void onDragStart(View hiddenListCellView) {
                    hiddenListCellView.setVisibility(View.INVISIBLE);
                    defaultBackgroundColor = Color.rgb(242, 242, 242);
                    hiddenListCellView.setBackgroundColor(backgroundColor);

                    ImageView iv = (ImageView) hiddenListCellView.findViewById(R.id.ImageView01);

                    if (iv != null)
                        iv.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onDragEnd(View hiddenListCellView) {
                    hiddenListCellView.setVisibility(View.VISIBLE);
                    hiddenListCellView.setBackgroundColor(defaultBackgroundColor);
                    ImageView iv = (ImageView) hiddenListCellView.findViewById(R.id.ImageView01);

                    if (iv != null)
                        iv.setVisibility(View.VISIBLE);


                }
            });
        }

        // Both lists use this fragment as their click listener; onItemClick tells them apart by
        // view id.
        normalList.setOnItemClickListener(this);
        busyList.setOnItemClickListener(this);

        // When the normal routing has steps, the normal tab button is styled as highlighted and
        // the busy one as filled. With no normal steps the buttons keep their layout styles.
        if (normalRouting.steps.size() > 0) {
            normalRoutingButton.setBackgroundResource(R.drawable.contact_rect_back_top);
            normalRoutingButton.setTextColor(Color.rgb(0, 214, 248));

            busyRoutingButton.setBackgroundResource(R.drawable.contact_rect_back_top_filled);
            busyRoutingButton.setTextColor(Color.WHITE);
        }
        // The busy checkbox and the static flag follow whether the busy routing has steps. The
        // checkbox's change listener is attached only after this runs in onCreateView, so the flag
        // is set by hand here.
        if (busyRouting.steps.size() > 0) {
            ((CheckBox) rootView.findViewById(R.id.enablestepsListBusy)).setChecked(true);
            busyStepsChecked = true;
        } else {
            busyStepsChecked = false;
        }
    }

    /**
     * Shows message in the shared alert layout with a single OK button. The dialog is not
     * cancellable, so OK is the only way to close it. When closeFrag is true, OK also clears the
     * activity's current screen fragment and pops the back stack, which leaves this editor.
     */
    public void showMessageDialog(String message, final boolean closeFrag) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setCancelable(false);

        View v = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_layout, null);
        alertDialog.setView(v);

        alertDialog.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (closeFrag) {
                    ((RootMainActivity) getActivity()).currentScreenFragment = null;
                    getFragmentManager().popBackStack();
                }
            }
        });

        alertDialog.show();

        // The text is set after show(); the view was inflated above, so this finds the message
        // TextView inside it.
        TextView tvMessage = ((TextView) v.findViewById(R.id.tvAlertDialogMessage));
        tvMessage.setText(message);
    }

    /**
     * Works like showMessageDialog but uses the dialog's built-in message. When closeFrag is true,
     * OK switches to fragToNavigateTo with extras and the history flag, and a null target falls
     * back to popping the back stack.
     */
    public void showMessageDialogThenNavigate(String message, final boolean closeFrag,
                                              final FragmentsAvailable fragToNavigateTo,
                                              final Bundle extras, final boolean addToHistory) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (closeFrag) {
                    if (fragToNavigateTo != null) {
                        ((RootMainActivity) getActivity()).switchFragment(fragToNavigateTo, extras, addToHistory);
                    } else {
                        ((RootMainActivity) getActivity()).currentScreenFragment = null;
                        getFragmentManager().popBackStack();
                    }
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled. Yes starts DeleteStatusTask, and
     * No only dismisses the dialog.
     */
    public void showDeleteConfirmation() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setCancelable(false);

        View v = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_layout, null);
        alertDialog.setView(v);

        alertDialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks
                // instead of queueing behind them on the default serial executor.
                new DeleteStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        });

        alertDialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

        TextView tvMessage = ((TextView) v.findViewById(R.id.tvAlertDialogMessage));
        tvMessage.setText(R.string.message_delete_status);
    }

    /**
     * Starts a save whose success dialog navigates to fragToNavigateTo. addToHistory is stored in
     * navigateOnSave and later passed on as the addToHistory argument of switchFragment.
     */
    public void startSaveTask(FragmentsAvailable fragToNavigateTo, Bundle extras,
                              boolean addToHistory) {
        SaveStatusTask task = new SaveStatusTask();
        task.nextFragment = fragToNavigateTo;
        task.nextArguments = extras;
        task.navigateOnSave = addToHistory;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Rebuilds both adapters from the current routings on every resume, for example after
     * returning from StepDetailActivity, and resets the activity's confirmationShown flag.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Needs a type "0" routing. The findOrCreateRouting("1") call below creates the busy
        // routing if it is missing.
        normalRouting = findOrCreateRouting("0");
        normalAdapter = new RoutingStepAdapter(getActivity(), normalRouting.steps, "0", saveButton);
        normalList.setAdapter(normalAdapter);

        busyRouting = findOrCreateRouting("1");
        busyAdapter = new RoutingStepAdapter(getActivity(), busyRouting.steps, "1", saveButton);
        busyList.setAdapter(busyAdapter);

        ((RootMainActivity) getActivity()).confirmationShown = false;

        // A new status hides the discard button.
        if (StatusManagerNew.isNewStatus)
            discardButton.setVisibility(View.GONE);

        // Copies StatusManager.statusSaved into StatusManagerNew.isSaved and then tests it: save
        // is disabled while the status counts as saved and enabled otherwise.
        if (StatusManagerNew.isSaved = StatusManager.statusSaved)
            saveButton.setEnabled(false);
        else
            saveButton.setEnabled(true);
        try {
            normalList.setAdapter(normalAdapter);
            busyList.setAdapter(busyAdapter);
        } catch (Throwable t) {
        }

        ((RootMainActivity) getActivity()).selectSettingsTab();
    }

    /**
     * Opens StepDetailActivity for the tapped step. The routing is chosen by comparing the
     * parent's view id with each list's id, and a click from any other list returns without
     * action.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Routing r = null;
        if (busyList.getId() == parent.getId()) {
            r = findOrCreateRouting("1");
        } else if (normalList.getId() == parent.getId()) {
            r = findOrCreateRouting("0");
        }
        if (r == null)
            return;

        // StatusManager.stepList is pointed at the routing's own step list and the tapped step
        // becomes selectedStep; currentStep is a new RoutingStep built from it.
        StepsActivity.selectedStep = (StatusManager.stepList = r.steps).get(position);
        StepsActivity.currentStep = new RoutingStep(StepsActivity.selectedStep);
        // Copies the new-status flag into StatusManager.
        StatusManager.isNewStatus = StatusManagerNew.isNewStatus;

        Intent intent = new Intent(getActivity(), StepDetailActivity.class);
        startActivity(intent);

    }

    /**
     * Background save. onPreExecute disables the buttons, doInBackground runs sendSaveRequest with
     * the profile's credentials and host, and onPostExecute maps resultCode to a dialog. If the
     * fragment is detached, resultCode stays 0, but onPostExecute returns before showing anything.
     */
    public class SaveStatusTask extends AsyncTask<Void, Void, Void> {
        public int resultCode;
        public FragmentsAvailable nextFragment;
        public Bundle nextArguments;
        public boolean navigateOnSave;

        @Override
        public void onPreExecute() {
            disableButtons();
        }

        @Override
        public Void doInBackground(Void... params) {
            if (getActivity() == null)
                return null;

            // The profile values are read with the activity as context, here on the worker thread.
            resultCode = sendSaveRequest(Profile.getUsername(getActivity()), Profile.getPassword(getActivity()), Profile.getHost(getActivity()));

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            enableButtons();

            if (getActivity() == null) {
                return;
            }

            // Code 0 means the status is now saved and no longer new, so later saves send
            // setMyStatus with the id.
            if (resultCode == 0) {
                try {
                    StatusManagerNew.isSaved = true;
                    StatusManagerNew.isNewStatus = false;
                    ((RootMainActivity) getActivity()).fragmentDiscarded = true;
                    ((RootMainActivity) getActivity()).confirmationShown = true;
                    // Inserts currentStatus at its index and removes the entry pushed to index+1,
                    // which replaces it again. sendSaveRequest already did the same swap, so that
                    // slot holds the same status object either way.
                    SettingsActivityNew.statusList.add(StatusManagerNew.currentStatusIndex, StatusManagerNew.currentStatus);
                    SettingsActivityNew.statusList.remove(StatusManagerNew.currentStatusIndex + 1);

                    // If the busy routing was disabled or empty, the save removed it from routings
                    // before sending. This adds an empty type "1" routing back so the busy list
                    // and later lookups have one. Failures here are swallowed and the success
                    // dialog still shows.
                    if (StatusManagerNew.currentStatus.routings.size() < 2) {
                        Routing r = new Routing();
                        r.type = "1";
                        r.steps = new ArrayList<RoutingStep>();
                        StatusManagerNew.currentStatus.routings.add(r);
                    }

                } catch (Throwable t) {
                }
                // With no target fragment, the success dialog just closes the editor; with one, it
                // navigates there.
                if (nextFragment == null)
                    showMessageDialog(getString(R.string.message_add_status_success), true);
                else
                    showMessageDialogThenNavigate(getString(R.string.message_add_status_success),
                            true, nextFragment, nextArguments, navigateOnSave);
            } else if (resultCode == 1)
                showMessageDialog(getString(R.string.message_add_status_not_success), false);
            else if (resultCode == 2)
                showMessageDialog(getString(R.string.message_enter_valid_name), false);
            else if (resultCode == 3)
                showMessageDialog(getString(R.string.message_no_normal_routing_step), false);
        }
    }

    /**
     * Background delete with the same flow as the save task: 0 is success, 2 means the reply
     * contained the status-in-use message, and 1 is any other failure.
     */
    public class DeleteStatusTask extends AsyncTask<Void, Void, Void> {
        public int resultCode;

        @Override
        public void onPreExecute() {
            disableButtons();
        }

        @Override
        public Void doInBackground(Void... params) {
            if (getActivity() == null) {
                return null;
            }

            resultCode = sendDeleteRequest();

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            enableButtons();
            if (getActivity() == null) {
                return;
            }

            // On success the status is marked saved and not new, the dialog closes the editor on
            // OK, and the first list entry whose id matches, ignoring case, is removed.
            if (resultCode == 0) {
                StatusManagerNew.isNewStatus = false;
                StatusManagerNew.isSaved = true;
                ((RootMainActivity) getActivity()).fragmentDiscarded = true;
                ((RootMainActivity) getActivity()).confirmationShown = true;
                showMessageDialog(getString(R.string.message_delete_status_success), true);
                for (int i = 0; i < SettingsActivityNew.statusList.size(); i++)
                    if (SettingsActivityNew.statusList.get(i).id.equalsIgnoreCase(StatusManagerNew.currentStatus.id)) {
                        SettingsActivityNew.statusList.remove(i);
                        return;
                    }
            } else if (resultCode == 2)
                showMessageDialog(getString(R.string.status_currently_in_use), false);
            else if (resultCode == 1)
                showMessageDialog(getString(R.string.message_delete_status_not_success), false);
            else if (resultCode == 2)
                showMessageDialog(getString(R.string.message_cannot_delete_status), false);
        }
    }

    /**
     * Sends removeMyStatus for currentStatus and returns 0 on success, 2 when the reply contains
     * the in-use message and 1 otherwise. A new status returns 0 at once without contacting the
     * server. Unlike the save, both the name and the id are encrypted with encryptString.
     */
    public int sendDeleteRequest() {
        int result = 0;

        if (StatusManagerNew.isNewStatus)
            return 0;

        Socket client = null;
        DataOutputStream out = null;
        DataInputStream in = null;

        try {

            String message = "<request>" +
                    "<auth>" +
                    "<user>" + Profile.getUsername(getActivity()) + "</user>" +
                    "<password>" + Profile.getPassword(getActivity()) + "</password>" +
                    "</auth>" +
                    "<action>" +
                    "<name>removeMyStatus</name>" +
                    "<data>" +
                    "<myStatus>" +
                    "<name>" + AbstractLoginFragment.encryptString(StatusManagerNew.currentStatus.name) + "</name>" +
                    "<id>" + AbstractLoginFragment.encryptString(StatusManagerNew.currentStatus.id) + "</id>" +
                    "</myStatus>" +
                    "</data>" +
                    "</action>" +
                    "</request>";

            // Uses the same key derivation, cipher and IV construction as sendSaveRequest, so both
            // requests are encrypted the same way.
            byte[] raw = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
            byte[] keyData = new byte[16];
            System.arraycopy(raw, 0, keyData, 0, Math.min(raw.length, keyData.length));
            byte[] rawMessage = message.getBytes("UTF-8");

            SecretKeySpec key = new SecretKeySpec(keyData, "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] iv = new byte[16];
            IvParameterSpec ivp = new IvParameterSpec(iv);
            c.init(Cipher.ENCRYPT_MODE, key, ivp);
            byte[] encrypted = c.doFinal(rawMessage);

            String request = "<request><encrypt>" + Base64.encodeToString(encrypted, Base64.NO_WRAP) + "</encrypt></request>";

            String ip = Profile.getHost(getActivity());

            // The host comes from the profile here instead of from a parameter.
            client = new Socket(ip.trim(), Integer.parseInt("13134"));
            client.setSoTimeout(15000);
            out = new DataOutputStream(client.getOutputStream());
            in = new DataInputStream(client.getInputStream());

            out.writeBytes(request);
            String line = in.readLine();

            // the reply, decrypted below if the server encrypted it
            message = line;
            if (line.contains("<encrypt>")) {
                line = line.substring(line.indexOf("<encrypt>") + 9, line.indexOf("</encrypt>"));
                iv = new byte[16];
                ivp = new IvParameterSpec(iv);
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyData, "AES"), ivp);

                byte[] decrypted = c.doFinal(Base64.decode(line, Base64.DEFAULT));
                message = new String(decrypted);
            }

            // Drops the first 21 characters of the reply before the checks below. A reply shorter
            // than that throws and is reported as 1.
            line = message.substring(21);

            if (line.contains("<result>ok</result>"))
                result = 0;
            else if (line.contains("The current using status is not allowed to remove"))
                result = 2;
            else
                result = 1;

            // Closed here on success and again in finally; closing a socket or stream that is
            // already closed has no further effect.
            client.close();
            in.close();
            out.close();

        } catch (UnknownHostException e) {
            result = 1;

            String err = "";

            for (int i = 0; i < e.getStackTrace().length; i++)
                err += e.getStackTrace()[i] + "\n";
        } catch (Exception e) {
            result = 1;
            String err = "";

            for (int i = 0; i < e.getStackTrace().length; i++)
                err += e.getStackTrace()[i] + "\n";
        } finally {
            try {
                client.close();
                in.close();
                out.close();
            } catch (Throwable t) {
            }
        }
        return result;
    }

    /**
     * Inflates the layout, looks up the views and attaches the listeners before populateViews
     * fills them, then restores isSaved, because populating the text fields fired the
     * TextWatchers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.activity_status_editor_new, container, false);
        ((RootMainActivity) getActivity()).confirmationShown = true;
        previousSavedState = StatusManagerNew.isSaved;

        busyList = (DragNDropListView) rootView.findViewById(R.id.stepsListBusy);
        normalList = (DragNDropListView) rootView.findViewById(R.id.stepsListNormal);
        busyRoutingButton = (Button) rootView.findViewById(R.id.busyRouting);
        normalRoutingButton = (Button) rootView.findViewById(R.id.normalRouting);
        addStepButton = (TextView) rootView.findViewById(R.id.addNewStep);
        deleteButton = (TextView) rootView.findViewById(R.id.delStatusButton);
        saveButton = (TextView) rootView.findViewById(R.id.saveStatusButton);

        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    StatusEditorNew.handleDeleteClick(StatusEditorNew.this);
                }
            });
        }

        ((EditText) rootView.findViewById(R.id.statusName)).addTextChangedListener(new TextWatcher() {
            // Each change writes the full text into currentStatus.name, marks the status unsaved
            // and enables save; sendSaveRequest reads the name from there.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                StatusManagerNew.isSaved = false;
                StatusManagerNew.currentStatus.name = s.toString();
                saveButton.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((EditText) rootView.findViewById(R.id.statusDescription)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                StatusManagerNew.isSaved = false;
                StatusManagerNew.currentStatus.description = s.toString();
                saveButton.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Adds a new step to the routing whose list is visible and opens StepDetailActivity on it.
        // If both lists were visible the normal routing would win, because its check runs second.
        if (addStepButton != null) {
            addStepButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    StepsActivity.addingStep = true;
                    // the new step goes to the routing of the visible list
                    if (busyList.getVisibility() == View.VISIBLE)
                    {
                        normalRouting = StatusEditorNew.findOrCreateRouting("1");
                    }
                    if (normalList.getVisibility() == View.VISIBLE)
                    {
                        normalRouting = StatusEditorNew.findOrCreateRouting("0");
                    }

                    // The new index is one past the largest numeric index; for example, indexes
                    // "1","3","2" give max 3 and a new step "4". An empty list throws on get(0)
                    // and leaves max at 0, so the first step gets "1". A non-numeric index stops
                    // the scan with the largest value seen so far.
                    int max = 0;

                    try {
                        if (normalRouting.steps != null) {
                            max = Integer.parseInt(normalRouting.steps.get(0).index);
                            try {
                                for (int i = 0; i < normalRouting.steps.size(); i++) {
                                    if (Integer.parseInt(normalRouting.steps.get(i).index) > max) {
                                        max = Integer.parseInt(normalRouting.steps.get(i).index);
                                    }
                                }
                            } catch (Throwable t) {

                            }
                        }
                    } catch (Throwable t) {
                    }
                    max++;
                    normalRouting.steps.add(new RoutingStep());
                    normalRouting.steps.get(normalRouting.steps.size() - 1).index = "" + max;
                    // StatusManager.stepList points at the routing's list and
                    // StepsActivity.currentStep at the new last step; addingStep is set to true
                    // both before and after.
                    StatusManager.stepList = normalRouting.steps;
                    StepsActivity.currentStep = StatusManager.stepList.get(StatusManager.stepList.size() - 1);
                    StepsActivity.addingStep = true;
                    Intent intent = new Intent(getActivity(), StepDetailActivity.class);
                    getActivity().startActivity(intent);
                }
            });
        }

        if (StatusManagerNew.currentStatus != null) {
            statusName = StatusManagerNew.currentStatus.name;
            statusDescription = StatusManagerNew.currentStatus.description;
        } else {
            statusName = "";
            statusDescription = "";
        }

        populateViews();

        // Switches to the busy tab: hides the normal list, shows the busy list and its checkbox
        // row, and allows adding steps only while the checkbox is checked.
        if (busyRoutingButton != null) {
            busyRoutingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    normalList.setVisibility(View.GONE);
                    busyList.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.enablestepsListBusyLayout).setVisibility(View.VISIBLE);
                    if (((CheckBox) rootView.findViewById(R.id.enablestepsListBusy)).isChecked())
                        addStepButton.setEnabled(true);
                    else
                        addStepButton.setEnabled(false);

                    busyRoutingButton.setBackgroundResource(R.drawable.contact_rect_back_top);
                    busyRoutingButton.setTextColor(Color.rgb(0, 214, 248));

                    normalRoutingButton.setBackgroundResource(R.drawable.contact_rect_back_top_filled);
                    normalRoutingButton.setTextColor(Color.WHITE);
                }
            });
        }
        ((CheckBox) rootView.findViewById(R.id.enablestepsListBusy)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates the static flag that sendSaveRequest reads and shows or hides the busy
                // list; a toggle counts as an unsaved edit.
                busyStepsChecked = isChecked;
                if (isChecked) {
                    addStepButton.setEnabled(true);
                    busyList.setVisibility(View.VISIBLE);
                } else {
                    addStepButton.setEnabled(false);
                    busyList.setVisibility(View.GONE);
                }
                StatusManagerNew.isSaved = false;
                saveButton.setEnabled(true);

            }
        });

        if (normalRoutingButton != null) {
            normalRoutingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    normalList.setVisibility(View.VISIBLE);
                    busyList.setVisibility(View.GONE);
                    // The normal tab hides the checkbox row and always allows adding steps.
                    rootView.findViewById(R.id.enablestepsListBusyLayout).setVisibility(View.GONE);
                    normalRoutingButton.setBackgroundResource(R.drawable.contact_rect_back_top);
                    normalRoutingButton.setTextColor(Color.rgb(0, 214, 248));
                    addStepButton.setEnabled(true);

                    busyRoutingButton.setBackgroundResource(R.drawable.contact_rect_back_top_filled);
                    busyRoutingButton.setTextColor(Color.WHITE);
                }
            });
        }

        // Discard only clears the activity's current fragment and pops back; edits already written
        // into currentStatus are not reverted here.
        discardButton = ((TextView) rootView.findViewById(R.id.discardChanges));

        if (discardButton != null) {
            discardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((RootMainActivity) getActivity()).currentScreenFragment = null;
                    getFragmentManager().popBackStack();
                }
            });
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves with no navigation target, so on success the plain message dialog closes
                // the editor.
                new SaveStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        });

        // An existing status opens with save disabled, even though filling the fields enabled it;
        // a new status keeps save enabled.
        if (!StatusManagerNew.isNewStatus)
            saveButton.setEnabled(false);

        StatusManagerNew.isSaved = previousSavedState;

        return rootView;
    }

    /**
     * Leaving the editor marks both saved flags true, whether or not the changes were sent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        StatusManagerNew.isSaved = true;
        StatusManager.statusSaved = true;
    }

}
