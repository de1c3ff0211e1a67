/*
 * Tracks which backup server each LAS service (ED, PTT and IM) has selected, and publishes the
 * chosen server when it changes. startMonitoring runs only when the profile lists backup servers.
 * It builds one address per server id for each service and hands the lists to
 * MultipleServiceMonitor instances. Each monitor reports a selected FailOverServer through a
 * ServerIndexListener into updateServerIndex, which records it per type and posts to
 * failOverChannel when the index differs from currentServer. One shared instance is handed out by
 * the factory.
 */
package com.welsanor.frsiplibrary.utilities.failover;

import android.content.Context;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.AppUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.DeviceFeatures;
import kotlin.enums.EnumEntries;
import unnamed.EventDispatcherManager;
import unnamed.FailOverServer;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;
import kotlin.Unit;
import androidx.lifecycle.MutableLiveData;

public final class LasServicesManager {
    public static LasServicesManager instance;
    public MultipleServiceMonitor edMonitor;
    public boolean monitoring;
    public MultipleServiceMonitor pttMonitor;
    public static final LasServicesManagerFactory factory = new LasServicesManagerFactory(null);

    /**
     * Observers receive each new currentServer through postValue. Delivery happens on the main
     * thread, and several posts made before delivery collapse into the last one.
     */
    public final MutableLiveData<FailOverServer> failOverChannel = new MutableLiveData<>();
    /**
     * The server last posted to failOverChannel; updateServerIndex compares against its index, not
     * against object identity.
     */
    public FailOverServer currentServer = new FailOverServer();
    /**
     * The last server reported for each type; startMonitoring seeds it with fresh FailOverServer
     * objects for all three types.
     */
    public final HashMap<Types, FailOverServer> indexByType = new HashMap<>();
    public MultipleServiceMonitor imMonitor = null;

    /**
     * Forwards each selection to this manager's updateServerIndex, tagged with the type the
     * listener was built for.
     */
    public final class ServerIndexListener implements MultipleServiceMonitor.ServerSelectionListener {
        public final Types service;

        public ServerIndexListener(Types service) {
            Intrinsics.checkNotNullParameter(service, "service");
            this.service = service;
        }

        @Override
        public void onServerSelected(FailOverServer failOverServer) {
            Intrinsics.checkNotNullParameter(failOverServer, "failOverServer");
            LasServicesManager.this.updateServerIndex(this.service, failOverServer);
        }
    }

    public enum Types {
        ED,
        PTT,
        IM;

        private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Types> getEntries() {
            return $ENTRIES;
        }
    }

    public static final class LasServicesManagerFactory {
        public LasServicesManagerFactory() {
        }

        public LasServicesManagerFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Lazily creates the shared instance on the first call and returns the same object
         * afterwards.
         */
        public final LasServicesManager getInstance() {
            if (instance == null) {
                instance = new LasServicesManager();
            }
            Intrinsics.checkNotNull(instance);
            return instance;
        }
    }

    public static final LasServicesManager getInstance() {
        return factory.getInstance();
    }

    public final MutableLiveData<FailOverServer> getFailOverChannel() {
        return this.failOverChannel;
    }

    /**
     * Two checks. A type's new result is recorded only if its index differs from what that type
     * had (-1 when unseen), and it is posted only if it also differs from currentServer. Example:
     * with currentServer at index 0, ED reporting 1 is stored and posted; PTT then reporting 1 is
     * stored but not posted, because the current index is already 1.
     */
    public final void updateServerIndex(Types types, FailOverServer failOverServer) {
        FailOverServer storedServer = this.indexByType.get(types);
        int index = storedServer != null ? storedServer.getIndex() : -1;
        Logger2.info("Received result from " + types + ". Current index = " + index + ", new availability " + failOverServer.getIndex());
        if (index != failOverServer.getIndex()) {
            this.indexByType.put(types, failOverServer);
            if (this.currentServer.getIndex() != failOverServer.getIndex()) {
                Logger2.info("Sending index " + failOverServer.getIndex() + " to all LAS services");
                this.currentServer = failOverServer;
                this.failOverChannel.postValue(failOverServer);
            }
        }
    }

