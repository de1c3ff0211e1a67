// Part of the Linphone stand-in, no SDK type: what the other side of the SIP network (the phone
// system, or the far end of a call) does to the core, so incoming jobs run without a network.
package org.linphone.core;

/**
 * The SIP peer of one core: it sends an INVITE (the call rings in, with the headers and the offer
 * as the call's remote params), a NOTIFY (to the SUBSCRIBE the app sent for that user and event,
 * else outside a dialog, as message-summary and as-feature-event come), a SUBSCRIBE of its own
 * event package with its headers (the phone system's healthcare alerts) and a BYE or CANCEL (the far
 * end hangs up). Each reaches the core's listeners as the engine would report it.
 */
public final class SipPeer {
    private final Core core;

    public SipPeer(Core core) {
        this.core = core;
    }

    /**
     * An INVITE from the address ("sip:202@host" or {@code "Bob" <sip:202@host>}), offering video
     * or not, with SIP headers given as name, value, name, value...; returns the ringing call.
     */
    public Call invite(String from, boolean video, String... headers) {
        CallParams offer = new CallParams();
        offer.setVideoEnabled(video);
        for (int i = 0; i + 1 < headers.length; i += 2) {
            offer.addCustomHeader(headers[i], headers[i + 1]);
        }
        return core.incomingCall(Address.parse(from), offer);
    }

    /** A NOTIFY of the event package about the user (a parking spot, a mailbox...), with its body. */
    public void notify(String user, String event, String type, String subtype, String body) {
        Content content = new Content();
        content.setType(type);
        content.setSubtype(subtype);
        content.setUtf8Text(body);
        core.notifyReceived(user, event, content);
    }

    /** A SUBSCRIBE of the event package to the user, with SIP headers given as name, value, name, value... */
    public void subscribe(String event, String... headers) {
        core.subscriptionReceived(event, headers);
    }

    /** The DTMF tones the far end heard on the call, in order. */
    public String dtmfsHeard(Call call) {
        return call.sentDtmfs();
    }

    /** The far end hangs up: a BYE on an answered call, a CANCEL on one still ringing. */
    public void hangUp(Call call) {
        call.remoteHangUp();
    }
}
