/*
 * Lets the user reorder time-slot priorities in a drag-and-drop list and sends the resulting
 * assignments to a server. Edits act on the shared SettingsActivityNew.priorityItems and timeSlots
 * lists, and a snapshot taken when the view is built is put back on cancel. Finish runs
 * PriorityTask off the UI thread. The task walks every priority item and, based on its assigned,
 * originallyAssigned and synced flags, sends setTimeSlot plus setTimeSlotPriority requests, or a
 * setTimeSlot request without a status. Each request is XML, AES-encrypted, sent over one TCP
 * connection and judged by an ok result; failures collect in the static priorityProblems list and
 * are shown in one dialog.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import unnamed.DragListener;
import unnamed.DailyRule;
import unnamed.DropListener;
import unnamed.MonthlyRule;
import unnamed.OnceRule;
import android.util.Base64;
import android.util.Log;
import unnamed.PriorityAdapter;
import unnamed.PriorityFragment;
import unnamed.PriorityItem;
import unnamed.RecurrenceRule;
import unnamed.RequestLauncher;
import unnamed.TaskCallback;
import unnamed.TimeSlot;
import unnamed.TimeSlotDetail;
import unnamed.WeeklyRule;
import unnamed.YearlyRule;

public class TimeSlotManager extends Fragment implements TaskCallback {

    public View rootView;
    public ListView priorityList;
    public PriorityAdapter adapter;
    public TextView cancelButton;
    public TextView finishButton;
    /**
     * Static flag; this class only ever sets it to false, on cancel and on the first tablet
     * layout.
     */
    public static boolean editPending = false;

    /**
     * Static and shared between task runs. It is replaced with a new list at the start of each
     * validatePriorities run that has items, filled on the worker thread and read in onPostExecute
     * on the UI thread.
     */
    public static ArrayList<String> priorityProblems;

    public static TimeSlot findTimeSlot(String id) {
        // Linear scan of the shared time-slot list, comparing ids with compareTo. Returns the
        // first slot whose id is equal, or null when none matches. A null id throws
        // NullPointerException as soon as the list is non-empty.
        for (int i = 0; i < SettingsActivityNew.timeSlots.size(); i++)
            if (id.compareTo(SettingsActivityNew.timeSlots.get(i).id) == 0) return SettingsActivityNew.timeSlots.get(i);
        return null;
    }

    public static void showDialog(final Fragment fragment, final String message, final boolean finishOnDismiss) {
        final AlertDialog dialog = new AlertDialog.Builder(fragment.requireActivity()).create();
        // Not cancelable, so the dialog closes only through the OK button; with finishOnDismiss
        // the fragment's parent back stack is popped once after dismissing.
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setButton(fragment.getString(R.string.message_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
                if (finishOnDismiss) fragment.getParentFragmentManager().popBackStack();
            }
        });
        dialog.show();
    }

    public static void startPriorityTask(Context context, TaskCallback taskCallback) {
        // Delegates to the RequestLauncher instance obtained for this context and callback.
        RequestLauncher.getInstance(context, taskCallback).start();
    }

    /**
     * Runs the server sync for all priority items: onPreExecute and onPostExecute on the UI
     * thread, validatePriorities on a worker thread. currentItem passes the item being processed
     * into assignTimeSlot, unassignTimeSlot and updatePriority, so it must be set before any of
     * them is called.
     */
    public static class PriorityTask extends AsyncTask<Void, Void, Void> {
        public PriorityItem currentItem;
        public Context context;
        public Fragment fragment;
        public View view;

        public PriorityTask(Fragment fragment, View view) {
            this.fragment = fragment;
            this.view = view;
            context = fragment.requireActivity();
        }

        @Override
        public void onPreExecute() {
            // Disabling the view that started the task prevents a second run while this one is in
            // flight; onPostExecute enables it again.
            if (view != null) view.setEnabled(false);
        }

        @Override
        public Void doInBackground(Void... params) {
            validatePriorities();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (view != null) view.setEnabled(true);
            if (priorityProblems != null && priorityProblems.size() > 0) {
                StringBuilder problems = new StringBuilder();
                for (int i = 0; i < priorityProblems.size(); i++) {
                    // Each problem gets a tab-bullet prefix. Newlines are kept in every entry but
                    // the last, whose newlines are removed. For ["A\n", "B\n"] the result is
                    // "\t•A\n\t•B".
                    problems.append("\t•").append(priorityProblems.get(i).replace("\n", i == priorityProblems.size() - 1 ? "" : "\n"));
                }
                showDialog(fragment, fragment.getString(R.string.message_priority_problems_occured) + problems.toString(), false);
            } else {
                TaskCallback taskCallback = new TaskCallback() {
                    @Override
                    public void onTaskStarted() {

                    }

                    @Override
                    public void onTaskFinished(Void res) {

                    }
                };
                // With no problems, a fresh RequestLauncher run is started with a callback that
                // ignores both events. When the fragment is a PriorityFragment, its screen is then
                // refreshed by calling onResume directly.
                RequestLauncher.getInstance(context, taskCallback).start();
                if (fragment instanceof PriorityFragment) {
                    ((PriorityFragment) fragment).onResume();
                }
                showDialog(fragment, fragment.getString(R.string.message_priority_successful), false);
            }
        }

        public void validatePriorities() {
            // With no items the method returns before replacing priorityProblems, so onPostExecute
            // reads whatever list an earlier run left there, or null if none ran.
            if (SettingsActivityNew.priorityItems == null) return;
            priorityProblems = new ArrayList<String>();
            for (int i = 0; i < SettingsActivityNew.priorityItems.size(); i++) {
                currentItem = SettingsActivityNew.priorityItems.get(i);
                // The outer test picks items that are synced and are not newly assigned (assigned
                // now but not originally). Of these, only items that were assigned and no longer
                // are get an unassign request; the rest are left alone. Every other item, meaning
                // any newly assigned item or any unsynced one, goes to the else branch.
                if (!(SettingsActivityNew.priorityItems.get(i).assigned && !SettingsActivityNew.priorityItems.get(i).originallyAssigned) && (SettingsActivityNew.priorityItems.get(i).synced)) {
                    if (SettingsActivityNew.priorityItems.get(i).originallyAssigned && !SettingsActivityNew.priorityItems.get(i).assigned) {
                        // A non-zero result is a failure. The message names the slot by its
                        // toString, or by the unknown-period text with the raw id when the slot is
                        // no longer in the shared list.
                        if (unassignTimeSlot() > 0)
                            priorityProblems.add(String.format(fragment.getString(R.string.message_unassigning_priority_unsuccessful), (findTimeSlot(currentItem.timeSlotId) == null ? String.format(fragment.getString(R.string.unknown_timeperiod), (currentItem.timeSlotId) + "") : findTimeSlot(currentItem.timeSlotId).toString())));
                    }
                } else {
                    // The two results are added, so both requests are always sent and a failure in
                    // either makes the sum positive. Example: assign fails (1) and priority
                    // succeeds (0), giving 1 and one problem entry.
                    if (assignTimeSlot() + updatePriority() > 0) {

                        priorityProblems.add(String.format(fragment.getString(R.string.message_assigning_priority_unsuccessful), (findTimeSlot(currentItem.timeSlotId) == null ? String.format(fragment.getString(R.string.unknown_timeperiod), (currentItem.timeSlotId) + "") : findTimeSlot(currentItem.timeSlotId).toString())));
                    }
                }
            }
        }

        /** Sends the request encrypted to the status manager (port 13134); 0 when it answers ok, else 1. */
        private int exchange(String req) throws Exception {
            // The AES key is the UTF-8 bytes of this string, cut to 16 bytes or followed by zero
            // bytes up to 16, giving an AES-128 key. For example, a 20-byte string keeps its first
            // 16 bytes, and a 10-byte one is followed by 6 zero bytes.
            String mPIN = "REPLACE_WITH_KEY";
            byte[] iv = new byte[16];
            byte[] key = new byte[16];
            byte[] keyBytes = mPIN.getBytes("UTF-8");
            int len = keyBytes.length;
            if (len > key.length) {
                len = key.length;
            }
            System.arraycopy(keyBytes, 0, key, 0, len);
            byte[] xmlBytes = req.getBytes("UTF-8");

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // CBC with PKCS5 padding; the same key and IV array are used again to decrypt the
            // reply.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] encryptedData = cipher.doFinal(xmlBytes);

            // NO_WRAP keeps the Base64 text free of line breaks inside the envelope.
            String encryptedReq = "<request><encrypt>" + Base64.encodeToString(encryptedData, Base64.NO_WRAP) + "</encrypt></request>";

            //make connection to 13134 its tcp port
            //Make connection to server to send request

            Socket clientSoc = new Socket(Profile.getHost(context).trim(), Integer.parseInt("13134"));
            // A 15-second read timeout makes a silent server raise SocketTimeoutException instead
            // of blocking the worker thread; callers count that as a failure.
            clientSoc.setSoTimeout(15000);
            String response;
            try {
                DataOutputStream outToServer = new DataOutputStream(clientSoc.getOutputStream());
                DataInputStream inFromServer = new DataInputStream(clientSoc.getInputStream());

                outToServer.writeBytes(encryptedReq);
                // Only the first line of the reply is read, and the socket is closed in finally
                // whether or not reading succeeds. If the server closes without sending a line,
                // response is null and the next check throws, which the caller turns into 1.
                response = inFromServer.readLine();
            } finally {
                clientSoc.close();
            }

            req = response;
            if (response.contains("<encrypt>")) {

                // 9 is the length of "<encrypt>", so the substring is the Base64 text between the
                // opening and closing tags.
                String param = response.substring(response.indexOf("<encrypt>") + 9, response.indexOf("</encrypt>"));
                iv = new byte[16];
                keySpec = new SecretKeySpec(key, "AES");
                // The cipher is initialised again for decryption with the same key and IV; new
                // String(d) decodes with the platform default charset.
                cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
                encryptedData = Base64.decode(param, Base64.DEFAULT);
                byte[] d = cipher.doFinal(encryptedData);
                req = new String(d);
            }
            // The first 21 characters of the reply, decrypted or not, are dropped before the
            // search. A shorter reply throws StringIndexOutOfBoundsException, which the caller
            // logs and reports as 1.
            req = req.substring(21);


            // Any reply containing the ok result element counts as success (0); anything else is
            // 1.
            return (req.contains("<result>ok</result>") ? 0 : 1);
        }

        /**
         * Builds a setTimeSlot request that links the current item's time slot to its status id.
         * If the slot is no longer in the shared list, timeSlot is null and the first field access
         * throws NullPointerException, which is caught below and returned as 1.
         */
        public int assignTimeSlot() {
            TimeSlot timeSlot = findTimeSlot(currentItem.timeSlotId);

            try {

                // Slot name, id, owner type, description and status id pass through encryptString
                // before being embedded. The detail names, descriptions and rule values below are
                // inserted as they are.
                String req = "<request>" +
                        "<auth>" +
                        "<user>" + Profile.getUsername(context) + "</user>" +
                        "<password>" + Profile.getPassword(context) + "</password>" +
                        "</auth>" +
                        "<action>" +
                        "<name>setTimeSlot</name>" +
                        "<data>" +
                        "<timeSlot>" +
                        "<name>" + AbstractLoginFragment.encryptString(timeSlot.name) + "</name>" +
                        "<id>" + AbstractLoginFragment.encryptString(timeSlot.id) + "</id>" +
                        "<owner_type>" + AbstractLoginFragment.encryptString(timeSlot.ownerType) + "</owner_type>" +
                        "<description>" + AbstractLoginFragment.encryptString(timeSlot.description) + "</description>" +
                        "<matching_statusId>" + AbstractLoginFragment.encryptString(currentItem.statusId) + "</matching_statusId>";


                for (int j = 0; j < timeSlot.details.size(); j++) {
                    TimeSlotDetail det = timeSlot.details.get(j);
                    // One detail element per TimeSlotDetail; a recurrence of a type not matched
                    // below yields a detail with only name and desc.
                    req += "<detail>" +
                            "<name>" + det.name + "</name>" +
                            "<desc>" + det.description + "</desc>";
                    RecurrenceRule rule = det.recurrence;
                    if (rule instanceof OnceRule) {
                        OnceRule o = (OnceRule) rule;
                        req += "<once>" +
                                "<once_start>" + o.startDate + " " + o.startTime +
                                "</once_start>" +
                                "<once_end>" + o.endDate + " " + o.endTime +
                                "</once_end>" +
                                "</once>";
                    } else if (rule instanceof YearlyRule) {
                        YearlyRule y = (YearlyRule) rule;
                        // Both dates are split on "-" and their parts paired: part 0 of start and
                        // end forms month, part 1 forms day. Example: start "03-15" and end
                        // "06-20" give month "03-06" and day "15-20". A date without "-" throws
                        // ArrayIndexOutOfBoundsException.
                        String[] datefrom = y.startDate.split("-"), dateto = y.endDate.split("-");
                        String from = datefrom[0] + "-" + dateto[0], to = datefrom[1] + "-" + dateto[1];
                        req += "<yearly>" +
                                "<month>" + from
                                + "</month>" +
                                "<day>" + to + "</day>" +
                                "<time>" + (y.startTime) + "-" + (y.endTime) + "</time>" +
                                "</yearly>";
                    } else if (rule instanceof MonthlyRule) {
                        MonthlyRule m = (MonthlyRule) rule;
                        req += "<monthly>" +
                                "<mode>" + (m.mode) + "</mode>";
                        // Mode 1 sends the first two entries of days as a range, e.g. {5, 12}
                        // gives "5-12". Mode 2 sends all entries but the last, comma-joined, then
                        // ":" and the last, e.g. {1, 3, 5} gives "1,3:5". Any other mode sends
                        // only mode and time.
                        if (m.mode == 1)
                            req += "<day>" + m.days[0] + "-" + m.days[1] + "</day>";
                        else if (m.mode == 2) {
                            req += "<daysbyappearence>";
                            for (int i = 0; i < m.days.length - 1; i++)
                                req += (i == 0 ? "" : ",") + m.days[i];
                            req += ":" + m.days[m.days.length - 1] + "</daysbyappearence>";
                        }
                        req += "<time>" + (m.startTime) + "-" + (m.endTime) + "</time>" +
                                "</monthly>";
                    } else if (rule instanceof WeeklyRule) {
                        WeeklyRule w = (WeeklyRule) rule;
                        req += "<weekly>" +
                                "<day>";
                        // Days are joined with commas, e.g. {1, 3, 5} gives "1,3,5"; an empty
                        // array gives an empty day element.
                        for (int i = 0; i < w.days.length; i++)
                            req += (i == 0 ? "" : ",") + w.days[i];
                        req += "</day>" +
                                "<time>" + (w.startTime) + "-" + (w.endTime) + "</time>" +
                                "</weekly>";
                    } else if (rule instanceof DailyRule) {
                        DailyRule d = (DailyRule) rule;
                        req += "<daily>" +
                                "<time>" + (d.startTime) + "-" + (d.endTime) + "</time>" +
                                "</daily>";
                    }
                    req += "</detail>";
                }

                req += "</timeSlot>" +
                        "</data>" +
                        "</action>" +
                        "</request>";


                // Exceptions from building or sending the request fall through to the catch
                // blocks, after which the method returns 1.
                return exchange(req);
            } catch (UnknownHostException e) {
                // Both handlers log the exception and each of its stack frames under the same tag;
                // the result is 1 either way.
                String message = "";
                for (int i = 0; i < e.getStackTrace().length; i++)
                    message += e.getStackTrace()[i] + "\n";
                Log.e("TimeSlotManager", e.toString() + "\n" + message);
            } catch (Exception e) {
                String message = "";
                for (int i = 0; i < e.getStackTrace().length; i++)
                    message += e.getStackTrace()[i] + "\n";
                Log.e("TimeSlotManager", e.toString() + "\n" + message);
            }
            return 1;

        }

        /**
         * Sends the same setTimeSlot request as assignTimeSlot; the only difference in the request
         * is that matching_statusId is absent. The same null-slot and error handling apply.
         */
        public int unassignTimeSlot() {
            TimeSlot timeSlot = findTimeSlot(currentItem.timeSlotId);

            try {
                String req = "<request>" +
                        "<auth>" +
                        "<user>" + Profile.getUsername(context) + "</user>" +
                        "<password>" + Profile.getPassword(context) + "</password>" +
                        "</auth>" +
                        "<action>" +
                        "<name>setTimeSlot</name>" +
                        "<data>" +
                        "<timeSlot>" +
                        "<name>" + AbstractLoginFragment.encryptString(timeSlot.name) + "</name>" +
                        "<id>" + AbstractLoginFragment.encryptString(timeSlot.id) + "</id>" +
                        "<owner_type>" + AbstractLoginFragment.encryptString(timeSlot.ownerType) + "</owner_type>" +
                        "<description>" + AbstractLoginFragment.encryptString(timeSlot.description) + "</description>";


                for (int j = 0; j < timeSlot.details.size(); j++) {
                    TimeSlotDetail det = timeSlot.details.get(j);
                    req += "<detail>" +
                            "<name>" + det.name + "</name>" +
                            "<desc>" + det.description + "</desc>";
                    RecurrenceRule rule = det.recurrence;
                    if (rule instanceof OnceRule) {
                        OnceRule o = (OnceRule) rule;
                        req += "<once>" +
                                "<once_start>" + o.startDate + " " + o.startTime +
                                "</once_start>" +
                                "<once_end>" + o.endDate + " " + o.endTime +
                                "</once_end>" +
                                "</once>";
                    } else if (rule instanceof YearlyRule) {
                        YearlyRule y = (YearlyRule) rule;
                        String[] datefrom = y.startDate.split("-"), dateto = y.endDate.split("-");
                        String from = datefrom[0] + "-" + dateto[0], to = datefrom[1] + "-" + dateto[1];
                        req += "<yearly>" +
                                "<month>" + from
                                + "</month>" +
                                "<day>" + to + "</day>" +
                                "<time>" + (y.startTime) + "-" + (y.endTime) + "</time>" +
                                "</yearly>";
                    } else if (rule instanceof MonthlyRule) {
                        MonthlyRule m = (MonthlyRule) rule;
                        req += "<monthly>" +
                                "<mode>" + (m.mode) + "</mode>";
                        if (m.mode == 1)
                            req += "<day>" + m.days[0] + "-" + m.days[1] + "</day>";
                        else if (m.mode == 2) {
                            req += "<daysbyappearence>";
                            for (int i = 0; i < m.days.length - 1; i++)
                                req += (i == 0 ? "" : ",") + m.days[i];
                            req += ":" + m.days[m.days.length - 1] + "</daysbyappearence>";
                        }
                        req += "<time>" + (m.startTime) + "-" + (m.endTime) + "</time>" +
                                "</monthly>";
                    } else if (rule instanceof WeeklyRule) {
                        WeeklyRule w = (WeeklyRule) rule;
                        req += "<weekly>" +
                                "<day>";
                        for (int i = 0; i < w.days.length; i++)
                            req += (i == 0 ? "" : ",") + w.days[i];
                        req += "</day>" +
                                "<time>" + (w.startTime) + "-" + (w.endTime) + "</time>" +
                                "</weekly>";
                    } else if (rule instanceof DailyRule) {
                        DailyRule d = (DailyRule) rule;
                        req += "<daily>" +
                                "<time>" + (d.startTime) + "-" + (d.endTime) + "</time>" +
                                "</daily>";
                    }
                    req += "</detail>";
                }

                req += "</timeSlot>" +
                        "</data>" +
                        "</action>" +
                        "</request>";

                return exchange(req);
            } catch (UnknownHostException e) {
                String message = "";
                for (int i = 0; i < e.getStackTrace().length; i++)
                    message += e.getStackTrace()[i] + "\n";
                Log.e("TimeSlotManager", e.toString() + "\n" + message);
            } catch (Exception e) {
                String message = "";
                for (int i = 0; i < e.getStackTrace().length; i++)
                    message += e.getStackTrace()[i] + "\n";
                Log.e("TimeSlotManager", e.toString() + "\n" + message);
            }
            return 1;

        }

        /**
         * Sends setTimeSlotPriority with the item's slot id and priority, passed through
         * encryptString and encryptInt. Unlike the other two requests, it reads no field of the
         * looked-up slot, so a missing slot does not make it fail.
         */
        public int updatePriority() {
            findTimeSlot(currentItem.timeSlotId);
            try {
                String req = "<request>" +
                        "<auth>" +
                        "<user>" + Profile.getUsername(context) + "</user>" +
                        "<password>" + Profile.getPassword(context) + "</password>" +
                        "</auth>" +
                        "<action>" +
                        "<name>setTimeSlotPriority</name>" +
                        "<data>" +
                        "<timeSlot>" +
                        "<id>" + AbstractLoginFragment.encryptString(currentItem.timeSlotId) + "</id>" +
                        "<priority>" + AbstractLoginFragment.encryptInt(currentItem.priority) + "</priority>" +
                        "</timeSlot>" +
                        "</data>" +
                        "</action>" +
                        "</request>";

                return exchange(req);
            } catch (UnknownHostException e) {
                String message = "";
                for (int i = 0; i < e.getStackTrace().length; i++)
                    message += e.getStackTrace()[i] + "\n";
                Log.e("TimeSlotManager", e.toString() + "\n" + message);
            } catch (Exception e) {
                String message = "";
                for (int i = 0; i < e.getStackTrace().length; i++)
                    message += e.getStackTrace()[i] + "\n";
                Log.e("TimeSlotManager", e.toString() + "\n" + message);
            }
            return 1;
        }

    }

    /**
     * Called when a dragged row is dropped; moves the item in the adapter from one position to
     * another and redraws. The instanceof check is also false while adapter is still null, before
     * onCreateView.
     */
    public final DropListener moveListener =
            new DropListener() {
                @Override
                public void onDrop(int from, int to) {

                    if (adapter instanceof PriorityAdapter) {
                        adapter.moveItem(from, to);
                        adapter.notifyDataSetChanged();
                    }

                }
            };
    /**
     * Hides the dragged row and its ImageView01 while dragging and shows them again on drop. The
     * row's earlier color is held in backgroundColor between onDragStart and onDragEnd, so one
     * drag at a time is assumed. Rows must be LinearLayouts or the cast throws.
     */
    public final DragListener dragListener =
            new DragListener() {
                int backgroundColor;
                // ARGB color applied to the row during a drag.
                final int defaultBackgroundColor = 0xe0103010;

                @Override
                public void onDragStart(View itemView) {
                    itemView.setVisibility(View.INVISIBLE);
                    backgroundColor = itemView.getDrawingCacheBackgroundColor();
                    ((LinearLayout) itemView).setBackgroundColor(defaultBackgroundColor);
                    ImageView iv = itemView.findViewById(R.id.ImageView01);
                    if (iv != null) iv.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onDrag(int x, int y, ListView l) {

                }

                @Override
                public void onDragEnd(View itemView) {
                    itemView.setVisibility(View.VISIBLE);
                    ((LinearLayout) itemView).setBackgroundColor(backgroundColor);
                    ImageView iv = itemView.findViewById(R.id.ImageView01);
                    if (iv != null) iv.setVisibility(View.VISIBLE);
                }
            };
    /**
     * Snapshot of the priority items taken when the view is created, one new PriorityItem per
     * shared item; cancel puts this list back in place of the shared one.
     */
    public ArrayList<PriorityItem> editedPriorities;

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the list, which may have changed while another fragment such as the editor was
        // on top.
        adapter.notifyDataSetChanged();
        ((RootMainActivity) requireActivity()).selectSettingsTab();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_timeslot_manager, container, false);
        editedPriorities = new ArrayList<>();
        // The snapshot is filled only when there are items; otherwise editedPriorities stays empty
        // and cancel installs that empty list.
        if (SettingsActivityNew.priorityItems != null && SettingsActivityNew.priorityItems.size() > 0) {
            for (int i = 0; i < SettingsActivityNew.priorityItems.size(); i++)
                editedPriorities.add(new PriorityItem(SettingsActivityNew.priorityItems.get(i)));
        }
        priorityList = rootView.findViewById(R.id.prioritylist);

        // The adapter is built on the shared time-slot list; its editor callback switches the
        // activity to the time-slot editor fragment.
        adapter = new PriorityAdapter(requireActivity(), SettingsActivityNew.timeSlots, new PriorityAdapter.PriorityAdapterListener() {
            @Override
            public void onOpenEditor() {
                ((RootMainActivity) requireActivity()).switchFragment(FragmentsAvailable.TIMESLOTEDITOR, null, false);
            }
        });

        priorityList.setAdapter(adapter);


        cancelButton = rootView.findViewById(R.id.cancelOperation);
        if (cancelButton != null)
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel discards edits by restoring the snapshot, then pops this fragment. On
                    // a tablet with a selection, a second pop removes one more back-stack entry.
                    // The activity flags record that the discard was confirmed.
                    SettingsActivityNew.priorityItems = editedPriorities;
                    getParentFragmentManager().popBackStack();
                    if (PriorityAdapter.selection != null && ((RootMainActivity) requireActivity()).isTablet()) {
                        getParentFragmentManager().popBackStack();
                    }
                    editPending = false;
                    ((RootMainActivity) requireActivity()).confirmationShown = true;
                    ((RootMainActivity) requireActivity()).fragmentDiscarded = true;
                }
            });

        finishButton = rootView.findViewById(R.id.finishOperation);
        if (finishButton != null) finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked button is passed as the task's view, so it stays disabled until the
                // task ends. THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks
                // instead of queueing behind them on the serial executor.
                new PriorityTask(TimeSlotManager.this, v).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            }
        });
        if (((RootMainActivity) requireActivity()).isTablet()) {
            // On a tablet with time slots but no selection, the first row is preselected and the
            // pending-edit flag is cleared.
            if (SettingsActivityNew.timeSlots != null && SettingsActivityNew.timeSlots.size() > 0 && PriorityAdapter.selection == null) {
                PriorityAdapter.selectedPosition = 0;
                editPending = false;
            }
        }
        return rootView;
    }

    /**
     * Empty TaskCallback methods: this fragment reacts to neither event.
     */
    @Override
    public void onTaskFinished(Void result) {

    }

    @Override
    public void onTaskStarted() {

    }
}
