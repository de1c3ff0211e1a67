/*
 * Rebuilds an ActivityRecognitionResult from a Parcel for the Android Parcelable mechanism. It
 * reads tagged values in a loop and then passes them to the result's constructor. newArray gives
 * the typed array that every Parcelable creator must supply.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public final class ActivityRecognitionResultCreator implements Parcelable.Creator {
    public ActivityRecognitionResultCreator() {}

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The value from M bounds the read loop and is passed to t once the loop ends.
        int end = SafeParcelReader.M(parcel);
        // Defaults used when a number never appears in the parcel: null list and bundle, zero
        // times and zero detectorInfo.
        ArrayList activities = null;
        Bundle bundle = null;
        long time = 0;
        long elapsedTime = 0;
        int detectorInfo = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.C(parcel);
            // Numbers 1 to 5 each fill one constructor argument; any other number is handed to L
            // with its header.
            switch (SafeParcelReader.u(header)) {
                case 1:
                    activities = SafeParcelReader.s(parcel, header, DetectedActivity.CREATOR);
                    break;
                case 2:
                    time = SafeParcelReader.H(parcel, header);
                    break;
                case 3:
                    elapsedTime = SafeParcelReader.H(parcel, header);
                    break;
                case 4:
                    detectorInfo = SafeParcelReader.E(parcel, header);
                    break;
                case 5:
                    bundle = SafeParcelReader.f(parcel, header);
                    break;
                default:
                    SafeParcelReader.L(parcel, header);
                    break;
            }
        }
        SafeParcelReader.t(parcel, end);
        return new ActivityRecognitionResult(activities, time, elapsedTime, detectorInfo, bundle);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ActivityRecognitionResult[size];
    }
}
