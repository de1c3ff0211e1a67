/*
 * Rebuilds PolygonOptions from a parcel by reading headers while the parcel position is below the
 * value that M returns. Each header is dispatched on the number from u. Numbers 2 through 12 set,
 * in order, the points, holes, stroke width, stroke color, fill color, z-index, visibility,
 * geodesic flag, clickability, joint type and stroke pattern. All of these then go to the
 * PolygonOptions constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;

public final class PolygonOptionsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.M(parcel);
        // holes starts as an empty list and is passed to G. points and strokePattern stay null
        // unless numbers 2 or 12 appear.
        ArrayList holes = new ArrayList();
        ArrayList strokePattern = null;
        ArrayList points = null;
        // Fields missing from the parcel keep these defaults: 0 for the numbers and colors, and
        // false for the flags.
        float strokeWidth = 0.0f;
        int strokeColor = 0;
        int fillColor = 0;
        float zIndex = 0.0f;
        boolean visible = false;
        boolean geodesic = false;
        boolean clickable = false;
        int jointType = 0;
        // Headers may come in any order, and for the scalar fields the last header with a given
        // number wins.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.C(parcel);
            switch (SafeParcelReader.u(header)) {
                case 2:
                    points = SafeParcelReader.s(parcel, header, LatLng.CREATOR);
                    break;
                case 3:
                    SafeParcelReader.G(parcel, header, holes, PolygonOptionsCreator.class.getClassLoader());
                    break;
                case 4:
                    strokeWidth = SafeParcelReader.A(parcel, header);
                    break;
                case 5:
                    strokeColor = SafeParcelReader.E(parcel, header);
                    break;
                case 6:
                    fillColor = SafeParcelReader.E(parcel, header);
                    break;
                case 7:
                    zIndex = SafeParcelReader.A(parcel, header);
                    break;
                case 8:
                    visible = SafeParcelReader.v(parcel, header);
                    break;
                case 9:
                    geodesic = SafeParcelReader.v(parcel, header);
                    break;
                case 10:
                    clickable = SafeParcelReader.v(parcel, header);
                    break;
                case 11:
                    jointType = SafeParcelReader.E(parcel, header);
                    break;
                case 12:
                    strokePattern = SafeParcelReader.s(parcel, header, PatternItem.CREATOR);
                    break;
                default:
                    // Numbers without a case are passed to L, and no field is set from them.
                    SafeParcelReader.L(parcel, header);
                    break;
            }
        }
        // t is called with end once the loop finishes and before the constructor runs.
        SafeParcelReader.t(parcel, end);
        return new PolygonOptions(points, holes, strokeWidth, strokeColor, fillColor, zIndex, visible, geodesic, clickable, jointType, strokePattern);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns a sized array of PolygonOptions, as Parcelable.Creator requires for array
        // unmarshalling.
        return new PolygonOptions[size];
    }
}
