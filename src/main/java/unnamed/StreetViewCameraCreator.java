/*
 * Rebuilds a StreetViewPanoramaCamera from a parcel by reading tagged fields until the end
 * position: field 2 becomes zoom, 3 becomes tilt and 4 becomes bearing, and any other field is
 * skipped.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

public final class StreetViewCameraCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each value stays 0.0 when its field is absent from the parcel.
        float tilt = 0.0f;
        int end = SafeParcelReader.M(parcel);
        float zoom = 0.0f;
        float bearing = 0.0f;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.C(parcel);
            int fieldId = SafeParcelReader.u(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        SafeParcelReader.L(parcel, header);
                    } else {
                        bearing = SafeParcelReader.A(parcel, header);
                    }
                } else {
                    tilt = SafeParcelReader.A(parcel, header);
                }
            } else {
                zoom = SafeParcelReader.A(parcel, header);
            }
        }
        SafeParcelReader.t(parcel, end);
        return new StreetViewPanoramaCamera(zoom, tilt, bearing);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns a StreetViewPanoramaCamera array of the requested length with empty slots, as
        // Parcelable.Creator requires.
        return new StreetViewPanoramaCamera[i];
    }
}
