/*
 * Keeps an in-memory list of blocked addresses plus a per-address timeline of block sessions, and
 * sends XMPP block and unblock requests in the urn:xmpp:blocking namespace. Outgoing requests only
 * go to the server; the local list and BlockCache change when the matching set IQs arrive through
 * the handlers registered on each connection, and those handlers then notify the listeners. Cache
 * entries are "start-end" strings of millisecond times with the newest session at index 0, and an
 * empty end marks a session that is still open. isBlockedAtTime reads that timeline to tell
 * whether a message time fell inside a block.
 */
package com.welsanor.messaging.util

import android.content.Context
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.extensions.BlockUserIQ
import com.welsanor.messaging.extensions.QueryBlockList
import com.welsanor.messaging.extensions.UnBlockUserIQ
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPConnectionRegistry
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler
import org.jivesoftware.smack.iqrequest.IQRequestHandler
import org.jivesoftware.smack.packet.IQ
import unnamed.BlockCache
import unnamed.BlockListener
import unnamed.BlockedJid
import unnamed.Logger2
import unnamed.SingletonHolder

class BlockingManager private constructor(private val context: Context) {

    private val listeners = CopyOnWriteArraySet<BlockListener>()
    /**
     * Copy-on-write, so the handlers, the getters and syncBlockListCache can iterate over a
     * snapshot while another caller adds or removes.
     */
    private var blockList = CopyOnWriteArrayList<BlockedJid>()

    init {
        // Handlers are registered per connection, so they are attached to the current connection
        // and again to each connection created later.
        XMPPConnectionRegistry.addConnectionCreationListener(::onConnectionCreated)
        registerBlockHandlers(xmppConnection)
    }

    companion object : SingletonHolder<BlockingManager, Context>(::BlockingManager)

    private fun onConnectionCreated(connection: XMPPConnection?) {
        registerBlockHandlers(connection)
    }

    /**
     * Looked up on each access, so it follows whatever connection XmppConnectionUtils holds at
     * that moment and may be null.
     */
    val xmppConnection: XMPPConnection?
        get() = helper.connection

    private val helper: XmppConnectionUtils
        get() = XmppConnectionUtils.getInstance(context)


    fun blockJid(jid: String?) {
        // blockList is left unchanged here; local state changes only when the block set IQ comes
        // back through the handler below.
        val iq = BlockUserIQ(listOf(BlockedJid(jid)))
        iq.type = IQ.Type.set
        iq.stanzaId = Messaging.getInstance().generateMessageId(context)
        // send to server
        sendIq(iq)
    }

    fun blockJidOnServer(targetId: String?, serverName: String) {
        // With a null targetId the concatenation yields "null@host".
        blockJid(targetId + "@" +
                DomainManager.getHostForServer(context, serverName))
    }

    fun unblockJid(jid: String) {
        val iq = UnBlockUserIQ(listOf(BlockedJid(jid)))
        iq.type = IQ.Type.set
        iq.stanzaId = Messaging.getInstance().generateMessageId(context)
        // send to server
        sendIq(iq)
    }

    fun unblockJidOnServer(targetId: String?, serverName: String) {
        unblockJid(targetId + "@" +
                DomainManager.getHostForServer(context, serverName))
    }

    fun getBlockList(): List<BlockedJid> {
        return blockList
    }

    fun isBlocked(targetId: String?): Boolean {
        // Membership depends on BlockedJid equality; the empty check only skips the search.
        return blockList.isNotEmpty() && blockList.contains(BlockedJid(targetId))
    }

    fun isBlockedOnServer(targetId: String, serverName: String): Boolean {
        return isBlocked(targetId + "@" +
                DomainManager.getHostForServer(context, serverName))
    }

    fun syncBlockListCache() {
        val blockListQuery = QueryBlockList()
        blockListQuery.type = IQ.Type.get
        blockListQuery.stanzaId = Messaging.getInstance().generateMessageId(context)


        // Gives each blocked address that has no cache history an open session starting now, so
        // isBlockedAtTime treats later messages as blocked. Addresses that already have history
        // are left as they are, and nothing happens without a connection.
        xmppConnection?.let {
            Logger2.log("blockListCached : %s", blockList)
            for (jid in blockList) {
                val cachedBlockList = BlockCache.get(context, jid.address)
                if (cachedBlockList.isNotEmpty()) continue
                cachedBlockList.add(0, "${System.currentTimeMillis()}-")
                BlockCache.put(context, jid.address, cachedBlockList)
            }
        }
    }

    fun sendIq(iq: IQ) {

        try {
            val connection = xmppConnection
            // With no connection the IQ is dropped, and a NotConnectedException is logged and
            // swallowed, so the call returns normally either way.
            connection?.sendStanza(iq)
        } catch (e: SmackException.NotConnectedException) {
            Logger2.log("NotConnectedException: $e")
            e.printStackTrace()
        }
    }


