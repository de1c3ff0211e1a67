/*
 * Hosts the attendee search screen. onCreate sets a bare FrameLayout with a fixed id as the
 * content view. On a fresh start it adds an EditAttendeeSearchFrag into that layout, with the
 * launching intent's extras as its arguments.
 */
package com.welsanor.virtualmeeting.ui.attendeesearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.welsanor.virtualmeeting.R;
import com.welsanor.virtualmeeting.base.BaseActivity;

public final class VirtualMeetingContactSearchActivity extends BaseActivity {

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View container = new FrameLayout(this);
        int viewId = R.id.view_id_1;
        container.setId(viewId);
        this.setContentView(container);
        // After recreation the fragment manager restores the earlier fragment into the same
        // container id, so adding another one here would stack a duplicate.
        if (savedInstanceState != null) {
            return;
        }
        EditAttendeeSearchFrag frag = new EditAttendeeSearchFrag();
        Intent intent = this.getIntent();
        // A missing intent leaves the fragment without arguments.
        frag.setArguments(intent != null ? intent.getExtras() : null);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(fragmentManager, "getSupportFragmentManager(...)");

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Intrinsics.checkNotNullExpressionValue(transaction, "beginTransaction()");
        // The fragment is new and not yet added, so the tag passed here is null.
        transaction.add(viewId, frag, frag.getTag());
        transaction.commit();
    }
}
