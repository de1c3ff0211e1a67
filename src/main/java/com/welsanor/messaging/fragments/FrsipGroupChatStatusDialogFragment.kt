/*
 * Shows, for one group chat message, which participants it was delivered to and read by, each with
 * a timestamp. The fragment reads server name, room id and message id from its arguments and
 * passes them to an Adapter that observes the fragment's lifecycle. On each resume the adapter
 * loads the group, its participants and the stored statuses on the IO dispatcher, and flattens
 * them into a list of header and item rows. It then registers a database listener and asks the
 * server for fresh statuses, whose arrival reloads the list. On pause it drops the listener and
 * cancels pending loads.
 */
package com.welsanor.messaging.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.R
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.database.MessageStatusDB
import com.welsanor.messaging.network.MessageStatusRequest
import com.welsanor.messaging.v2.data.Group
import com.welsanor.messaging.v2.data.ParticipantUser
import com.welsanor.messaging.v2.data.source.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.core.content.ContextCompat
import unnamed.ConnectionManager
import unnamed.ContactNameResolver
import unnamed.ImageLoader2
import unnamed.Logger2
import unnamed.AppUtils
import java.text.DateFormat
import java.util.Date

/**
 * Finishes the hosting activity when any argument is missing; otherwise builds its whole view in
 * code, with a FrameLayout holding the list and an empty-state text.
 */
class FrsipGroupChatStatusDialogFragment : Fragment() {
    /**
     * One participant's timestamp of one kind; a participant whose status has both a delivered and
     * a read date yields two of these.
     */
    private data class MessageStatusItem(
        val type: TimeStampType,
        val participantUser: ParticipantUser,
        val timestamp: Long
    )

    /**
     * A row of the list: HEADER entries carry only text and ITEM entries only an item, so
     * onBindViewHolder reads text for headers and item for items.
     */
    private class StatusEntry {
        val viewType: StatusViewType
        val text: String?
        val item: MessageStatusItem?

        constructor( header: String ) : this( StatusViewType.HEADER, header.also {
            // check throws IllegalStateException for an empty header before the call delegates to
            // the general constructor.
            check( it.isNotEmpty() ) { "Header type must have a header String" }
        } )

        constructor( participantUser: ParticipantUser, item : MessageStatusItem ) : this( StatusViewType.ITEM, null, item )

        /**
         * Accepts any combination; only the two constructors above tie text and item to the view
         * type.
         */
        constructor( viewType: StatusViewType, text: String? = null, item: MessageStatusItem? = null ) {
            this.viewType = viewType
            this.text = text
            this.item = item
        }
    }


    /**
     * Section title row: 20sp text on a light gray band that fills the row width, padded 20dp left
     * and right and 10dp top and bottom.
     */
    class GroupChatStatusListHeader( context: Context ): AppCompatTextView( context ) {

        init {
            setTextSize( 20F )
            gravity = Gravity.LEFT
            layoutParams = matchWidthParams
            ImageLoader2.setTextColor( this , Color.BLACK )
            ImageLoader2.setBackgroundColor( this, ContextCompat.getColor( context, R.color.light_gray ) )
            val horizontalPadding = AppUtils.dpToPx( context, 20 )
            val vPadding = AppUtils.dpToPx( context, 10 )
            setPadding( horizontalPadding, vPadding, horizontalPadding, vPadding )
        }

