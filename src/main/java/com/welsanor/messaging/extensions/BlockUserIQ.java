/*
 * Builds a blocking-namespace IQ whose block element holds one item per entry, each with that
 * entry's address as its jid attribute.
 */
package com.welsanor.messaging.extensions;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

import unnamed.BlockedJid;
import kotlin.jvm.internal.Intrinsics;

public final class BlockUserIQ extends IQ {
    public List<BlockedJid> jids;

    public BlockUserIQ(List<BlockedJid> list) {
        super("block", "urn:xmpp:blocking");
        Intrinsics.checkNotNullParameter(list, "list");
        this.jids = list;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        Intrinsics.checkNotNullParameter(xml, "xml");
        // Closes the opening tag before the children are written. A null or empty list yields a
        // block element with no items.
        xml.rightAngleBracket();
        if (jids != null && !jids.isEmpty()) {
            for (BlockedJid blocked : jids) {
                xml.halfOpenElement("item");
                xml.attribute("jid", blocked.getAddress());
                xml.closeEmptyElement();
            }
        }
        return xml;
    }

    public final List<BlockedJid> getJids() {
        return this.jids;
    }
}
