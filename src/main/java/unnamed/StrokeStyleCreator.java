/*
 * Rebuilds a StrokeStyle from a parcel by reading headers while the position is below the value
 * that M returns. Numbers 2 through 6 set the width, color, toColor, visibility and stamp style,
 * and these five values go to the StrokeStyle constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.StampStyle;
import com.google.android.gms.maps.model.StrokeStyle;

public final class StrokeStyleCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.M(parcel);
        float width = 0.0f;
        // stampStyle stays null, and the numeric fields stay 0 or false, when their numbers are
        // absent.
        StampStyle stampStyle = null;
        boolean visible = false;
        int toColor = 0;
        int color = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.C(parcel);
            switch (SafeParcelReader.u(header)) {
                case 2:
                    width = SafeParcelReader.A(parcel, header);
                    break;
                case 3:
                    // color is number 3 and toColor is number 4, matching their order in the
                    // constructor call.
                    color = SafeParcelReader.E(parcel, header);
                    break;
                case 4:
                    toColor = SafeParcelReader.E(parcel, header);
                    break;
                case 5:
                    visible = SafeParcelReader.v(parcel, header);
                    break;
                case 6:
                    stampStyle = SafeParcelReader.n(parcel, header, StampStyle.CREATOR);
                    break;
                default:
                    // Numbers without a case are passed to L, and no field is set from them.
                    SafeParcelReader.L(parcel, header);
                    break;
            }
        }
        SafeParcelReader.t(parcel, end);
        return new StrokeStyle(width, color, toColor, visible, stampStyle);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns a sized array of StrokeStyle, as Parcelable.Creator requires.
        return new StrokeStyle[size];
    }
}
