// Stand-in for the Linphone SDK type org.linphone.core.InfoMessage, written for this app's callers:
// only the members they use.
package org.linphone.core;

/** A SIP INFO request sent within a call. */
public class InfoMessage {
    private Content content;

    InfoMessage() {
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }
}
