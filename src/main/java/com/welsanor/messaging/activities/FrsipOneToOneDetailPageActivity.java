package com.welsanor.messaging.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.FrsipContactDetailFragment;

/**
 * Details of the other party of a one-to-one chat: the contact card fragment the flavor builds
 * fills the screen (it shows the contact set in LinphoneSettings.currentContact).
 */
public abstract class FrsipOneToOneDetailPageActivity extends AppCompatActivity {

    /** A new contact card fragment of the flavor. */
    public abstract FrsipContactDetailFragment createContactDetailFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, createContactDetailFragment())
                    .commit();
        }
    }
}
