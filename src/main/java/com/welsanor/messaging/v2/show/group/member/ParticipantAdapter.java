/*
 * Shows the participants that match the current search in a RecyclerView, one contact row each,
 * and reports taps on rows. The adapter stores no items: getItemCount and onBindViewHolder both
 * read the view model's searched-participants LiveData value when they are called, so the rows
 * reflect whatever that value holds then. Rows are inflated from a contact layout through an
 * inflater made once from the context. Taps go through handleItemClick to the listener given to
 * setOnItemClickListener, which must be set before any tap.
 */
package com.welsanor.messaging.v2.show.group.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.messaging.R;
import com.welsanor.messaging.v2.data.ParticipantUser;
import com.welsanor.messaging.v2.message.list.MessageListViewModel;

import java.util.List;

import unnamed.AvatarLoader;
import unnamed.ContactViewHolder;
import kotlin.jvm.internal.Intrinsics;

public final class ParticipantAdapter extends RecyclerView.Adapter<ContactViewHolder> {

    public final Context context;
    public final LayoutInflater inflater;
    public final MessageListViewModel viewModel;
    public OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        onItemClickListener = listener;
    }

    public ParticipantAdapter(Context context, MessageListViewModel viewModel) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(viewModel, "mViewModel");
        this.context = context;
        this.viewModel = viewModel;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        // Indexes the LiveData value as it is now. A null value leaves item null, so the row is
        // bound blank, with an empty number and a default avatar keyed on null.
        List<ParticipantUser> list = viewModel.getSearchedParticipantsLive().getValue();
        ParticipantUser item = null;

        if (list != null) {
            item = list.get(position);
        }

        holder.getNameView().setText(item != null && item.getUser() != null ?
                item.getUser().getDisplayName(context) : null);

        String id = item != null && item.getUser() != null ?
                item.getUser().getId() : null;
        holder.getNumberView().setText(id != null ? id : "");

        AvatarLoader.loadDefaultAvatar(context, holder.getAvatarView(), item != null && item.getUser() != null ?
                item.getUser().getId() : null, false);

        // The lambda captures the holder, so the position reported is the holder's adapter
        // position at the moment of the tap, not the position bound here.
        holder.getContactRow().setOnClickListener(view -> handleItemClick(holder, view));
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");

        View view = inflater.inflate(R.layout.listview_contacts_adapter, parent, false);
        return new ContactViewHolder(view);
    }

    private void handleItemClick(ContactViewHolder holder, View view) {
        Intrinsics.checkNotNullParameter(holder, "$this_apply");

        // Acts like a Kotlin lateinit check: a tap before setOnItemClickListener throws
        // UninitializedPropertyAccessException rather than being ignored.
        if (onItemClickListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("onItemClickListener");
        }
        onItemClickListener.onItemClick(holder.itemView, holder.getAdapterPosition());
    }

    @Override
    public int getItemCount() {
        List<ParticipantUser> list = viewModel.getSearchedParticipantsLive().getValue();

        // A null LiveData value counts as an empty list.
        return list != null ? list.size() : 0;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

}
