package unnamed;

import android.content.Context;

import com.welsanor.frsiplibrary.profile.Profile;

/**
 * The signed-in account as the messaging side sees it.
 */
public final class AccountInfo {

    private AccountInfo() {
    }

    /**
     * The domain of the account's own addresses (user@domain): the host of the signed-in
     * profile, which serves both SIP and IM.
     */
    public static String getDomain(Context context) {
        return Profile.getHost(context);
    }
}
