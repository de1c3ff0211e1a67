package com.welsanor.frsipacute.login;

import org.linphone.setup.RootForgotPasswordActivity;

/**
 * A concrete subclass of {@link RootForgotPasswordActivity} to set the theme color.
 */
public final class ForgotPasswordActivity extends RootForgotPasswordActivity {
    @Override
    public int getAccentColor() {
        return 0;
    }

    /**
     * Same value that WebActivity returns from getStatusBarColor.
     */
    @Override
    public int getLayoutId2() {
        return 2131099724;
    }
}
