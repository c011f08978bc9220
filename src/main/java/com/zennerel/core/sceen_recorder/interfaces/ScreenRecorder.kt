/*
 * Contract for starting and stopping a screen recording session.
 */
package com.zennerel.core.sceen_recorder.interfaces

interface ScreenRecorder {
    fun startRecording()
    fun stopRecording()
}
