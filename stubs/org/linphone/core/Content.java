// Stand-in for the Linphone SDK type org.linphone.core.Content, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** A message body with its MIME type and subtype. */
public class Content {
    private String type;
    private String subtype;
    private String utf8Text;

    Content() {
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getUtf8Text() {
        return utf8Text;
    }

    public void setUtf8Text(String text) {
        utf8Text = text;
    }
}
