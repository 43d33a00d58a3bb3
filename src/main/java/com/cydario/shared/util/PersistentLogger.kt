package com.cydario.shared.util

/**
 This class is used for logging debug information to a persistent log
 */
interface PersistentLogger {

    /**
     This method can be called with a message string containing a message that will be recorded to the log
     */
    fun log(message: String)
}
