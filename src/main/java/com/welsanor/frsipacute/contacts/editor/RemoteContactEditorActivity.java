/*
 * Gives the shared remote-contact editor screen a fixed theme color constant and the fragment it
 * edits with.
 */
package com.welsanor.frsipacute.contacts.editor;

import com.welsanor.chat.activities.RootRemoteContactEditorActivity;

import unnamed.ContactEditorFragment;
import unnamed.RemoteContactEditorFragment;

/**
 * remote contact editor for frSIP Acute
 *
 */
public class RemoteContactEditorActivity extends RootRemoteContactEditorActivity {

    @Override
    public int getEditorThemeColorRes() {
        return 2131099724;
    }

    @Override
    public ContactEditorFragment createEditorFragment() {
        // Builds a new RemoteContactEditorFragment on every call; nothing is cached.
        return new RemoteContactEditorFragment();
    }

}
