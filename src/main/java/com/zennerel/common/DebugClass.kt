/*
 * Times one named event: call startMeasuringTime, then endMeasuringTime, then showMeasurement,
 * which logs end minus begin in milliseconds.
 */
package com.zennerel.common

import android.util.Log

class DebugClass {

    private val tag = "DebugClass"
    private var begin : Long = 0
    private var end  : Long = 0
    private var timeMeasured : Long = 0
    private var event = "N/A"

    fun startMeasuringTime(event : String) {
        this.event = event
        begin = System.currentTimeMillis()
    }

    fun endMeasuringTime() {
        end =  System.currentTimeMillis()
    }

    fun showMeasurement() {
        // If endMeasuringTime was not called after the start, end is 0 or stale and the result can
        // be negative.
        timeMeasured = end - begin
        Log.d(tag, "#####################")
        Log.d(tag, "EVENT - $event")
        Log.d(tag, "Measured time = $timeMeasured ms")
        Log.d(tag, "#####################")
    }
}
