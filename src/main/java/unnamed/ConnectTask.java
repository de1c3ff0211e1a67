/*
 * Runs under the owner's lock: it clears the owner's connecting flag, then hands the remote
 * service to the client only if the client is not already connected.
 */
package unnamed;

public final class ConnectTask implements Runnable {
  public final RemoteService service;
  public final ConnectionHolder owner;

  public ConnectTask(ConnectionHolder owner, RemoteService service) {
    this.service = service;
    this.owner = owner;
  }

  @Override public final void run() {
    synchronized (owner) {
      ConnectionHolder.setConnecting(owner, false);
      if (!owner.client.isConnected()) {
        owner.client.getLogger().verbose().log("Connected to remote service");
        owner.client.setService(service);
      }
    }
  }
}
