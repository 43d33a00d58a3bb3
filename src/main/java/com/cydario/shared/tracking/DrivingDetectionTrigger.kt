/*
 * Serializable set of causes for driving detection. Each object's SerialName equals its value, so
 * the serialized type tag, toString and toMap all yield the same string.
 */
package com.cydario.shared.tracking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class DrivingDetectionTrigger(val value: String) {

    @Serializable
    @SerialName("activity_change")
    object ActivityChange : DrivingDetectionTrigger("activity_change")

    @Serializable
    @SerialName("location_activity")
    object LocationActivity : DrivingDetectionTrigger("location_activity")

    @Serializable
    @SerialName("speed")
    object Speed : DrivingDetectionTrigger("speed")

    @Serializable
    @SerialName("still")
    object Still : DrivingDetectionTrigger("still")

    override fun toString(): String = value

    /**
     * For example, Speed.toMap() gives a map from "type" to "speed".
     */
    fun toMap(): Map<String, String> = mapOf("type" to value)

    companion object
}
