/*
 * Gives RootConferenceActivity this app's conference details screen class and the shared status
 * bar color value. It also creates a DefaultConferenceListFragment as the conference list, a new
 * instance on each call.
 */
package com.welsanor.frsipacute.meet.me;

import com.welsanor.frsipacute.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.meet.me.RootConferenceActivity;
import com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity;

import unnamed.ConferenceListFragment;
import unnamed.DefaultConferenceListFragment;

public final class ConferenceActivity extends RootConferenceActivity {
    @Override
    public Class<? extends FrsipConferenceDetailsActivity> getDetailsActivityClass() {
        return ConferenceDetailsActivity.class;
    }

    @Override
    public int getStatusBarColor() {
        return 2131099724;
    }

    @Override
    public ConferenceListFragment createConferenceFragment() {
        return new DefaultConferenceListFragment();
    }
}
