/*
 * Rebuilds a SafeParcelResponse from a Parcel by reading field headers until the data position
 * reaches the end bound that SafeParcelReader.M returns. The value derived from each header picks
 * the constructor argument to fill: 1 the version code, 2 the nested parcel and 3 the dictionary.
 * Any other value goes to SafeParcelReader.L. Fields never seen keep their defaults: 0, null and
 * null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.server.response.SafeParcelResponse;
import com.google.android.gms.common.server.response.zan;

public final class SafeParcelResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.M(in);
        int versionCode = 0;
        Parcel parcel = null;
        zan dictionary = null;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.C(in);
            switch (SafeParcelReader.u(header)) {
                case 1: {
                    versionCode = SafeParcelReader.E(in, header);
                    break;
                }
                case 2: {
                    parcel = SafeParcelReader.l(in, header);
                    break;
                }
                case 3: {
                    dictionary = SafeParcelReader.n(in, header, zan.CREATOR);
                    break;
                }
                default: {
                    SafeParcelReader.L(in, header);
                    break;
                }
            }
        }
        // Runs once the loop ends, before the object is built, with the same end bound.
        SafeParcelReader.t(in, end);
        return new SafeParcelResponse(versionCode, parcel, dictionary);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed array so the platform can fill it with SafeParcelResponse objects.
        return new SafeParcelResponse[size];
    }
}
