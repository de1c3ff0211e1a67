/*
 * Hands the account authenticator's binder to clients that bind with the account-authenticator
 * action; a bind with any other action gets null, so no binder is returned for it.
 */
package com.welsanor.accountmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.AccountAuthenticator;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;

public final class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        Intrinsics.checkNotNull(intent);


        IBinder iBinder = null;

        if (Intrinsics.areEqual(intent.getAction(), "android.accounts.AccountAuthenticator")) {
            Logger2.debug("onBind - AccountAuthenticator successfully");
            iBinder = (new AccountAuthenticator(this)).getIBinder();
        }

        return iBinder;
    }
}
