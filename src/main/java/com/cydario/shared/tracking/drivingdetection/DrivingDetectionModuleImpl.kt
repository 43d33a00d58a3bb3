/*
 * Decides when a drive starts and stops from location fixes, activity-recognition changes, motion
 * changes and speed-module callbacks, and reports each transition as a DRIVE_START or DRIVE_STOP
 * event through the event emitter. The driving flag and the start and stop match counters are kept
 * in keyValueStorage, not in fields. Candidate start locations, demoted pre-start locations,
 * activity changes and motion changes are kept in in-memory queues. A start needs two matching
 * in_vehicle fixes in a row, a confirmed in_vehicle activity after a timer, or a speed callback. A
 * stop needs two matching on-foot fixes in a row or an unchallenged still timer, and every
 * transition ends with clear() wiping queues, counters and the still timer.
 */
package com.cydario.shared.tracking.drivingdetection

import com.cydario.shared.data.preferences.KeyValueStorage
import com.cydario.shared.event.DrivingSpeedEvent
import com.cydario.shared.event.Event
import com.cydario.shared.event.EventEmitter
import com.cydario.shared.tracking.DrivingDetectionTrigger
import com.cydario.shared.tracking.Location
import com.cydario.shared.tracking.Timer
import com.cydario.shared.tracking.activity.ActivityChange
import com.cydario.shared.util.BugReporter
import com.cydario.shared.util.DateUtil
import com.cydario.shared.util.FixedSizeQueue
import com.cydario.shared.util.PersistentLogger
import com.cydario.shared.util.Queue
import com.cydario.shared.util.TrackingUtil
import com.cydario.shared.util.logMessage

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toInstant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Storage reads are suspend calls, so each entry point that needs the driving flag or a counter
 * launches its work on scope rather than running it on the caller's thread.
 */
