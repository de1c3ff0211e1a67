package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.Attachment;

import java.util.List;

/**
 * DAO of the Attachment table (implemented by AttachmentDao). Each method is suspending: it
 * returns Object and hands back its typed result through the Continuation.
 */
public interface AttachmentQueries {
    Object deleteAll(Continuation<? super Unit> continuation);

    Object insertAll(List<Attachment> attachments, Continuation<? super List<Long>> continuation);

    Object update(Attachment attachment, Continuation<? super Unit> continuation);

    Object insert(Attachment attachment, Continuation<? super Long> continuation);
}
