/*
 * Process-wide holder that builds and caches the meeting repository in a static field, supplies
 * the contact provider list and the attendee search presenter, starts application logging, and
 * tracks the last server time offset. getRepository creates the repository on first use and
 * clearRepository releases it, so a later getRepository builds a new one.
 */
package unnamed;

import android.content.Context;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.virtualmeeting.data.contacts.frsipcontact.FrsipContactProvider;
import com.welsanor.virtualmeeting.data.source.RepoInMemory;
import com.welsanor.virtualmeeting.data.source.RepoRemote;
import com.welsanor.virtualmeeting.data.source.VirtualMeetingRepository;
import com.welsanor.virtualmeeting.ui.attendeesearch.AttendeeSearchPresenter;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class MeetingDependencies {
    public static final MeetingDependencies INSTANCE = new MeetingDependencies();

    public static VirtualMeetingRepository repository;
    /**
     * Starts at -1, the value updateServerTimeDiff logs as a failure, and every update overwrites
     * it, whether it failed or not.
     */
    public static long lastServerTimeDiff = -1L;

    /**
     * Releasing and then nulling the cache means the next getRepository call builds a fresh
     * in-memory repository over a new remote one.
     */
    public final void clearRepository() {
        VirtualMeetingRepository virtualMeetingRepository = repository;
        if (virtualMeetingRepository != null) {
            virtualMeetingRepository.release();
        }
        repository = null;
    }

    public final List<FrsipContactProvider> getContactProviders(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The list holds one provider, built from the given context.
        return CollectionUtils.listOf(new FrsipContactProvider(context));
    }

    /**
     * Throws ClassCastException unless the application context is a FrsipApplication.
     */
    public final void initLogging(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ((FrsipApplication) context.getApplicationContext()).initLogging();
    }

    public final VirtualMeetingRepository getRepository(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        VirtualMeetingRepository virtualMeetingRepository = repository;
        // The context is used only on the first call; later calls return the cached repository
        // whatever context is passed.
        if (virtualMeetingRepository == null) {
            virtualMeetingRepository = new RepoInMemory(new RepoRemote(context, false));
            repository = virtualMeetingRepository;
        }
        return virtualMeetingRepository;
    }

    public final ContactSearchPresenter createAttendeeSearchPresenter(ContactSearchView contactSearchView, List<FrsipContactProvider> providers) {
        Intrinsics.checkNotNullParameter(contactSearchView, "view");
        Intrinsics.checkNotNullParameter(providers, "providers");
        return new AttendeeSearchPresenter(contactSearchView, providers);
    }

    public final long updateServerTimeDiff(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        long serverTimeDiffForContext = AppUtils.getServerTimeDiffForContext(context);
        lastServerTimeDiff = serverTimeDiffForContext;
        if (serverTimeDiffForContext == -1) {
            Logger2.error("updateServerTimeDiff failed");
        } else {
            Logger2.info("updateServerTimeDiff: " + serverTimeDiffForContext);
        }
        return serverTimeDiffForContext;
    }
}
