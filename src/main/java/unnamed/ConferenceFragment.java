/*
 * Inflates the conference page and wires its three buttons straight to the presenter. The
 * presenter pushes participant names and the in-conference state back through showParticipants.
 * The click lambdas call the presenter without a null check, so setPresenter must run before any
 * button is tapped. onResume asks for a refresh only once a presenter is set.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;

import welsanor.com.root.R;

/**
 * The SIP conference page of the more-calls screen: who is in the conference, and buttons to hold
 * or take back the conference, to end it and to go back to it.
 */
public class ConferenceFragment extends Fragment {

    public ConferencePresenter presenter;
    public ListView participantList;
    public Button holdButton;

    public void setPresenter(ConferencePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_calls_conference, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        participantList = view.findViewById(R.id.lvConferenceCalls);
        holdButton = view.findViewById(R.id.btnConferenceHold);
        holdButton.setOnClickListener(v -> presenter.toggleHold());
        view.findViewById(R.id.btnConferenceEnd).setOnClickListener(v -> presenter.endConference());
        view.findViewById(R.id.btnConferenceShow).setOnClickListener(v -> presenter.showConference());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.refresh();
        }
    }

    /**
     * The presenter's refresh checks this first. Calling showParticipants before onViewCreated has
     * looked up the list and hold button would dereference null fields.
     */
    public boolean isActive() {
        return isAdded() && participantList != null;
    }

    public void showParticipants(List<String> names, boolean inConference) {
        participantList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        // The hold button's label follows the state. While the user is in the conference it offers
        // hold, and once the user has left it offers resume.
        holdButton.setText(inConference ? R.string.conference_hold : R.string.conference_resume);
    }
}
