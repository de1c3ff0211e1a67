/*
 * Supplies the root conference details screen with two fixed display integers and builds its
 * change-password dialog, invite dialog and actions fragment. Each factory call returns a new
 * instance, typed as the base class the root activity asks for. The two integers match those in
 * GroupChatStatusActivity.
 */
package com.welsanor.frsipacute.meet.me.details;

import com.welsanor.meet.me.details.RootConferenceDetailsActivity;

import unnamed.BaseChangePasswordDialog;
import unnamed.ChangePasswordDialog;
import unnamed.ConferenceActionsFragment;
import unnamed.ConferenceInviteDialog;
import unnamed.InviteParticipantDialogFragment;
import unnamed.ParticipantsListFragment;

public final class ConferenceDetailsActivity extends RootConferenceDetailsActivity {
    @Override
    public int getThemeColor() {
        return 2131099723;
    }

    @Override
    public int getToolbarColor() {
        return 2131099724;
    }

    @Override
    public BaseChangePasswordDialog createChangePasswordFragment() {
        return new ChangePasswordDialog();
    }

    @Override
    public InviteParticipantDialogFragment createInviteDialog() {
        return new ConferenceInviteDialog();
    }

    @Override
    public ParticipantsListFragment createActionsFragment() {
        return new ConferenceActionsFragment();
    }
}
