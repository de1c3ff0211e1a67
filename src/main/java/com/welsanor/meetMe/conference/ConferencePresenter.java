package com.welsanor.meetMe.conference;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welsanor.meetMe.R;
import com.welsanor.meetMe.data.source.ConferenceRepository;

import java.util.ArrayList;

import unnamed.Conference;
import unnamed.ConferenceListListener;
import unnamed.ConferencePresenterContract;
import unnamed.ConferenceView;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Loads the conference list into the view and passes selected numbers on to an optional listener.
 */
public final class ConferencePresenter implements ConferencePresenterContract,
        ConferenceListListener {

    public static final Companion Companion = new Companion(null);

    public final static String TAG = ConferencePresenter.class.getSimpleName();

    public Runnable pendingUpdate;
    public final Context context;
    public final ConferenceView view;
    public final ConferenceSelectionListener listener;

    /**
     * A Handler made with no looper binds to the constructing thread's looper, so throttled
     * deliveries run on that thread, which must have a looper.
     */
    public final Handler handler;

    /**
     * Create the presenter for the given {@link ConferenceView}.
     *
     * @param mContext to have access to the {@link ConferenceRepository}.
     * @param mView    to make UI changes to what is seen by the user.
     * @param listener notified when a number is selected, may be null.
     */
    public ConferencePresenter(@NonNull Context mContext, @NonNull ConferenceView mView,
                               @Nullable ConferenceSelectionListener listener) {
        this.handler = new Handler();
        this.context = mContext;
        this.view = mView;
        this.listener = listener;
        // The view is attached only after every field is set, so calls back from the view see a
        // complete presenter.
        mView.attach(this);
    }

    @Override
    public void start() {
        refresh();
    }

    @Override
    public void register() {
        ConferenceRepository.Companion.getInstance(context).addListener(this);
    }

    @Override
    public void unregister() {
        ConferenceRepository.Companion.getInstance(context).removeListener(this);
    }

    @Override
    public void refresh() {
        // Post a loading screen.
        view.setLoading(true);
        // The result comes back through onConferenceListReceived, and only while this presenter is
        // registered with the repository.
        ConferenceRepository.Companion.getInstance(context).syncConferenceList(null);
    }

    @Override
    public void onConferenceListReceived(@NonNull ArrayList<Conference> conferenceList) {
        // Each new list cancels the delivery still pending, so only the last list within 150 ms
        // reaches the view; lists at 0 ms and 100 ms give one delivery, at 250 ms.
        if (pendingUpdate != null) handler.removeCallbacks(pendingUpdate);
        pendingUpdate = () -> deliverConferences(conferenceList);
        handler.postDelayed(pendingUpdate, 150); // Throttle updates
    }

    private void deliverConferences(@NonNull ArrayList<Conference> conferenceList){
        // Update the view (only if it can be updated)
        if (view.isActive()) {
            // Check if this list has items on it.
            if(conferenceList.size() == 0){
                view.showMessage(context.getString(R.string.no_conferences_available));
            }else{
                view.showConferences(conferenceList);
            }
            // Remove the loading screen.
            view.setLoading(false);
        }
    }

    @Override
    public void onNumberSelected(@NonNull String number) {
        // The listener is optional; with none set, only the loading screen is cleared.
        if(listener != null) listener.onNumberSelected(number);

        // Remove the loading screen if one is open.
        if(view.isActive()) view.setLoading(false);
    }

    // ============================================================================================
    // Abstraction
    // ============================================================================================

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * Provide an interface to handle number selection outside of the library.
     */
    public interface ConferenceSelectionListener {

        void onNumberSelected(@Nullable String number);
    }
}
