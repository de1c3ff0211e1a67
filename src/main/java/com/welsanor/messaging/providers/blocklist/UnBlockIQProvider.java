/*
 * Builds an UnBlockUserIQ from an unblock element in the urn:xmpp:blocking namespace, collecting
 * one BlockedJid per item. Events are read from the current position, which require demands be the
 * unblock start tag; an item's start tag stores its jid attribute, its end tag adds that value,
 * and the unblock end tag at the given depth ends the loop.
 */
package com.welsanor.messaging.providers.blocklist;

import com.welsanor.messaging.extensions.UnBlockUserIQ;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import kotlin.jvm.internal.Intrinsics;
import unnamed.BlockedJid;

/**
 * The {@link UnBlockIQProvider} class is the IQ Provider that will handle the unblock IQ The
 * {@link UnBlockIQProvider} extends the {@link IQProvider} Which override the parse method to parse
 * the unblock IQ
 */
public final class UnBlockIQProvider extends IQProvider<UnBlockUserIQ> {

    @NotNull
    @Override
    public UnBlockUserIQ parse(@NotNull XmlPullParser parser, int next)
            throws IOException, XmlPullParserException {

        List<BlockedJid> jids = new ArrayList<>();
        UnBlockUserIQ unblockIQ;

        int eventType = parser.getEventType();
        String textValue = "";
        boolean done = false;
        parser.require(XmlPullParser.START_TAG, "urn:xmpp:blocking",
                "unblock");

        while (!done) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (Intrinsics.areEqual(parser.getName(),
                            "item")) {
                        // Self-closing items still report separate start and end events, so <item
                        // jid='x'/> adds exactly one entry.
                        textValue = parser.getAttributeValue("", "jid");
                    }
                    break;

                case XmlPullParser.END_TAG:
                    String elementName = parser.getName();

                    if (Intrinsics.areEqual(elementName, "item")) {
                        jids.add(new BlockedJid(textValue));
                    } else if (Intrinsics.areEqual(elementName, "unblock") &&
                            parser.getDepth() == next) {
                        done = true;
                    }
                    break;
            }
            if (!done) {
                eventType = parser.next();
            }
        }

        unblockIQ = new UnBlockUserIQ(jids);

        return unblockIQ;
    }
}
