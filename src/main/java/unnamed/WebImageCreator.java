/*
 * Rebuilds a WebImage from a Parcel by reading field headers until the data position reaches the
 * end bound that SafeParcelReader.M returns. The value derived from each header selects the field:
 * 1 the version code, 2 the Uri, 3 the width and 4 the height. Other values go to
 * SafeParcelReader.L. Absent fields keep their defaults, so an image with no width or height
 * entries is built with 0 for both and a null Uri if field 2 is missing.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class WebImageCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = SafeParcelReader.M(in);
        int versionCode = 0;
        Uri uri = null;
        int width = 0;
        int height = 0;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.C(in);
            switch (SafeParcelReader.u(header)) {
                case 1: {
                    versionCode = SafeParcelReader.E(in, header);
                    break;
                }
                case 2: {
                    uri = SafeParcelReader.n(in, header, Uri.CREATOR);
                    break;
                }
                case 3: {
                    width = SafeParcelReader.E(in, header);
                    break;
                }
                case 4: {
                    height = SafeParcelReader.E(in, header);
                    break;
                }
                default: {
                    SafeParcelReader.L(in, header);
                    break;
                }
            }
        }
        // Runs after the loop with the same end bound, before the WebImage is constructed.
        SafeParcelReader.t(in, end);
        return new WebImage(versionCode, uri, width, height);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed array so the platform can fill it with WebImage objects.
        return new WebImage[size];
    }
}