        companion object {
            /**
             * The same LayoutParams instance is assigned to every header view, so mutating it on
             * one header would affect all of them.
             */
            private val matchWidthParams = FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT )
            @JvmStatic
            val LAYOUT_PARAMS: FrameLayout.LayoutParams
                get() {
                    return matchWidthParams
                }
        }

    }

    /**
     * Participant row: 17sp text that wraps its content width, padded 20dp left and right and 13dp
     * top and bottom.
     */
    class GroupChatStatusListItem( context: Context ): AppCompatTextView( context ) {
        init {
            setTextSize( 17F )
            gravity = Gravity.LEFT
            layoutParams = wrapParams
            ImageLoader2.setTextColor( this , Color.BLACK )
            val horizontalPadding = AppUtils.dpToPx( context, 20 )
            val vPadding = AppUtils.dpToPx( context, 13 )
            setPadding( horizontalPadding, vPadding, horizontalPadding, vPadding )
        }

        companion object {
            private val wrapParams = FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT )
            @JvmStatic
            val LAYOUT_PARAMS: FrameLayout.LayoutParams
                get() {
                    return wrapParams
                }
        }
    }

    private class StatusViewHolder( val viewType: Int, view: View ): RecyclerView.ViewHolder( view ) {
        /**
         * The cast holds because onCreateViewHolder only ever builds AppCompatTextView subclasses.
         */
        val textView: AppCompatTextView = (itemView as AppCompatTextView )
    }

    /**
     * Registers itself as an observer of owner when constructed, so its loads follow the
     * fragment's pause and resume. roomId, msgId and serverName are used at each resume; the
     * m-prefixed copies are what the database listener reloads with.
     */
    private class Adapter(
        private val context: Context,
        var roomId: String,
        var msgId: String,
        var serverName: String,
        private val owner: Lifecycle
    ): RecyclerView.Adapter<StatusViewHolder>(), CoroutineScope , LifecycleObserver {

        /**
         * Called with the new list each time items is assigned, before notifyDataSetChanged; the
         * fragment uses it to switch between the list and the placeholder.
         */
        var onItemsChanged: ( (List<StatusEntry>) -> Unit)? = null
        private var items = listOf<StatusEntry>()
            set( list ) {
                field = list
                onItemsChanged?.invoke( list )
            }

        /**
         * Shared by the Main and IO scopes; onPause cancels only its children, so the job stays
         * active and onResume can launch again.
         */
        private val job = SupervisorJob()
        override val coroutineContext by lazy {
            Dispatchers.Main + job
        }
        private val scope = CoroutineScope( coroutineContext )

        private val databaseScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)

        private val selfName by lazy( LazyThreadSafetyMode.NONE ) {
            Profile.getUsername(context)
        }

        /**
         * Short date and short time in the default locale; together with date below it is reused
         * for every bound row rather than allocating a Date per bind.
         */
        private val dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT )
        private val date = Date()

        //local attributes
        private lateinit var mRoomId: String
        private lateinit var mMsgId: String
        private lateinit var mServerName: String
        private lateinit var mGroup: Group
        //local attributes

        //database
        private val chatDatabase by lazy {
             ConnectionManager.getInstance(context)
        }
        private val statusDatabase by lazy {
            MessageStatusDB.getInstance( context )
        }
        //database

        //listeners
        private val databaseChangedListener: () -> Unit = {
            launch {
                // Calling with defaults reloads the last stored room, message and server. Those
                // lateinit fields are only set after updateRoomInfo has run with explicit
                // arguments, which is why onResume registers this listener only after that call.
                updateRoomInfo()
            }
        }
        //listeners

        init {
            owner.addObserver( this@Adapter )
        }

        fun registerListener() {
            statusDatabase.addListener( databaseChangedListener )
        }

        fun unregisterListener() {
            statusDatabase.removeListener( databaseChangedListener )
        }

        /**
         * Stores its arguments as the new defaults, builds the list off the main thread and
         * publishes it on the caller's dispatcher. With no group for the room it throws
         * CancellationException, which a launch caller treats as cancellation rather than a crash;
         * items stay unchanged and the caller's later steps are skipped.
         */
        suspend fun updateRoomInfo( roomId: String = mRoomId, msgId: String = mMsgId, serverName: String = mServerName ) {
            Logger2.debug("updateRoomInfo, roomId:$roomId, msgId:$msgId, serverName:$serverName")
            mRoomId = roomId
            mMsgId = msgId
            mServerName = serverName
            // Runs the queries on databaseScope's IO dispatcher; the result comes back on the
            // caller's thread, which for every caller here is Main.
            val list = withContext( databaseScope.coroutineContext ) {
                mGroup = MessageRepository.getInstance( context ).getGroup( mRoomId, serverName )
                    ?: throw CancellationException( "no group for room $mRoomId" )
                val participants = MessageRepository.getInstance( context ).getParticipants( mGroup.uid )
                val statuses = statusDatabase.queryStatuses( MessageStatusDB.TableClass.GROUP_CHAT, msgId, null, true )

                Logger2.debug("updateRoomInfo, self:$selfName, statusList size:${statuses.size}, ${statuses.joinToString {
                    "user: ${it.byUser} ${it.event}"
                }}")

                val startTimeStamp = System.nanoTime()
                val statusItems = mutableListOf<MessageStatusItem>()
                statuses.forEach { status ->
                    //get the participat corresponding to the status event
                    val list = mutableListOf<MessageStatusItem>()
                    // A status counts only when its byUser matches a participant's user id.
                    // Statuses from non-participants are dropped, and a status with neither date
                    // adds nothing.
                    participants.find { participant ->
                        participant.user.id == status.byUser
                    }?.let { participant ->
                        status.deliveredDateL?.let { timestamp ->
                           list.add( MessageStatusItem( TimeStampType.DELIVERED, participant, timestamp )  )
                        }
                        // Delivered is added before read, so one status can produce both rows.
                        status.readDateL?.let { timestamp ->
                            list.add( MessageStatusItem( TimeStampType.READ, participant, timestamp )  )
                        }
                    }
                    statusItems.addAll( list )
                }

                //group to timestamp type
                val map = mutableMapOf< TimeStampType, MutableList< MessageStatusItem > >()

                // Buckets items by type, keeping status order within each bucket; nothing here
                // sorts by timestamp.
                statusItems.forEach { statusItem ->
                    val list = map.get( statusItem.type )
                    if( list == null ) {
                        map.put( statusItem.type, mutableListOf( statusItem ) )
                    } else {
                        list.add( statusItem )
                    }
                }
                //group to timestamp type

                val list = mutableListOf<StatusEntry>()

                // Example: statuses for A (delivered 100, read 200), B (delivered 150) and a
                // non-participant C give the map DELIVERED [A, B], READ [A]. This builds delivered
                // header, A, B, read header, A: five entries. Walking the fixed array keeps
                // delivered ahead of read whatever the map order, and a type with no items gets no
                // header.
                fun buildStatusString() {
                    //go through the map in timestamp type order, end result: grouped by timestamp type
                    arrayOf( TimeStampType.DELIVERED, TimeStampType.READ ).forEach {  timestampType ->
                        map.forEach {
                            if( it.key == timestampType ) {
                                when( timestampType ) {
                                    TimeStampType.DELIVERED -> {
                                        if( it.value.isNotEmpty() ) {
                                            list.add( StatusEntry( context.getString( R.string.group_chat_status_delivered_time ) ) )
                                            list.addAll( it.value.map { item ->
                                                StatusEntry( item.participantUser, item )
                                            } )
                                        }
                                    }
                                    TimeStampType.READ -> {
                                        if( it.value.isNotEmpty() ) {
                                            list.add( StatusEntry( context.getString( R.string.group_chat_status_read_time ) ) )
                                            list.addAll( it.value.map { item ->
                                                StatusEntry( item.participantUser, item )
                                            } )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    map.forEach {
                        if( !arrayOf( TimeStampType.DELIVERED, TimeStampType.READ ).contains( it.key ) ) {
                            when( it.key ) {
                                TimeStampType.DELIVERED -> {
                                    if( it.value.isNotEmpty() ) {
                                        list.add( StatusEntry( context.getString( R.string.group_chat_status_delivered_time ) ) )
                                        list.addAll( it.value.map { item ->
                                            StatusEntry( item.participantUser, item )
                                        } )
                                    }
                                }
                                TimeStampType.READ -> {
                                    if( it.value.isNotEmpty() ) {
                                        list.add( StatusEntry( context.getString( R.string.group_chat_status_read_time ) ) )
                                        list.addAll( it.value.map { item ->
                                            StatusEntry( item.participantUser, item )
                                        } )
                                    }
                                }
                            }
                        }
                    }
                }

                buildStatusString()
                // Copies into a read-only list, so later changes to the working list cannot reach
                // the adapter's items.
                val result = list.toList()

                val endTimeStamp = System.nanoTime()
                Logger2.info("approach 2 calculated, took: " + ( endTimeStamp - startTimeStamp ) + " nanoseconds, list size:" + result.size )
                result
            }
            // Assigning items fires onItemsChanged; notifyDataSetChanged then rebinds every row,
            // since no diffing is done.
            items = list
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: StatusViewHolder, position: Int) {
            // A position past the end leaves the holder untouched.
            val entry = items.getOrNull( position ) ?: return
            when( entry.viewType ) {
                StatusViewType.HEADER -> {
                    holder.textView.text = entry.text
                }
                StatusViewType.ITEM -> {
                    // Every ITEM entry built in updateRoomInfo has a non-null item, which the !!
                    // depends on.
                    getUserName( context, entry.item!!.participantUser ) { name ->
                        //the holder may have been rebound to another position meanwhile
                        if( holder.adapterPosition == position ) {
                            // date and dateFormat are shared between rows, so this must run on the
                            // main thread, where binding happens.
                            date.time = entry.item.timestamp
                            holder.textView.text = "$name: ${dateFormat.format( date )}"
                        }
                    }
                }
                else -> return
            }
        }

        /**
         * Cross-site users are named through ContactNameResolver, other users from their stored
         * names; both answer synchronously.
         */
        private fun getUserName(context: Context, user: ParticipantUser, callback: (String) -> Unit ) {
            if ( user.user.isCrosssite( context )) {
                callback( ContactNameResolver.resolveName(
                    context,
                    user.user.id,
                    DomainManager.getHostForServer(
                        context,
                        user.user.serverName
                    )
                ) )
            } else {
                callback( user.user.getName( context ) )
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusViewHolder {
            val view =
                when ( viewType ) {
                    // These cases match StatusViewType values, 1 for header and 2 for item; the -1
                    // of INVALID reaches the throw.
                    1 -> {
                        GroupChatStatusListHeader(parent.context)
                    }
                    2 -> {
                        GroupChatStatusListItem(parent.context)
                    }
                    else -> {
                        throw IllegalStateException("unrecongnized viewtype: $viewType")
                    }
                }
            return StatusViewHolder( viewType, view )
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            // Out-of-range positions report INVALID, which onCreateViewHolder rejects.
            return ( items.getOrNull( position )?.viewType ?: StatusViewType.INVALID ).value
        }

        @OnLifecycleEvent( Lifecycle.Event.ON_PAUSE )
        fun onPause() {
            // Unregistering first stops database changes from launching new loads; cancelChildren
            // then stops the loads already running.
            Logger2.debug( "Adapter onPause" )
            unregisterListener()
            job.cancelChildren()
        }

        @OnLifecycleEvent( Lifecycle.Event.ON_RESUME )
        fun onResume() {
            // Unregistering first avoids a double registration if a listener is still attached.
            // The reload must precede registerListener and the request, so the stored ids and
            // mGroup are set before either reads them.
            launch {
                unregisterListener()
                updateRoomInfo( roomId, msgId, serverName )
                registerListener()
                // What the server knows of the message is written to the database, whose listener
                // refreshes the list.
                MessageStatusRequest.getGroupChatMessageStatus( context, mGroup.getIdForApiRequests( context ), msgId,
                    MessageRepository.GroupChatMsgStatusCallback { } )
            }
        }
    }

    private var rootLayout: ViewGroup? = null
    private lateinit var mEmptyPlaceHolderTextView: AppCompatTextView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: Adapter
    private lateinit var mMsgId: String
    private lateinit var mRoomId: String
    private lateinit var mServerName: String
    private var isGroupChat: Boolean = true
    companion object {
        /**
         * Builds the arguments onCreateView expects; message type 1 is the value read back as a
         * group chat.
         */
        fun createArguments( serverName: String, roomId: String, messageId: String ): Bundle {
            val bundle = Bundle()
            bundle.putString( "bundle_server_name", serverName )
            bundle.putString( "bundle_room_id", roomId )
            bundle.putString( "bundle_message_id", messageId )
            bundle.putInt( "bundle_message_type", 1 )
            return bundle
        }

        /**
         * value is what RecyclerView receives as the view type and must stay in step with the
         * cases in onCreateViewHolder.
         */
        enum class StatusViewType( val value: Int ) {
            HEADER( 1 ),
            ITEM( 2 ),
            INVALID ( -1 )
        }

        /**
         * Each status can yield at most one item of each type.
         */
        enum class TimeStampType {
            DELIVERED,
            READ
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Each missing argument logs, finishes the host activity and returns no view, so no later
        // step reads an unassigned lateinit.
        val roomId = arguments?.getString( "bundle_room_id" )
        if( roomId == null ) {
            Logger2.error( "no mRoomId" )
            requireActivity().finish()
            return null
        }
        mRoomId = roomId

        val msgId = arguments?.getString( "bundle_message_id" )
        if( msgId == null ) {
            Logger2.error( "no mMsgId" )
            requireActivity().finish()
            return null
        }
        mMsgId = msgId

        val serverName = arguments?.getString( "bundle_server_name" )
        if( serverName == null ) {
            Logger2.error( "no mServerName" )
            requireActivity().finish()
            return null
        }
        mServerName = serverName

        isGroupChat = arguments?.getInt( "bundle_message_type", 1 ) == 1

        // Passing the fragment's lifecycle makes the adapter observe it from construction on,
        // until onDestroyView removes it. The callback reads mEmptyPlaceHolderTextView, which is
        // assigned further down; this works because items is first set only after resume.
        mAdapter = Adapter( requireContext(), mRoomId, mMsgId, mServerName, lifecycle ).apply {
            onItemsChanged = { list ->
                if( list.isEmpty() ) {
                    mEmptyPlaceHolderTextView.visibility = View.VISIBLE
                    mRecyclerView.visibility = View.GONE
                } else {
                    mEmptyPlaceHolderTextView.visibility = View.GONE
                    mRecyclerView.visibility = View.VISIBLE
                }
            }
        }

        mRecyclerView = RecyclerView( inflater.context ).apply {
            layoutParams = FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT  )
            layoutManager = LinearLayoutManager( inflater.context, LinearLayoutManager.VERTICAL, false )
            adapter = mAdapter
        }
        mEmptyPlaceHolderTextView = AppCompatTextView( inflater.context ).apply {
            setText( R.string.message_status_group_status_empty_place_holder )
            textSize = 30F
            gravity = Gravity.CENTER
            ImageLoader2.setTextColor( this , Color.BLACK )
        }
        // The placeholder is added last, so it draws over the list. Until the first load sets
        // items, both views are visible and the placeholder covers the list.
        rootLayout = FrameLayout( inflater.context ).apply {
            addView( mRecyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT )
            addView( mEmptyPlaceHolderTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT )
        }

        return rootLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The check covers onCreateView having returned early, before mAdapter was assigned.
        if( ::mAdapter.isInitialized ) lifecycle.removeObserver( mAdapter )
    }
}
