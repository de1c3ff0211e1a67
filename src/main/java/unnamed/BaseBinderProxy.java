/*
 * Wraps a remote IBinder and its interface descriptor so that calls can be marshalled.
 * createInterfaceParcel starts a request with the descriptor token, and the caller then appends
 * the arguments. transactVoid or transactWithResult sends the request as a two-way call and
 * rethrows any exception the remote side wrote.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseBinderProxy implements IInterface {
    public final IBinder binder;
    public final String descriptor;

    public BaseBinderProxy(IBinder iBinder, String interfaceDescriptor) {
        this.binder = iBinder;
        this.descriptor = interfaceDescriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }

    public final Parcel createInterfaceParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    /**
     * The request parcel is recycled here in every case, so callers must not touch it after this
     * call.
     */
    public final void transactVoid(int method, Parcel targetParcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.binder.transact(method, targetParcel, obtain, 0);
            obtain.readException();
        } finally {
            targetParcel.recycle();
            obtain.recycle();
        }
    }

    /**
     * On success the reply parcel comes back unrecycled, and the caller owns it and must recycle
     * it. If an exception is thrown, the reply is recycled before the rethrow.
     */
    public final Parcel transactWithResult(int method, Parcel targetParcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.binder.transact(method, targetParcel, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException | RemoteException e) {
            obtain.recycle();
            throw e;
        } finally {
            targetParcel.recycle();
        }
    }
}
