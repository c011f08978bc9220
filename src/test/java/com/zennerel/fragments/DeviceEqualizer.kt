package com.zennerel.fragments

import android.media.audiofx.Equalizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The host's part: the device's equalizer engine, which Robolectric's ShadowEqualizer leaves out (it
 * knows the band count only). Five bands of -15..15 dB, built-in presets that set the band levels, a
 * band level set by hand that makes the preset custom (-1), and the properties (preset, bands, levels)
 * that Equalizer.Settings reads and writes; and the audio session each equalizer was made on (the
 * shadow of AudioEffect misses SDK 35's native setup). Use with @Config(shadows = [DeviceEqualizer::class]).
 */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    @RealObject private lateinit var equalizer: Equalizer
    private val levels = ShortArray(BANDS)
    private var preset = -1

    @Implementation
    protected fun __constructor__(priority: Int, audioSession: Int) {
        made += audioSession to equalizer
        val int = Int::class.javaPrimitiveType
        Shadow.invokeConstructor(Equalizer::class.java, equalizer, ClassParameter.from(int, priority), ClassParameter.from(int, audioSession))
    }

    @Implementation
    override fun native_setParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        val p = wrap(param)
        val v = wrap(value)
        when (p.getInt(0)) {
            Equalizer.PARAM_BAND_LEVEL -> { levels[p.getInt(4)] = v.getShort(0); preset = -1 }
            Equalizer.PARAM_CURRENT_PRESET -> usePreset(v.getShort(0).toInt())
            PARAM_PROPERTIES -> if (v.getShort(0) >= 0) usePreset(v.getShort(0).toInt()) else {
                preset = -1
                for (band in 0 until BANDS) levels[band] = v.getShort(4 + 2 * band)
            }
            else -> return super.native_setParameter(psize, param, vsize, value)
        }
        return 0
    }

    @Implementation
    override fun native_getParameter(psize: Int, param: ByteArray, vsize: Int, value: ByteArray): Int {
        val p = wrap(param)
        val v = wrap(value)
        val shorts: List<Int> = when (p.getInt(0)) {
            Equalizer.PARAM_NUM_BANDS -> listOf(BANDS)
            Equalizer.PARAM_LEVEL_RANGE -> listOf(-1500, 1500)
            Equalizer.PARAM_BAND_LEVEL -> listOf(levels[p.getInt(4)].toInt())
            Equalizer.PARAM_CURRENT_PRESET -> listOf(preset)
            Equalizer.PARAM_GET_NUM_OF_PRESETS -> listOf(PRESETS.size)
            PARAM_PROPERTIES -> listOf(preset, BANDS) + levels.map { it.toInt() }
            Equalizer.PARAM_CENTER_FREQ -> { v.putInt(0, CENTER_FREQ_MHZ[p.getInt(4)]); return 4 }
            Equalizer.PARAM_GET_PRESET_NAME -> {
                val name = PRESETS[p.getInt(4)].first.toByteArray(Charsets.ISO_8859_1)
                name.copyInto(value)
                value[name.size] = 0
                return name.size + 1
            }
            else -> return super.native_getParameter(psize, param, vsize, value)
        }
        shorts.forEachIndexed { i, s -> v.putShort(2 * i, s.toShort()) }
        return 2 * shorts.size
    }

    private fun usePreset(index: Int) {
        preset = index
        PRESETS[index].second.forEachIndexed { band, level -> levels[band] = level.toShort() }
    }

    private fun wrap(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder())

    companion object {
        /** Each equalizer made, with its audio session, oldest first. */
        val made = mutableListOf<Pair<Int, Equalizer>>()
        const val BANDS = 5
        private const val PARAM_PROPERTIES = 9
        private val CENTER_FREQ_MHZ = intArrayOf(60_000, 230_000, 910_000, 3_600_000, 14_000_000)

        /** The built-in presets: name and band levels in millibels. */
        val PRESETS = listOf(
            "Normal" to listOf(300, 0, 0, 0, 300),
            "Rock" to listOf(500, 300, -100, 300, 500),
            "Jazz" to listOf(400, 200, -200, 200, 500),
        )
    }
}
