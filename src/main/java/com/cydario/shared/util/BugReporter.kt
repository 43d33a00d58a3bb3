package com.cydario.shared.util

/**
 This class is used for reporting errors
 */
interface BugReporter {

    /**
     This method can be called with a message string containing a message that will be recorded as an error.
     A good message would describe a situation that occurred in the application that is unexpected, like a piece of data being in an unexpected state.
     */
    fun notify(message: String)

    /**
     This method can be called with a throwable object containing information about an exception that occurred in the application.
     */
    fun notify(throwable: Throwable)

}
