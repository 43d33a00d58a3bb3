package com.cydario.cydario.rn.headless

import androidx.core.util.Pair

import com.cydario.cydario.MainActivity
import com.cydario.cydario.geolib.BackgroundGeolocationLogger
import com.cydario.shared.event.EventEmitter

import org.json.JSONObject

/**
 * The TrackingModule's EventEmitter: every event starts the headless tracking task with the
 * event's name, its data (strings as they are, objects as JSON) and the activity state.
 */
class HeadlessTaskEventEmitter : EventEmitter {

    override fun notifyWithData(event: String, data: Any) {
        sendToHeadlessTask(event, JSONObject.wrap(data)?.toString())
    }

    override fun notifyWithString(event: String, data: String) {
        sendToHeadlessTask(event, data)
    }

    override fun notify(event: String) {
        sendToHeadlessTask(event, null)
    }

    override fun setReadyToEmit(ready: Boolean) {
        BackgroundGeolocationLogger.log("HeadlessTaskEventEmitter # setReadyToEmit | ready: $ready")
    }

    private fun sendToHeadlessTask(event: String, data: String?) {
        val extras = ArrayList<Pair<String, String>>()
        extras.add(Pair.create("tracking_event", event))
        if (data != null) {
            extras.add(Pair.create("tracking_event_data", data))
        }
        extras.add(Pair.create("activity_state", MainActivity.state))
        HeadlessTaskUtil.startHeadlessTrackingTask(extras)
    }
}
