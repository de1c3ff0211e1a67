/*
 * Drives the participant list for one conference, identified by its number string. User actions
 * become calls on the shared conference repository. Change notifications come back through
 * onConferenceChanged, are debounced on the presenter's handler, and are then pushed into the
 * view. A long press starts a contextual action mode that tracks selected list positions. Its menu
 * turns those positions into participants from the current snapshot and mutes, unmutes or removes
 * them. subscribe and unsubscribe bracket the time changes are received. View calls are guarded by
 * isActive, so updates that arrive while the view is inactive change state but draw nothing.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.welsanor.meetMe.R;
import com.welsanor.meetMe.data.ConferenceParticipant;
import com.welsanor.meetMe.data.source.ConferenceRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class ConferenceParticipantsPresenter implements ParticipantsPresenter, ConferenceChangeListener {
    /**
     * Handle of the running contextual action bar. Finishing it leads to
     * ContextualActionCallback.onDestroyActionMode, which resets the selection state.
     */
    public ActionMode actionMode;
    /**
     * Latest conference snapshot, read from the repository at construction and replaced on each
     * applied change. Code below treats it as possibly null. List positions from the view index
     * into its participant list.
     */
    public Conference conference;
    public final String conferenceNumber;
    public final Context context;
    /**
     * True from startContextualMode until onDestroyActionMode. It stops a second long press from
     * opening another action mode.
     */
    public boolean contextualModeActive;
    public ContextualModeListener listener;
    public final Handler handler;
    /**
     * The debounced update still waiting on the handler. It is kept so that a newer change can
     * cancel it.
     */
    public Runnable pendingUpdate;
    /**
     * Selected list positions, where each value equals its key. Membership checks use the keys,
     * the menu handler reads the values as indices, and the map's size becomes the action-mode
     * title.
     */
    public HashMap<Integer, Integer> selectedPositions;
    public final ParticipantsView view;

    public ConferenceParticipantsPresenter(Context mContext, ParticipantsView mView, String mConferenceNumber, ContextualModeListener listener) {
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        Intrinsics.checkNotNullParameter(mView, "mView");
        Intrinsics.checkNotNullParameter(mConferenceNumber, "mConferenceNumber");
        this.context = mContext;
        this.view = mView;
        this.conferenceNumber = mConferenceNumber;
        this.listener = listener;
        this.selectedPositions = new HashMap<>();
        // A Handler built without a looper uses the constructing thread's looper, so debounced
        // updates run on that thread.
        this.handler = new Handler();
        // The view receives this presenter before the first snapshot is read.
        mView.setPresenter(this);
        this.conference = ConferenceRepository.Companion.getInstance(mContext).getConference(mConferenceNumber);
    }

    @Override
    public boolean startContextualMode(AppCompatActivity activity, int position) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // A long press while the mode is already running returns false and leaves the selection
        // untouched.
        if(this.contextualModeActive) {
            return false;
        }
        this.contextualModeActive = true;
        // The mode is started before the first toggle so that toggleSelection can set its title to
        // "1".
        this.actionMode = activity.startSupportActionMode(new ContextualActionCallback(activity));
        this.toggleSelection(position);
        return true;
    }

    @Override
    public void disableTalkAll() {
        ConferenceRepository.Companion.getInstance(this.context).setTalkAllParticipants(this.conferenceNumber, false);
    }

    @Override
    public void muteAll() {
        ConferenceRepository.Companion.getInstance(this.context).setMuteAllParticipants(this.conferenceNumber, true);
    }

    @Override
    public void enableTalkAll() {
        ConferenceRepository.Companion.getInstance(this.context).setTalkAllParticipants(this.conferenceNumber, true);
    }

    public final ContextualModeListener getListener() {
        return this.listener;
    }

    @Override
    public void onConferenceChanged(Conference conference) {
        Intrinsics.checkNotNullParameter(conference, "conference");
        Runnable pending = this.pendingUpdate;
        if(pending != null) {
            this.handler.removeCallbacks(pending);
        }
        // only the latest change is applied, 150 ms after it arrived
        Runnable runnable = this.pendingUpdate = () -> applyConferenceChange(this, conference);
        this.handler.postDelayed(runnable, 150L);
    }

    @Override
    public void hangUp() {
        ConferenceRepository.Companion.getInstance(this.context).hangUpConference(this.conferenceNumber);
    }

    @Override
    public void onParticipantClicked(int position) {
        Conference conference = this.conference;
        ArrayList<ConferenceParticipant> participants;
        ConferenceParticipant participant;
        if(conference != null && (participants = conference.getParticipants()) != null) {
            participant = participants.get(position);
        }
        else {
            participant = null;
        }
        if(participant != null) {
            if(participant.isMuted()) {
                // The return keeps the muting call from also running after an unmute.
                this.unmuteParticipants(CollectionsKt.arrayListOf(new ConferenceParticipant[]{participant}));
                return;
            }
            this.muteParticipants(CollectionsKt.arrayListOf(new ConferenceParticipant[]{participant}));
        }
    }

    @Override
    public void subscribe() {
        ConferenceRepository.Companion.getInstance(this.context).addListener(this);
    }

    @Override
    public boolean isSelected(int position) {
        return this.selectedPositions.containsKey(position);
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears the flag and the selection.
     */
    public void finishActionMode() {
        ActionMode actionMode = this.actionMode;
        if(actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * The list is copied into an array and handed to the repository's varargs parameter.
     */
    public final void kickParticipants(ArrayList<ConferenceParticipant> participants) {
        ConferenceRepository repository = ConferenceRepository.Companion.getInstance(this.context);
        String conferenceNumber = this.conferenceNumber;
        ConferenceParticipant[] participantArray = participants.toArray(new ConferenceParticipant[0]);
        repository.removeParticipants(conferenceNumber, Arrays.copyOf(participantArray, participantArray.length));
    }

    public final void muteParticipants(ArrayList<ConferenceParticipant> participants) {
        ConferenceRepository repository = ConferenceRepository.Companion.getInstance(this.context);
        String conferenceNumber = this.conferenceNumber;
        ConferenceParticipant[] participantArray = participants.toArray(new ConferenceParticipant[0]);
        repository.setParticipantsMuted(conferenceNumber, true, Arrays.copyOf(participantArray, participantArray.length));
    }

    @Override
    public void unmuteAll() {
        ConferenceRepository.Companion.getInstance(this.context).setMuteAllParticipants(this.conferenceNumber, false);
    }

    @Override
    public void unsubscribe() {
        ConferenceRepository.Companion.getInstance(this.context).removeListener(this);
    }

    @Override
    public void dismiss() {
        ContextualModeListener listener = this.listener;
        if(listener != null) {
            listener.openInviteParticipant();
        }
    }

    @Override
    public boolean isContextualModeActive() {
        return this.contextualModeActive;
    }

    @Override
    public void start() {
        this.loadParticipants();
    }

    @Override
    public void toggleSelection(int position) {
        if(this.selectedPositions.containsKey(position)) {
            this.selectedPositions.remove(Integer.valueOf(position));
        }
        else {
            this.selectedPositions.put(position, position);
        }

        // An empty selection ends the mode. onDestroyActionMode then redraws every row.
        if(this.selectedPositions.size() == 0) {
            this.finishActionMode();
        }
        else {
            ActionMode actionMode = this.actionMode;
            if(actionMode != null) {
                actionMode.setTitle(String.valueOf(this.selectedPositions.size()));
            }

            if(this.view.isActive()) {
                this.view.notifyItemChanged(position);
            }
        }
    }

    public final void unmuteParticipants(ArrayList<ConferenceParticipant> participants) {
        ConferenceRepository repository = ConferenceRepository.Companion.getInstance(this.context);
        String conferenceNumber = this.conferenceNumber;
        ConferenceParticipant[] participantArray = participants.toArray(new ConferenceParticipant[0]);
        repository.setParticipantsMuted(conferenceNumber, false, Arrays.copyOf(participantArray, participantArray.length));
    }

    @Override
    public void loadParticipants() {
        if(this.view.isActive()) {
            this.view.setRefreshing(true);
        }

        ConferenceRepository.Companion.getInstance(this.context).fetchParticipants(this.conferenceNumber, null);
    }

    @Override
    public void endConference() {
        ConferenceRepository.Companion.getInstance(this.context).endConference(this.conferenceNumber);
    }

    /**
     * Static pass-throughs to the presenter's fields and methods. They add no checks of their own.
     */
    public static final void setContextualModeActive(ConferenceParticipantsPresenter presenter, boolean active) {
        presenter.contextualModeActive = active;
    }

    public static final ParticipantsView viewOf(ConferenceParticipantsPresenter presenter) {
        return presenter.view;
    }

    public static final Conference conferenceOf(ConferenceParticipantsPresenter presenter) {
        return presenter.conference;
    }

    public static final HashMap selectedPositionsOf(ConferenceParticipantsPresenter presenter) {
        return presenter.selectedPositions;
    }

    public static final void muteFromMenu(ConferenceParticipantsPresenter presenter, ArrayList participants) {
        presenter.muteParticipants(participants);
    }

    public static final void unmuteFromMenu(ConferenceParticipantsPresenter presenter, ArrayList participants) {
        presenter.unmuteParticipants(participants);
    }

    public static final void kickFromMenu(ConferenceParticipantsPresenter presenter, ArrayList participants) {
        presenter.kickParticipants(participants);
    }

    /**
     * Any open action mode is ended first, because the selected positions index the old
     * participant list and would refer to different entries in the new one.
     */
    public static final void applyConferenceChange(ConferenceParticipantsPresenter presenter, Conference newConference) {
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        Intrinsics.checkNotNullParameter(newConference, "$conference");
        if(presenter.contextualModeActive) {
            presenter.finishActionMode();
        }

        // The snapshot is stored even when the view is inactive, so later taps and menu actions
        // use it.
        presenter.conference = newConference;
        if(presenter.view.isActive()) {
            // An empty participant map shows the no-conferences message instead of a list.
            // Otherwise the list is built from the map's values in the map's iteration order.
            if(newConference.getParticipantMap().size() == 0) {
                ParticipantsView participantsView = presenter.view;
                String message = presenter.context.getString(R.string.no_conferences_available);
                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                participantsView.showError(message);
            }
            else {
                Conference conference = presenter.conference;
                if(conference != null) {
                    presenter.view.showParticipants(new ArrayList<>(conference.getParticipantMap().values()));
                }
            }

            // The refresh indicator is cleared in both branches.
            presenter.view.setRefreshing(false);
        }
    }

    /**
     * An inner class, so it reads and resets the enclosing presenter's selection, flag and
     * listener.
     */
    public final class ContextualActionCallback implements ActionMode.Callback {
        public final AppCompatActivity mActivity;

        public ContextualActionCallback(AppCompatActivity mActivity) {
            Intrinsics.checkNotNullParameter(mActivity, "mActivity");
            this.mActivity = mActivity;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Turns each selected position into the participant at that index of the current
            // snapshot, in the map's iteration order. It then applies the chosen menu action to
            // all of them. With no snapshot the list stays empty.
            ArrayList<ConferenceParticipant> selectedParticipants = new ArrayList<>();
            HashMap<Integer, Integer> positions = ConferenceParticipantsPresenter.this.selectedPositions;
            ArrayList<Integer> indices = new ArrayList<>(positions.size());
            for(Map.Entry<Integer, Integer> entry : positions.entrySet()) {
                indices.add(entry.getValue().intValue());
            }

            ConferenceParticipantsPresenter presenter = ConferenceParticipantsPresenter.this;
            Iterator<Integer> iterator = indices.iterator();
            while(iterator.hasNext()) {
                int index = iterator.next().intValue();
                Conference conference = presenter.conference;
                if(conference != null) {
                    ConferenceParticipant participant = conference.getParticipants().get(index);
                    Intrinsics.checkNotNullExpressionValue(participant, "get(...)");
                    selectedParticipants.add(participant);
                }
            }

            // A null item or an unmatched id runs no action, but the mode is still ended below.
            Integer itemId = item == null ? null : item.getItemId();
            if(itemId != null && itemId.intValue() == R.id.action_kick) {
                ConferenceParticipantsPresenter.this.kickParticipants(selectedParticipants);
            }
            else if(itemId != null && itemId.intValue() == R.id.action_mute) {
                ConferenceParticipantsPresenter.this.muteParticipants(selectedParticipants);
            }
            else if(itemId != null && itemId.intValue() == R.id.action_unmute) {
                ConferenceParticipantsPresenter.this.unmuteParticipants(selectedParticipants);
            }

            // The mode ends after every menu click, so each action applies to one selection only.
            ConferenceParticipantsPresenter.this.finishActionMode();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting the flag lets a new long press start another mode. notifyDataChanged
            // redraws every row, so rows drawn through isSelected lose their selected state.
            ConferenceParticipantsPresenter.this.contextualModeActive = false;
            ConferenceParticipantsPresenter.this.selectedPositions.clear();
            if(ConferenceParticipantsPresenter.this.view.isActive()) {
                ConferenceParticipantsPresenter.this.view.notifyDataChanged();
            }

            ContextualModeListener contextualModeListener = ConferenceParticipantsPresenter.this.getListener();
            if(contextualModeListener != null) {
                contextualModeListener.onContextualModeChanged(false);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = this.mActivity.getMenuInflater();
            Intrinsics.checkNotNullExpressionValue(menuInflater, "getMenuInflater(...)");
            // Inflates the menu whose item ids onActionItemClicked compares against.
            menuInflater.inflate(R.menu.menu_contextual_participants, menu);
            ContextualModeListener contextualModeListener = ConferenceParticipantsPresenter.this.getListener();
            if(contextualModeListener != null) {
                contextualModeListener.onContextualModeChanged(true);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework that the menu was not changed.
            return false;
        }
    }

    /**
     * Callbacks to the hosting screen: mode on and off, and the request that dismiss sends.
     */
    public interface ContextualModeListener {
        void onContextualModeChanged(boolean active);

        void openInviteParticipant();
    }

}
