/*
 * Watches the reachability of the main host's services and turns the per-service results into one
 * overall availability flag that is broadcast in-process. startMonitoring needs a non-empty backup
 * host. It always monitors HTTPS and CALL, and monitors ED, PTT and IM on the main host only when
 * the profile has no backup servers. Each ServiceMonitor reports through a
 * ServiceAvailabilityListener into updateAvailability, which edits availabilityByType and
 * broadcasts only when the overall flag flips. State is seeded from ServiceAvailability on start
 * and written back to it on stop, and one shared instance is handed out by the factory.
 */
package com.welsanor.frsiplibrary.utilities.failover;

import android.content.Context;
import android.content.Intent;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.HashMap;

import unnamed.AppUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.DeviceFeatures;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.ServiceAvailability;

public final class CasServicesManager {
    public static CasServicesManager instance;
    public ServiceMonitor callMonitor;
    public ServiceMonitor edMonitor;
    public ServiceMonitor httpsMonitor;
    public ServiceMonitor imMonitor;
    public ServiceMonitor pttMonitor;
    /**
     * Overall flag. It is true until startMonitoring seeds it from ServiceAvailability, and after
     * that only updateAvailability changes it.
     */
    public boolean available = true;
    /**
     * Holds entries only for types being tracked; updateAvailability ignores any type without an
     * entry.
     */
    public final HashMap<Types, Boolean> availabilityByType = new HashMap<>();
    public boolean monitoring = false;
    public static final CasServicesManagerFactory factory = new CasServicesManagerFactory(null);

