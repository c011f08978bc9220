/*
 * Pairs a preset name with Android equalizer settings, marked Serializable.
 */
package com.zennerel.model

import android.media.audiofx.Equalizer
import java.io.Serializable

data class CustomEqualizerPreset(
    val name: String,
    val equalizerSettings: Equalizer.Settings
): Serializable
