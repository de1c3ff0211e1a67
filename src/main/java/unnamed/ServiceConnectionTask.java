/*
 * Completes a binder connection under the connection's lock: a non-null IBinder is wrapped in a
 * BinderProxy, the connection state is updated and onConnected is called. Otherwise failure is
 * reported with code 0.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

public final class ServiceConnectionTask implements Runnable {
  public final BinderConnection connection;
  
  public final IBinder binder;
  
  public ServiceConnectionTask(BinderConnection connection, IBinder binder) {
    this.connection = connection;
    this.binder = binder;
  }
  
  @Override
  public final void run() {
    BinderConnection binderConnection = this.connection;
    IBinder iBinder = this.binder;
    synchronized (binderConnection) {
      if (iBinder != null)
        try {
          binderConnection.service = new BinderProxy(iBinder);
          binderConnection.state = 2;
          binderConnection.onConnected();
          return;
        } catch (RemoteException remoteException) {
          binderConnection.failConnection(0, remoteException.getMessage());
          return;
        }  
      binderConnection.failConnection(0, "Null service connection");
      return;
    } 
  }
}
