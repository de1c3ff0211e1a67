/*
 * Holds one block rule (block type, sender and recipient bare JIDs, auto-reply text and remarks)
 * and converts it to and from a JSON object whose keys spell JID in capitals. toJson writes a null
 * field as JSONObject.NULL and fromJson reads JSONObject.NULL back as null, so a round trip keeps
 * nulls. copyFrom overwrites every field in place, which lets a caller update an item already held
 * in a list without replacing it.
 */
package com.welsanor.messaging.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockItem {
    public enum BlockType {
        IM, Call, All
    }

    public BlockType blockType;
    public String fromBareJid;
    public String toBareJid;
    public String autoReplyMessage;
    public String remarksString;

    public BlockItem() {}

    /**
     * Returns null unless all five keys are present; a key holding JSON null still counts as
     * present. An unknown blockType name makes valueOf throw IllegalArgumentException, which is
     * not caught here. A JSONException is printed and also yields null.
     */
    public static BlockItem fromJson(JSONObject json) {
        BlockItem item = null;
        try {
            if (json.has("blockType")
                    && json.has("fromBareJID")
                    && json.has("toBareJID")
                    && json.has("autoReplyMessage")
                    && json.has("remarksString")) {
                item = new BlockItem(
                        BlockType.valueOf(json.getString("blockType")),
                        getNullableString(json, "fromBareJID"),
                        getNullableString(json, "toBareJID"),
                        getNullableString(json, "autoReplyMessage"),
                        getNullableString(json, "remarksString")
                );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    private static String getNullableString(JSONObject json, String key) throws JSONException {
        // Maps JSON null to a Java null; without the isNull check, getString would hand back the
        // null marker rather than null.
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Copy the contents of other to this block item
     * @param other The other block item to copy from
     */
    public void copyFrom(BlockItem other) {
        blockType = other.blockType;
        fromBareJid = other.fromBareJid;
        toBareJid = other.toBareJid;
        autoReplyMessage = other.autoReplyMessage;
        remarksString = other.remarksString;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // blockType must be non-null, since name() is called on it; the enum name written here
            // is what fromJson passes to valueOf.
            json.put("blockType", blockType.name());
            json.put("fromBareJID", fromBareJid == null ? JSONObject.NULL : fromBareJid);
            json.put("toBareJID", toBareJid == null ? JSONObject.NULL : toBareJid);
            json.put("autoReplyMessage", autoReplyMessage == null ? JSONObject.NULL : autoReplyMessage);
            json.put("remarksString", remarksString == null ? JSONObject.NULL : remarksString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public BlockItem(BlockType blockType, String fromBareJid,
                      String toBareJid, String autoReplyMessage, String remarksString) {
        this.blockType = blockType;
        this.fromBareJid = fromBareJid;
        this.toBareJid = toBareJid;
        this.autoReplyMessage = autoReplyMessage;
        this.remarksString = remarksString;
    }
}
