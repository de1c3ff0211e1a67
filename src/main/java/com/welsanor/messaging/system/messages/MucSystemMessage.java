/*
 * Turns a dot-separated group-chat event string into an action, a target and a localized sentence
 * for display. The constructor splits the string, reads the action from the second segment and
 * rejoins all later segments as the target, then hands both to updateMessage, which stores them
 * and builds text. getText returns whatever text was last built. When the target equals the
 * current user's safe JID, the sentence names the user with the "you" string resource instead of a
 * formatted display name.
 */
package com.welsanor.messaging.system.messages;

import com.welsanor.messaging.R;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;

import unnamed.BaseSystemMessage;

public class MucSystemMessage extends BaseSystemMessage {

    public Action action;
    public String target;
    public String text;

    public MucSystemMessage(MessagingApplication application, String data) {
        // The split is on a literal dot, and segment 0 is skipped. For "x.Join.a.b" the action
        // word is "Join" and the target rebuilt below is "a.b", so dots inside the target survive.
        // Input with fewer than two segments fails when index 1 is read.
        String[] _params = data.split("\\.");
        Action action = Action.actionFromString(_params[1]);
        String[] params = new String[_params.length - 2];
        System.arraycopy(_params, 2, params, 0, params.length);
        updateMessage(application, action, String.join(".", params));
    }

    public final void updateMessage(MessagingApplication application, Action action, String target) {
        this.action = action;
        this.target = target;

        String targetName;
        boolean targetMe = false;
        // The comparison is made before formatting, so each case below can swap the formatted
        // display name for the "you" string.
        if (target.equals(Messaging.getInstance().getSafeJid(application))) {
            targetMe = true;
        }
        targetName = application.formatDisplayName(target);
        switch (action) {
            case Kick:
                if (targetMe) {
                    targetName = application.getString(R.string.you);
                }
                text = String.format(application.getString(R.string.system_message_kick_others),
                        targetName);
                break;
            case Leave:
                if (targetMe) {
                    targetName = application.getString(R.string.you);
                }
                text = String.format(application.getString(R.string.system_message_muc_leave_others),
                        targetName);
                break;
            case Join:
                if (targetMe) {
                    targetName = application.getString(R.string.you);
                }
                text = String.format(application.getString(R.string.system_message_muc_join_others),
                        targetName);
                break;
        }
    }

    public String getText() {
        return text;
    }

    public enum Action {
        Kick, Leave, Join;

        /**
         * Matching ignores case, so "kick" and "KICK" both give Kick; any other word yields null.
         */
        public static Action actionFromString(String text) {
            if (text.equalsIgnoreCase("Kick"))
                return Action.Kick;
            if (text.equalsIgnoreCase("Leave"))
                return Action.Leave;
            if (text.equalsIgnoreCase("Join"))
                return Action.Join;
            return null;
        }
    }
}
