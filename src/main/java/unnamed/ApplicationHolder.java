package unnamed;

import com.welsanor.frsiplibrary.utilities.failover.LasServicesManager;

/**
 * What the services ask of the application they run in (FrsipApplication implements it; RootService
 * keeps the application under this type).
 */
public interface ApplicationHolder {

    /**
     * The failover monitor of the LAS servers.
     */
    LasServicesManager getLasServices();

    /**
     * Shows the app badge: unread messages plus missed calls plus count (the new voicemails).
     */
    void showUnreadBadge(int count);

    /**
     * Shows the app badge again without voicemails, e.g. after a call changed the missed calls.
     */
    void clearUnreadBadge();
}
