/*
 * Shows the settings menu as a list of string-resource ids and sends taps to other screens through
 * RootMainActivity. onActivityCreated fills menuItems and installs a SettingsListAdapter through
 * rebuildAdapter. The adapter draws each row and writes changes to the video and history-size rows
 * straight into default SharedPreferences. onResume starts RequestLauncher and a
 * LoadCredentialsTask that loads saved profiles off the main thread, then refreshes the list.
 * Several methods read and write static state held on SettingsActivityNew and
 * AbstractLoginFragment.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welsanor.call.LinphoneManager;
import com.welsanor.frsiplibrary.profile.DatabaseHandler;

import welsanor.com.root.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.linphone.FragmentsAvailable;
import org.linphone.RootMainActivity;
import org.linphone.SettingsActivityNew;
import org.linphone.core.Core;
import org.linphone.core.PayloadType;
import org.linphone.setup.AbstractLoginFragment;
import org.linphone.setup.RootLoginActivity;

public class SettingsMenuFragment extends Fragment implements TaskCallback {

    public ListView settingsListView;
    /**
     * Stays -1 until set. openSelectedItem compares it with menuItems.indexOf results, and indexOf
     * also returns -1 for any id that is not in menuItems.
     */
    public int selectedIndex = -1;

    public ArrayList<Integer> menuItems;
    /**
     * LoadCredentialsTask sets this to false before loading and to true after, each time followed
     * by a list refresh.
     */
    public boolean loading = false;

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v,  int id, long position){
            // By AdapterView's listener signature, the int parameter named id holds the tapped
            // row's position. Position 0 opens MYSTATUS and position 1 opens FRSIPCONTACTOPTIONS.
            if (id == 0){
                ((RootMainActivity)getActivity()).switchFragment(FragmentsAvailable.MYSTATUS, null, false);
            } else if (id == 1){
                ((RootMainActivity)getActivity()).switchFragment(FragmentsAvailable.FRSIPCONTACTOPTIONS, null, false);
            }

            // The size check runs before menuItems.get, so a position past the end cannot throw.
            if (menuItems.contains(R.string.settings_about) && id<menuItems.size() && menuItems.get(id).equals(R.string.settings_about)) {
                openAboutScreen();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_settings_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize UI components
        settingsListView = (ListView) getView().findViewById(R.id.settingsMenuChoices);

        // The order here fixes the positions 0 and 1 that itemClickListener hard-codes. Inserting
        // an item ahead of them changes which screen a tap opens.
        menuItems = new ArrayList<Integer>();
        menuItems.add(R.string.title_my_status);
        menuItems.add(R.string.title_frsip_contact_option);
        menuItems.add(R.string.video_setting_text);
        menuItems.add(R.string.history_list_size);

        settingsListView.setOnItemClickListener(itemClickListener);

        // This must follow the list setup, because rebuildAdapter does nothing while menuItems is
        // null.
        rebuildAdapter();
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onResume() {
        super.onResume();
        ((RootMainActivity)getActivity()).selectSettingsTab();

        // This runs on every resume, so each return to this screen starts RequestLauncher again
        // and queues another credentials load.
        runScheduler();
        new LoadCredentialsTask().execute();
    }

    public void openSelectedItem(){
        // Returns before getContext and getString are needed, which require an attached fragment.
        if (getActivity() == null)
            return;

        rebuildAdapter();

        // The first branch applies when the last login server version is below 3.2 and messaging
        // is disabled. It differs from the else branch only in matching title_my_status rather
        // than title_status.
        if(!AppUtils.isVersionAtLeast(AppUtils.getLastLoginServerVersion(getContext()),"3.2") && !AppUtils.isMessagingEnabled(getContext())) {
            // ADDOVERRIDE opens when overrideMode is null or is neither fixed_override nor
            // manual_override; with either of those two modes, the tap does nothing.
            if (selectedIndex == menuItems.indexOf(R.string.title_my_status))
                ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.FRSIPSTATUSMANAGERNEW, null, false);
            else if (selectedIndex == menuItems.indexOf(R.string.manageTimeSlots))
                ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.TIMESLOTOVERVIEW, null, false);
            else if (selectedIndex == menuItems.indexOf(R.string.addOverride))
                if(SettingsActivityNew.overrideMode != null &&
                        !SettingsActivityNew.overrideMode.equals(getString(R.string.fixed_override)) &&
                        !SettingsActivityNew.overrideMode.equals(getString(R.string.manual_override)))
                    ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.ADDOVERRIDE, null, false);
                else if (SettingsActivityNew.overrideMode == null)
                    ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.ADDOVERRIDE, null, false);
        } else{
            if (selectedIndex == menuItems.indexOf(R.string.title_status))
                ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.FRSIPSTATUSMANAGERNEW, null, false);
            else if (selectedIndex == menuItems.indexOf(R.string.manageTimeSlots))
                ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.TIMESLOTOVERVIEW, null, false);
            else if (selectedIndex == menuItems.indexOf(R.string.addOverride))
                if(SettingsActivityNew.overrideMode != null &&
                        !SettingsActivityNew.overrideMode.equals(getString(R.string.fixed_override)) &&
                        !SettingsActivityNew.overrideMode.equals(getString(R.string.manual_override)))
                    ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.ADDOVERRIDE, null, false);
                else if (SettingsActivityNew.overrideMode == null)
                    ((RootMainActivity) getActivity()).switchFragment(FragmentsAvailable.ADDOVERRIDE, null, false);
        }
    }

    /**
     * A selectedProfile of 1 or more loads the list through loadSettingsList and stops there.
     * Otherwise the list is prepared, then sorted and merged in place in the static
     * settingsEntries.
     */
    public void refreshSettingsList(int selectedProfile) {
        rebuildAdapter();

        if (selectedProfile >= 1) {
            SettingsActivityNew.loadSettingsList(getActivity());
            return;
        } else
            SettingsActivityNew.prepareSettingsList();

        if (SettingsActivityNew.settingsEntries == null || getActivity() == null)
            return;

        // sort settings by name
        Collections.sort(SettingsActivityNew.settingsEntries, new Comparator<SettingsEntry>() {
            @Override
            public int compare(SettingsEntry lhs, SettingsEntry rhs) {
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; a null name
                // on either side throws.
                return lhs.name.compareTo(rhs.name);
            }
        });

        // merge consecutive entries of the same group that are not overrides
        if (SettingsActivityNew.settingsEntries == null || getActivity() == null)
            return;
        for (int i = 0; i < SettingsActivityNew.settingsEntries.size(); i++) {
            int k = i + 1;
            while (k < SettingsActivityNew.settingsEntries.size() && SettingsActivityNew.settingsEntries.get(i).group.equalsIgnoreCase(SettingsActivityNew.settingsEntries.get(k).group)
                    && !SettingsActivityNew.settingsEntries.get(i).type.contains("Override") && !SettingsActivityNew.settingsEntries.get(k).type.contains("Override")) {
                // The later value wins and the later entry is removed, so k stays at i + 1. For
                // example, groups A, A, A with values 1, 2, 3 collapse to one A holding 3.
                SettingsActivityNew.settingsEntries.get(i).value = SettingsActivityNew.settingsEntries.get(k).value;
                SettingsActivityNew.settingsEntries.remove(k);
            }
        }
    }

    public void runScheduler(){
        Logger2.log("in scheduleRunner");
        // This fragment is the callback, but its onTaskStarted and onTaskFinished do nothing.
        RequestLauncher.getInstance(getActivity(), this).start();
    }

    @Override
    public void onTaskFinished(Void aVoid) {
    }

    public void openAboutScreen() {
        ((RootMainActivity) getActivity()).showFragment(FragmentsAvailable.ABOUT, null);
    }

    public abstract class AsyncTaskBase extends AsyncTask<Void, Void, Void> {
        public void execute() {
            // A call with no arguments binds to this method rather than AsyncTask's varargs
            // execute. The task then runs on the thread pool instead of the default serial
            // executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Draws one settings row per string-resource id and reuses recycled rows through a ViewHolder
     * stored in the view tag. The video and history-size rows read and write default
     * SharedPreferences.
     */
    public static class SettingsListAdapter extends ArrayAdapter<Integer> {

        public Context context;
        public int layoutResId;
        public LayoutInflater inflater;
        public ArrayList<Integer> items;
        public SharedPreferences preferences;

        public SettingsListAdapter(Context context, int textViewResourceId,
                                   ArrayList<Integer> items, SettingsMenuFragment activity) {
            super(context, textViewResourceId, items);

            this.items = items;
            this.context = context;
            this.layoutResId = textViewResourceId;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int itemId = items.get(position);

            ViewHolder holder;

            // A new row and holder are built only when ListView offers no recycled view.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(layoutResId, null);

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rlBase);
                holder.titleView = (TextView) convertView.findViewById(R.id.tvSettingsTitle);
                holder.secondaryTitleView = convertView.findViewById(R.id.tvSecondarySettingsTitle);
                holder.checkBox = convertView.findViewById(R.id.cbSettings);
                holder.editText = (EditText) convertView.findViewById(R.id.edtSettings);

                // Attached only when a row is first inflated for the history-size item; the
                // watcher stays on that EditText through any later recycling.
                if (itemId == R.string.history_list_size) {
                    holder.editText.addTextChangedListener(new HistoryListSizeWatcher(holder.editText));
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(context.getString(itemId));

            // The video checkbox appears only while LinphoneManager has an instance; otherwise
            // this row is drawn like a plain one.
            if (itemId == R.string.video_setting_text && LinphoneManager.getInstance() != null) {
                holder.checkBox.setVisibility(View.VISIBLE);
                // The stored flag defaults to DeviceFeatures.isVideoDefault. The box shows checked
                // only if that flag is true and the device supports video, and it is disabled when
                // video is unsupported.
                boolean videoEnabled = preferences.getBoolean(context.getString(R.string.pref_enable_disable_video_ui), DeviceFeatures.isVideoDefault(context))
                        && DeviceFeatures.isVideoSupported(context);
                holder.checkBox.setChecked(videoEnabled);
                holder.checkBox.setOnCheckedChangeListener(videoToggleListener);
                if (!DeviceFeatures.isVideoSupported(context)) {
                    holder.checkBox.setEnabled(false);
                } else {
                    holder.checkBox.setEnabled(true);
                }
                holder.checkBox.setFocusable(true);
            } else {
                // Removing the listener stops a recycled row from writing the video preference
                // when its box changes.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.secondaryTitleView.setVisibility(View.GONE);
                holder.checkBox.setFocusable(true);
                holder.checkBox.setEnabled(true);
            }

            if (itemId == R.string.history_list_size) {
                // Defaults to 200 when nothing is stored.
                int storedHistoryListSize = preferences.getInt(context.getString(R.string.pref_default_history_list_size), 200);
                holder.editText.setVisibility(View.VISIBLE);
                // If this EditText carries a HistoryListSizeWatcher, this setText fires it, and
                // the watcher writes the same value back to preferences.
                holder.editText.setText(storedHistoryListSize + "");
            } else {
                holder.editText.setVisibility(View.INVISIBLE);
            }

            // For the profile row, the row keeps focus and its children cannot take it. Other rows
            // let children take focus first.
            holder.rootLayout.setDescendantFocusability(itemId == R.string.settings_profile ? ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    : ViewGroup.FOCUS_BEFORE_DESCENDANTS);

            return convertView;
        }

        public static class ViewHolder {
            public RelativeLayout rootLayout;
            public TextView titleView;
            public TextView secondaryTitleView;
            public CheckBox checkBox;
            public EditText editText;
        }

        public CompoundButton.OnCheckedChangeListener videoToggleListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinphoneManager manager = LinphoneManager.getInstance();
                Core core = LinphoneManager.getCoreSafely();

                // not allowed while a call is active
                if (core != null && core.getCallsNb() > 0) {
                    // CompoundButton does not notify a listener again for a setChecked made inside
                    // its own callback, so this revert does not recurse.
                    buttonView.setChecked(!isChecked);
                    Toast.makeText(context, context.getString(R.string.cannot_change_in_call),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // toggle
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(context.getString(R.string.pref_enable_disable_video_ui), isChecked);
                // commit writes synchronously, so the new flag is stored before the payload loop
                // below runs.
                editor.commit();

                // change codecs payloads
                if (manager != null && core != null) {
                    // Runs only when both the manager and the core exist, and passes each video
                    // payload type to configurePayload.
                    for (final PayloadType pt : core.getVideoPayloadTypes()) {
                        manager.configurePayload(pt);
                    }
                }
            }
        };

        public CompoundButton.OnCheckedChangeListener alwaysRingListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Stores the checked state under pref_always_ring_for_urgent_call and commits at
                // once.
                editor.putBoolean(context.getString(R.string.pref_always_ring_for_urgent_call), isChecked);
                editor.commit();
            }
        };

        public class HistoryListSizeWatcher implements TextWatcher {

            public EditText editText;

            public HistoryListSizeWatcher(EditText editText) {
                this.editText = editText;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int storedHistoryListSize = preferences.getInt(
                        context.getString(R.string.pref_default_history_list_size), 200);

                // Empty text counts as 0, so clearing the field stores 0 and shows "0".
                if (s == null || s.length() < 1)
                    s = "0";

                boolean validInput = true;
                int number = 0;
                try {
                    number = Integer.parseInt(s.toString());
                    // Values outside 0 to 200 are rejected. Non-numeric or out-of-int text throws
                    // and is rejected too.
                    validInput = number >= 0 && number <= 200;
                } catch (Throwable t) {
                    validInput = false;
                }

                if (!validInput) {
                    Toast.makeText(context,
                            context.getString(R.string.enter_a_valid_number_less_than_200),
                            Toast.LENGTH_LONG)
                            .show();
                    // The watcher is removed around setText so the rewrite does not re-enter
                    // onTextChanged. The stored value is restored with the cursor at its end; for
                    // 150, the text is "150" and the cursor sits at 3.
                    editText.removeTextChangedListener(this);
                    editText.setText(storedHistoryListSize + "");
                    editText.setSelection(("" + storedHistoryListSize).length());
                    editText.addTextChangedListener(this);
                    return;
                } else {
                    storedHistoryListSize = number;
                }

                // save the number in shared preferences
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(context.getString(R.string.pref_default_history_list_size), storedHistoryListSize);
                editor.commit();

                // Rewriting from the parsed number normalises the text, so "007" is saved and
                // shown as "7".
                editText.removeTextChangedListener(this);
                editText.setText(storedHistoryListSize + "");
                editText.setSelection(("" + storedHistoryListSize).length());
                editText.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        }
    }

    public class LoadCredentialsTask extends AsyncTaskBase {
        @Override
        public Void doInBackground(Void... params) {
            if (getActivity() == null)
                return null;

            // Profiles are read from the database only while the static list is null or empty, so
            // later runs reuse what is already loaded.
            if (AbstractLoginFragment.savedCredentials == null
                    || AbstractLoginFragment.savedCredentials.size() < 1) {
                AbstractLoginFragment.savedCredentials = DatabaseHandler.Companion.getInstance(getActivity()).getAllProfiles();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (getActivity() == null)
                return;

            // Runs on the main thread after loading; it refreshes rows only if an adapter is
            // already installed.
            if (settingsListView.getAdapter() != null) {
                loading = true;
                ((SettingsListAdapter) settingsListView.getAdapter()).notifyDataSetChanged();
            }
        }

        @Override
        public void onPreExecute() {
            if (getActivity() == null)
                return;

            // Runs on the main thread before doInBackground starts.
            if (settingsListView.getAdapter() != null) {
                loading = false;
                ((SettingsListAdapter) settingsListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    public final void rebuildAdapter() {
        // Does nothing until both an activity and menuItems exist, that is, until
        // onActivityCreated has built the list.
        if (getActivity() == null || menuItems == null)
            return;

        // Each call makes a new adapter over the same menuItems list, so rows are rebuilt and
        // preferences are read again.
        SettingsListAdapter adapter = new SettingsListAdapter(
                getActivity(),
                R.layout.settings_listview_child,
                menuItems,
                this);

        settingsListView.setAdapter(null);
        settingsListView.setAdapter(adapter);
    }
}
