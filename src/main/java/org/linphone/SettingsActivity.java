/*
 * Shows the user's statuses and lets them pick, view or create one. On resume, a background task
 * sends an AES-encrypted XML request over a TCP socket and parses the reply into the shared static
 * status list. That list is then bound to an adapter whose rows show an active or inactive icon.
 * Tapping an inactive row activates it through StepsActivity in the background, and a long press
 * opens its steps or offers to activate or delete it. Selections reach other screens through
 * static fields of StatusManager, which are set before each fragment switch.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welsanor.frsiplibrary.profile.Profile;

import welsanor.com.root.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;
import unnamed.Logger2;
import unnamed.RoutingStep;
import unnamed.Status;

public class SettingsActivity extends Fragment implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared with the dialog listeners and replaced on each fetch; the adapter is bound to
     * whichever list instance exists when showStatuses runs.
     */
    public static ArrayList<Status> statuses = new ArrayList<Status>();
    public Button statusManagerButton;
    public View rootView;
    public TextView statusText;
    public TextView tipText;
    public ListView statusList;
    public Typeface typeface;
    public Button addStatusButton;
    /**
     * Name of the active status. It is set from the fetched list, from a successful activation, or
     * to the offline text, and cleared when the view is destroyed.
     */
    public static String currentStatus = new String("");
    /**
     * Version text from the last ok reply; reset to "1" whenever the view is built.
     */
    public static String serverVersion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Any exception or error while building is logged, and rootView is returned as far as it
        // got.
        try {
            super.onCreate(savedInstanceState);

            rootView = inflater.inflate(R.layout.activity_settings,
                    container, false);
            serverVersion = "1";

            statusManagerButton = (Button) rootView.findViewById(R.id.statusManagerButton);
            statusManagerButton.setOnClickListener(this);
            statusText = (TextView) rootView.findViewById(R.id.settingsStatusText);
            statusText.setTypeface(typeface);
            statusList = (ListView) rootView.findViewById(R.id.frSIPStatusList);
            addStatusButton = (Button) rootView.findViewById(R.id.statusAddButton);
            tipText = (TextView) rootView.findViewById(R.id.myStatusTextTip);

            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");
            tipText.setTypeface(tf);

            //add status feature
            statusManagerButton.setTypeface(tf);
            addStatusButton.setTypeface(tf);
            addStatusButton.setOnClickListener(new AddStatusClickListener(this));

            ((TextView) rootView.findViewById(R.id.statusHeader)).setTypeface(tf);


            statusText.setTypeface(tf);
            // Until a fetch finishes, the heading shows only the bold user name.
            statusText.setText(Html.fromHtml("<b>" + Profile.getUsername(getActivity()) + "</b>"));

            // The status name and image views exist only in some layouts, so each is looked up and
            // skipped when absent.
            if (rootView.findViewById(R.id.settingsStatusNameText) != null) {
                ((TextView) rootView.findViewById(R.id.settingsStatusNameText)).setTypeface(tf);
                ((TextView) rootView.findViewById(R.id.settingsStatusNameText)).setText(Html.fromHtml("<font><big><big><big>" + currentStatus + "</big></big></big></font>"));

                if (rootView.findViewById(R.id.settingsStatusImage) != null) {

                    ((ImageView) rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.eacijaaj);

                    // Tests run in order on the lowercased name and match substrings. The specific
                    // "available: forward" and "available: follow-me" come before plain
                    // "available". For example, "Busy - meeting" gets the busy icon, while a name
                    // matching none keeps the default image set just above.
                    if (currentStatus.toLowerCase().contains("offline")) {
                        ((ImageView) rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.offline);
                    } else if (currentStatus.toLowerCase().contains("do not disturb")) {
                        ((ImageView) rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.do_not_disturb);
                    } else if (currentStatus.toLowerCase().contains("busy")) {
                        ((ImageView) rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.busy);
                    } else if (currentStatus.toLowerCase().contains("away")) {
                        ((ImageView) rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.away);
                    } else if (currentStatus.toLowerCase().contains("available: forward")) {
                        ((ImageView) rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.forward);
                    } else if (currentStatus.toLowerCase().contains("available: follow-me")) {
                        ((ImageView) rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.follow_me);
                    } else if (currentStatus.toLowerCase().contains("available")) {
                        ((ImageView) rootView.findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.available);
                    }
                }
            }
        } catch (Exception e) {
            Logger2.log("Building settings view failed: " + e);
        } catch (Error e) {
            Logger2.log("Building settings view failed: " + e);
        }

        return rootView;
    }

    /**
     * Contacts the server, then parses the returned statuses into the status list, decrypting if necessary
     **/
    public static void fetchStatuses(Context context) {
        // Only a non-null list is replaced, and the same new list object is also handed to
        // SettingsActivityNew.statusList.
        if (statuses != null) {
            statuses = new ArrayList<Status>();
            SettingsActivityNew.statusList = statuses;
        }
        Socket s = null;
        DataOutputStream dOut = null;
        DataInputStream dIn = null;
        try {
            String inputString = new String("");
            //generate the xml message
            inputString += "<?xml version=\"1.0\"?>";
            // The request carries the stored profile user name and password inside the XML, which
            // is then encrypted whole.
            inputString += ("<request><auth><user>" + Profile.getUsername(context) + "</user><password>" + Profile.getPassword(context) + "</password></auth>");
            inputString += "<action><name>getMyStatus</name></action></request>";
            // the reply, decrypted below if the server encrypted it
            String fullMessage = inputString;

            //Encrypt the xml
            //Need to put into array of 16 cells
            byte key[] = new byte[16];
            byte passbytes2[] = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");

            // Builds a 16-byte AES key from the string's UTF-8 bytes: longer input is cut at 16
            // bytes, shorter input leaves the rest as zero bytes.
            System.arraycopy(passbytes2, 0, key, 0, Math.min(passbytes2.length, 16));
            byte clear[] = inputString.getBytes("UTF-8");

            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16]; // create an iv filled with zeros
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // Base64 without line wrapping keeps the whole encrypted request on one line.
            inputString = Base64.encodeToString(cipher.doFinal(clear), Base64.NO_WRAP);

            //send string and wait for reply
            String host = Profile.getHost(context);
            int port = Integer.parseInt("13134");

            // prepare encrypted message to send out
            inputString = "<request><encrypt>" + inputString + "</encrypt></request>";

            s = new Socket();
            s.connect(new InetSocketAddress(host.trim(), port), 15000); //timeout of 15sec
            // Each read also times out after 15 seconds; the exception ends the fetch with the
            // list still empty.
            s.setSoTimeout(15000);

            dOut = new DataOutputStream(s.getOutputStream());
            dIn = new DataInputStream(s.getInputStream());

            // writeBytes sends the low byte of each char, which fits the ASCII tags and Base64
            // text.
            dOut.writeBytes(inputString);

            // get response
            String response = dIn.readLine().substring(10);
            // The first 10 and last 11 characters of the line are dropped before the payload is
            // examined.
            response = response.substring(0, response.length() - 11);
            fullMessage = response;

            // An encrypted payload loses its 9-character "<encrypt>" and 10-character "</encrypt>"
            // tags, and the Base64 inside is decrypted.
            if (response.contains("<encrypt>")) {
                response = response.substring(9);
                response = response.substring(0, response.length() - 10);

                iv = new byte[16]; // create an iv filled with zeros
                secretKey = new SecretKeySpec(key, "AES");
                // The same cipher object is reused in decrypt mode, with the same key and a zero
                // IV.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

                byte clear2[] = Base64.decode(response, Base64.DEFAULT);
                // The String constructor without a charset uses the platform default, which is
                // UTF-8 on Android.
                fullMessage = new String(cipher.doFinal(clear2));
                Logger2.log("Full message:  " + fullMessage);
            }

            // Statuses are parsed only from a reply holding an ok result; otherwise the list stays
            // empty.
            if (fullMessage.contains("<result>ok</result>")) {

                if (fullMessage.contains("<server_version>")) {
                    // Adding 16 skips the 16-character "<server_version>" tag.
                    serverVersion = fullMessage.substring(fullMessage.indexOf("<server_version>") + 16, fullMessage.indexOf("</server_version>"));
                }

                if (serverVersion.charAt(0) == '1') {
                }

                //PARSE MESSAGES
                //myStatus
                Status currentStatus = null;

                // Each pass cuts out one myStatus block and reads its fields. It then drops the
                // reply text up to that block's end, so the next pass finds the next block.
                while (fullMessage.contains("<myStatus>")) {

                    currentStatus = new Status();
                    int start = fullMessage.indexOf("<myStatus>");
                    // end points just past the 11-character closing tag; with no closing tag it
                    // becomes 10.
                    int end = fullMessage.indexOf("</myStatus>") + 11;

                    if (start == -1) {
                        break;
                    }
                    String message = fullMessage.substring(start, end);

                    // A block shorter than 20 characters ends the whole loop, so no later status
                    // is read.
                    if (message.length() < 20) {
                        break;
                    }

                    // Fields are read in the order name, active, removable, viewable, editable.
                    // Text up to each closing tag is dropped, so the reply must list them in this
                    // order; a field placed earlier than one already read is not found. A missing
                    // field keeps the Status default.
                    if (message.contains("<name>")) {
                        currentStatus.name = message.substring(message.indexOf("<name>") + "<name>".length(), message.indexOf("</name>"));
                        message = message.substring(message.indexOf("</name>") + 7);
                    }
                    if (message.contains("<active>")) {
                        currentStatus.active = message.substring(message.indexOf("<active>") + "<active>".length(), message.indexOf("</active>"));
                        message = message.substring(message.indexOf("</active>") + "</active>".length());
                    }
                    if (message.contains("<removable>")) {
                        currentStatus.removable = message.substring(message.indexOf("<removable>") + "<removable>".length(), message.indexOf("</removable>"));
                        message = message.substring(message.indexOf("</removable>") + "</removable>".length());
                    }
                    if (message.contains("<viewable>")) {
                        currentStatus.viewable = message.substring(message.indexOf("<viewable>") + "<viewable>".length(), message.indexOf("</viewable>"));
                        message = message.substring(message.indexOf("</viewable>") + "</viewable>".length());
                    }
                    if (message.contains("<editable>")) {
                        currentStatus.editable = message.substring(message.indexOf("<editable>") + "<editable>".length(), message.indexOf("</editable>"));
                        message = message.substring(message.indexOf("</editable>") + "</editable>".length());
                    }

                    //parse routingSteps
                    while (message.contains("<step>")) {
                        start = message.indexOf("<step>");
                        end = message.indexOf("</step>") + 7;
                        String step = message.substring(start, end);

                        RoutingStep routingStep = new RoutingStep();
                        if (step.contains("<index>")) {
                            // Adding 7 and 8 skips the 7-character "<index>" and the 8-character
                            // "</index>".
                            routingStep.index = step.substring(step.indexOf("<index>") + 7, step.indexOf("</index>"));
                            step = step.substring(step.indexOf("</index>") + 8);
                        }

                        //MAIN ROUTING
                        if (step.contains("<ringTime>")) {
                            routingStep.dial.ringTime = step.substring(step.indexOf("<ringTime>") + 10, step.indexOf("</ringTime>"));
                            step = step.substring(step.indexOf("</ringTime>"));
                        }
                        if (step.contains("<callScreening>")) {
                            routingStep.dial.callScreening = step.substring(step.indexOf("<callScreening>") + 15, step.indexOf("</callScreening>"));
                            step = step.substring(step.indexOf("</callScreening>") + "</callScreening>".length());
                        }
                        if (step.contains("<deskAndSoft>")) {
                            routingStep.dial.deskAndSoft = step.substring(step.indexOf("<deskAndSoft>") + 13, step.indexOf("</deskAndSoft>"));
                            step = step.substring(step.indexOf("</deskAndSoft>") + "</deskAndSoft>".length());
                        }
                        if (step.contains("<mobile>")) {
                            routingStep.dial.mobile = step.substring(step.indexOf("<mobile>") + 8, step.indexOf("</mobile>"));
                            step = step.substring(step.indexOf("</mobile>") + "</mobile>".length());
                        }
                        // Every otherNum is appended in order, so two entries give a two-item
                        // otherNumbers list.
                        while (step.contains("<otherNum>")) {
                            String otherNum = new String(step.substring(step.indexOf("<otherNum>") + 10, step.indexOf("</otherNum>")));
                            routingStep.dial.otherNumbers.add(otherNum);
                            step = step.substring(step.indexOf("</otherNum>") + "</otherNum>".length());
                        }
                        currentStatus.steps.add(routingStep);

                        // A greeting turns voicemail on with that greeting; a step without one
                        // gets enabled "no".
                        if (step.contains("<greeting>")) {
                            routingStep.voicemail.greeting = step.substring(step.indexOf("<greeting>") + 10, step.indexOf("</greeting>"));
                            routingStep.voicemail.enabled = "yes";
                            step = step.substring(step.indexOf("</greeting>") + "</greeting>".length());
                        } else {
                            routingStep.voicemail.enabled = "no";
                        }

                        // Drops the parsed step so the loop moves on to the next step.
                        message = message.substring(message.indexOf("</step>") + 7);
                    }

                    fullMessage = fullMessage.substring(fullMessage.indexOf("</myStatus>") + 11);
                    // A status joins the list only after all its steps are parsed.
                    statuses.add(currentStatus);
                }
            }
        } catch (NullPointerException e) {
            // Any failure is logged and ends the fetch, keeping the statuses added so far.
            Logger2.log("Fetching statuses failed: " + e);
        } catch (IndexOutOfBoundsException e) {
            Logger2.log("Fetching statuses failed: " + e);
        } catch (Exception e) {
            Logger2.log("Fetching statuses failed: " + e);
            StackTraceElement[] trace = e.getStackTrace();
            for (int i = 0; i < trace.length; i++) {
                trace[i].toString();
            }
        } finally {
            // Closing is best effort: a close on a stream or socket that was never created throws,
            // and that is ignored.
            try {
                s.close();
                dIn.close();
                dOut.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Activates the selected status on the server and marks it in the list
     */
    public class ActivateStatusTask extends AsyncTask<Void, Void, Void> {
        /**
         * The row that was tapped or long-pressed; its icon is switched to active on success.
         */
        View itemView;
        /**
         * Result of useStatus: 0 is shown as success and any other value as failure.
         */
        int resultCode = 0;

        public ActivateStatusTask(View itemView) {
            this.itemView = itemView;
        }

        @Override
        public Void doInBackground(Void... params) {
            // When the fragment has lost its activity, nothing is sent.
            if (getActivity() == null) {
                return null;
            }

            resultCode = StepsActivity.useStatus(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void feedback) {

            if (getActivity() == null) {
                return;
            }

            if (resultCode == 0) {
                // On success, the name the click handlers stored in StatusManager becomes the
                // current status, and the heading is refreshed.
                currentStatus = StatusManager.statusName;
                updateStatusText();

                String msg = getString(R.string.message_status_activated_successfully);
                showMessage(msg);

                StatusManager.currentStatus.active = "yes";

                // getChildAt returns null past the rows on screen, hence the null checks. Only
                // visible icons are reset before the chosen row is marked.
                for (int i = 0; i < statusList.getCount(); i++) {
                    if ((LinearLayout) statusList.getChildAt(i) != null) {
                        if ((ImageView) ((LinearLayout) statusList.getChildAt(i)).getChildAt(0) != null) {
                            ((ImageView) ((LinearLayout) statusList.getChildAt(i)).getChildAt(0)).setBackgroundResource(R.drawable.isnotactivate);
                        }
                    }
                }
                ((ImageView) ((LinearLayout) itemView).getChildAt(0)).setBackgroundResource(R.drawable.isactivate);
                statusList.invalidate();
            } else {
                String msg = getString(R.string.message_status_activation_unsuccessful);
                showMessage(msg);
            }
        }
    }

    /**
     * Fetches the statuses in the background and shows them
     */
    public class FetchStatusTask extends AsyncTask<Void, Void, Void> {

        public FetchStatusTask() {

        }

        @Override
        public Void doInBackground(Void... params) {
            if (getActivity() == null) {
                return null;
            }
            // The network work runs here, off the main thread; views are touched only in
            // onPostExecute.
            fetchStatuses(getActivity());
            return null;
        }

        @Override
        public void onPostExecute(Void feedback) {
            // Skips showing the list if the fragment lost its activity during the fetch.
            if (getActivity() == null) {
                return;
            }
            showStatuses();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Clears any selection left from an earlier visit before the list is refetched.
            StatusManager.currentStatus = null;
            // The thread pool executor lets this run alongside other AsyncTasks rather than queue
            // behind them.
            new FetchStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

            // The status manager button is disabled only while the shown name equals "offline"
            // ignoring case; layouts without that view keep it enabled.
            if (rootView.findViewById(R.id.settingsStatusNameText) != null) {
                if (((TextView) rootView.findViewById(R.id.settingsStatusNameText)).getText().toString().equalsIgnoreCase("offline")) {
                    if (statusManagerButton != null) {
                        statusManagerButton.setEnabled(false);
                    }
                } else {
                    if (statusManagerButton != null) {
                        statusManagerButton.setEnabled(true);
                    }
                }
            } else if (statusManagerButton != null) {
                statusManagerButton.setEnabled(true);
            }

        } catch (Exception e) {
            // Failures are logged with the full stack trace, and the settings tab is then not
            // selected.
            String errorString = "";

            for (int i = 0; i < e.getStackTrace().length; i++) {
                errorString += e.getStackTrace()[i].toString();
            }
            Logger2.log("Resuming settings failed: " + e + " " + errorString);
            return;
        } catch (Error e) {
            Logger2.log("Resuming settings failed: " + e);
            return;
        }
        ((RootMainActivity) getActivity()).selectSettingsTab();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the name makes updateStatusText leave the heading alone until a new name is
        // set.
        statusText = null;
        currentStatus = "";
    }

    /**
     * Apply the correct typeface to all the elements
     *
     * @param layout A ViewGroup representing the activity layout to change
     */
    public void applyTypeface(ViewGroup layout) {
        /*Set the app's font*/

        for (int i = 0; i < layout.getChildCount(); i++) {
            // Recurses into nested groups, so every TextView at any depth gets the typeface field,
            // which getView sets to Arial before calling this.
            if (layout.getChildAt(i) instanceof TextView) {
                ((TextView) layout.getChildAt(i)).setTypeface(typeface);
            }
            if (layout.getChildAt(i) instanceof ViewGroup) {
                applyTypeface((ViewGroup) layout.getChildAt(i));
            }
        }
    }

    /**
     * Show list of statuses
     */
    public void showStatuses() {
        // A null or empty list is treated as a failed fetch. An error dialog is shown, the status
        // image turns offline, and the tip and list are hidden.
        if (statuses == null || statuses.size() < 1) {
            AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.message_retrieving_status_failed));
            builder.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            // Looked up through the activity, since this layout may not contain the image.
            if (getActivity().findViewById(R.id.settingsStatusImage) != null) {
                ((ImageView) getActivity().findViewById(R.id.settingsStatusImage)).setImageResource(R.drawable.offline);
            }
            if (tipText != null) {
                tipText.setVisibility(View.GONE);
            }
            if (statusList != null) {
                statusList.setVisibility(View.GONE);
            }
        } else {
            tipText.setVisibility(View.VISIBLE);
            statusList.setVisibility(View.VISIBLE);

            // A new adapter binds the list as it is now, and this fragment handles both taps and
            // long presses on it.
            StatusAdapter orderedListArray = new StatusAdapter(getActivity(), R.layout.statuslistitem, android.R.id.text1, statuses);
            statusList.setAdapter(orderedListArray);
            statusList.setOnItemClickListener(this);
            statusList.setOnItemLongClickListener(this);
        }
        // Starts from the offline text and takes the first status whose flag is exactly "yes". For
        // example, Away(no) then Busy(yes) gives "Busy".
        currentStatus = getString(R.string.offline);
        for (int i = 0; statuses != null && i < statuses.size(); i++) {
            if (statuses.get(i).active.equals("yes")) {
                currentStatus = statuses.get(i).name;
                break;
            }
        }

        // The heading joins two format strings rendered as HTML, one filled with the user name and
        // one with the status name.
        if (statusText != null) {
            statusText.setText(
                    Html.fromHtml(
                            String.format(getString(R.string.current_status_explain_type2_1), Profile.getUsername(getActivity()))
                                    + String.format(getString(R.string.current_status_explain_type2_2), currentStatus)
                    )
            );
        }
    }

    /**
     * An ArrayAdapter extension to display custom list items and individual item styling
     */
    public class StatusAdapter extends ArrayAdapter<Status> {

        // lets the item click listener reach this fragment
        public final SettingsActivity settingsActivity = SettingsActivity.this;

        public StatusAdapter(Context context, int resource, int textViewResourceId, List<Status> listItems) {
            super(context, resource, textViewResourceId, listItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the current item from ListItems
            View view = convertView;
            // A recycled row is reused as is; only a null one is inflated.
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.statuslistitem, null);
            }
            Status listItem = getItem(position);
            if (listItem != null) {

                // Get the title view
                TextView listItemText = (TextView) view.findViewById(R.id.statusName);
                ImageView listItemCall = (ImageView) view.findViewById(R.id.statusIcon);

                if (listItemText != null) {
                    // Sets the fragment's typeface field, which applyTypeface reads below.
                    typeface = Typeface.createFromAsset(getActivity().getAssets(), "arial.ttf");
                    listItemText.setTypeface(typeface);
                    // Stores the HTML-decoded text of the item's toString as its name, so "&amp;"
                    // becomes "&".
                    listItem.name = Html.fromHtml(listItem.toString()).toString();
                    listItemText.setText(listItem.toString());

                    listItemText.setSelected(true);

                    // The icon follows the item's active flag, compared ignoring case.
                    if (listItem.active.equalsIgnoreCase("yes")) {
                        listItemCall.setBackgroundResource(R.drawable.isactivate);
                    } else {
                        listItemCall.setBackgroundResource(R.drawable.isnotactivate);
                    }
                }

                Button optionsButton = (Button) view.findViewById(R.id.statusDetailButton);
                if (optionsButton != null) {
                    // A new listener is made on each bind and tied to this row's current item, so
                    // recycled rows act on the right status.
                    optionsButton.setOnClickListener(new StatusItemClickListener(this, listItem));
                }

                /*Set the app's font*/
                listItemText.setTypeface(typeface);
            }
            ((LinearLayout) view).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            if (view instanceof ViewGroup) {
                applyTypeface((ViewGroup) view);
            }
            return view;
        }

    }

    @Override
    public void onClick(View v) {
        // Ignores the status manager button while the shown status is offline.
        if (rootView.findViewById(R.id.settingsStatusNameText) != null) {
            if (((TextView) rootView.findViewById(R.id.settingsStatusNameText)).getText().toString().equalsIgnoreCase("offline")) {
                return;
            }
        }

        if (((RootMainActivity) getActivity()).isTablet()) {
            ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.STATUSMANAGER, null, false);
        }
        ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.STATUSMANAGER, null, false);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        // Records the tapped status in StatusManager as an existing one. Only an inactive status
        // is then activated in the background; tapping the active one does nothing more.
        StatusManager.statusName = ((Status) arg0.getItemAtPosition(position)).name;

        StatusManager.stepList = ((Status) arg0.getItemAtPosition(position)).steps;
        StatusManager.currentStatus = (Status) arg0.getItemAtPosition(position);
        StatusManager.isNewStatus = false;
        StatusManager.isExistingStatus = true;

        if (!StatusManager.currentStatus.active.equalsIgnoreCase("yes")) {
            new ActivateStatusTask(view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View c, int position, long arg3) {
        // The item comes from the list's adapter and becomes the current status before any check.
        StatusManager.currentStatus = (Status) statusList.getAdapter().getItem(position);
        StatusManager.statusName = StatusManager.currentStatus.name;

        StatusManager.stepList = StatusManager.currentStatus.steps;

        // A viewable status opens its steps. Otherwise a dialog offers a closing button, Activate
        // when the status is inactive and Delete when it is removable, by the same rules as
        // StatusItemClickListener.
        if (StatusManager.currentStatus.viewable.equalsIgnoreCase("yes")) {
            StatusManager.isExistingStatus = true;
            StatusManager.isNewStatus = false;
            if (((RootMainActivity) getActivity()).isTablet()) {
                ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.STATUSMANAGER, null, false);
            }
            ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.STEPSACTIVITY, null, false);
        } else {
            AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
            builder.setCancelable(false);

            String message = new String();
            message += getString(R.string.status_unviewable);
            if (!StatusManager.currentStatus.active.equalsIgnoreCase("yes")) {
                if (StatusManager.currentStatus.removable.equalsIgnoreCase("yes")) {
                    message += getString(R.string.status_unviewable_activate_or_delete);
                } else {
                    message += getString(R.string.status_unviewable_activate);
                }
            }

            builder.setMessage(message);
            String okString = getString(R.string.confirm_ok);
            if (!StatusManager.currentStatus.active.equalsIgnoreCase("yes")) {
                okString = getString(R.string.cancel);
            }
            builder.setButton2(okString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }
            );
            if (!StatusManager.currentStatus.active.equalsIgnoreCase("yes")) {
                builder.setButton(getString(R.string.activate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final boolean wasActive = StatusManager.currentStatus.active.equalsIgnoreCase("yes");
                        // Marks only the entries with the chosen name as active before the server
                        // call, so the list flags agree with the choice.
                        for (int i = 0; i < statuses.size(); i++) {
                            if (statuses.get(i).name.equals(StatusManager.currentStatus.name)) {
                                statuses.get(i).active = "yes";
                            } else {
                                statuses.get(i).active = "no";
                            }
                        }
                        StatusManager.currentStatus.active = "yes";
                        if (!wasActive) {
                            // The long-pressed row is passed so its icon can be switched on
                            // success.
                            new ActivateStatusTask(c).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                        }
                        dialog.dismiss();
                    }
                }
                );
            }
            if (StatusManager.currentStatus.removable.equalsIgnoreCase("yes")) {
                builder.setButton3(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        StepsActivity.removeStatus(getActivity());
                        dialog.dismiss();
                    }
                }
                );
            }
            builder.show();
        }
        // Returning true consumes the long press, so no item tap follows it.
        return true;
    }

    public void showMessage(String text) {
        /*Create the OK alert dialog*/
        android.app.AlertDialog builder = new android.app.AlertDialog.Builder(getActivity()).create();
        // The message can be closed only with its OK button.
        builder.setCancelable(false);
        builder.setMessage(text);
        builder.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }
        );
        builder.show();
    }

    public void updateStatusText() {

        //update current status
        if (currentStatus.length() > 0) {
            // Uses the same two format strings as showStatuses, and only while a status name is
            // set.
            statusText.setText(
                    Html.fromHtml(
                            String.format(getString(R.string.current_status_explain_type2_1), Profile.getUsername(getActivity()))
                                    + String.format(getString(R.string.current_status_explain_type2_2), currentStatus)
                    )
            );
        }
    }
}
