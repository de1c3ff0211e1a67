/*
 * A list row that shows one attendee: it inflates its layout, fills the name, e-mail and
 * access-code lines, hides any line whose text is null or empty, and passes taps on the remove
 * button to a registered delete listener. setEditing shows or hides that button. The listener is
 * read only when the button is tapped, so setOnDeleteListener may be called before or after
 * setAttendee. Every cell is given the same LayoutParams object, created once through the
 * Companion and kept in a static field.
 */
package com.welsanor.virtualmeeting.ui.edit.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.welsanor.virtualmeeting.R;
import com.welsanor.virtualmeeting.data.model.Attendee;

import unnamed.Logger2;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public class AttendeeCell extends RelativeLayout {

    /**
     * Holds the lazy factory for the LayoutParams object that all cells share.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * These role constants are string resource ids, not text; resolve them with getString before
     * showing them.
     */
    public static final int ROLE_ORGANIZER = R.string.virtual_meeting_attendee_role_organizer;
    public static final int ROLE_ATTENDEE = R.string.virtual_meeting_attendee_role_attendee;
    public static final int ROLE_OTHER = R.string.virtual_meeting_attendee_role_other;

    /**
     * Null until the first cell is built; after that, it holds the object that every cell uses as
     * its layout params.
     */
    public static FrameLayout.LayoutParams sharedLayoutParams;

    public final AppCompatTextView nameView;
    public final AppCompatTextView emailView;

    public final AppCompatTextView accessCodeView;

    public final AppCompatImageView removeButton;

    public final AppCompatImageView avatarView;

    /**
     * The attendee passed to the most recent setAttendee call; null until then.
     */
    public Attendee currentAttendee;

    /**
     * Stays null until setOnDeleteListener is called; while it is null, remove taps do nothing.
     */
    public Function1<? super Attendee, Unit> deleteListener;

    {
        // This block runs after the superclass constructor, so getContext() is usable, and before
        // any constructor body, so the view fields are set once the constructor returns.
        Context context = getContext();
        View view = inflate(context, R.layout.component_attendee_cell, this);
        // Every cell gets the same object here, so changing its width or height changes it for all
        // cells.
        setLayoutParams(Companion.getOrCreateLayoutParams(context));
        nameView = findViewById(R.id.attendeeName);
        emailView = findViewById(R.id.attendeeEmail);
        accessCodeView = findViewById(R.id.tvAccessCode);
        removeButton = findViewById(R.id.attendeeRemove);
        avatarView = findViewById(R.id.avatarImageView);
    }

    public AttendeeCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * If bit 2 of mask is set, attrs is replaced with null; for example, mask 2 builds the cell
     * without XML attributes.
     */
    public AttendeeCell(Context context, AttributeSet attrs, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs);
    }

    public static final FrameLayout.LayoutParams getSharedLayoutParams() {
        return sharedLayoutParams;
    }

    public static final void setSharedLayoutParams(FrameLayout.LayoutParams sharedLayoutParams) {
        AttendeeCell.sharedLayoutParams = sharedLayoutParams;
    }

    /**
     * Shows the attendee's name, e-mail and access code and hooks up the remove button.
     *
     * @param attendee The attendee.
     */
    public final void setAttendee(@NonNull Attendee attendee) {
        Logger2.log("setAttendee: " + attendee);

        AppCompatTextView nameView = this.nameView;
        AppCompatTextView emailView = this.emailView;
        AppCompatTextView accessCodeView = this.accessCodeView;
        AppCompatImageView removeButton = this.removeButton;

        setTextOrHide(nameView, attendee.getAttendeeName());
        setTextOrHide(emailView, attendee.getAttendeeEmail());

        // Without an access code the line gets empty text and is hidden
        setTextOrHide(
                accessCodeView,
                (attendee.getAttendeeAccessCode() == null || attendee.getAttendeeAccessCode().isEmpty())
                        ? ""
                        : getContext().getString(R.string.vm_access_code, attendee.getAttendeeAccessCode())
        );

        // The click lambda holds this attendee directly, so a tap reports the attendee bound by
        // this call; binding again replaces the lambda.
        currentAttendee = attendee;
        removeButton.setOnClickListener((v) -> onRemoveClicked(this, attendee, v));
    }

    /**
     * The listener is looked up when the button is tapped, not when it is bound, so a listener set
     * after setAttendee still gets the tap.
     */
    public static final void onRemoveClicked(AttendeeCell cell, Attendee attendee, View view) {
        Function1<? super Attendee, Unit> deleteListener = cell.deleteListener;
        if (deleteListener != null) {
            deleteListener.invoke(attendee);
        }
    }

    public final void setEditing(boolean editing) {
        // GONE rather than INVISIBLE, so the button's space is released when editing is off.
        removeButton.setVisibility(editing ? VISIBLE : GONE);
    }

    public final void setOnDeleteListener(@NonNull Function1<? super Attendee, Unit> listener) {
        deleteListener = listener;
    }

    public final void setTextOrHide(TextView view, CharSequence text) {
        if (text != null && text.length() != 0) {
            view.setVisibility(VISIBLE);
            view.setText(text);
        } else {
            // The old text is kept but hidden; it shows again only after a later non-empty call
            // sets new text.
            view.setVisibility(GONE);
        }
    }

    public static final class Companion {

        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Synchronized on the Companion, so concurrent first calls create only one object; the
         * first call makes full-width, wrap-height params and later calls return that same
         * instance.
         */
        public final synchronized FrameLayout.LayoutParams getOrCreateLayoutParams(@NonNull Context context) {
            FrameLayout.LayoutParams sharedLayoutParams1 = AttendeeCell.getSharedLayoutParams();
            if (sharedLayoutParams1 == null) {
                sharedLayoutParams1 = new FrameLayout.LayoutParams(
                        /*width*/ LayoutParams.MATCH_PARENT,
                        /*height*/ LayoutParams.WRAP_CONTENT
                );
                AttendeeCell.setSharedLayoutParams(sharedLayoutParams1);

            }
            return sharedLayoutParams1;
        }
    }

}
