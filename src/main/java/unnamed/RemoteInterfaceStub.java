/*
 * Binder base that registers itself as its own local interface under the given descriptor and
 * routes incoming transactions to onCustomTransact, which subclasses override.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteInterfaceStub extends Binder implements IInterface {

    public RemoteInterfaceStub(String interfaceDescriptor) {
        // With this call, queryLocalInterface for the same descriptor returns this object in the
        // caller's process.
        attachInterface(this, interfaceDescriptor);
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above the user range go to Binder first
        if (code > LAST_CALL_TRANSACTION) {
            // System codes that Binder handles stop here; unhandled ones still reach
            // onCustomTransact, without an interface check.
            if(super.onTransact(code, data, reply, flags)) return true;
        } else {
            // User-range calls must start with the matching interface token, or enforceInterface
            // throws SecurityException.
            data.enforceInterface(getInterfaceDescriptor());
        }
        return onCustomTransact(code, data, reply, flags);
    }

    public boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        throw null;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
