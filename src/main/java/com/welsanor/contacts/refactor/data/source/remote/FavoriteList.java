/*
 * Holds a favourites list that Gson decodes from either a list or a favoriteData key. The shared
 * SERIALIZER turns contacts back into a JSON array string.
 */
package com.welsanor.contacts.refactor.data.source.remote;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PhonebookContact;
import unnamed.Logger2;

public final class FavoriteList {

    public static final FavoriteSerializer SERIALIZER = new FavoriteSerializer(null);

    /**
     * Gson fills this field from the list key or its alternate, favoriteData. When neither key is
     * present the field stays null, and getFavorites then returns null.
     */
    @SerializedName(alternate = {"favoriteData"}, value = "list")
    private List<? extends PhonebookContact> favorites;


    public final List<PhonebookContact> getFavorites() {
        return (List<PhonebookContact>) favorites;
    }

    public static final class FavoriteSerializer {
        public FavoriteSerializer() {
        }

        public FavoriteSerializer(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Builds one object per contact holding bookid, a fixed type of local, an empty group and
         * a nested displayData with the first and last name. For example, a single contact with id
         * 7 named Ann Lee gives a one-element array, and an empty list gives [].
         */
        public final String serialize(List<? extends PhonebookContact> list) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (PhonebookContact contact : list) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("bookid", contact.getContactId());
                    jsonObject.put("type", "local");
                    jsonObject.put("group", "");
                    jsonObject.put("displayData", new JSONObject().put("firstname", contact.getFirstName()).put("lastname", contact.getLastName()));
                    jsonArray.put(jsonObject);
                }
                String stringBuilder = jsonArray.toString();
                Logger2.log("toFavoriteData = " + stringBuilder);
                return stringBuilder;
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring or wrapping it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Erasure makes the cast to T unchecked, so the checked exception escapes unwrapped.
            // The RuntimeException return type only lets callers write throw, and nothing is ever
            // returned.
            throw (T) thrown;
        }
    }
}
