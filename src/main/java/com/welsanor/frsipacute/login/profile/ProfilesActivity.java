/*
 * Gives the profile screen the shared theme color value and turns on showing the server.
 */
package com.welsanor.frsipacute.login.profile;

import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;

public class ProfilesActivity extends FrsipProfileActivity {
    @Override
    public int getThemeColor() {
        return 2131099724;
    }

    @Override
    public boolean shouldShowServer() {
        return true;
    }
}
