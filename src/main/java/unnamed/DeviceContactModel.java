/*
 * Immutable value holding a device contact id and two display names, with equality, hash and text
 * all built from the three fields.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * A device contact's id with its display names.
 */
public final class DeviceContactModel {
    public final long id;
    public final String displayName;
    public final String displayNameAlt;

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Both names must be non-null; Intrinsics.checkNotNullParameter rejects null with an exception
     * naming the parameter.
     */
    public DeviceContactModel(long id, String displayName, String displayNameAlt) {
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(displayNameAlt, "displayNameAlt");
        this.id = id;
        this.displayName = displayName;
        this.displayNameAlt = displayNameAlt;
    }

    /**
     * Equal only when id, displayName and displayNameAlt all match; an object of any other type is
     * unequal.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceContactModel)) {
            return false;
        }
        DeviceContactModel deviceContactModel = (DeviceContactModel) other;
        if (this.id != deviceContactModel.id) {
            return false;
        }
        if (!Intrinsics.areEqual(this.displayName, deviceContactModel.displayName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.displayNameAlt, deviceContactModel.displayNameAlt)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Combines the fields with multiplier 31, h = 31*(31*hash(id) + hash(displayName)) +
        // hash(displayNameAlt), so equal models hash alike; the names can be dereferenced since
        // the constructor forbids null.
        int _hashCode = Long.hashCode(this.id);

        _hashCode = 31 * _hashCode + this.displayName.hashCode();
        return 31 * _hashCode + this.displayNameAlt.hashCode();
    }

    public String toString() {
        return "DeviceContactModel(id=" + this.id + ", displayName=" + this.displayName + ", displayNameAlt=" + this.displayNameAlt + ")";
    }
}
