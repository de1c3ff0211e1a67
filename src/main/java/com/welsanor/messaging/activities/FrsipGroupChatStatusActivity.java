/*
 * Abstract activity that hosts FrsipGroupChatStatusDialogFragment under a custom toolbar, with
 * subclasses supplying the theme and toolbar color resources. onCreate inflates the layout and
 * binds the toolbar, back button, title and container views. It then colors the toolbar and status
 * bar from the two abstract getters and installs the fragment with the Bundle passed under the
 * "fragment_arguments" extra. Entry slides in from the right and finish slides out to the right,
 * so the open and close animations mirror each other.
 */
package com.welsanor.messaging.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welsanor.messaging.R;
import com.welsanor.messaging.fragments.FrsipGroupChatStatusDialogFragment;

import unnamed.AppUtils;
import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class FrsipGroupChatStatusActivity extends AppCompatActivity {

    public static final Companion companion = new Companion(null);
    public LinearLayout toolbar;
    public ImageView backButton;
    public FrameLayout fragmentContainer;
    public TextView titleView;

    /**
     * Static, so the anonymous click listener passes the activity in explicitly; the back button
     * only calls finish(), which also plays the closing slide.
     */
    public static final void onBackClicked(FrsipGroupChatStatusActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Set right after super.finish() so this animation replaces the default one for the
        // closing transition, reversing the slide used on entry.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Theme resource handed to AppUtils.setStatusBarColor in onCreate.
     */
    public abstract int getThemeRes();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate so it applies to the opening transition of this launch.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_group_chat_status);
        View view = findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        this.toolbar = (LinearLayout) view;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mToolbar");
            view = null;
        }
        // The id from getToolbarColorRes() is resolved through ContextCompat.getColor, so
        // subclasses must return a color resource id, not a raw ARGB value.
        view.setBackgroundColor(ContextCompat.getColor(this, getToolbarColorRes()));
        View view2 = findViewById(R.id.ibBack);
        Intrinsics.checkNotNullExpressionValue(view2, "findViewById(...)");
        ImageView imageView = (ImageView) view2;
        this.backButton = imageView;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBackButton");
            imageView = null;
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view3) {
                FrsipGroupChatStatusActivity.onBackClicked(FrsipGroupChatStatusActivity.this, view3);
            }
        });
        AppUtils.setStatusBarColor(this, getThemeRes());
        View view3 = findViewById(R.id.tvTitle);
        Intrinsics.checkNotNullExpressionValue(view3, "findViewById(...)");
        this.titleView = (TextView) view3;
        View view4 = findViewById(R.id.fragGroupChat);
        Intrinsics.checkNotNullExpressionValue(view4, "findViewById(...)");
        this.fragmentContainer = (FrameLayout) view4;
        Fragment frsipGroupChatStatusDialogFragment = new FrsipGroupChatStatusDialogFragment();
        Intent intent = getIntent();
        // A missing intent or a missing extra leaves the fragment with null arguments.
        frsipGroupChatStatusDialogFragment.setArguments(intent != null ? intent.getBundleExtra("fragment_arguments") : null);
        // replace rather than add, so after recreation the fragment restored into the container is
        // swapped out instead of a second one stacking on top.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragGroupChat, frsipGroupChatStatusDialogFragment).commit();
    }

    public abstract int getToolbarColorRes();

    /**
     * Holds nothing but constructors; the single static instance is created when the class loads.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
