/*
 * Turns a block element from the urn:xmpp:blocking namespace into a BlockUserIQ holding one
 * BlockedJid per item child. parse walks pull-parser events from the current block start tag,
 * remembering each item's jid attribute at its start tag and adding it at the matching end tag,
 * and stops on the closing block tag at the depth given by its second argument.
 */
package com.welsanor.messaging.providers.blocklist;

import com.welsanor.messaging.extensions.BlockUserIQ;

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
 * The {@link BlockIQProvider} class is the IQ Provider that will handle the Block IQ The
 * {@link BlockIQProvider} extends the {@link IQProvider} Which override the parse method to parse
 * the block IQ
 */

public final class BlockIQProvider extends IQProvider<BlockUserIQ> {

    @NotNull
    @Override
    public BlockUserIQ parse(@NotNull XmlPullParser parser, int next)
            throws IOException, XmlPullParserException {
        List<BlockedJid> jids = new ArrayList<>();
        BlockUserIQ blockUserIQ;
        int eventType = parser.getEventType();
        String textValue = "";

        boolean done = false;
        // Throws XmlPullParserException unless the parser sits on a block start tag in that
        // namespace.
        parser.require(XmlPullParser.START_TAG, "urn:xmpp:blocking",
                "block");

        while (!done) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (Intrinsics.areEqual(parser.getName(),
                            "item")) {
                        textValue = parser.getAttributeValue("", "jid");
                    }
                    break;

                case XmlPullParser.END_TAG:
                    String elementName = parser.getName();

                    if (Intrinsics.areEqual(elementName, "item")) {
                        jids.add(new BlockedJid(textValue));
                    } else if (Intrinsics.areEqual(elementName, "block") &&
                            parser.getDepth() == next) {
                        done = true;
                    }
                    break;
                }
            // The parser is not advanced past the closing tag, so it is left on that end tag.
            if (!done) {
                eventType = parser.next();
            }
        }

        blockUserIQ = new BlockUserIQ(jids);

        return blockUserIQ;
    }
}
