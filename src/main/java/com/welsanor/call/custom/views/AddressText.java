package com.welsanor.call.custom.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The dialer's address field: the typed number or SIP address, plus the name shown for it, the
 * server to call it on (empty for the profile's own) and the picture of the chosen contact.
 */
public class AddressText extends AppCompatEditText {
    private String displayedName;
    private String server = "";
    private Uri pictureUri;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server == null ? "" : server;
    }

    public Uri getPictureUri() {
        return pictureUri;
    }

    public void setPictureUri(Uri pictureUri) {
        this.pictureUri = pictureUri;
    }
}
