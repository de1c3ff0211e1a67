package com.welsanor.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.ContactsQueryHelper;

/**
 * A contact of the device address book, as the contact card shows it. It travels in fragment
 * arguments, so it keeps only plain values; refresh() reads them again from the address book.
 */
public class Contact implements Serializable {

    private final String id;
    private String name;
    private String phoneticName;
    private String photoUri;
    /** Entries of the form "number <-> type", the type being one of the contact_view_* labels. */
    private final ArrayList<String> numbersOrAddresses = new ArrayList<>();

    public Contact(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The name the calls made from the card carry. */
    public String getDisplayName() {
        return name;
    }

    public String getPhoneticName() {
        return phoneticName;
    }

    public Uri getPhotoUri() {
        return photoUri != null ? Uri.parse(photoUri) : null;
    }

    public List<String> getNumbersOrAddresses() {
        return numbersOrAddresses;
    }

    /**
     * Reads the name, phonetic name, photo, numbers and email addresses again. A contact no longer
     * in the address book is left with an empty name and no numbers.
     */
    public void refresh(ContentResolver resolver, Context context) {
        name = "";
        phoneticName = null;
        photoUri = null;
        numbersOrAddresses.clear();

        try (Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHONETIC_NAME,
                        ContactsContract.Contacts.PHOTO_URI},
                ContactsContract.Contacts._ID + " = ?", new String[]{id}, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            name = cursor.getString(0) != null ? cursor.getString(0) : "";
            phoneticName = cursor.getString(1);
            photoUri = cursor.getString(2);
        }

        for (Map.Entry<String, String> number : ContactsQueryHelper.INSTANCE.getPhoneNumberLabels(context, id).entrySet()) {
            numbersOrAddresses.add(number.getValue() + " <-> " + number.getKey());
        }

        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) != null && !cursor.getString(0).trim().isEmpty()) {
                    numbersOrAddresses.add(cursor.getString(0).trim() + " <-> " + context.getString(R.string.contact_view_email));
                }
            }
        }
    }
}
