/*
 * Settings screen that lets the user pick a presence from five fixed states or a custom status,
 * and saves the choice to the shared RootSettingsViewModel. onViewCreated resolves the view model
 * and creates the row click listener, then calls bindViews, which builds the adapter, reads the
 * current presence from the view model and loads the fixed list. onResume then calls updateViews
 * to mark the matching row and fill the custom-status row. A pick or a removal replaces presence
 * and calls savePresence, which writes to the view model, shows a Snackbar and refreshes the
 * views.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.frsiplibrary.presence.State;
import com.welsanor.settings.v2.RootSettingsCategoryActivity;
import com.google.android.material.snackbar.Snackbar;

import welsanor.com.root.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import kotlin.collections.CollectionsKt;

/**
 * Allows the user to change their status.
 */
public final class ChangeStatusFragment extends Fragment {
    /**
     * Given at construction, or taken from the activity in onViewCreated when the framework
     * recreates the fragment; CustomStatusTextFragment receives this same instance.
     */
    public RootSettingsViewModel viewModel;
    public ImageView customIcon;
    public TextView customStateText;
    public RadioButton customStateRadio;
    public LinearLayout customState;
    public RelativeLayout removeCustom;
    public PresenceAdapter.ItemClickListener itemClickListener;

    /**
     * The presence being shown and saved; bindViews loads it from the view model, and each pick
     * replaces it before savePresence sends it back.
     */
    public PresenceState presence;
    /**
     * Read by onCreateOptionsMenu to show or hide every item of the inflated menu; set only
     * through updateMenuVisibility.
     */
    public boolean menuVisible;
    public RecyclerView recyclerView;
    public Menu menu;
    public PresenceAdapter adapter;
    /**
     * The five fixed states in buildPresenceList order; index 0 (available) is what removing a
     * custom status falls back to.
     */
    public ArrayList<PresenceState> presenceList;
    /**
     * Adapter position of the current presence, refreshed by updateViews; the click listener
     * compares against it so tapping the already-selected row does not save again.
     */
    public int selectedIndex = -1;

    public ChangeStatusFragment() {
    }

