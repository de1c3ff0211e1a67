/*
 * Shows each call of a list as a card in a RecyclerView and forwards the card's taps to a
 * MoreCalls.Listener by adapter position. onBindViewHolder fills a row from the call's remote
 * address, state and contact data, then refreshes in turn the option panels, the transfer state,
 * the card highlight and the merge button. The call held in mCurrentCall, matched by reference,
 * gets the highlight and stricter merge rules. Subclasses supply loadAvatar. Most steps set a view
 * in both branches because holders are reused for other calls.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.call.CallManager;
import com.welsanor.call.R;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.Collections;
import java.util.List;

import org.linphone.core.Call;
import org.linphone.core.Core;
import androidx.core.content.ContextCompat;

public abstract class CallListAdapter extends RecyclerView.Adapter<CallListAdapter.ViewHolder> {

    public FrsipApplication app;
    public LayoutInflater inflater;
    /**
     * The constructor stores the caller's list itself, not a copy, so the item count and binding
     * follow later changes to that list.
     */
    public List<Call> calls = Collections.emptyList();
    public Core mCore;
    /**
     * Compared with == during binding, so only this same Call object counts as current, not an
     * equal one.
     */
    public Call mCurrentCall;
    /**
     * May be null; the holder's click handlers then ignore taps.
     */
    public MoreCalls.Listener listener;

    public CallListAdapter(FrsipApplication app, List<Call> calls, Core mCore, Call mCurrentCall,
                           MoreCalls.Listener listener) {
        this.app = app;
        inflater = LayoutInflater.from(app);
        this.calls = calls;
        this.mCore = mCore;
        this.mCurrentCall = mCurrentCall;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Call call = calls.get(position);

        holder.title.setText(CallManager.getRemoteDisplayName(app, call));
        call.getRemoteAddress().asStringUriOnly();

        // The username is shown by default. CallUtils.getDisplayUsername replaces it only when the
        // remote domain matches neither the profile host nor the backup host and is not an IPv4
        // address.
        String subTitle = call.getRemoteAddress().getUsername();

        if (!call.getRemoteAddress().getDomain().equals(Profile.getHost(app))
                &&
                !call.getRemoteAddress().getDomain().equals(
                        Profile.getBackupHost(app))
                &&
                !AppUtils.isValidIpv4(call.getRemoteAddress().getDomain()))
            subTitle = CallUtils.getDisplayUsername(call.getRemoteAddress());

        holder.subTitle.setText(subTitle);

        // Conference ids are hidden. The VISIBLE branch is needed because a reused holder may
        // still have the subtitle hidden.
        if (CallManager.isConferenceId(subTitle))
            holder.subTitle.setVisibility(View.GONE);
        else
            holder.subTitle.setVisibility(View.VISIBLE);

        // A paused call shows the resume icon; any other call shows the hold icon.
        holder.holdIcon.setImageResource(CallManager.isCallPaused(mCore, call) ? R.drawable.ic_more_resume : R.drawable.ic_more_hold);


        bindCallStatus(holder.statusChronometer, call);

        Uri imageUri = CallUtils.findContactUri(app, call.getRemoteAddress(), app.getContentResolver());
        // A new ContactDatabase is created on each bind to look the contact up, using the remote
        // username as the IM user.
        ContactDatabase database = new ContactDatabase(app);
        ContactDatabase contact = database.getContactByIm(call.getRemoteAddress().getUsername());


        // A contact photo URI wins. The IM avatar is tried only without one, when the contact has
        // a non-empty imUser. Otherwise the avatar keeps the default set just below.
        holder.avatar.setImageResource(R.drawable.unknown_small);
        if (imageUri != null) {
            CallUtils.setContactPicture(app, holder.avatar, Uri.parse(imageUri.toString()), R.drawable.unknown_small);
        } else if (contact != null) {
            if (contact.imUser != null && !contact.imUser.isEmpty()) {
                loadAvatar(app, holder.avatar, contact.imUser, R.drawable.incoming_call_icon, false);
            }
        }

        updateCallOptions(holder, call);
        bindTransferState(holder, call);
        updateCardBackground(holder.itemView, call);

        updateMergeButton(holder, call);

    }

    @Override
    public int getItemCount() {
        return calls.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // still passed so the row's layout params apply.
        View v = inflater.inflate(R.layout.adapter_more_calls, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    /**
     * Only IncomingReceived shows answer and decline; every other state, including outgoing and
     * ended, shows the in-call buttons.
     */
    private void updateCallOptions(ViewHolder holder, Call currentCall) {
        if (currentCall.getState() == Call.State.IncomingReceived) {
            holder.incomingCallOptions.setVisibility(View.VISIBLE);
            holder.callOptions.setVisibility(View.GONE);
        } else {
            holder.incomingCallOptions.setVisibility(View.GONE);
            holder.callOptions.setVisibility(View.VISIBLE);
        }
    }

    private void updateMergeButton(final ViewHolder holder, Call call) {
        boolean buttonDisabled = false;
        // With server conferences on, only the current call's row can be disabled, and only when
        // getServerMergeableCalls returns none. Otherwise && binds tighter than ||, so any row
        // whose call isMergeDisabled reports is disabled. The current row is also disabled when
        // getMergeableCalls is empty.
        if (AppUtils.isServerConferenceEnabled(app)) {
            if (call == mCurrentCall && CallUtils.getServerMergeableCalls(mCore).size() == 0)
                buttonDisabled = true;
        } else if (call == mCurrentCall && CallUtils.getMergeableCalls(mCore).size() == 0
                || CallUtils.isMergeDisabled(call))
            buttonDisabled = true;

        // When enabled, the tint is set back to black because a recycled row may still carry the
        // disabled grey.
        if (buttonDisabled) {
            holder.mergeButton.setEnabled(false);
            AppUtils.tintDrawable(holder.mergeIcon.getDrawable(), ContextCompat.getColor(app, R.color.text_button_disabled));
        } else {
            holder.mergeButton.setEnabled(true);
            AppUtils.tintDrawable(holder.mergeIcon.getDrawable(), ContextCompat.getColor(app, android.R.color.black));
        }
    }

    /**
     * The current call gets elevation 50 and pale green; every other call gets elevation 5 and
     * white.
     */
    private void updateCardBackground(View view, Call call) {
        if (call == mCurrentCall) {
            ViewCompat.setElevation(view, 50);
            ((CardView) view).setCardBackgroundColor(ContextCompat.getColor(app, R.color.pale_green));
        } else {
            ViewCompat.setElevation(view, 5);
            ((CardView) view).setCardBackgroundColor(ContextCompat.getColor(app, android.R.color.white));
        }
    }


    /**
     * onBindViewHolder calls this only when no contact photo URI exists and the IM contact has a
     * non-empty imUser. It passes incoming_call_icon as defaultResourceId and false for
     * loadLargeAvatar.
     */
    public abstract void loadAvatar(Context context, ImageView target, String imUser, int defaultResourceId, boolean loadLargeAvatar);


    private void bindTransferState(final ViewHolder holder, Call call) {
        // The raw peer is "from:" or "to:" followed by the other call's id. For example,
        // "from:abc" shows transferring_from with the display name of the call whose id is abc.
        // Any value without "from:" takes the to branch, where replace removes only a "to:" it
        // finds.
        String callId = call.getCallLog().getCallId();

        if (CallManager.getInstance().hasPeer(callId)) {
            holder.transferText.setVisibility(View.VISIBLE);
            String peer = CallManager.getInstance().getRawPeer(callId);
            if (peer.contains("from:")) {
                Call from = CallUtils.findCallById(mCore, peer.replace("from:", ""));

                holder.transferText.setText(app.getString(R.string.transferring_from, CallManager.getRemoteDisplayName(app, from)));
            } else {
                Call to = CallUtils.findCallById(mCore, peer.replace("to:", ""));

                holder.transferText.setText(app.getString(R.string.transferring_to, CallManager.getRemoteDisplayName(app, to)));
            }
        } else {
            holder.transferText.setVisibility(View.GONE);
        }

        // The transfer button is disabled while this call already has a transfer peer or is not
        // active.
        if (CallManager.getInstance().hasPeer(callId) || !CallManager.isCallActive(call)) {
            holder.transferButton.setEnabled(false);
            AppUtils.tintDrawable(holder.transferIcon.getDrawable(), ContextCompat.getColor(app, R.color.text_button_disabled));
        } else {
            holder.transferButton.setEnabled(true);
            AppUtils.tintDrawable(holder.transferIcon.getDrawable(), ContextCompat.getColor(app, android.R.color.black));
        }

        if (call == mCurrentCall) {
            ViewCompat.setElevation(holder.itemView, 50);
            ((CardView) holder.itemView).setCardBackgroundColor(ContextCompat.getColor(app, R.color.pale_green));
        } else {
            ViewCompat.setElevation(holder.itemView, 5);
            ((CardView) holder.itemView).setCardBackgroundColor(ContextCompat.getColor(app, android.R.color.white));
        }
    }

    /**
     * The parameter is the row's call and shadows the field of the same name. The checks run in
     * order and the first matching state wins. If none matches, the chronometer keeps what it last
     * showed.
     */
    private void bindCallStatus(Chronometer statusChronometer, Call mCurrentCall) {
        if (CallManager.isOutgoingStarting(mCurrentCall)) {
            statusChronometer.stop();
            statusChronometer.setText(R.string.calling); // Trying to call out
        } else if (CallManager.isIncomingRinging(mCurrentCall)) {
            statusChronometer.stop();
            statusChronometer.setText(R.string.call_incoming_state);
        } else if (CallManager.isCallConnected(mCurrentCall)) {
            statusChronometer.stop();
            statusChronometer.setText(R.string.notification_connecting);
        } else if (CallManager.isCallActive(mCurrentCall)) {
            int duration = mCurrentCall.getDuration();

            // getDuration is in seconds and the base is in elapsedRealtime milliseconds. A call 75
            // s old gets a base 75000 ms in the past, so the chronometer starts at 01:15.
            statusChronometer.setBase(SystemClock.elapsedRealtime() - duration * 1000);
            statusChronometer.start();
        } else if (CallManager.isCallEnded(mCurrentCall)) {
            statusChronometer.stop();
            statusChronometer.setText(R.string.call_ended);
        }
    }

    /**
     * Listeners are attached once per holder, not per bind. Each passes getAdapterPosition() to the matching
     * listener method and does nothing while listener is null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subTitle;
        public TextView transferText;

        public LinearLayout callOptions;
        public FrameLayout holdButton;
        public FrameLayout transferButton;
        public FrameLayout mergeButton;
        public FrameLayout endCallButton;

        public LinearLayout incomingCallOptions;
        public Button answerButton;
        public Button declineButton;

        public Chronometer statusChronometer;
        public ImageView holdIcon;
        public ImageView transferIcon;
        public ImageView mergeIcon;
        public ImageView avatar;

        public ViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.tvTitle);
            subTitle = (TextView) itemView.findViewById(R.id.tvSubTitle);
            transferText = (TextView) itemView.findViewById(R.id.tvTransfer);
            callOptions = (LinearLayout) itemView.findViewById(R.id.llCallOptions);

            incomingCallOptions = (LinearLayout) itemView.findViewById(R.id.llIncomingCallOptions);

            holdButton = (FrameLayout) itemView.findViewById(R.id.flHold);
            transferButton = (FrameLayout) itemView.findViewById(R.id.flTransfer);
            mergeButton = (FrameLayout) itemView.findViewById(R.id.flMerge);
            endCallButton = (FrameLayout) itemView.findViewById(R.id.flEndCall);
            statusChronometer = (Chronometer) itemView.findViewById(R.id.cStatus);
            holdIcon = (ImageView) itemView.findViewById(R.id.ivHold);
            transferIcon = (ImageView) itemView.findViewById(R.id.ivTransfer);
            mergeIcon = (ImageView) itemView.findViewById(R.id.ivMerge);
            avatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
            answerButton = (Button) itemView.findViewById(R.id.btnAnswer);
            declineButton = (Button) itemView.findViewById(R.id.btnDecline);

            // getAdapterPosition is passed on unchecked, so a tap on a row that is being removed
            // can report RecyclerView.NO_POSITION (-1).
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onCallClicked(getAdapterPosition());
                }
            });

            holdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onHoldClicked(getAdapterPosition());
                }
            });

            transferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onTransferClicked(getAdapterPosition());
                }
            });

            mergeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onMergeClicked(getAdapterPosition());
                }
            });

            endCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onEndCallClicked(getAdapterPosition());
                }
            });

            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onAnswerClicked(getAdapterPosition());
                }
            });

            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onDeclineClicked(getAdapterPosition());
                }
            });

        }
    }

}
