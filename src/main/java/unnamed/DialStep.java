package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.welsanor.settings.R;

/**
 * Routing step that rings a number ("dial"). Its parameter has twelve comma-separated fields, of
 * which these are used: 0 number, 1 external, 2 anonymous caller id allowed, 4 override the
 * display, 6 display, 8 "{SELFEXT}" when the user's own extension rings, 11 encrypted.
 */
public class DialStep extends ScheduleEntry {

    public String number;
    public boolean canSendAnonymous;
    public boolean overrideDisplay;
    public boolean isSelf;
    public boolean isEncrypted;
    public String display;
    public boolean isExternal;

    public DialStep(int order, String number, boolean canSendAnonymous, boolean overrideDisplay, boolean isSelf,
                    boolean isEncrypted, String display, boolean isExternal) {
        super(order);
        this.number = number;
        this.canSendAnonymous = canSendAnonymous;
        this.overrideDisplay = overrideDisplay;
        this.isSelf = isSelf;
        this.isEncrypted = isEncrypted;
        this.display = display;
        this.isExternal = isExternal;
    }

    public String getNumber() {
        return number;
    }

    public String getDisplay() {
        return display;
    }

    public String getRingText(Context context) {
        return context.getString(R.string.dial_to);
    }

    /** The number, preceded by the display name when the step overrides it. */
    public String describeContacts(Context context) {
        if (overrideDisplay && !TextUtils.isEmpty(display)) {
            return display + " (" + number + ")";
        }
        return number;
    }

    @Override
    public String getStepType() {
        return "dial";
    }

    @Override
    public String getParameter() {
        String[] fields = new String[12];
        java.util.Arrays.fill(fields, "");
        fields[0] = number;
        fields[1] = isExternal ? "1" : "0";
        fields[2] = canSendAnonymous ? "1" : "0";
        fields[4] = overrideDisplay ? "1" : "0";
        fields[6] = display;
        fields[8] = isSelf ? "{SELFEXT}" : "";
        fields[11] = isEncrypted ? "1" : "0";
        return TextUtils.join(",", fields);
    }
}
