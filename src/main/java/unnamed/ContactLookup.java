package unnamed;

import android.content.Context;

import com.welsanor.frsiplibrary.applications.FrsipApplication;

/** Names of numbers from the app's own (frSIP) contacts. */
public class ContactLookup {

    private final Context context;

    public ContactLookup(Context context) {
        this.context = context;
    }

    /** The name of the frSIP contact with that number, null or empty when none. */
    public String findDisplayName(String number) {
        return ((FrsipApplication) context.getApplicationContext()).getDisplayNameByNumber(number);
    }
}
