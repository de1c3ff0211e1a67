/*
 * A Binder interface whose single call exchanges a request Bundle for a reply Bundle.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteBundleService extends IInterface {
    Bundle request(Bundle request) throws RemoteException;
}
