/*
 * Declares a start/stop activity source that passes activity names with a confidence to subscribed
 * callbacks.
 */
package com.cydario.shared.tracking.activity

interface ActivityRecognitionLib {
    fun start()
    fun stop()
    fun subscribe(callback: (activityName: String, confidence: Int) -> Unit)
}
