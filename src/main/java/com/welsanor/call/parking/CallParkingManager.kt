/*
 * Loads local and global speed dials through SpeedDialRepository, keeps the ones whose number
 * falls within the configured parking range, and publishes them as LiveData. Once spots are known,
 * it sends a SIP "dialog" SUBSCRIBE for each one. A core listener parses the dialog-info NOTIFY
 * bodies into a map from dialog id to ParkingState. Parking a call picks the first spot, in string
 * order, that is reported TERMINATED and transfers the call to it. The same listener then
 * broadcasts success or failure, using the parkCallPending and parkedSpot state it shares with
 * parkCall. The localLoaded and globalLoaded flags are combined into loadingComplete so callers
 * can tell when both fetches have answered.
 */
package com.welsanor.call.parking

import android.annotation.SuppressLint
import android.content.Intent
import android.util.Xml
import androidx.lifecycle.LiveData
import com.welsanor.call.LinphoneManager
import com.welsanor.call.utils.CombineMediatorLiveData
import com.welsanor.frsiplibrary.applications.FrsipApplication
import java.io.IOException
import java.io.StringReader
import java.util.TreeSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.linphone.core.Call
import org.linphone.core.Content
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Event
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import unnamed.AppUtils
import unnamed.DeviceFeatures
import unnamed.Logger2
import unnamed.ParkingItem
import unnamed.SpeedDial
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.MutableLiveData

/**
 * Singleton with a private constructor; instances come only from getInstance in the companion
 * object.
 */
class CallParkingManager private constructor(private val application: FrsipApplication) {
        private val speedDialRepository: SpeedDialRepository = SpeedDialRepository.getInstance(application)
        /**
         * Both scopes share this job. Main is used where LiveData.setValue is called, and IO only
         * by checkLoadingComplete, which uses postValue.
         */
        private val job = Job()
        private val scope = CoroutineScope(Dispatchers.Main + job)
        private val ioScope = CoroutineScope(Dispatchers.IO + job)
        /**
         * Keyed by the dialog id taken from NOTIFY bodies. findAvailableSpot treats these keys as
         * parking spot numbers.
         */
        private val parkingStatuses = MutableLiveData<HashMap<String, ParkingState>>()
        private val parkingStatusesLiveData: LiveData<HashMap<String, ParkingState>> = parkingStatuses
        /**
         * Holds only the most recently created subscription; each subscribeToSpot call overwrites
         * it.
         */
        private var subscribeEvent: Event? = null

        private val localParkingSpots = MutableLiveData<List<SpeedDial>>()
        private val localParkingSpotsLiveData: LiveData<List<SpeedDial>> = localParkingSpots
        private val globalParkingSpots = MutableLiveData<List<SpeedDial>>()
        private val globalParkingSpotsLiveData: LiveData<List<SpeedDial>> = globalParkingSpots
        /**
         * Guards addCoreListener and removeCoreListener so the listener is registered at most
         * once.
         */
        private var listenerAdded = false
        /**
         * Set by transferToSpot and cleared by the listener on a Connected or Error transfer
         * state. While it is false, transfer states are ignored.
         */
        private var parkCallPending = false
        /**
         * Spots already sent a SUBSCRIBE. subscribeToAllCallParking skips them unless forced, and
         * clearParkingSpots empties the set.
         */
        private val subscribedSpots = mutableSetOf<String>()
        private var globalLoaded = false
        private var localLoaded = false
        private val loadingComplete = MutableLiveData(false)
        /**
         * Spot used by the last transfer attempt; it is sent as the "parkingSpot" extra of the
         * success broadcast.
         */
        private var parkedSpot: String = ""

        /**
         * Emits a pair of (local, global) spot lists. getParkingSpots reads its current value.
         */
        private val allParkingSpots = CombineMediatorLiveData(localParkingSpotsLiveData, globalParkingSpotsLiveData)

