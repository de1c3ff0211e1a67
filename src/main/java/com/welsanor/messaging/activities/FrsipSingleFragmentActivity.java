/*
 * Generic host that builds a fragment from a class name carried in the intent and shows it
 * full-screen. The "fragment_name", "fragment_arguments" and "fragment_tag" extras choose the
 * class, its arguments and its tag, and the tag falls back to the class name.
 */
package com.welsanor.messaging.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import unnamed.Logger2;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Create Single fragments
 */

public final class FrsipSingleFragmentActivity extends AppCompatActivity {

    public static final Companion companion = new Companion(null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String fragmentName = getIntent() != null ? getIntent().getStringExtra("fragment_name") : null;
        Bundle arguments = getIntent() != null ? getIntent().getBundleExtra("fragment_arguments") : null;
        String tag = getIntent() != null ? getIntent().getStringExtra("fragment_tag") : null;

        String fragmentTag = tag != null ? tag : fragmentName;

        // With a missing or empty name, the caller gets RESULT_CANCELED and the activity closes
        // before any fragment is created.
        if (fragmentName == null || fragmentName.length() == 0) {
            Logger2.error("Unable to instantiate fragment, empty fragment name");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // The default FragmentFactory loads the class by name through the app's class loader, so
        // the name must be a fully qualified Fragment subclass with a public no-argument
        // constructor.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                fragmentName);
        fragment.setArguments(arguments);

        // android.R.id.content is the window's root content view, so no layout is set.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(
                        android.R.id.content,
                        fragment,
                        fragmentTag != null ? fragmentTag : fragmentName)
                .commit();

    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
