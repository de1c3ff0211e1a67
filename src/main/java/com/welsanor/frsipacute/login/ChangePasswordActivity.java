package com.welsanor.frsipacute.login;

import org.linphone.setup.RootChangePasswordActivity;

/**
 * Concrete subclass of RootChangePasswordActivity that keeps the default layout (layout id 0).
 */
public final class ChangePasswordActivity extends RootChangePasswordActivity {
    @Override
    public int getLayoutId() {
        return 0;
    }
}
