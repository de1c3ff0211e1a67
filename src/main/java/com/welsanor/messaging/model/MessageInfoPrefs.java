/*
 * Stores the block list and the broadcast list in one private SharedPreferences file, each as a
 * string set with one JSON string per item. Every read parses the whole set again, and every
 * change reads the full list, edits it in memory and writes the full set back, so the lookup, add,
 * update and remove helpers all go through getBlockList and saveBlockList. Because a set is used,
 * item order is not kept across a reload, and items with identical JSON collapse into one. The
 * instance fields cache and items are separate per-object state, cleared by reset.
 */
package com.welsanor.messaging.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.welsanor.messaging.v2.data.Group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MessagePermission;

public class MessageInfoPrefs {

    private static final String PREF_MESSAGE_INFO_BLOCK_LIST = "com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_BLOCK_LIST";
    private static final String PREF_MESSAGE_INFO_BROADCAST_LIST = "com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_BROADCAST_LIST";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.welsanor.messaging.model.MessageInfo", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getPrefsEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static ArrayList<BlockItem> getBlockList(Context context) {
        ArrayList<BlockItem> list = new ArrayList<>();
        // The empty default set makes a missing key yield an empty list. If any single entry fails
        // to parse, the partial list is dropped and an empty list is returned instead.
        Set<String> json_strs = getPrefs(context).getStringSet(PREF_MESSAGE_INFO_BLOCK_LIST, new HashSet<String>());
        for (String json_str : json_strs) {
            try {
                JSONObject json = new JSONObject(json_str);
                list.add(BlockItem.fromJson(json));
            } catch (JSONException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }
        return list;
    }

    public static void saveBlockList(Context context, ArrayList<BlockItem> blockItems) {
        SharedPreferences.Editor editor = getPrefsEditor(context);
        Set<String> json_strs = new HashSet<String>();
        for (BlockItem item : blockItems) {
            json_strs.add(item.toJson().toString());
        }
        editor.putStringSet(PREF_MESSAGE_INFO_BLOCK_LIST, json_strs);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getBlockList right after sees the new set.
        editor.apply();
    }

    // Blocking is not checked; every sender is reported as not blocked
    public static boolean isBlocked(Context context, String fromBareJid) {
        return false;
    }

    /**
     * Matches on sender bare JID and block type together and returns the first match in stored
     * order, or null when there is none.
     */
    public static BlockItem getBlockItem(Context context, String fromBareJid, BlockItem.BlockType blockType) {
        ArrayList<BlockItem> all_list = getBlockList(context);
        for (int i = 0; i < all_list.size(); i++) {
            BlockItem item = all_list.get(i);
            if (item.fromBareJid.equals(fromBareJid) && item.blockType == blockType) {
                return item;
            }
        }
        return null;
    }

    public static void clearBlockList(Context context) {
        saveBlockList(context, new ArrayList<BlockItem>());
    }

    /**
     * An entry matching on sender bare JID and block type is overwritten in place with copyFrom,
     * so only the first match changes; otherwise the item is appended. For example, saving an IM
     * item for a sender who already has an IM item replaces it, while a Call item for the same
     * sender becomes a second entry.
     */
    public static void addOrUpdateBlockItem(Context context, BlockItem item) {
        ArrayList<BlockItem> all_list = getBlockList(context);
        boolean add_new = true;
        for (int i = 0; i < all_list.size(); i++) {
            BlockItem tmpItem = all_list.get(i);
            if (tmpItem.fromBareJid.equals(item.fromBareJid) && tmpItem.blockType == item.blockType) {
                tmpItem.copyFrom(item);
                add_new = false;
                break;

            }
        }
        if (add_new) {
            all_list.add(item);
        }
        saveBlockList(context, all_list);
    }

    /**
     * Removes only the first entry matching sender bare JID and block type; the other fields of
     * item play no part. The list is saved again even when nothing matched.
     */
    public static void removeBlockItem(Context context, BlockItem item) {
        ArrayList<BlockItem> all_list = getBlockList(context);
        for (int i = 0; i < all_list.size(); i++) {
            BlockItem tmpItem = all_list.get(i);
            if (tmpItem.fromBareJid.equals(item.fromBareJid) && tmpItem.blockType == item.blockType) {
                all_list.remove(i);
                break;

            }
        }
        saveBlockList(context, all_list);
    }

    public static ArrayList<Group> getBroadcastList(Context context) {
        ArrayList<Group> list = new ArrayList<>();
        Set<String> json_strs = getPrefs(context).getStringSet(PREF_MESSAGE_INFO_BROADCAST_LIST, new HashSet<String>());
        for (String json_str : json_strs) {
            try {
                JSONObject json = new JSONObject(json_str);
                // Entries for which Group.fromJsonObj returns null are skipped, but a
                // JSONException from any one string still empties the whole result.
                Group g = Group.fromJsonObj(json);
                if (g != null)
                    list.add(g);
            } catch (JSONException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }
        return list;
    }

    public static void saveBroadcastList(Context context, ArrayList<Group> groups) {
        SharedPreferences.Editor editor = getPrefsEditor(context);
        Set<String> json_strs = new HashSet<>();
        for (Group g : groups) {
            json_strs.add(g.toJsonObj().toString());
        }
        editor.putStringSet(PREF_MESSAGE_INFO_BROADCAST_LIST, json_strs);
        editor.apply();
    }

    public MessagePermission cache;

    public ArrayList<Object> items = new ArrayList<>();

    /**
     * Replaces items with a new list rather than clearing it, so a reference to the old list taken
     * earlier keeps its contents.
     */
    public void reset() {
        cache = null;
        items = new ArrayList<>();
    }
}
