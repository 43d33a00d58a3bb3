/*
 * Declares the callbacks a driving detector receives: location fixes, motion changes, activity
 * changes, and trip start and stop.
 */
package com.cydario.shared.tracking.drivingdetection

import com.cydario.shared.tracking.Location
import com.cydario.shared.tracking.activity.ActivityChange

interface DrivingDetectionModule {

    fun onLocation(location: Location)

    fun onMotionChange(location: Location)

    fun onActivityChange(activityChange: ActivityChange)

    fun tripStarted()

    fun tripStopped()

}