    public ChangeStatusFragment(RootSettingsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_status_setting_fragment,container,false);
    }

    @Override
    public void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never invokes onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    private void bindViews(View v) {
        customState = v.findViewById(R.id.ll_custom);
        customIcon = v.findViewById(R.id.custom_icon);
        customStateText = v.findViewById(R.id.custom_text);
        customStateRadio = v.findViewById(R.id.custom_rb);
        removeCustom = v.findViewById(R.id.remove_custom);
        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Passes the current value of itemClickListener, so onViewCreated must assign the listener before
        // calling bindViews. Otherwise the adapter would receive null.
        adapter = new PresenceAdapter(requireActivity(), new ArrayList<>(), itemClickListener);
        recyclerView.setAdapter(adapter);
        // A new LinearLayoutManager is vertical by default, so the dividers are drawn between
        // rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), new LinearLayoutManager(getContext()).getOrientation()));
        // Must run before onResume, because updateViews reads getPresence and would fail on a null
        // presence.
        setPresence(viewModel.getPresenceStatus2());
        presenceList = buildPresenceList();
        adapter.setItems(presenceList);
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Null when the framework recreated the fragment through the no-argument constructor; the
        // cast fails if the host is not a RootSettingsCategoryActivity.
        if (viewModel == null) {
            viewModel = ((RootSettingsCategoryActivity) requireActivity()).getSettingsCategoryViewModel();
        }

        // Specify the category title
        final String title = getString(RootSettingsCategoryActivity.Category.CHANGE_STATUS.getValue());
        setActionBarTitle(title);

        itemClickListener = new PresenceAdapter.ItemClickListener() {
            @Override
            public void onItemSelected(int position) {
                Logger2.log("On item selected");
                if (position != selectedIndex) {
                    // presenceList and selectedIndex come from the same adapter order, so the
                    // position indexes the right state.
                    setPresence(presenceList.get(position));
                    savePresence();
                } else {
                    updateMenuVisibility(false);
                }
            }
        };

        bindViews(view);
        // The custom-text editor replaces this fragment in flContainer and goes on the back stack,
        // so Back returns to this list.
        customState.setOnClickListener(v -> {
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.flContainer, new CustomStatusTextFragment(viewModel))
                    .addToBackStack(null)
                    .commit();
        });
        removeCustom.setOnClickListener(v -> {
            // Guards the get(0) below; the list is empty only if bindViews has not filled it.
            if (!presenceList.isEmpty()) {
                setPresence(presenceList.get(0));
                // The adapter selection has to be set first, since savePresence does nothing
                // unless the adapter reports a selected item.
                adapter.setSelectedPresence(getPresence());
                savePresence();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    /**
     * Update the UI with presence details.
     */
    private void updateViews() {
        adapter.setSelectedPresence(getPresence());
        // Whatever position the adapter reports after matching the presence; -1 means no fixed row
        // was selected.
        selectedIndex = adapter.getSelectedPosition();
        ImageView iconImg = customIcon;

        // The custom row is active only when no fixed row matched and the status text is
        // non-empty; for example, a status of "At lunch" with state 2 matches no row, so its text
        // is shown with the break icon and a checked radio.
        if (adapter.getSelectedPosition() == -1 && getPresence().getStatus().length() > 0) {
            customStateText.setText(getPresence().getStatus());
            // A custom status with state -1 shows the off-work icon, any other state the break icon
            if (getPresence().getState() == -1)
                iconImg.setImageResource(State.OFF_WORK.getImageResource());
            else iconImg.setImageResource(State.BREAK.getImageResource());
            customStateRadio.setVisibility(View.VISIBLE);
            customStateRadio.setChecked(true);
            removeCustom.setVisibility(View.VISIBLE);
        } else {
            // With no custom status, the radio and the remove control are hidden and the row shows
            // the edit icon and placeholder text, inviting the user to add one.
            customStateRadio.setVisibility(View.GONE);
            customStateRadio.setChecked(false);
            removeCustom.setVisibility(View.GONE);
            iconImg.setImageResource(R.drawable.icon_edit);
            customStateText.setText(getString(R.string.custom_text));
        }
        updateMenuVisibility(false);
    }

    public void updateMenuVisibility(boolean menuVisible) {
        Logger2.log("show/hide menu");
        this.menuVisible = menuVisible;
        // Forces the menu to be rebuilt, which re-runs onCreateOptionsMenu with the new
        // menuVisible value.
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull @NotNull Menu menu, @NonNull @NotNull MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.save_menu, menu);
        for (int i = 0, size = menu.size(); i < size; i++)
            menu.getItem(i).setVisible(menuVisible);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull @NotNull MenuItem item) {
        boolean consumed;
        if (item.getItemId() == R.id.menu_save) {
            savePresence();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    public PresenceState getPresence() {
        return presence;
    }

    /**
     * Each entry's state is derived from its own label by getPresenceState, so the order of these
     * resource ids fixes both the row order and the fallback at index 0.
     */
    public ArrayList<PresenceState> buildPresenceList() {
        final ArrayList<PresenceState> results = new ArrayList<>();
        final List<Integer> presenceResIds = CollectionsKt.listOf(
                R.string.available_presence, R.string.in_meeting, R.string.on_break_presence,
                R.string.off_work_presence, R.string.vacation_presence
        );
        for (int resId : presenceResIds) {
            String text = requireActivity().getResources().getString(resId);
            results.add(new PresenceState(getPresenceState(text), text));
        }
        return results;
    }

    /**
     * Obtain the state (int) representation of the presence based on presence name.
     *
     * @param text the presence name
     * @return the state (int) of the presence
     */
    public int getPresenceState(String text) {
        int state;
        if (StringsKt.contains(text, getString(R.string.off_work_presence), true))
            state = State.OFF_WORK.getState();
        else if (StringsKt.contains(text, getString(R.string.do_not_disturb_presence), true))
            state = -1;
        else if (StringsKt.contains(text, getString(R.string.on_break_presence), true))
            state = State.BREAK.getState();
        else if (StringsKt.contains(text, getString(R.string.in_meeting), true))
            state = State.MEETING.getState();
        else if (StringsKt.contains(text, getString(R.string.available_presence), true))
            state = State.AVAILABLE.getState();
        else if (StringsKt.contains(text, getString(R.string.vacation_presence), true))
            state = State.VACATION.getState();
        else state = State.AVAILABLE.getState();
        return state;
    }

    public void savePresence() {
        // With no selected adapter item nothing is saved, and no Snackbar or refresh happens.
        if (adapter.getSelectedItem() != null) {
            Logger2.log("Presence saving %s", getPresence());
            viewModel.updatePresence(getPresence());
            Snackbar.make(requireView(), R.string.status_updated, Snackbar.LENGTH_SHORT).show();
            // Re-syncs the selection, selectedIndex and the custom row with the presence just
            // saved, and hides the menu again.
            updateViews();
        }
    }

    public void setPresence(PresenceState presence) {
        this.presence = presence;
    }

    /**
     * Set the title of the actionbar.
     *
     * @param title the title to set
     */
    public void setActionBarTitle(String title) {
        // getActivity is null while the fragment is detached; the title is then skipped rather
        // than failing.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = activity != null ? activity.getSupportActionBar() : null;
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }
}