    fun registerBlockHandlers(connection: XMPPConnection?) {
        connection?.let {

            // handle incoming BlockUserIQ and UnBlockUserIQ
            it.registerIQRequestHandler(object : AbstractIqRequestHandler(
                "block", "urn:xmpp:blocking", IQ.Type.set, IQRequestHandler.Mode.sync
            ) {
                override fun handleIQRequest(iq: IQ): IQ {
                    val blk = iq as BlockUserIQ
                    Logger2.log("handleIQRequest - block")
                    blockList.addAll(blk.jids)

                    // Every address in the request joins blockList, but only the first one gets a
                    // new open entry "<now>-" at the head of its cache.
                    blk.jids[0].address?.let { jidString ->
                        val cachedBlockList = BlockCache.get(context, jidString)
                        cachedBlockList.add(0, "${System.currentTimeMillis()}-")
                        BlockCache.put(context, jidString, cachedBlockList)
                    }

                    for (listener in listeners) {
                        listener.onBlockStateChanged(true)
                    }
                    // In sync mode the result IQ is returned to the sender after the listeners
                    // have run.
                    return IQ.createResultIQ(blk)
                }
            })
            it.registerIQRequestHandler(object : AbstractIqRequestHandler(
                "unblock", "urn:xmpp:blocking", IQ.Type.set,
                IQRequestHandler.Mode.sync
            ) {
                override fun handleIQRequest(iq: IQ): IQ {
                    Logger2.log("handleIQRequest - unblock")
                    val ubk = iq as UnBlockUserIQ
                    // A request with no addresses unblocks everyone: each head session still open
                    // is closed with the current time, and then the list is cleared.
                    if (ubk.jids.isNullOrEmpty()) {
                        for (jid in blockList) {
                            jid.address?.let { jidString ->
                                val cachedBlockList = BlockCache.get(context, jidString)
                                val head = cachedBlockList.firstOrNull()
                                if (head != null && head.endsWith("-")) {
                                    // If the current time is 1900, a head of "1700-" becomes
                                    // "1700-1900".
                                    cachedBlockList[0] = head + "${System.currentTimeMillis()}"
                                    BlockCache.put(context, jidString, cachedBlockList)
                                }
                            }
                        }
                        blockList.clear()
                    } else {
                        blockList.removeAll(ubk.jids)
                    }

                    // an unblock-all request carries no jids
                    ubk.jids?.firstOrNull()?.address?.let { jidString ->
                        val cachedBlockList = BlockCache.get(context, jidString)
                        // Appends the current time to the head entry of the first address, closing
                        // that session; an empty cache skips this.
                        val lastSessionStartTimeString =  cachedBlockList.firstOrNull() ?: return@let
                        cachedBlockList.removeAt(0)
                        cachedBlockList.add(0, lastSessionStartTimeString + "${System.currentTimeMillis()}")
                        BlockCache.put(context, jidString, cachedBlockList)
                    }

                    for (listener in listeners) {
                        listener.onBlockStateChanged(false)
                    }
                    return IQ.createResultIQ(ubk)
                }
            })
        }
    }

    fun addListener(listener: BlockListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: BlockListener) {
        listeners.remove(listener)
    }

    // cached entries are "start-end" block sessions, the first one being the latest
    fun isBlockedAtTime(msgTime: String, jid: String): Boolean {
        Logger2.log("msgTime: " + msgTime)
        val cachedBlockList = BlockCache.get(context, jid)
        if (cachedBlockList.isEmpty()) {
            return false
        }

        // Times are compared as strings, so the checks follow numeric order only for times of
        // equal digit count. lastSessionStartTime is the end of the newest session and
        // currentSessionStartTime is the start of the oldest, and a message after the first or
        // before the second falls outside every session. With ["300-400","100-200"], msgTime "500"
        // returns false here.
        val lastSessionStartTime = cachedBlockList[0].split("-")[1]
        val currentSessionStartTime = cachedBlockList[cachedBlockList.size - 1].split("-")[0]

        if ((lastSessionStartTime.isNotEmpty() && (msgTime > lastSessionStartTime)) || msgTime < currentSessionStartTime) {
            return false
        }

        // Otherwise each session is scanned: the open head covers any later time, and a closed
        // session covers its inclusive range. With ["300-","100-200"], "350" returns true at index
        // 0, while "250" lies between the sessions and returns false.
        for ((index, key) in cachedBlockList.withIndex()) {
            val sessionTimes = key.split("-")
            val sessionStart = sessionTimes[0]
            val sessionEnd = sessionTimes[1]
            if (index == 0 && sessionEnd.isEmpty() && (msgTime > sessionStart)) {
                return true
            }

            if ((msgTime >= sessionStart) && (msgTime <= sessionEnd)) {
                return true
            }
        }
        return false
    }
}
