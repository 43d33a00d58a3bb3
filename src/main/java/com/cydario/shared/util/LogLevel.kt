/*
 * Severity levels that logMessage maps onto Android Log priorities.
 */
package com.cydario.shared.util

enum class LogLevel {
    DEBUG, WARN, ERROR
}
