/*
 * Reads and writes group memberships, each keyed by a group uid and user uid pair. Deletes can
 * target one pair, a whole group or every row. The one-shot calls deliver their result through the
 * Continuation. The two observe methods return LiveData instead, for callers that watch a
 * membership or a group's member list rather than reading it once.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

import com.welsanor.messaging.v2.data.Participant;
import com.welsanor.messaging.v2.data.ParticipantUser;

import java.util.List;

/**
 * DAO of the Participant table (implemented by ParticipantDaoImpl). Methods ending in a
 * Continuation argument are suspending: they return Object and hand back their typed result
 * through it.
 */
public interface ParticipantDao {
    /**
     * Answers whether the pair (groupUid, userUid) has a row; observeExists is the watched form of
     * the same question.
     */
    Object existsParticipant(long groupUid, long userUid, Continuation<? super Boolean> continuation);

    Object insertParticipant(Participant participant, Continuation<? super Long> continuation);

    Object insertParticipants(List<Participant> participants, Continuation<? super List<Long>> continuation);

    Object updateParticipant(Participant participant, Continuation<? super Unit> continuation);

    Object deleteParticipant(Participant participant, Continuation<? super Integer> continuation);

    Object deleteByGroup(long groupUid, Continuation<? super Integer> continuation);

    Object deleteByGroupAndUser(long groupUid, long userUid, Continuation<? super Integer> continuation);

    Object deleteAll(Continuation<? super Unit> continuation);

    Object getParticipant(long groupUid, long userUid, Continuation<? super Participant> continuation);

    /**
     * Goes the other way from getParticipantUsersByGroup, from one user to the uids of its groups.
     */
    Object getGroupUidsForUser(long userUid, Continuation<? super List<Long>> continuation);

    Object getParticipantUsersByGroup(long groupUid, Continuation<? super List<ParticipantUser>> continuation);

    LiveData<Boolean> observeExists(long groupUid, long userUid);

    LiveData<List<ParticipantUser>> observeParticipantUsersByGroup(long groupUid);
}
