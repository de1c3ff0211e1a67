/*
 * Shows the settings view model's broadcast tones as a single-choice list, checks the tone marked
 * selected and, when a row is tapped, hands that tone's raw resource to the view model as the
 * broadcast notification tone.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.welsanor.settings.v2.RootSettingsCategoryActivity;

import java.util.ArrayList;

/**
 * Broadcast message settings: which of the broadcast tones announces a broadcast message.
 */
public class BroadcastMessageSettingFragment extends Fragment {

    /**
     * Set by the second constructor, or taken from the hosting activity in onCreateView when it is
     * still null.
     */
    public RootSettingsViewModel viewModel;

    public BroadcastMessageSettingFragment() {
    }

    public BroadcastMessageSettingFragment(RootSettingsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the framework with no arguments, the fragment takes the view model of its activity.
        if (viewModel == null) {
            viewModel = ((RootSettingsCategoryActivity) requireActivity()).getSettingsCategoryViewModel();
        }
        final ArrayList<BroadcastTone> tones = viewModel.getBroadcastTones();
        ListView list = new ListView(requireContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, tones));
        // In single-choice mode each setItemChecked(true) clears the previous check, so if several
        // tones were marked selected, the last one stays checked.
        for (int i = 0; i < tones.size(); i++) {
            if (tones.get(i).isSelected()) list.setItemChecked(i, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the view model is told; the selected flags of the tones in this list are
                // left as they were.
                viewModel.setBroadcastNotificationTone(tones.get(position).getResId());
            }
        });
        return list;
    }
}