        private val coreListener: CoreListenerStub = object : CoreListenerStub() {
            override fun onNotifyReceived(core: Core, linphoneEvent: Event, notifiedEvent: String, content: Content?) {
                super.onNotifyReceived(core, linphoneEvent, notifiedEvent, content)
                // Only NOTIFYs for the "dialog" event package are handled; other events pass
                // through untouched.
                if (notifiedEvent == "dialog") {
                    Logger2.info("onNotifyReceived : CallParkingManager")
                    try {
                        val bodyString = content?.utf8Text
                        Logger2.debug("BodyString : %s", bodyString)
                        try {
                            if (bodyString != null) {
                                val (first, second) = parseDialogInfo(StringReader(bodyString))
                                // Mutates the existing map instance in place, then sets it again
                                // so observers are notified.
                                val parkingStatusList: HashMap<String, ParkingState> = parkingStatuses.value ?: hashMapOf()

                                // An empty id means no dialog element was found. The map is still
                                // re-emitted, unchanged.
                                if (first.isNotEmpty()) {
                                    parkingStatusList[first] = parseParkingState(second)
                                }

                                parkingStatuses.setValue(parkingStatusList)
                            }
                        } catch (ioException: IOException) {
                            Logger2.error(ioException)
                        } catch (xmlPullParserException: XmlPullParserException) {
                            Logger2.error(xmlPullParserException)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Acts only while a park is pending. States other than Connected or Error leave the
            // flag set.
            override fun onTransferStateChanged(core: Core, transfered: Call, state: Call.State?) {
                super.onTransferStateChanged(core, transfered, state)
                Logger2.debug("onTransferStateChanged  [ $state ]")
                when {
                    state == Call.State.Connected && parkCallPending -> {
                        Logger2.debug("parkCall on success sending notify")
                        val intent = Intent("NotifyCallParking").apply {
                            putExtra("parkingSpot", parkedSpot)
                        }
                        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
                        Logger2.debug("Park Call Success")
                        parkCallPending = false
                    }
                    state == Call.State.Error && parkCallPending -> {
                        Logger2.debug("Park Call Failed")
                        val intent = Intent("NotifyCallParkingFailed")
                        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
                        parkCallPending = false
                    }
                }
            }
        }

        fun getParkedSpot(): String {
            return parkedSpot
        }

        /**
         * Any string other than the four known values maps to TERMINATED. For example, "trying"
         * becomes TERMINATED, and findAvailableSpot then treats that spot as free.
         */
        fun parseParkingState(value: String): ParkingState {
            return when {
                value == ParkingState.CONFIRMED.value -> ParkingState.CONFIRMED
                value == ParkingState.TERMINATED.value -> ParkingState.TERMINATED
                value == ParkingState.EARLY.value -> ParkingState.EARLY
                value == ParkingState.VOID.value -> ParkingState.VOID
                else -> ParkingState.TERMINATED
            }
        }

        /**
         * Uses postValue, so it can be called off the main thread. The status map is cleared in
         * place, and subscribedSpots is reset so the next subscribe pass resends every SUBSCRIBE.
         * The loaded flags are left as they are.
         */
        fun clearParkingSpots() {
            globalParkingSpots.postValue(emptyList())
            localParkingSpots.postValue(emptyList())
            val parkingStatusList: HashMap<String, ParkingState> = parkingStatuses.value ?: hashMapOf()
            parkingStatusList.clear()
            parkingStatuses.postValue(parkingStatusList)
            subscribedSpots.clear()
        }

        /** Local and global parking spots, as they are loaded. */
        fun getAllParkingSpots(): LiveData<Pair<List<SpeedDial>?, List<SpeedDial>?>> = allParkingSpots

        /**
         * Starts both fetches in separate Main coroutines. Each one resets its own loaded flag
         * before requesting data.
         */
        fun fetchAllParkingSpots() {
            scope.launch {
                loadGlobalParkingSpots()
            }
            scope.launch {
                loadLocalParkingSpots()
            }
        }

        /**
         * The log line reads the flags immediately, while the posted value reads them again when
         * the IO coroutine runs. It is true only when both the local and global fetches have
         * answered, whether they succeeded or failed.
         */
        fun checkLoadingComplete() {
            Logger2.debug("CallParking LoadingComplete : ${localLoaded && globalLoaded}")
            ioScope.launch {
                getLoadingComplete().postValue(isLocalLoaded() && isGlobalLoaded())
            }
        }

        fun getParkingStatusesLiveData(): LiveData<HashMap<String, ParkingState>> {
            return parkingStatusesLiveData
        }

        /**
         * Sets localLoaded to false first, so loadingComplete reports false until the repository
         * answers. On error it publishes an empty list, so observers are not left waiting.
         */
        private fun loadLocalParkingSpots() {
            localLoaded = false
            checkLoadingComplete()

            val min = AppUtils.getParkingSpotStart(application)
            val max = AppUtils.getParkingSpotEnd(application)

            speedDialRepository.fetchSpeedDials(object : SpeedDialRepository.ArrayCallback {
                override fun onError(errorMsg: String?) {
                    localLoaded = true
                    localParkingSpots.setValue(emptyList())
                    Logger2.info("errorMsg : $errorMsg")
                    checkLoadingComplete()
                }

                override fun onSuccess(data: JSONArray) {
                    localLoaded = true
                    Logger2.debug("localParkingList response : $data")
                    val localParkingList = SpeedDial().parseList(data).toList()
                    // Keep only spots whose number lies within the configured parking range
                    val filteredParkings: List<SpeedDial> = localParkingList.filter { speedDial: SpeedDial ->
                        try {
                            // Numbers that do not parse as Long are dropped. With a range of 700
                            // to 710, "705" is kept, while "711" and "*705" are filtered out.
                            val parkingSpot = speedDial.getNumber().toLong()
                            min <= parkingSpot && parkingSpot <= max
                        } catch (exception: java.lang.Exception) {
                            false
                        }
                    }
                    localParkingSpots.setValue(filteredParkings)
                    checkLoadingComplete()
                }
            })
        }

        /**
         * Returns the same object as getAllParkingSpots, typed as CombineMediatorLiveData.
         */
        fun getCombinedParkingSpots(): CombineMediatorLiveData<List<SpeedDial>, List<SpeedDial>> {
            return allParkingSpots
        }

        /**
         * Mirrors loadLocalParkingSpots for global speed dials, using the same range filter and
         * error handling.
         */
        private fun loadGlobalParkingSpots() {
            globalLoaded = false
            checkLoadingComplete()

            val min = AppUtils.getParkingSpotStart(application)
            val max = AppUtils.getParkingSpotEnd(application)

            speedDialRepository.fetchGlobalSpeedDials(object : SpeedDialRepository.ArrayCallback {
                override fun onSuccess(data: JSONArray) {
                    globalLoaded = true
                    Logger2.debug("globalParkingList response : $data")

                    val globalParkingList: List<SpeedDial> = SpeedDial().parseList(data).toList()
                    // Keep only spots whose number lies within the configured parking range
                    val filteredParkings = globalParkingList.filter { speedDial: SpeedDial ->
                        try {
                            val parkingSpot = speedDial.getNumber().toLong()
                            min <= parkingSpot && parkingSpot <= max
                        } catch (ex: Exception) {
                            false
                        }
                    }.toList()

                    globalParkingSpots.setValue(filteredParkings)
                    checkLoadingComplete()
                }

                override fun onError(errorMsg: String?) {
                    globalLoaded = true
                    globalParkingSpots.setValue(emptyList())
                    Logger2.info("errorMsg : $errorMsg")
                    checkLoadingComplete()
                }
            })
        }

        /**
         * Concatenates local then global spots and returns each entry's getId(). It returns null
         * if the combined value or its local list is null, even when global spots exist.
         */
        private fun getParkingSpots(): List<String>? {
            val localParkingItems: MutableList<SpeedDial>? = allParkingSpots.value?.first?.toMutableList()
            allParkingSpots.value?.second?.let { localParkingItems?.addAll(it) }
            return localParkingItems?.toList()?.let { it.toParkingEntries().map { item -> item.getId() }.toList() }.also {
                Logger2.debug("getParkingSpots :$it ")
            }
        }

        /**
         * Builds one ParkingItem per speed dial from its number, display name and tag, passing the
         * tag twice.
         */
        fun List<SpeedDial>.toParkingEntries(): List<ParkingItem> {
            return this.map { parking ->
                ParkingItem(
                        parking.getNumber(),
                        parking.displayName(application),
                        parking.getTag(),
                        parking.getTag()
                )
            }
        }

        /**
         * Does nothing when there is no core, subscriptions are disabled, or no default proxy
         * config exists. The target copies the account identity with the username replaced by the
         * spot, asks for a 3600-second subscription, and sets Accept to dialog-info XML. The spot
         * is recorded as subscribed only after the SUBSCRIBE is sent.
         */
        private fun subscribeToSpot(spot: String) {
            val core = LinphoneManager.getCore() ?: return
            if (!DeviceFeatures.isSubscribeDisabled() && core.defaultProxyConfig != null) {
                core.defaultProxyConfig!!.identityAddress?.let {
                    val to = it.clone()
                    to.username = spot
                    subscribeEvent = core.createSubscribe(to, "dialog", 3600)
                    subscribeEvent!!.addCustomHeader("Accept", "application/dialog-info+xml")
                    subscribeEvent!!.sendSubscribe(null)
                    Logger2.info("CallParking SubscribeTo: $spot")
                    subscribedSpots.add(spot)
                }
            }
        }

        /**
         * Does nothing if the listener is already registered or the core is unavailable; in the
         * latter case a later call can still add it.
         */
        private fun addCoreListener() {
            val core = LinphoneManager.getCore()
            if (listenerAdded || core == null) {
                return
            }
            core.addListener(coreListener)
            Logger2.debug("CallParking Adding Listener")
            listenerAdded = true
        }

        private fun removeCoreListener() {
            val core = LinphoneManager.getCore()
            if (!listenerAdded || core == null) {
                return
            }
            core.removeListener(coreListener)
            Logger2.debug("CallParking removing Listener")

            listenerAdded = false
        }

        /**
         * Runs on the main scope, so subscriptions happen one at a time with a 100 ms pause
         * between them. With forceSubscribe true, every spot is subscribed again, even spots
         * already recorded.
         */
        fun subscribeToAllCallParking(forceSubscribe: Boolean) {
            Logger2.debug("CallParking subscribing for Call Parking notification Force : $forceSubscribe")
            scope.launch {
                val parkingSpots = getParkingSpots() ?: return@launch
                // The listener is attached before any SUBSCRIBE goes out, so dialog NOTIFYs
                // arriving during the loop are handled by this manager.
                addCoreListener()
                for (parkingSpot: String in parkingSpots) {
                    if (subscribedSpots.contains(parkingSpot) && !forceSubscribe) {
                        Logger2.debug("CallParking spot $parkingSpot already registered ")
                    } else {
                        subscribeToSpot(parkingSpot)
                        delay(100)
                    }
                }
                // Does nothing if the earlier call succeeded. It registers the listener only if
                // the core was unavailable before the loop.
                addCoreListener()
            }
        }

        /**
         * False whenever getParkingSpots returns null, which includes the case where the local
         * list is missing.
         */
        fun hasParkingSpots(): Boolean {
            return getParkingSpots()?.isNotEmpty() ?: false
        }

        /**
         * Sets loadingComplete directly, bypassing the loaded flags.
         */
        fun setCoreSpot(value: Boolean) {
            loadingComplete.setValue(value)
        }

        /**
         * Publishes the lists with setValue, so it must be called on the main thread. It then
         * starts a non-forced subscribe pass.
         */
        fun setParkingSpots(local: List<SpeedDial>, global: List<SpeedDial>) {
            localParkingSpots.setValue(local)
            globalParkingSpots.setValue(global)
            subscribeToAllCallParking(false)
        }

        interface ParkingResponse {
            fun onFailure()
        }

        /**
         * onFailure is called only when no spot is free or the call cannot be transferred. A
         * failed transfer is reported later by the "NotifyCallParkingFailed" broadcast.
         */
        fun parkCall(call: Call, parkingResponse: ParkingResponse) {
            Logger2.info("CallParking Park Call $call")
            val availableSpot = findAvailableSpot()
            if (availableSpot.isNullOrEmpty()) {
                Logger2.info("CallParking Fail : No Available parkingSpot")
                parkingResponse.onFailure()
            } else {
                transferToSpot(call, availableSpot, parkingResponse)
            }
        }

        fun setLocalLoaded(localLoaded: Boolean) {
            this.localLoaded = localLoaded
        }

        fun setGlobalLoaded(globalLoaded: Boolean) {
            this.globalLoaded = globalLoaded
        }

        /**
         * The TreeSet orders keys as strings. For keys 72, 710 and 705, iteration goes 705, 710,
         * 72, so 705 wins if it is TERMINATED. A null status map makes the TreeSet constructor
         * throw; that exception is caught and null is returned.
         */
        private fun findAvailableSpot(): String? {
            try {
                val parkingSpotsList: TreeSet<String> = TreeSet(parkingStatuses.value?.keys)

                Logger2.debug("CallParking parkingSpot size : ${parkingSpotsList.size}")
                for (spot: String in parkingSpotsList) {
                    Logger2.debug("CallParking parkingStatusList Spots = $spot , Status = ${parkingStatuses.value!![spot]}")
                    if (parkingStatuses.value!![spot] == ParkingState.TERMINATED) {
                        return spot
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger2.debug("CallParking spot not available")
            return null
        }

        private fun transferToSpot(call: Call, spot: String, cb: ParkingResponse) {
            Logger2.info("CallParking Park Call at spot: %s", spot)
            // Only a call with running media streams can be parked; for any other state the
            // callback fails at once.
            if (call.state != Call.State.StreamsRunning) {
                cb.onFailure()
                Logger2.info("Park Call failure")
                return
            }
            // The flag and spot are set before transfer so the listener sees them when the
            // transfer state changes.
            parkCallPending = true
            parkedSpot = spot
            call.transfer(spot)
        }

        /**
         * Requires a dialog-info root, otherwise require throws XmlPullParserException. If several
         * dialog elements appear, the id and state of the last one are kept. Namespace processing
         * is off, so tag names are matched exactly as written.
         */
        fun parseDialogInfo(inputReader: StringReader): Pair<String, String> {
            return inputReader.use {
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(inputReader)
                parser.nextTag()
                parser.require(XmlPullParser.START_TAG, null, "dialog-info")
                var first = ""
                var second = ""
                // The outer loop ends at the closing dialog-info tag. Nested elements are consumed
                // by the inner loop or by skipElement.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.eventType != XmlPullParser.START_TAG) {
                        continue
                    }
                    if (parser.name == "dialog") {
                        parser.require(XmlPullParser.START_TAG, null, "dialog")
                        first = parser.getAttributeValue(null, "id")
                        Logger2.info("First : $first")
                        // Reads the children of one dialog element until its end tag; the state
                        // element is read, and every other child is skipped whole.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.eventType != XmlPullParser.START_TAG) {
                                continue
                            }
                            if (parser.name == "state") {
                                parser.require(XmlPullParser.START_TAG, null, "state")
                                second = readStateText(parser)
                                Logger2.info("second : $second")
                                // readStateText leaves the parser on the closing state tag, and
                                // this check confirms it.
                                parser.require(XmlPullParser.END_TAG, null, "state")
                            } else {
                                skipElement(parser)
                            }
                        }
                    } else {
                        skipElement(parser)
                    }
                }

                Pair(first, second)
            }
        }

        /**
         * On a state element with text, it reads the text and advances to the end tag. On an empty
         * state element, next() already lands on the end tag and "" is returned.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        private fun readStateText(parser: XmlPullParser): String {
            var stateText = ""
            if (parser.next() == XmlPullParser.TEXT) {
                stateText = parser.text
                parser.nextTag()
            }
            return stateText
        }

        /**
         * Consumes one whole element by tracking nesting depth from its start tag. For <a><b/></a>
         * the depth goes 1, 2, 1, 0 and the loop stops on </a>.
         */
        @Throws(XmlPullParserException::class, IOException::class)
        private fun skipElement(parser: XmlPullParser) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                throw IllegalStateException()
            }
            var countStartTag = 1
            while (countStartTag != 0) {
                when (parser.next()) {
                    XmlPullParser.END_TAG -> countStartTag--
                    XmlPullParser.START_TAG -> countStartTag++
                }
            }
        }

        /**
         * Keeps the first occurrence of each element, compared with equals, and preserves input
         * order. contains scans the growing list, so the cost grows quadratically with list size.
         */
        fun <T> distinctList(list: List<T>): java.util.ArrayList<T> {
            val newList = java.util.ArrayList<T>()
            for (element in list) {
                if (!newList.contains(element)) {
                    newList.add(element)
                }
            }

            return newList
        }

        fun setParkCallPending(value: Boolean) {
            parkCallPending = value
        }

        fun isParkCallPending(): Boolean {
            return parkCallPending
        }

        /** Whether any parking spot, local or global, is configured. */
        fun isParkingEnabled(): Boolean =
            !localParkingSpots.value.isNullOrEmpty() || !globalParkingSpots.value.isNullOrEmpty()

        fun isLocalLoaded(): Boolean {
            return localLoaded
        }

        fun isGlobalLoaded(): Boolean {
            return globalLoaded
        }

        /**
         * Returns the mutable holder, which both checkLoadingComplete and setCoreSpot write to.
         */
        fun getLoadingComplete(): MutableLiveData<Boolean> {
            return loadingComplete
        }

        companion object {
            /**
             * The only reference held is the FrsipApplication passed to getInstance. Later calls
             * ignore their argument once an instance exists.
             */
            @SuppressLint("StaticFieldLeak")
            var instance: CallParkingManager? = null

            @JvmStatic
            fun getInstance(context: FrsipApplication): CallParkingManager {
                if (instance == null) {
                    instance = CallParkingManager(context)
                }
                return instance!!
            }
        }
    }
