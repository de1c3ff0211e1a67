package unnamed;

import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.pushtotalk.services.PushToTalkService;

import org.linphone.RootJobService;
import org.linphone.RootService;

/**
 * The flavor's service classes that a push starts (see {@link RootPushAction}): the SIP service
 * and its job service, the messaging service and its job service, and the push-to-talk service.
 */
public interface ServiceClassProvider {

    /** Whether the SIP service is started as a foreground service when a push arrives. */
    boolean isEnabled();

    Class<? extends RootJobService> rootJobServiceClass();

    Class<? extends PushToTalkService> pushToTalkServiceClass();

    Class<? extends FrsipMessagingJobService> messagingJobServiceClass();

    Class<? extends RootService> rootServiceClass();

    Class<? extends FrsipMessagingService> messagingServiceClass();
}