    public final void startMonitoring(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (this.monitoring) {
            Logger2.info("Already monitoring CAS services");
            return;
        }
        // Without backup server ids there is nothing to fail over to, so monitoring is skipped and
        // the flag stays false.
        if (!Profile.hasBackupServers(context)) {
            Logger2.info("No backup server IDs. Ignoring");
            return;
        }
        Logger2.info("Started monitoring");
        this.monitoring = true;
        String host = Profile.getHost(context);
        ArrayList<String> edUrls = new ArrayList<>();
        ArrayList<String> pttUrls = new ArrayList<>();
        ArrayList<Integer> imPorts = new ArrayList<>();
        // The three lists are filled in the same server-id order, so position i in each list
        // refers to the same backup server.
        Iterator<String> serverIds = Profile.getBackupServerIds(context).iterator();
        while (serverIds.hasNext()) {
            String serverId = serverIds.next();
            EventDispatcherManager.Companion companion = EventDispatcherManager.Companion;
            Intrinsics.checkNotNull(host);
            Intrinsics.checkNotNull(serverId);
            edUrls.add(companion.buildHostUrl(host, serverId));
            pttUrls.add(FrsipApplication.buildLasUrl(host, serverId));
            String xmppPort = FrsipApplication.getXmppPort(serverId);
            Intrinsics.checkNotNullExpressionValue(xmppPort, "getXmppPort(...)");
            // Each server's XMPP port string is parsed here; a non-numeric value throws
            // NumberFormatException.
            imPorts.add(Integer.valueOf(Integer.parseInt(xmppPort)));
        }
        // ED is always monitored; PTT and IM depend on device support and on messaging being
        // enabled.
        this.edMonitor = new MultipleServiceMonitor(context, edUrls, new ServerIndexListener(Types.ED), "ED");
        if (DeviceFeatures.isPttSupported(context)) {
            this.pttMonitor = new MultipleServiceMonitor(context, pttUrls, new ServerIndexListener(Types.PTT), "PTT");
        }
        if (AppUtils.isMessagingEnabled(context)) {
            Intrinsics.checkNotNull(host);
            this.imMonitor = new MultipleServiceMonitor(context, host, imPorts, new ServerIndexListener(Types.IM), "IM");
        }
        MultipleServiceMonitor multipleServiceMonitor = this.edMonitor;
        // Kotlin lateinit check. edMonitor was just assigned, so this branch is not taken here.
        if (multipleServiceMonitor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("edMonitor");
            multipleServiceMonitor = null;
        }
        multipleServiceMonitor.initialize();
        Unit unit = Unit.INSTANCE;
        // Each type is seeded with a new FailOverServer after its monitor is initialized. PTT and
        // IM are seeded even when no monitor was created for them.
        this.indexByType.put(Types.ED, new FailOverServer());
        MultipleServiceMonitor multipleServiceMonitor3 = this.pttMonitor;
        if (multipleServiceMonitor3 != null) {
            multipleServiceMonitor3.initialize();
        }
        this.indexByType.put(Types.PTT, new FailOverServer());
        MultipleServiceMonitor multipleServiceMonitor4 = this.imMonitor;
        if (multipleServiceMonitor4 != null) {
            multipleServiceMonitor4.initialize();
        }
        this.indexByType.put(Types.IM, new FailOverServer());
    }

    public final void stopMonitoring() {
        if (this.monitoring) {
            Logger2.info("Stopped monitoring");
            MultipleServiceMonitor multipleServiceMonitor = this.edMonitor;
            if (multipleServiceMonitor == null) {
                Intrinsics.throwUninitializedPropertyAccessException("edMonitor");
                multipleServiceMonitor = null;
            }
            // ED's monitor is stopped whenever monitoring was on, since startMonitoring always
            // creates it. PTT and IM are stopped only if they were created.
            multipleServiceMonitor.stopMonitoring();
            MultipleServiceMonitor multipleServiceMonitor2 = this.pttMonitor;
            if (multipleServiceMonitor2 != null) {
                multipleServiceMonitor2.stopMonitoring();
            }
            this.pttMonitor = null;
            MultipleServiceMonitor multipleServiceMonitor3 = this.imMonitor;
            if (multipleServiceMonitor3 != null) {
                multipleServiceMonitor3.stopMonitoring();
            }
            this.imMonitor = null;
            this.monitoring = false;
        }
    }
}
