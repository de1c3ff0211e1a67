/*
 * Parses a blocklist element from the urn:xmpp:blocking namespace into a QueryBlockList of
 * BlockedJid entries. The loop starts on the blocklist start tag that require has just checked,
 * records an item's jid attribute when the item opens and appends it when the item closes, and
 * finishes on the blocklist end tag found at the depth passed in.
 */
package com.welsanor.messaging.providers.blocklist;

import com.welsanor.messaging.extensions.QueryBlockList;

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
 * The {@link BlocklistIQProvider} class is the IQ Provider that will handle the blocklist IQ The
 * {@link BlocklistIQProvider} extends the {@link IQProvider} Which override the parse method to parse
 * the blocklist IQ
 */
public final class BlocklistIQProvider extends IQProvider<QueryBlockList> {

    @NotNull
    @Override
    public QueryBlockList parse(@NotNull XmlPullParser parser, int next) throws IOException, XmlPullParserException {
        List<BlockedJid> jids = new ArrayList<>();
        QueryBlockList blockList;
        int eventType = parser.getEventType();
        String textValue = "";
        boolean done = false;
        parser.require(XmlPullParser.START_TAG, "urn:xmpp:blocking",
                "blocklist");

        while (!done) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (Intrinsics.areEqual(parser.getName(),
                            "item")) {
                        // A missing jid attribute yields null here, and that null, not the
                        // previous item's value, is what the item's end tag adds.
                        textValue = parser.getAttributeValue("", "jid");
                    }
                    break;

                case XmlPullParser.END_TAG:
                    String elementName = parser.getName();

                    if (Intrinsics.areEqual(elementName, "item")) {
                        jids.add(new BlockedJid(textValue));
                    } else if (Intrinsics.areEqual(elementName, "blocklist") &&
                            parser.getDepth() == next) {
                        done = true;
                    }
                    break;
            }
            if (!done) {
                // Advancing only while not done leaves the parser on the closing blocklist tag
                // once parsing returns.
                eventType = parser.next();
            }

        }

        blockList = new QueryBlockList(jids);

        return blockList;
    }
}