class DrivingDetectionModuleImpl(
    private val timer: Timer,
    private val eventEmitter: EventEmitter,
    private val keyValueStorage: KeyValueStorage,
    private val speedModule: SpeedModule,
    private val bugReporter: BugReporter,
    private val persistentLogger: PersistentLogger,
    private val scope: CoroutineScope,
) : DrivingDetectionModule {

    companion object {
        private const val STILL_TIMER_ID = "driving_detection_module_still_timer_id"
        private const val ACTIVITY_CHANGE_START_TIMER_ID =
            "activity_change_start_timer_id"
        /**
         * Time a still fix must go unchallenged by a fast or in_vehicle fix before a stop is
         * emitted; a later still fix does not restart it.
         */
        private val STILL_DELAY = 2.minutes
        /**
         * Delay between the first confident in_vehicle activity change and the check in
         * hasRecentStartActivity.
         */
        private val ACTIVITY_CHANGE_START_DELAY = 1.5.minutes
        /**
         * Upper bound on how long the last in_vehicle activity lasted, measured until the next
         * activity change or until now.
         */
        private val START_ACTIVITY_AGE_THRESHOLD = 1.minutes
        /**
         * Applied only to the object payload; the string payload sends every pre-start location
         * regardless of age.
         */
        private val PRE_START_LOCATION_AGE_THRESHOLD = 15.minutes
        private const val SPEED_THRESHOLD = 5.0
        /**
         * Compared with calculateSpeed, which divides metres by DateUtil.secondsBetween.
         */
        private const val SPEED_THRESHOLD_PROMOTE_PRE_START_LOCATIONS = 2.0

        private const val DRIVING_DETECTION_IS_DRIVING_KEY = "driving_detection_is_driving_key"

        private const val DRIVING_DETECTION_START_ACTIVITY_COUNT_KEY =
            "driving_detection_start_activity_count_key"
        /**
         * With a threshold of 2 the first match stores 1 and the second consecutive match reaches
         * 2, so two matching fixes in a row are needed.
         */
        private const val ACTIVITY_COUNT_THRESHOLD_START = 2
        private const val DRIVING_DETECTION_STOP_ACTIVITY_COUNT_KEY =
            "driving_detection_stop_activity_count_key"
        private const val ACTIVITY_COUNT_THRESHOLD_STOP = 2

        /**
         * Confidence values below 20 are dropped; a null confidence is treated as passing.
         */
        private const val ACTIVITY_CONFIDENCE_THRESHOLD = 20

        private val START_ACTIVITIES = listOf("in_vehicle")
        private val STOP_ACTIVITIES = listOf("on_foot", "walking", "running")
        private val STILL_ACTIVITIES = listOf("still")
    }

    private var isAboveDrivingSpeed = false

    /**
     * Unbounded; holds the current unbroken run of in_vehicle fixes plus any speed-triggering
     * location, without duplicates.
     */
    private val startLocationQueue = Queue<Location>()
    /**
     * Holds fixes from runs that were broken by a non-in_vehicle fix; capacity 10 as passed to
     * FixedSizeQueue.
     */
    private val preStartLocationQueue = FixedSizeQueue<Location>(10)
    private val activityChangeQueue = FixedSizeQueue<ActivityChangeEvent>(20)
    /**
     * Only moving/not-moving changes that carry a non-null isMoving are stored here, stamped with
     * arrival time.
     */
    private val motionChangeQueue = FixedSizeQueue<MotionChangeEvent>(30)

    init {
        // Speed-module events enter only through this callback, so onDrivingSpeedChange can run as
        // soon as construction finishes.
        speedModule.registerDrivingSpeedCallback { drivingSpeedEvent, location ->
            onDrivingSpeedChange(drivingSpeedEvent, location)
        }
    }

    // region OVERRIDE
    override fun onLocation(location: Location) {
        // Invalid and sample fixes never reach the state machine, so they neither count toward
        // thresholds nor enter any queue.
        if (TrackingUtil.isLocationValid(location) && !location.isSample) {
            scope.launch {
                updateDrivingStateFromLocation(location)
            }
        }
    }

    override fun onActivityChange(activityChange: ActivityChange) {
        logMessage("DrivingDetectionModuleImpl # onActivityChange - $activityChange")
        val confidence = activityChange.confidence
        if (confidence != null) {
            // A low-confidence change is dropped before it is queued, so it neither arms nor
            // cancels the start timer.
            if (confidence < ACTIVITY_CONFIDENCE_THRESHOLD) {
                return
            }
        }
        // Stamped with arrival time; hasRecentStartActivity measures durations between these
        // stamps, not times inside the activity change.
        activityChangeQueue.add(
            ActivityChangeEvent(
                activityChange = activityChange,
                timestamp = Clock.System.now(),
            )
        )
        val isStartActivity = START_ACTIVITIES.contains(activityChange.activityName)
        val isStopActivity = STOP_ACTIVITIES.contains(activityChange.activityName)
        val isStartTimerSet = timer.isTimeoutSet(
            ACTIVITY_CHANGE_START_TIMER_ID
        )
        // Only the first in_vehicle change arms the timer, so the check runs 1.5 minutes after
        // that first change however many follow.
        if (isStartActivity && !isStartTimerSet) {
            timer.setTimeout(
                id = ACTIVITY_CHANGE_START_TIMER_ID,
                callback = {
                    persistentLogger.log("DrivingDetectionModuleImpl | activity change start timer lapsed")
                    if (hasRecentStartActivity(activityChangeQueue.toList())) {
                        // isDriving is rechecked after the delay, so a drive already started by
                        // speed or location is not started twice.
                        scope.launch {
                            if (!isDriving()) {
                                onDrivingStart(DrivingDetectionTrigger.ActivityChange)
                            }
                        }
                    }
                },
                delayMillis = ACTIVITY_CHANGE_START_DELAY.inWholeMilliseconds,
            )
        } else if (isStopActivity && isStartTimerSet) {
            persistentLogger.log("DrivingDetectionModuleImpl | activity change start timer cancelled")
            timer.clearTimeout(ACTIVITY_CHANGE_START_TIMER_ID)
        }
    }

    override fun onMotionChange(location: Location) {
        logMessage("DrivingDetectionModuleImpl # onMotionChange | isMoving: ${location.isMoving}")
        // A motion change with null isMoving is ignored and cannot act as a moving transition.
        location.isMoving?.let { isMoving ->
            motionChangeQueue.add(
                MotionChangeEvent(
                    isMoving = isMoving,
                    location = location,
                    timestamp = Clock.System.now(),
                )
            )
        }
    }

    override fun tripStarted() {
        persistentLogger.log("DrivingDetectionModuleImpl # tripStarted")
        clear()
    }

    override fun tripStopped() {
        persistentLogger.log("DrivingDetectionModuleImpl # tripStopped")
        // Both trip boundaries drop all pending evidence so that a new detection starts from zero
        // counts and empty queues.
        clear() // same as tripStarted()
    }

    // endregion OVERRIDE

    // region ACTIVITY COUNT
    private fun resetActivityCount() {
        persistentLogger.log("DrivingDetectionModuleImpl # resetActivityCount")
        keyValueStorage.clearInt(DRIVING_DETECTION_START_ACTIVITY_COUNT_KEY)
        keyValueStorage.clearInt(DRIVING_DETECTION_STOP_ACTIVITY_COUNT_KEY)
    }
    // endregion ACTIVITY COUNT

    // region DRIVING STATE
    private suspend fun updateDrivingStateFromLocation(location: Location) {
        // Only the check for the opposite state runs: while driving a fix can only end the drive,
        // otherwise it can only start one.
        val isDriving = isDriving()
        if (isDriving) {
            if (didDrivingStop(location)) {
                onDrivingStop(trigger = DrivingDetectionTrigger.LocationActivity)
            }
        } else {
            if (didDrivingStart(location)) {
                onDrivingStart(trigger = DrivingDetectionTrigger.LocationActivity)
            }
        }
    }

    private fun onDrivingSpeedChange(event: DrivingSpeedEvent, triggeringLocation: Location?) {
        persistentLogger.log("DrivingDetectionModuleImpl # onDrivingSpeedChange | $event")
        when (event) {
            DrivingSpeedEvent.DRIVING_SPEED_START -> {
                isAboveDrivingSpeed = true
                scope.launch {
                    if (!isDriving()) {
                        persistentLogger.log("DrivingDetectionModuleImpl # onDrivingSpeedChange -> DRIVE START")
                        // The triggering location is moved out of the pre-start queue so that it
                        // is reported in the start list and not in both.
                        triggeringLocation?.let { location ->
                            if (!startLocationQueue.contains(location)) {
                                startLocationQueue.add(location)
                            }
                            if (preStartLocationQueue.contains(location)) {
                                preStartLocationQueue.remove(location)
                            }
                        }
                        onDrivingStart(trigger = DrivingDetectionTrigger.Speed)
                    }
                }
            }
            // Speed dropping does not end a drive here; a stop still needs on-foot fixes or the
            // still timer.
            DrivingSpeedEvent.DRIVING_SPEED_STOP_CONFIRMED -> {
                isAboveDrivingSpeed = false
            }
            else -> {
                // Any other speed event only produces a log entry.
                persistentLogger.log("DrivingDetectionModuleImpl # onDrivingSpeedChange $event -> IGNORED")
                // ignore
            }
        }
    }

    internal fun onDrivingStart(trigger: DrivingDetectionTrigger) {
        persistentLogger.log("DrivingDetectionModuleImpl # onDrivingStart | nr of start locations: ${startLocationQueue.size()}")
        // The flag is set before the payload is built, so a timer or location coroutine that
        // checks isDriving meanwhile sees the drive as started.
        setIsDriving(isDriving = true)
        // Promotion works on these copies; the queues themselves are emptied by clear() at the end
        // either way.
        val startLocations = startLocationQueue.toMutableList()
        val preStartLocations = preStartLocationQueue.toMutableList()
        val promotedIds = promotePreStartLocationsToStartLocations(
            startLocations = startLocations,
            preStartLocations = preStartLocations,
            motionChangeEvents = motionChangeQueue.toList()
        )
        val metaData = MetaData(
            trigger = trigger,
            promotedPreStartLocationIds = promotedIds,
        )

        // notify
        val firstLocation = startLocations.firstOrNull()
        // The payload format is chosen from the first start location after promotion, which may be
        // a promoted pre-start location: its jsonString gives a string payload, otherwise its
        // jsonObject gives a map, and an empty start list gives a bare event.
        val hasStartLocationWithEvent =
            firstLocation?.geolocationLibEvent?.jsonString != null
        val hasStartLocationWithData =
            firstLocation?.geolocationLibEvent?.jsonObject != null
        if (hasStartLocationWithEvent) {
            eventEmitter.notifyWithString(
                event = Event.DRIVE_START.jsName,
                data = getStartDataWithStrings(startLocations, preStartLocations, metaData)
            )
        } else if (hasStartLocationWithData) {
            eventEmitter.notifyWithData(
                event = Event.DRIVE_START.jsName,
                data = getStartDataWithObjects(
                    startLocations = startLocations,
                    preStartLocations = preStartLocations,
                    metaData = metaData,
                )
            )
        } else {
            eventEmitter.notify(event = Event.DRIVE_START.jsName)
        }

        // clear
        clear()
    }

    internal fun onDrivingStop(trigger: DrivingDetectionTrigger) {
        persistentLogger.log("DrivingDetectionModuleImpl # onDrivingStop - trigger: $trigger")
        setIsDriving(isDriving = false)
        val metaData = MetaData(trigger = trigger)
        // With the default Json configuration promotedPreStartLocationIds keeps its null default
        // and is left out, so the stop payload carries only the trigger.
        val json = Json.encodeToString(
            MetaData.serializer(),
            metaData
        )
        eventEmitter.notifyWithString(event = Event.DRIVE_STOP.jsName, data = json)

        // clear
        clear()
    }

    private suspend fun didDrivingStart(
        location: Location,
    ): Boolean {
        persistentLogger.log("DrivingDetectionModuleImpl # didDrivingStart")
        // activity eventConfidence check
        if (location.activityConfidence != null) {
            if (location.activityConfidence!! < ACTIVITY_CONFIDENCE_THRESHOLD) {
                persistentLogger.log("DrivingDetectionModuleImpl # didDrivingStart => false (confidence too low)")
                return false
            }
        }

        // startLocation collection
        if (START_ACTIVITIES.contains(location.activityName)) {
            if (!startLocationQueue.contains(location)) {
                startLocationQueue.add(location)
            }
        } else {
            // A non-in_vehicle fix breaks the run: the collected start locations and this fix move
            // to the pre-start queue, where promotion may later return them.
            startLocationQueue.toList().forEach { location ->
                preStartLocationQueue.add(location)
            }
            preStartLocationQueue.add(location)
            startLocationQueue.clear()
        }

        // increment activity count and return result
        val result = incrementCountAndCheckThresholdIfActivityMatches(
            activityType = location.activityName,
            activityTypes = START_ACTIVITIES,
            activityCountKey = DRIVING_DETECTION_START_ACTIVITY_COUNT_KEY,
            activityCountThreshold = ACTIVITY_COUNT_THRESHOLD_START,
        )
        persistentLogger.log("DrivingDetectionModuleImpl # didDrivingStart => $result")
        return result
    }

    private suspend fun didDrivingStop(
        location: Location,
    ): Boolean {
        // will call onDrivingStop through "still" timer

        persistentLogger.log("DrivingDetectionModuleImpl # didDrivingStop")
        if (location.activityConfidence != null) {
            if (location.activityConfidence!! < ACTIVITY_CONFIDENCE_THRESHOLD) {
                persistentLogger.log("DrivingDetectionModuleImpl # didDrivingStop => false (activity confidence below threshold)")
                return false
            }
        }
        // A null speed passes this check and the remaining activity checks decide.
        if (location.speed != null) {
            if (location.speed!! > SPEED_THRESHOLD) {
                persistentLogger.log("DrivingDetectionModuleImpl # didDrivingStop => false (speed too high) | canceling still timer")
                // A fast fix resets the stop count and cancels a pending still stop, so only slow
                // fixes can accumulate towards a stop.
                keyValueStorage.clearInt(DRIVING_DETECTION_STOP_ACTIVITY_COUNT_KEY)
                // cancel still timer if currently set
                if (timer.isTimeoutSet(STILL_TIMER_ID)) {
                    timer.clearTimeout(STILL_TIMER_ID)
                }
                return false
            }
        }

        // A still fix returns before the counter step, so it neither adds to nor resets the stop
        // count; the stop for still rests on the timer alone.
        if (STILL_ACTIVITIES.contains(location.activityName)) {
            persistentLogger.log("DrivingDetectionModuleImpl # didDrivingStop => false (location.activityName = 'still') | setting still timer")
            // check if timer already set
            if (!timer.isTimeoutSet(STILL_TIMER_ID)) {
                // set timer
                timer.setTimeout(
                    id = STILL_TIMER_ID,
                    callback = {
                        persistentLogger.log("DrivingDetectionModuleImpl | still timer lapsed")
                        scope.launch {
                            // The drive may already have ended through the counter path before the
                            // timer lapses, so the flag is checked again.
                            if (isDriving()) {
                                onDrivingStop(trigger = DrivingDetectionTrigger.Still)
                            }
                        }
                    },
                    delayMillis = STILL_DELAY.inWholeMilliseconds,
                )
            } else {
                persistentLogger.log("DrivingDetectionModuleImpl | still timer already set")
            }
            return false
        }

        // An in_vehicle fix cancels the still timer and then falls through, where the counter step
        // resets the stop count because in_vehicle is not a stop activity.
        if (START_ACTIVITIES.contains(location.activityName)) {
            persistentLogger.log("DrivingDetectionModuleImpl # didDrivingStop | location.activity.type = ${location.activityName}")
            // check if timer is set
            if (timer.isTimeoutSet(STILL_TIMER_ID)) {
                persistentLogger.log("DrivingDetectionModuleImpl # didDrivingStop | location.activity.type = ${location.activityName} | canceling still timer")
                timer.clearTimeout(STILL_TIMER_ID)
            }
        }

        // increment activity count and return result
        val result = incrementCountAndCheckThresholdIfActivityMatches(
            activityType = location.activityName,
            activityTypes = STOP_ACTIVITIES,
            activityCountKey = DRIVING_DETECTION_STOP_ACTIVITY_COUNT_KEY,
            activityCountThreshold = ACTIVITY_COUNT_THRESHOLD_STOP,
        )
        persistentLogger.log("DrivingDetectionModuleImpl # didDrivingStop => $result")
        return result
    }

    /**
     * A null activityType never matches and so resets the counter.
     */
    private suspend fun incrementCountAndCheckThresholdIfActivityMatches(
        activityType: String?,
        activityTypes: List<String>,
        activityCountKey: String,
        activityCountThreshold: Int,
    ): Boolean {
        // check if provided activity is not a match -> reset start activity count
        if (!activityTypes.contains(activityType)) {
            keyValueStorage.clearInt(activityCountKey)
            return false
        }
        // check if provided activity is match -> increment start activity count -> check threshold
        return incrementCountAndCheckThreshold(
            activityCountKey = activityCountKey,
            activityCountThreshold = activityCountThreshold,
        )
    }

    private suspend fun incrementCountAndCheckThreshold(
        activityCountKey: String,
        activityCountThreshold: Int,
    ): Boolean {
        // Kept so that an exception thrown after the threshold is reached still yields true; any
        // earlier failure yields false.
        var thresholdReached = false
        try {
            // get activity count
            val activityCount = keyValueStorage.getInt(activityCountKey)
            // check if nil
            if (activityCount == null) {
                // set count to 1
                keyValueStorage.putInt(activityCountKey, 1)
                return false
            }
            // if not nil => increment count
            val incrementedActivityCount = activityCount + 1
            // check if incremented activity count reached threshold
            if (incrementedActivityCount >= activityCountThreshold) {
                // if yes => reset count and return true
                thresholdReached = true
                keyValueStorage.clearInt(activityCountKey)
                return true
            }
            // if no => save incremented activity count
            keyValueStorage.putInt(
                key = activityCountKey,
                int = incrementedActivityCount,
            )
            return false
        } catch (e: Exception) {
            // Storage failures are reported and swallowed, so a failing counter never throws into
            // the location coroutine.
            bugReporter.notify(e)
        }
        return thresholdReached
    }

    private fun hasRecentStartActivity(events: List<ActivityChangeEvent>): Boolean {
        if (events.isEmpty()) return false

        // Iterate from the end of the list to find the last start activity
        for (i in events.indices.reversed()) {
            val event = events[i]
            if (START_ACTIVITIES.contains(event.activityChange.activityName)) {
                val endTimestamp = if (i < events.size - 1) {
                    events[i + 1].timestamp
                } else {
                    Clock.System.now() // Use the current time for the last entry
                }

                // For example in_vehicle at 0 s followed by walking at 30 s gives 30 s, which
                // passes; a lone in_vehicle at 0 s checked when the timer fires at 90 s gives 90
                // s, which fails.
                return endTimestamp - event.timestamp <= START_ACTIVITY_AGE_THRESHOLD
            }
        }

        return false
    }

    /**
     * Cancels the still timer but leaves the activity-change start timer pending; that callback's
     * isDriving check covers a drive that has already started.
     */
    private fun clear() {
        // data fetching
        resetActivityCount()
        // timer
        timer.clearTimeout(STILL_TIMER_ID)
        // locations
        startLocationQueue.clear()
        preStartLocationQueue.clear()
        // activity and motion change
        activityChangeQueue.clear()
        motionChangeQueue.clear()
    }
    // endregion DRIVING STATE

    // region DATA
    internal suspend fun isDriving(): Boolean {
        // A missing value counts as not driving.
        val result = keyValueStorage.getBoolean(DRIVING_DETECTION_IS_DRIVING_KEY)
        return result == true
    }

    private fun setIsDriving(isDriving: Boolean) {
        keyValueStorage.putBoolean(
            key = DRIVING_DETECTION_IS_DRIVING_KEY,
            boolean = isDriving,
        )
    }
    // endregion DATA

    // region NOTIFY
    private fun getStartDataWithStrings(
        startLocations: List<Location>,
        preStartLocations: List<Location>,
        metaData: MetaData,
    ): String {
        // Each jsonString is pasted in raw; a location without one contributes the literal null to
        // the JSON array.
        val startDataString = startLocations.map { location ->
            location.geolocationLibEvent?.jsonString
        }.joinToString(",")

        val preStartDataString = preStartLocations.map { location ->
            location.geolocationLibEvent?.jsonString
        }.joinToString(",")

        // Built by hand, so the result is only valid JSON if each jsonString is itself a valid
        // JSON value.
        return """
            {
                "start":[
                    $startDataString
                ],
                "preStart":[
                    $preStartDataString
                ],
                "metaData": ${
            Json.encodeToString(MetaData.serializer(), metaData)
        }
            }
        """.trimIndent()
    }

    private fun getStartDataWithObjects(
        startLocations: List<Location>,
        preStartLocations: List<Location>,
        metaData: MetaData,
    ): Any {
        // Locations without a jsonObject are silently dropped from both lists rather than sent as
        // nulls.
        return mapOf(
            "start" to startLocations
                .filter { location ->
                    location.geolocationLibEvent?.jsonObject != null
                }.map { location ->
                    location.geolocationLibEvent!!.jsonObject!!
                },
            "preStart" to preStartLocations
                .filter { location ->
                    // only return "preStart" locations that are not too old
                    location.timestamp?.let { timestamp ->
                        DateUtil.secondsSince(timestamp) < PRE_START_LOCATION_AGE_THRESHOLD.inWholeSeconds
                    } == true
                }
                .filter { location ->
                    location.geolocationLibEvent?.jsonObject != null
                }.map { location ->
                    location.geolocationLibEvent!!.jsonObject!!
                },
            "metaData" to mapOf(
                "trigger" to metaData.trigger.toMap(),
                "promotedPreStartLocationIds" to metaData.promotedPreStartLocationIds,
            )
        )
    }
    // endregion NOTIFY

    // region PRE-START PROMOTION
    fun promotePreStartLocationsToStartLocations(
        startLocations: MutableList<Location>,
        preStartLocations: MutableList<Location>,
        motionChangeEvents: List<MotionChangeEvent>,
    ): List<String> {
        // Speeds are measured back from the earliest start location, so without one nothing can be
        // promoted.
        if (startLocations.isEmpty()) return listOf()

        val promotedLocationUUIDS = mutableListOf<String>()
        val motionChangeEvent: MotionChangeEvent? =
            getMovingStateTransitionEvent(events = motionChangeEvents)

        // Without a trailing run of moving events there is no point in time to bound the search,
        // and nothing is promoted.
        if (motionChangeEvent != null) {
            var currentLocation = startLocations.firstOrNull()
            // Walks pre-start locations from newest to oldest, promoting each one until a location
            // is at or before the moving transition or is too slow relative to the location after
            // it.
            val iterator = preStartLocations.asReversed().iterator()
            while (iterator.hasNext()) {
                val preStartLocation = iterator.next()

                // A pre-start location without a timestamp skips the time bound and is judged on
                // speed alone.
                preStartLocation.timestamp?.let { timestamp ->
                    if (timestamp.toInstant() <= motionChangeEvent.timestamp) {
                        return promotedLocationUUIDS
                    }
                }

                if (currentLocation != null) {
                    val speed = calculateSpeed(
                        location1 = preStartLocation,
                        location2 = currentLocation,
                    )
                    // calculateSpeed returns -1 for missing coordinates or timestamps or for a
                    // zero time difference, which is below 2 and so stops promotion.
                    if (speed < SPEED_THRESHOLD_PROMOTE_PRE_START_LOCATIONS) {
                        return promotedLocationUUIDS
                    }
                }
                // Prepending keeps startLocations in chronological order, because locations are
                // visited newest first.
                startLocations.add(0, preStartLocation)
                // Removing through the reversed view removes from preStartLocations itself, so a
                // promoted location is not also reported as pre-start.
                iterator.remove()

                preStartLocation.uuid?.let { uuid ->
                    promotedLocationUUIDS.add(0, uuid)
                }
                // For example pre-start A at 0 s and B at 60 s, start S at 120 s and a transition
                // at 30 s: B is promoted if its speed to S is at least 2, then A at 0 s is at or
                // before 30 s and stops the walk, returning B's id.
                currentLocation = preStartLocation
            }
            return promotedLocationUUIDS
        }
        return promotedLocationUUIDS
    }

    /**
     * Returns the oldest event of the trailing run of moving events: [false, true, true] gives the
     * event at index 1, while [true, false] or an empty list gives null.
     */
    fun getMovingStateTransitionEvent(events: List<MotionChangeEvent>): MotionChangeEvent? {
        var transitionEvent: MotionChangeEvent? = null

        for (event in events.asReversed()) {
            if (event.isMoving) {
                transitionEvent = event
            } else {
                break
            }
        }

        return transitionEvent
    }

    fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine formula on a sphere of mean radius 6371 km, so the result is in metres; one
        // degree of latitude gives about 111195 m.
        val r = 6371000 // Earth's radius in meters

        val latRad1 = degreesToRadians(lat1)
        val lonRad1 = degreesToRadians(lon1)
        val latRad2 = degreesToRadians(lat2)
        val lonRad2 = degreesToRadians(lon2)

        val dLat = latRad2 - latRad1
        val dLon = lonRad2 - lonRad1

        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(latRad1) * cos(latRad2) *
            sin(dLon / 2) * sin(dLon / 2)
        // atan2 of sqrt(a) and sqrt(1 - a) gives the central angle.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        return r * c
    }

    fun calculateSpeed(location1: Location, location2: Location): Double {
        val lat1 = location1.latitude
        val lon1 = location1.longitude
        val timestamp1 = location1.timestamp

        val lat2 = location2.latitude
        val lon2 = location2.longitude
        val timestamp2 = location2.timestamp

        // -1 marks an unknown speed; callers must treat any negative value as unknown rather than
        // as a real speed.
        if (lat1 == null || lon1 == null || lat2 == null || lon2 == null || timestamp1 == null || timestamp2 == null) {
            return -1.0
        }

        val distance = calculateDistance(lat1, lon1, lat2, lon2)
        val timeDiff = DateUtil.secondsBetween(timestamp1, timestamp2)
        // Within the same second no speed can be told, as when a value is missing.
        if (timeDiff == 0L) {
            return -1.0
        }
        // abs makes the result independent of argument order: 111195 m between fixes 3600 s apart
        // gives about 30.9.
        return distance / abs(timeDiff)
    }

    private fun degreesToRadians(degrees: Double): Double {
        return degrees * (PI / 180.0)
    }

    // endregion PRE-START PROMOTION

    // region DATA CLASSES
    @Serializable
    private data class MetaData(
        val trigger: DrivingDetectionTrigger,
        val promotedPreStartLocationIds: List<String>? = null,
    )

    /**
     * The timestamp is the arrival time set in onActivityChange, not a time carried by the
     * activity change itself.
     */
    private data class ActivityChangeEvent(
        val activityChange: ActivityChange,
        val timestamp: Instant,
    )

    /**
     * The timestamp is arrival time and is compared with the pre-start locations' own timestamps
     * to bound promotion.
     */
    data class MotionChangeEvent(
        val isMoving: Boolean,
        val location: Location,
        val timestamp: Instant,
    )
    // endregion DATA CLASSES
}
