/*
 * Adapts BackgroundGeolocationLogger to the shared PersistentLogger interface, marking each
 * message with a fixed prefix.
 */
package com.cydario.cydario.geolib

import com.cydario.shared.util.PersistentLogger

object BackgroundGeolocationLoggerCommon: PersistentLogger {

    private const val PREFIX = "[DNCommon]"

    override fun log(message: String) {
        BackgroundGeolocationLogger.log("$PREFIX $message")
    }
}
