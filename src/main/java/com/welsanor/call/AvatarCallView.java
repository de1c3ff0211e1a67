/*
 * Makes the call presenter draw avatars through AvatarLoader. The constructor passes every
 * argument unchanged to FrsipCallPresenter, and showAvatar is the only method it overrides.
 */
package com.welsanor.call;

import android.content.Context;
import android.widget.ImageView;

import com.welsanor.call.service.FrsipCallService;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.AvatarLoader;

public final class AvatarCallView extends FrsipCallPresenter {
    @Override
    public void showAvatar(Context context, ImageView imageView, String user, int defaultImageResId, boolean showPresence) {
        // Passes the arguments on unchanged and checks none of them, so AvatarLoader alone decides
        // what happens for a null or empty user.
        AvatarLoader.loadAvatar(context, imageView, user, defaultImageResId, showPresence);
    }

    public AvatarCallView(Context context, CallView view, Core linphoneCore, Call call,
                          boolean isAudioOnly,
                          boolean showPresence,
                          FrsipCallService callService,
                          CallViewListener callListener) {
        super(context, view, linphoneCore, call, isAudioOnly, showPresence, callService, callListener);
    }
}
