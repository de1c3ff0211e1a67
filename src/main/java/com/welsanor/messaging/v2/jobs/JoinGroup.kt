/*
 * Joins XMPP multi-user chat rooms for groups on one shared IO coroutine scope whose SupervisorJob
 * parent keeps a failed job from cancelling the others. The per-group execute skips a group that
 * Messaging lists as pending or has flagged. Otherwise it enters the room with the full JID as
 * nickname, no history and a two-minute timeout, retrying only after a no-response error and
 * calling the optional callback on success. The no-argument execute loads all groups from
 * MessageRepository and starts one per-group job for each.
 */
package com.welsanor.messaging.v2.jobs

import android.content.Context
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.source.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import kotlinx.coroutines.SupervisorJob
import unnamed.Logger2

/**
 * Joins group chats as MultiUserChat rooms.
 */
object JoinGroup {
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + supervisorJob)

    @JvmStatic
    fun execute(context: Context, group: Group, response: JoinCallback?): Job {
        return scope.launch {
            Logger2.info("Thread : " + Thread.currentThread().name)
            Logger2.info("execute($group)")
            val messaging = Messaging.getInstance()
            // The infix and evaluates both sides, so isFlagSet is called even when the group is
            // already pending. The join goes ahead only when neither check holds.
            val notProcessingJoinGroup =
                    !messaging.pendingGroups.contains(group.getIdWithDomain(context)) and
                            !messaging.isFlagSet(context, group.getIdWithDomain(context))

            if (notProcessingJoinGroup) {
                // Fetched once, so every retry pass checks and reuses this same connection object,
                // and a null result sends each pass to the warning branch.
                val connection = Messaging.getRawConnection(context)
                var complete = false
                var retry = false
                // A pass repeats only after a NoResponseException has set retry on that pass and
                // no join has completed yet.
                do {
                    retry = false
                    // getFullJid is called twice, once here for the check and once for the value
                    // below.
                    if (connection != null && connection.isConnected && Messaging.getInstance()
                                    .getFullJid(context) != null) {
                        val fullJid = Messaging.getInstance().getFullJid(context)
                        Logger2.info(
                            "joining " + group + ", " + fullJid
                        )
                        val multiUserChatManager = MultiUserChatManager.getInstanceFor(connection)
                        val multiUserChat =
                                multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(group.getIdWithDomain(context)))
                        // An empty full JID skips the join without setting complete or retry, so
                        // the loop ends and the callback is not called.
                        if (fullJid!!.length > 0) {
                            try {
                                // The full JID string becomes the room nickname, and zero history
                                // characters means the room is asked for no earlier messages.
                                val enterConfiguration =
                                        multiUserChat
                                                .getEnterConfigurationBuilder(
                                                    Resourcepart.from(
                                                        fullJid
                                                    )
                                                )
                                                .requestMaxCharsHistory(0)
                                                .timeoutAfter(
                                                    120000L
                                                ) // 2 minutes
                                                .build()

                                // Join failures of the types caught below are rethrown to those
                                // catches; other failures of the join itself are ignored.
                                runCatching {
                                    multiUserChat.join(enterConfiguration)
                                }.onFailure {
                                    if (it is SmackException.NoResponseException ||
                                            it is SmackException.NotConnectedException ||
                                            it is XMPPException.XMPPErrorException) throw it
                                }

                                // Runs when join succeeded or threw an exception not caught below.
                                Logger2.info("Successfully joined MultiUserChat: $group")

                                // The callback runs on an IO dispatcher thread, not the main
                                // thread.
                                complete = true
                                response?.onComplete()
                            } catch (e: SmackException.NoResponseException) {
                                e.printStackTrace()
                                Logger2.info(
                                    "Got NoResponseException when joining the MultiUserChat. Will retry: $e"
                                )
                                // Only this catch sets retry, so a no-response error repeats the
                                // whole connection check and join. The other two catches end the
                                // loop with complete still false and no callback.
                                retry = true
                            } catch (e: SmackException.NotConnectedException) {
                                e.printStackTrace()
                                Logger2.info(
                                    "Got NotConnectedException when joining the MultiUserChat."
                                )
                            } catch (e: XMPPException.XMPPErrorException) {
                                e.printStackTrace()
                                Logger2.info(
                                    "Got XMPPErrorException when joining the MultiUserChat. %s",
                                    e.stanzaError.toString()
                                )
                            }
                        }
                    } else {
                        // Nothing is joined on this pass, and the loop ends.
                        Logger2.warning(
                            "WARNING***: ! (connection != null && connection.isConnected())"
                        )
                    }
                } while (!complete && retry)
            } else {
                Logger2.info(
                    "Not processing join group. " + messaging.pendingGroups.contains(
                        group.getIdWithDomain(context)
                    ) + ", " + messaging.isFlagSet(context, group.getIdWithDomain(context))
                )
            }
        }
    }

    @JvmStatic
    fun execute(context: Context, response: JoinCallback?): Job {
        // Each inner execute launches on the object's own scope, not as a child of this coroutine.
        // This job therefore completes once every per-group job has started, not when the joins
        // finish.
        return scope.launch {
            Logger2.info("execute()")
            val repository = MessageRepository.getInstance(context)
            val groups = repository.getAllGroups()
            for (group in groups) {
                // The returned Job is discarded, and the same callback is shared across groups, so
                // onComplete fires once for each group that joins.
                execute(context, group, response)
            }
        }
    }

    /**
     * onComplete takes no arguments, so it does not say which group was joined.
     */
    interface JoinCallback {
        fun onComplete()
    }
}
