/*
 * Parcelable creator that rebuilds a zze from the strong binder read at the parcel's current
 * position, and allocates zze arrays of the requested size.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cloudmessaging.zze;

public final class CloudMessageCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel) {
        IBinder binder = parcel.readStrongBinder();
        return new zze(binder);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zze[size];
    }
}
