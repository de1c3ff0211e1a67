/*
 * A spinner that tells its listener whether a selection came from the user. performClick runs when
 * the spinner is tapped open; it sets the userSelected flag and calls onSpinnerOpened. An
 * OnUserSelectedListener passed to setOnItemSelectedListener is kept aside while an internal
 * listener is attached, and that listener forwards each selection with the flag and then clears
 * it. Selections made from code while the flag is clear therefore arrive with userSelected false.
 */
package com.welsanor.virtualmeeting.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Allows detection of user-selection in spinner in an easier manner. */
public final class UserSelectedSpinner extends AppCompatSpinner {
    /**
     * Stays true from a tap until the next onItemSelected call, whatever causes that call.
     */
    public boolean userSelected;

    public UserSelectedSpinner(@NotNull Context context) {
        this(context, /* attrs = */ null, /* defStyleAttr = */ 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public UserSelectedSpinner(@NotNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, /* defStyleAttr = */ 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * Bit 2 of the mask nulls attrs and bit 4 zeroes defStyleAttr.
     */
    public UserSelectedSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public UserSelectedSpinner(@NotNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public boolean performClick() {
        this.userSelected = true;
        OnUserSelectedListener v = listener;
        if (listener != null) {
            v.onSpinnerOpened();
        }

        return super.performClick();
    }

    @Override
    public void setOnItemSelectedListener(@Nullable AdapterView.OnItemSelectedListener listener) {
        // Only an OnUserSelectedListener gets the flag. Any other listener is attached as it is
        // and clears the stored one, so onSpinnerOpened and the flag are no longer reported.
        if (listener instanceof OnUserSelectedListener) {
            super.setOnItemSelectedListener(this.internalListener);
            this.listener = (OnUserSelectedListener) listener;
        }

        else {
            super.setOnItemSelectedListener(listener);
            this.listener = null;
        }
    }

    @Nullable
    public OnUserSelectedListener listener;

    /**
     * Created once with the spinner and attached again on every setOnItemSelectedListener call
     * that passes an OnUserSelectedListener.
     */
    @NotNull
    public final InternalListener internalListener = new InternalListener();

    /** Binds the spinner to check if its a user selection and notifies the client view based on that. */
    private final class InternalListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(@NotNull AdapterView<?> parent, @NotNull View view, int position, long id) {
            UserSelectedSpinner.OnUserSelectedListener v = UserSelectedSpinner.this.listener;
            if (UserSelectedSpinner.this.listener != null) {
                // The flag is passed on before it is reset, so one tap marks just one selection as
                // the user's.
                v.onItemSelectedByUser(parent, view, UserSelectedSpinner.this.userSelected, position, id);
            }
            UserSelectedSpinner.this.userSelected = false;
        }

        @Override
        public void onNothingSelected(@Nullable AdapterView<?> adapterView) {
            OnUserSelectedListener v = listener;
            if (listener != null) {
                v.onNothingSelected(adapterView);
            }
        }
    }

    public interface OnUserSelectedListener extends AdapterView.OnItemSelectedListener {
        default void onSpinnerOpened() {
        }

        /**
         * By default the flag is dropped and the call goes to plain onItemSelected, so a listener
         * that does not care where a selection came from needs to override only that method.
         */
        default void onItemSelectedByUser(@Nullable AdapterView<?> parent, @Nullable View view, boolean userSelected, int position, long id) {
            onItemSelected(parent, view, position, id);
        }

        @Override
        default void onItemSelected(@Nullable AdapterView<?> parent, @Nullable View view, int position, long id) {
        }

        @Override
        default void onNothingSelected(@Nullable AdapterView<?> parent) {
        }

        /** Default bodies of the listener methods. */
        final class DefaultImpls {
            public static void onSpinnerOpened(OnUserSelectedListener listener) {
            }

            public static void onItemSelected(OnUserSelectedListener listener, AdapterView<?> parent, View view, int position, long id) {
            }

            /**
             * Static form of the interface default, taking the listener explicitly and likewise
             * forwarding to onItemSelected without the flag.
             */
            public static void onItemSelectedByUser(OnUserSelectedListener listener, AdapterView<?> parent, View view, boolean userSelected, int position, long id) {
                listener.onItemSelected(parent, view, position, id);
            }

            public static void onNothingSelected(OnUserSelectedListener listener, AdapterView<?> parent) {
            }
        }
    }
}
