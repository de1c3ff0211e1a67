/*
 * Requests the block list with an IQ in the blocking namespace whose blocklist child is empty. The
 * list held in blockedJids is never written out, because getIQChildElementBuilder only closes the
 * opening tag.
 */
package com.welsanor.messaging.extensions;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

import unnamed.BlockedJid;
import kotlin.jvm.internal.Intrinsics;

public final class QueryBlockList extends IQ {
    public List<BlockedJid> blockedJids;

    public QueryBlockList() {
        this(new ArrayList());
    }

    public QueryBlockList(List<BlockedJid> blockList) {
        super("blocklist", "urn:xmpp:blocking");
        Intrinsics.checkNotNullParameter(blockList, "blockList");
        this.blockedJids = blockList;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        Intrinsics.checkNotNullParameter(xml, "xml");
        xml.rightAngleBracket();
        return xml;
    }
}
