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
import unnamed.ColorUtils;
import unnamed.s82;
import unnamed.wr0;

public abstract class FrsipGroupChatStatusActivity extends AppCompatActivity {

    public static final Companion companion = new Companion(null);
    public LinearLayout toolbar;
    public ImageView backButton;
    public FrameLayout fragmentContainer;
    public TextView titleView;

    /**
     * Back button handler. Finishing here also plays the reverse slide that finish() sets.
     */
    public static final void onBackClicked(FrsipGroupChatStatusActivity this$0, View view) {
        s82.g(this$0, "this$0");
        this$0.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish() so the closing slide replaces the default exit
        // transition. It mirrors the entry slide set in onCreate.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Subclasses supply the theme, which is applied in onCreate after the toolbar and back button
     * are wired.
     */
    public abstract int getThemeRes();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry slide is set right after super.onCreate and before the layout is inflated.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_group_chat_status);
        View view = findViewById(R.id.toolbar);
        s82.f(view, "findViewById(...)");
        this.toolbar = (LinearLayout) view;
        if (view == null) {
            s82.y("mToolbar");
            view = null;
        }
        view.setBackgroundColor(ColorUtils.getColor(this, getToolbarColorRes()));
        View view2 = findViewById(R.id.ibBack);
        s82.f(view2, "findViewById(...)");
        ImageView imageView = (ImageView) view2;
        this.backButton = imageView;
        if (imageView == null) {
            s82.y("mBackButton");
            imageView = null;
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view3) {
                FrsipGroupChatStatusActivity.onBackClicked(FrsipGroupChatStatusActivity.this, view3);
            }
        });
        AppUtils.applyTheme(this, getThemeRes());
        View view3 = findViewById(R.id.tvTitle);
        s82.f(view3, "findViewById(...)");
        this.titleView = (TextView) view3;
        View view4 = findViewById(R.id.fragGroupChat);
        s82.f(view4, "findViewById(...)");
        this.fragmentContainer = (FrameLayout) view4;
        Fragment frsipGroupChatStatusDialogFragment = new FrsipGroupChatStatusDialogFragment();
        Intent intent = getIntent();
        // The fragment's arguments come from the "fragment_arguments" extra. With no intent, the
        // fragment gets null arguments.
        frsipGroupChatStatusDialogFragment.B7(intent != null ? intent.getBundleExtra("fragment_arguments") : null);
        getSupportFragmentManager().n().t(R.id.fragGroupChat, frsipGroupChatStatusDialogFragment).k();
    }

    /**
     * Subclasses supply the toolbar background color. It is read once, in onCreate.
     */
    public abstract int getToolbarColorRes();

    public static final class Companion {
        public Companion() {
        }

        public Companion(wr0 defaultConstructorMarker) {
            this();
        }
    }
}
