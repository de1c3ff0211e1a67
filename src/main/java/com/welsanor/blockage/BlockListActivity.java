/*
 * Shows the block list screen with a toolbar acting as the action bar, whose up arrow closes the
 * screen; both the toolbar's navigation click and the home menu item lead back out of the
 * activity.
 */
package com.welsanor.blockage;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import welsanor.com.root.R;

import kotlin.jvm.internal.Intrinsics;

public final class BlockListActivity extends AppCompatActivity {

    /**
     * Called from the toolbar click listener with the activity captured as main; finishing it ends
     * the screen without going through back handling.
     */
    public static final void onNavigationClick(BlockListActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_block_list);

        androidx.appcompat.widget.Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final BlockListActivity main = this;
        toolbar.setNavigationOnClickListener((new View.OnClickListener() {
            public final void onClick(View it) {
                onNavigationClick(main, it);
            }
        }));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The home item goes through back handling, then still falls through to the superclass so
        // its default handling runs as well.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
