/*
 * Holds one contact as seven string fields and lets Android pass it between components as a
 * Parcelable. The constructors require every field to be non-null, and the masked constructor
 * fills omitted ones with empty strings, deriving the full name from first and last name through
 * the companion's join. equals, hashCode and toString all cover the same seven fields.
 * writeToParcel and Creator must keep the same field order so that a contact read back equals the
 * one written.
 */
package com.welsanor.virtualmeeting.data.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BaseContact implements Parcelable {
    public static final Companion Companion = new Companion(null);

    /**
     * Android looks up this static field by the name CREATOR to rebuild contacts from a parcel.
     */
    public static final Parcelable.Creator<BaseContact> CREATOR = new Creator();

    public final String source;

    public final String id;

    public final String firstName;

    public final String lastName;

    /**
     * phoneNumber, email and fullName are the only fields that can be reassigned after
     * construction; the other four are final.
     */
    public String phoneNumber;

    public String email;

    public String fullName;

    public BaseContact() {
        // Mask 127 sets all seven bits, so every field becomes empty and fullName is join("", ""),
        // which returns the empty first name.
        this(null, null, null, null, null, null, null, 127, null);
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getFullName() {
        return this.fullName;
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    @Override
    public String toString() {
        return "BaseContact source:" + this.source + ", id:" + this.id + ", firstName:" + this.firstName + ", lastName:" + this.lastName + ", phoneNumber:" + this.phoneNumber + ", email:" + this.email + ", fullName:" + this.fullName;
    }

    public BaseContact(String source, String id, String firstName, String lastName, String phoneNumber, String email, String fullName) {
        // A null in any argument throws here before any field is assigned, so a newly built
        // contact starts with seven non-null fields.
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(firstName, "firstName");
        Intrinsics.checkNotNullParameter(lastName, "lastName");
        Intrinsics.checkNotNullParameter(phoneNumber, "phoneNumber");
        Intrinsics.checkNotNullParameter(email, "email");
        Intrinsics.checkNotNullParameter(fullName, "fullName");
        this.source = source;
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.fullName = fullName;
    }

    // Each set bit in mask replaces the matching argument with its default; the full name defaults to first and last name joined.
    public BaseContact(String source, String id, String firstName, String lastName, String phoneNumber, String email, String fullName, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : source, (mask & 2) != 0 ? "" : id, (mask & 4) != 0 ? "" : firstName, (mask & 8) != 0 ? "" : lastName, (mask & 16) != 0 ? "" : phoneNumber, (mask & 32) != 0 ? "" : email, (mask & 64) != 0 ? Companion.join((mask & 4) != 0 ? "" : firstName, (mask & 8) != 0 ? "" : lastName) : fullName);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final String join(String firstName, String lastName) {
            // A null or blank first name is treated as empty so it adds no leading space.
            if (firstName == null || StringsKt.isBlank(firstName)) {
                firstName = "";
            }
            if (lastName == null || StringsKt.isBlank(lastName)) {
                // With no usable last name the result is the first name alone, possibly empty; for
                // example ("Ana", " ") gives "Ana".
                return firstName;
            }
            // With both names present, ("Ana", "Lee") gives "Ana Lee"; with an empty first name,
            // ("", "Lee") gives just "Lee".
            return firstName.length() > 0 ? firstName + " " + lastName : lastName;
        }

        public Companion() {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BaseContact)) {
            return false;
        }
        BaseContact baseContact = (BaseContact) other;
        if (!Intrinsics.areEqual(this.source, baseContact.source) || !Intrinsics.areEqual(this.id, baseContact.id) || !Intrinsics.areEqual(this.firstName, baseContact.firstName) || !Intrinsics.areEqual(this.lastName, baseContact.lastName) || !Intrinsics.areEqual(this.phoneNumber, baseContact.phoneNumber) || !Intrinsics.areEqual(this.email, baseContact.email) || !Intrinsics.areEqual(this.fullName, baseContact.fullName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the seven field hashes with multiplier 31 in the same order equals compares
        // them; since phoneNumber, email and fullName can be reassigned, changing them changes the
        // hash.
        return (((((((((((this.source.hashCode() * 31) + this.id.hashCode()) * 31) + this.firstName.hashCode()) * 31) + this.lastName.hashCode()) * 31) + this.phoneNumber.hashCode()) * 31) + this.email.hashCode()) * 31) + this.fullName.hashCode();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkNotNullParameter(out, "out");
        // The order here must match the seven readString calls in Creator.createFromParcel, which
        // pass values positionally to the constructor.
        out.writeString(this.source);
        out.writeString(this.id);
        out.writeString(this.firstName);
        out.writeString(this.lastName);
        out.writeString(this.phoneNumber);
        out.writeString(this.email);
        out.writeString(this.fullName);
    }

    public static final class Creator implements Parcelable.Creator<BaseContact> {
        @Override
        public final BaseContact createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Arguments are evaluated left to right, so the reads line up with the write order
            // source, id, firstName, lastName, phoneNumber, email, fullName.
            return new BaseContact(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public final BaseContact[] newArray(int size) {
            return new BaseContact[size];
        }
    }
}
