/*
 * A row view that shows one contact's name, phone and email and reports taps to a
 * ContactSelectListener. The constructor inflates the cell layout into itself, keeps the view
 * binding, and applies layout params shared through the Companion. setContact then fills the three
 * text views through bindText and installs a click handler that forwards the contact.
 */
package com.welsanor.virtualmeeting.ui.attendeesearch.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.welsanor.virtualmeeting.R;
import com.welsanor.virtualmeeting.data.contacts.BaseContact;

import com.welsanor.virtualmeeting.databinding.ComponentAttendeeSearchCellBinding;
import unnamed.ContactSelectListener;

public class ContactSearchCell<C extends BaseContact> extends RelativeLayout {
    @Nullable
    public static RelativeLayout.LayoutParams sharedLayoutParams;

    @NotNull
    public static final Companion Companion = new Companion(null);
    public ComponentAttendeeSearchCellBinding binding;

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final RelativeLayout.LayoutParams getOrCreateLayoutParams(Context context) {
            RelativeLayout.LayoutParams params = ContactSearchCell.sharedLayoutParams;
            if (params == null) {
                // Full parent width, with height wrapping the content.
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                ContactSearchCell.sharedLayoutParams = params;
            }

            return params;
        }

        public static final RelativeLayout.LayoutParams getLayoutParams(Companion companion, Context context) {
            return companion.getOrCreateLayoutParams(context);
        }
    }

    public ContactSearchCell(Context context, AttributeSet attrs, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of the mask stands for an omitted attrs argument, which then becomes null.
        this(context, (mask & 2) != 0 ? null : attrs);
    }

    public ContactSearchCell(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");

        // The layout is attached under this cell and inflate returns this cell as the root, so
        // bind finds the child views inside it.
        View view = View.inflate(context, R.layout.component_attendee_search_cell, this);
        this.binding = ComponentAttendeeSearchCellBinding.bind(view);

        this.setLayoutParams(Companion.getLayoutParams(this.Companion, context));
    }

    public void setContact(C contact, ContactSelectListener listener) {
        Intrinsics.checkNotNullParameter(contact, "contact");

        ComponentAttendeeSearchCellBinding binding;
        binding = this.binding;
        // Throws if the binding was never set, rather than going on with null.
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding = null;
        }

        AppCompatTextView textView = binding.attendeeName;
        Intrinsics.checkNotNullExpressionValue(textView, "attendeeName");
        this.bindText(textView, contact.getFullName());

        textView = binding.attendeePhone;
        Intrinsics.checkNotNullExpressionValue(textView, "attendeePhone");
        this.bindText(textView, contact.getPhoneNumber());

        textView = binding.attendeeEmail;
        Intrinsics.checkNotNullExpressionValue(textView, "attendeeEmail");
        this.bindText(textView, contact.getEmail());

        // Each call replaces the previous click handler, so a reused cell reports only its latest
        // contact.
        this.setOnClickListener((view) -> {
            handleClick(listener, contact, view);
        });
    }

    public final void bindText(TextView textView, CharSequence text) {
        textView.setText(text);
        // A null or empty value hides its row: a contact with no phone number leaves attendeePhone
        // GONE, while name and email stay visible if they are set.
        int visibility = text != null && text.length() != 0 ? View.VISIBLE : View.GONE;
        textView.setVisibility(visibility);
    }

    public static final void handleClick(ContactSelectListener listener, BaseContact contact, View v) {
        Intrinsics.checkNotNullParameter(contact, "$contact");

        // A cell bound with a null listener ignores taps.
        if (listener != null) {
            listener.onContactSelected(contact);
        }
    }
}