    public final void updateAvailability(Context context, Types types, boolean isAvailable) {
        StringBuilder sb = new StringBuilder("Received result from ");
        sb.append(types);
        sb.append(". Current availability = ");
        sb.append(this.availabilityByType.get(types));
        sb.append(", new availability ");
        sb.append(isAvailable);
        Logger2.info(sb.toString());
        // Returns unless the report flips the recorded value: true is applied only over a stored
        // FALSE, and false only over a stored TRUE. Example: with HTTPS stored TRUE, a false
        // report stores FALSE. A second false report, or any report for ED when ED has no entry,
        // is dropped.
        if ((!isAvailable || !Intrinsics.areEqual(this.availabilityByType.get(types), Boolean.FALSE)) && (isAvailable || !Intrinsics.areEqual(this.availabilityByType.get(types), Boolean.TRUE))) {
            return;
        }
        this.availabilityByType.put(types, Boolean.valueOf(isAvailable));
        // available is true only while no tracked type is false. Example: HTTPS goes false, then
        // CALL goes false, and only one false broadcast is sent. HTTPS then returning to true
        // sends nothing while CALL is still false.
        boolean overall = !this.availabilityByType.containsValue(Boolean.FALSE);
        if (this.available != overall) {
            Logger2.info("Sending availability " + overall + " to all CAS services");
            this.available = overall;
            // Sent through LocalBroadcastManager, so only receivers registered in this process get
            // the new overall value in EXTRA_AVAILABILITY.
            Intent intent = new Intent("BROADCAST_AVAILABILITY_UPDATE");
            intent.putExtra("EXTRA_AVAILABILITY", overall);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Copies the overall flag and each type's flag into a ServiceAvailability for this context. A
     * type with no entry is written as available.
     */
    public final void applyServiceSettings(Context context) {
        ServiceAvailability serviceAvailability = new ServiceAvailability(context);
        serviceAvailability.setAvailable(this.available);
        Boolean bool2 = this.availabilityByType.get(Types.IM);
        boolean z = true;
        serviceAvailability.setImAvailable(bool2 != null ? bool2.booleanValue() : true);
        Boolean bool3 = this.availabilityByType.get(Types.HTTPS);
        serviceAvailability.setHttpsAvailable(bool3 != null ? bool3.booleanValue() : true);
        Boolean bool4 = this.availabilityByType.get(Types.PTT);
        serviceAvailability.setPttAvailable(bool4 != null ? bool4.booleanValue() : true);
        Boolean bool5 = this.availabilityByType.get(Types.CALL);
        serviceAvailability.setCallAvailable(bool5 != null ? bool5.booleanValue() : true);
        Boolean bool6 = this.availabilityByType.get(Types.ED);
        if (bool6 != null) {
            z = bool6.booleanValue();
        }
        serviceAvailability.setEdAvailable(z);
    }

    public final void startMonitoring(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (this.monitoring) {
            Logger2.info("Already monitoring CAS services");
            return;
        }
        // Monitoring starts only when a backup host is configured. An empty value returns before
        // the monitoring flag is set, so a later call can try again.
        String backupHost = Profile.getBackupHost(context);
        Intrinsics.checkNotNullExpressionValue(backupHost, "getBackupHost(...)");
        if (!(backupHost.length() > 0)) {
            Logger2.info("No backup host. Ignoring");
            return;
        }
        Logger2.info("Started monitoring");
        this.monitoring = true;
        String host = Profile.getHost(context);
        int port = Profile.getPort(context);
        // A port of -1 from the profile falls back to 443 for the HTTPS probe.
        if (port == -1) {
            port = 443;
        }
        Intrinsics.checkNotNull(host);
        this.httpsMonitor = new ServiceMonitor(context, host, port, new ServiceAvailabilityListener(context, Types.HTTPS));
        this.callMonitor = new ServiceMonitor(context, host, 5061, new ServiceAvailabilityListener(context, Types.CALL));
        // When backup servers exist, ED, PTT and IM are not probed here; LasServicesManager
        // monitors only in that case. Here they are probed on the main host only when there are no
        // backup servers.
        if (!Profile.hasBackupServers(context)) {
            this.edMonitor = new ServiceMonitor(context, host, 12122, new ServiceAvailabilityListener(context, Types.ED));
            if (DeviceFeatures.isPttSupported(context)) {
                this.pttMonitor = new ServiceMonitor(context, host, 12124, new ServiceAvailabilityListener(context, Types.PTT));
            }
            if (AppUtils.isMessagingEnabled(context)) {
                String xmppPort = FrsipApplication.getXmppPort("");
                Intrinsics.checkNotNullExpressionValue(xmppPort, "getXmppPort(...)");
                // The XMPP port arrives as a string and is parsed here; a non-numeric value throws
                // NumberFormatException out of startMonitoring.
                this.imMonitor = new ServiceMonitor(context, host, Integer.parseInt(xmppPort), new ServiceAvailabilityListener(context, Types.IM));
            }
        }
        // Seeds the overall flag and per-type values from ServiceAvailability, the same store that
        // applyServiceSettings writes on stop, so a restart begins from the values last written
        // there.
        ServiceAvailability serviceAvailability = new ServiceAvailability(context);
        this.available = serviceAvailability.isAvailable();
        ServiceMonitor serviceMonitor = this.httpsMonitor;
        if (serviceMonitor != null) {
            serviceMonitor.start();
        }
        this.availabilityByType.put(Types.HTTPS, Boolean.valueOf(serviceAvailability.isHttpsAvailable()));
        ServiceMonitor serviceMonitor2 = this.callMonitor;
        if (serviceMonitor2 != null) {
            serviceMonitor2.start();
        }
        this.availabilityByType.put(Types.CALL, Boolean.valueOf(serviceAvailability.isCallAvailable()));
        ServiceMonitor serviceMonitor3 = this.edMonitor;
        if (serviceMonitor3 != null) {
            serviceMonitor3.start();
            // ED, PTT and IM get a map entry only when their monitor exists, which keeps
            // updateAvailability from acting on services that are not probed.
            this.availabilityByType.put(Types.ED, Boolean.valueOf(serviceAvailability.isEdAvailable()));
        }
        ServiceMonitor serviceMonitor4 = this.pttMonitor;
        if (serviceMonitor4 != null) {
            serviceMonitor4.start();
            this.availabilityByType.put(Types.PTT, Boolean.valueOf(serviceAvailability.isPttAvailable()));
        }
        ServiceMonitor serviceMonitor5 = this.imMonitor;
        if (serviceMonitor5 != null) {
            serviceMonitor5.start();
            this.availabilityByType.put(Types.IM, Boolean.valueOf(serviceAvailability.isImAvailable()));
        }
    }

    public final void stopMonitoring(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (this.monitoring) {
            Logger2.info("Stopped monitoring");
            // Saved before the monitors are torn down, while availabilityByType still holds the
            // latest results.
            applyServiceSettings(context);
            ServiceMonitor serviceMonitor = this.httpsMonitor;
            if (serviceMonitor != null) {
                serviceMonitor.stop();
            }
            this.httpsMonitor = null;
            ServiceMonitor serviceMonitor2 = this.callMonitor;
            if (serviceMonitor2 != null) {
                serviceMonitor2.stop();
            }
            this.callMonitor = null;
            ServiceMonitor serviceMonitor3 = this.edMonitor;
            if (serviceMonitor3 != null) {
                serviceMonitor3.stop();
            }
            this.edMonitor = null;
            ServiceMonitor serviceMonitor4 = this.pttMonitor;
            if (serviceMonitor4 != null) {
                serviceMonitor4.stop();
            }
            this.pttMonitor = null;
            ServiceMonitor serviceMonitor5 = this.imMonitor;
            if (serviceMonitor5 != null) {
                serviceMonitor5.stop();
            }
            this.imMonitor = null;
            this.monitoring = false;
        }
    }

    public enum Types {
        HTTPS,
        CALL,
        ED,
        PTT,
        IM;

        private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Types> getEntries() {
            return $ENTRIES;
        }
    }

    public static final class CasServicesManagerFactory {
        public CasServicesManagerFactory() {
        }

        public CasServicesManagerFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Lazily creates the shared instance on the first call and returns the same object
         * afterwards.
         */
        public final CasServicesManager getInstance() {
            if (instance == null) {
                instance = new CasServicesManager();
            }
            Intrinsics.checkNotNull(instance);
            return instance;
        }
    }

    public static final CasServicesManager getInstance() {
        return factory.getInstance();
    }

    /**
     * Inner class, so each listener reports to the manager that created it, tagged with the type
     * it was built for.
     */
    public final class ServiceAvailabilityListener implements ServiceMonitor.Listener {
        public final Context context;
        public final Types service;

        public ServiceAvailabilityListener(Context context, Types service) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(service, "service");
            this.context = context;
            this.service = service;
        }

        @Override
        public void onAvailable() {
            CasServicesManager.this.updateAvailability(this.context, this.service, true);
        }

        @Override
        public void onUnavailable() {
            CasServicesManager.this.updateAvailability(this.context, this.service, false);
        }
    }
}
