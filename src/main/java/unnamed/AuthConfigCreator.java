/*
 * Rebuilds a zax from a Parcel for Android's Parcelable machinery. createFromParcel walks the
 * fields from the current position up to the end offset given by SafeParcelReader.M, keeps the
 * last value seen for each id and passes them to the zax constructor. newArray supplies typed zax
 * arrays.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.zax;

public final class AuthConfigCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int secondValue = 0;
        int end = SafeParcelReader.M(parcel);
        Scope[] scopes = null;
        int firstValue = 0;
        int versionCode = 0;
        // Ids 1 to 3 fill the three ints and id 4 fills the Scope array. Absent fields keep 0 or
        // null, and any other id goes to SafeParcelReader.L with its header.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.C(parcel);
            int fieldId = SafeParcelReader.u(header);
            if (fieldId == 1) {
                versionCode = SafeParcelReader.E(parcel, header);
            } else if (fieldId == 2) {
                firstValue = SafeParcelReader.E(parcel, header);
            } else if (fieldId == 3) {
                secondValue = SafeParcelReader.E(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.L(parcel, header);
            } else {
                scopes = SafeParcelReader.r(parcel, header, Scope.CREATOR);
            }
        }
        SafeParcelReader.t(parcel, end);
        return new zax(versionCode, firstValue, secondValue, scopes);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zax[size];
    }
}
