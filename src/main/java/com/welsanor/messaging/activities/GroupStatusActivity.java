/*
 * Shows group chat status for one message in FrsipGroupChatStatusDialogFragment, under an action
 * bar built from the view-binding toolbar. Companion.launch packs the server name, room id and
 * message id into the fragment's argument Bundle and starts this activity, or a subclass, with it
 * under "fragment_arguments". onCreate passes that Bundle through unchanged to the fragment. The
 * action bar's up arrow behaves like the back key.
 */
package com.welsanor.messaging.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welsanor.messaging.R;
import com.welsanor.messaging.fragments.FrsipGroupChatStatusDialogFragment;

import com.welsanor.messaging.databinding.GroupStatusBinding;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GroupStatusActivity extends AppCompatActivity {

    public static final Companion companion = new Companion(null);
    public GroupStatusBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GroupStatusBinding inflate = GroupStatusBinding.inflate(getLayoutInflater());
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
        this.binding = inflate;
        if (inflate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            inflate = null;
        }
        setContentView(inflate.getRoot());
        // The toolbar must be installed as the support action bar before getSupportActionBar() is
        // queried below, or both lookups return null.
        setSupportActionBar(inflate.toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.group_chat_status_activity_title));
        }
        ActionBar actionBar2 = getSupportActionBar();
        if (actionBar2 != null) {
            actionBar2.setDisplayHomeAsUpEnabled(true);
        }
        Fragment frsipGroupChatStatusDialogFragment = new FrsipGroupChatStatusDialogFragment();
        Intent intent = getIntent();
        frsipGroupChatStatusDialogFragment.setArguments(intent != null ? intent.getBundleExtra("fragment_arguments") : null);
        // replace on R.id.flParent, so after recreation the restored fragment is swapped for a new
        // one built from the same intent Bundle.
        getSupportFragmentManager().beginTransaction().replace(R.id.flParent, frsipGroupChatStatusDialogFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // android.R.id.home is the up arrow enabled in onCreate; it is handled as back, and the
        // item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Generic over subclasses so callers can start a subclass of this screen. All five
         * parameters must be non-null, or the Intrinsics checks throw before any intent is built.
         */
        public final <T extends GroupStatusActivity> void launch(Activity host, Class<T> clazz, String serverName, String roomId, String messageId) {
            Intrinsics.checkNotNullParameter(host, "host");
            Intrinsics.checkNotNullParameter(clazz, "clazz");
            Intrinsics.checkNotNullParameter(serverName, "serverName");
            Intrinsics.checkNotNullParameter(roomId, "roomId");
            Intrinsics.checkNotNullParameter(messageId, "messageId");
            Intent intent = new Intent(host, (Class<?>) clazz);
            intent.putExtra("fragment_arguments", FrsipGroupChatStatusDialogFragment.Companion.createArguments(serverName, roomId, messageId));
            host.startActivity(intent);
        }
    }
}
