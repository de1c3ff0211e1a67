package com.welsanor.frsipacute.login;

import org.linphone.setup.RootChangePasswordActivity;

/**
 * Concrete subclass of RootChangePasswordActivity that returns a fixed accent value of 0.
 */
public final class ChangePasswordActivity extends RootChangePasswordActivity {
    @Override
    public int getAccentColor() {
        return 0;
    }
}
