package com.welsanor.frsipacute.login;

import org.linphone.setup.RootForgotPasswordActivity;

/**
 * A concrete subclass of {@link RootForgotPasswordActivity} with the default layout (layout id 0)
 * and the theme color for the status bar.
 */
public final class ForgotPasswordActivity extends RootForgotPasswordActivity {
    @Override
    public int getLayoutId() {
        return 0;
    }

    /**
     * Same value that WebActivity returns from getStatusBarColor.
     */
    @Override
    public int getStatusBarColor() {
        return 2131099724;
    }
}
