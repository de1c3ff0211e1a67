/*
 * Receives either a persisted installation entry or an exception, each returning a boolean.
 */
package unnamed;

public interface InstallationListener {
  boolean onResult(com.google.firebase.installations.local.PersistedInstallationEntry entry);
  boolean onException(Exception exception);
}
