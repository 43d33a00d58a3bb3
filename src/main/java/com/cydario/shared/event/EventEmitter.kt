/*
 * Sink for named events, which carry an object, a string or nothing.
 */
package com.cydario.shared.event

interface EventEmitter {
    fun notifyWithData(event: String, data: Any)
    fun notifyWithString(event: String, data: String)
    fun notify(event: String)
    fun setReadyToEmit(ready: Boolean)
}
