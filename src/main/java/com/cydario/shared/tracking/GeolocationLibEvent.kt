/*
 * Event payload holding exactly one of a raw object or a JSON string.
 */
package com.cydario.shared.tracking

data class GeolocationLibEvent private constructor(
    val jsonObject: Any?, val jsonString: String?
) {
    constructor(jsonObject: Any) : this(jsonObject, null)
    constructor(jsonString: String) : this(null, jsonString)
}
