package utils

import android.os.SystemClock
import android.util.Log

/**
 * Logs how long a step takes: log() names the step and starts its clock, split() logs the time
 * since log() (or the previous split), finish() logs the total since log().
 */
class TimingLogger(private val tag: String = "TimingLogger") {
    private var label = ""
    private var startTime = SystemClock.elapsedRealtime()
    private var lastSplitTime = startTime

    fun log(label: String) {
        this.label = label
        startTime = SystemClock.elapsedRealtime()
        lastSplitTime = startTime
        Log.d(tag, "$label: begin")
    }

    fun split() {
        val now = SystemClock.elapsedRealtime()
        Log.d(tag, "$label: split ${now - lastSplitTime} ms")
        lastSplitTime = now
    }

    fun finish() {
        Log.d(tag, "$label: end, ${SystemClock.elapsedRealtime() - startTime} ms")
    }
}
