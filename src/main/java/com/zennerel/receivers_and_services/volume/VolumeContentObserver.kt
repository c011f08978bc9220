/*
 * On every content change delivered on the given handler, asks ProgressBarVolumeControl to resync
 * the volumeBar view with the stored context.
 */
package com.zennerel.receivers_and_services.volume

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import app.player.controls.ProgressBarVolumeControl
import com.zennerel.music_player.R

class VolumeContentObserver(
    var context: Context,
    handler: Handler
) :
    ContentObserver(handler) {
    private val tag = "VolumeContentObserver"

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        ProgressBarVolumeControl.syncVolumeBar(context, R.id.volumeBar)
    }
}
