/*
 * Binder interface with one call that handles a RequestMessage and returns a boolean, or throws
 * RemoteException.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface RequestHandler extends IInterface {
    boolean handleRequest(RequestMessage requestMessage) throws RemoteException;
}
