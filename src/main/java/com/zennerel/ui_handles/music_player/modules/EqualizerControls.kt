/*
 * Attaches an android.media.audiofx Equalizer to a MediaPlayer's audio session and draws a
 * read-only view of its bands, plus a spinner for choosing among its built-in presets. The
 * equalizer and its success flag live in the companion object, so every instance shares them and
 * they outlive the drawn views. The two setEqualizerToMediaPlayer functions create the equalizer
 * with the preset number read from EqualizerPresetDataBase, one after a 500 ms delay on the main
 * thread and one at once. initiateEqualizerView creates the equalizer first if needed, then draws
 * one row per band and fills the spinner. Picking a preset applies it, moves the seek bars and
 * saves the position, and the bars are later found again by view id, which equals the band index.
 */
package com.zennerel.ui_handles.music_player.modules

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.media.audiofx.Equalizer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.zennerel.activities.R
import com.zennerel.common.Commons
import com.zennerel.core.local_database.EqualizerPresetDataBase

class EqualizerControls(private val context: Context, private val resetEqualizerPresetButton: Button?, private val mainLinearLayout: LinearLayout, private val equalizerPresetSpinner: Spinner, private val builtInEqualizerButton: Button?) {

    /**
     * Returns at once on a null player. The existing equalizer is kept whenever the shared flag is
     * true. Drawing errors are caught here and shown as a toast instead of being thrown.
     */
    fun initiateEqualizerView(mediaPlayer: MediaPlayer?) {

        //if mediaPlayer is null do nothing
        if (mediaPlayer == null) {
            Log.d(tag, "initiateEqualizerView failed as mediaPlayer is null!")
            return
        }

        // set equalizer to the media player in case that it was not set yet
        if (!wasEqualizerInitSuccessfully) //just to be sure that the equalizer was not set yet
            // The outer if has no braces, so this nested if/else is its whole body: release and
            // recreate only happen when the last creation failed or never ran. Releasing first
            // frees the old effect before the reference is overwritten.
            if (myEqualizer == null) //just to be sure that the equalizer was not set yet
                setEqualizerToMediaPlayerNoDelay(context, mediaPlayer)
            else {
                myEqualizer!!.release()
                myEqualizer = null
                setEqualizerToMediaPlayerNoDelay(context, mediaPlayer)
            }

        // if the equalizer is set, show its data
        if (myEqualizer != null) try {
            setupEqualizerView()
            // show the selected preset from the data base
            val equalizerPreset = EqualizerPresetDataBase().getEqualizerPreset(context)
            showCurrentEqualizerPreset(equalizerPreset)
        } catch (e: Exception) {
            Log.d(tag, "Rendering of the equalizer failed!", e)
            val errorMessage = context.getString(R.string.equalizerError_3)
            Commons.showToast(context, errorMessage, Toast.LENGTH_SHORT)
        }
    }

    @Throws(Exception::class)
    private fun setupEqualizerView() {

        //draw frequency bands and their seek bars
        drawFreqBandsAndSeekBars()


        //setup the equalizer spinner
        val presetNames = ArrayList<String>()
        // The adapter wraps presetNames itself, so names added in the loop below appear in the
        // spinner.
        val spinnerAdapter = ArrayAdapter(context, R.layout.equalizer_spinner_dropdown_item, presetNames)
        val numberOfPresets = myEqualizer!!.numberOfPresets
        for (i in 0 until numberOfPresets) presetNames.add(myEqualizer!!.getPresetName(i.toShort()))
        equalizerPresetSpinner.adapter = spinnerAdapter
        // This runs before the listener is attached, so it cannot trigger a preset change.
        equalizerPresetSpinner.setSelection(Int.MIN_VALUE, false)
        equalizerPresetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The spinner position is used directly as the preset index, because names were added
            // in preset order 0 to numberOfPresets-1. If usePreset throws, nothing is redrawn or
            // saved and an error toast is shown.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                try {
                    myEqualizer!!.usePreset(position.toShort())
                    // show the selected preset
                    showCurrentEqualizerPreset(position)
                    // save the selected preset to the database
                    EqualizerPresetDataBase().setEqualizerPreset(context, position)
                } catch (e: Exception) {
                    Log.d(tag, "equalizerPresetSpinner.onItemSelectedListener failed!", e)
                    val errorMessage = context.getString(R.string.equalizerError_1)
                    Commons.showToast(context, errorMessage, Toast.LENGTH_SHORT)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /**
     * Rows are appended to mainLinearLayout on every call, and existing children are not removed.
     * Each band gets a centred frequency label and then a horizontal line of min label, seek bar
     * and max label.
     */
    private fun drawFreqBandsAndSeekBars() {

        // Draw the descriptions (frequencies) of the equalizer bands
        val numberOfEqFreqBands = myEqualizer!!.numberOfBands
        // bandLevelRange holds [min, max] in millibels, which the labels divide by 100. For
        // example, -1500..1500 is shown as "-15 dB" and "15 dB".
        val lowestEqBandLevel = myEqualizer!!.bandLevelRange[0]
        val highestEqBandLevel = myEqualizer!!.bandLevelRange[1]
        for (i in 0 until numberOfEqFreqBands) {
            val eqBandShort = i.toShort()

            //draw frequencies text
            val frequenciesText = TextView(context)
            frequenciesText.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            frequenciesText.gravity = Gravity.CENTER
            frequenciesText.setTextColor(Color.WHITE)
            // getCenterFreq returns millihertz, and integer division by 1000 gives whole hertz,
            // e.g. 60000 becomes "60 Hz".
            frequenciesText.text = "" + myEqualizer!!.getCenterFreq(eqBandShort) / 1000 + " Hz"
            mainLinearLayout.addView(frequenciesText)

            // Draw a line for the equalizer band
            val lineForFreqBand = LinearLayout(context)
            lineForFreqBand.orientation = LinearLayout.HORIZONTAL

            //draw the minimum band range
            val minBandRange = TextView(context)
            minBandRange.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            minBandRange.setTextColor(Color.WHITE)
            minBandRange.gravity = Gravity.CENTER
            minBandRange.text = "" + lowestEqBandLevel / 100 + " dB"

            //draw the maximum band range
            val maxBandRange = TextView(context)
            maxBandRange.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            maxBandRange.setTextColor(Color.WHITE)
            maxBandRange.gravity = Gravity.CENTER
            maxBandRange.text = "" + highestEqBandLevel / 100 + " dB"

            //draw seekBar
            val seekBarForFreqBand = SeekBar(context)
            // The id is the band index; showCurrentEqualizerPreset finds each bar again with
            // findViewById(i), so this numbering must match.
            seekBarForFreqBand.id = i
            seekBarForFreqBand.alpha = 0.5f
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.weight = 1.0f
            seekBarForFreqBand.layoutParams = layoutParams
            // A seek bar cannot go below 0, so levels are shifted by -min. For a range of
            // -1500..1500, max is 3000 and a level of 0 mB sits at progress 1500, the middle.
            seekBarForFreqBand.max = highestEqBandLevel - lowestEqBandLevel
            val currentBandEqLevel = myEqualizer!!.getBandLevel(eqBandShort).toInt()
            seekBarForFreqBand.progress = currentBandEqLevel - lowestEqBandLevel
            seekBarForFreqBand.isClickable = false
            seekBarForFreqBand.isFocusable = false
            seekBarForFreqBand.isFocusableInTouchMode = false
            // Returning true consumes every touch, so the bars only display levels and change only
            // through presets. The 0.5 alpha marks them as inactive.
            seekBarForFreqBand.setOnTouchListener(View.OnTouchListener { view: View, motionEvent: MotionEvent -> true }) // this make the seek bar to be disabled

            //adding all the equalizer view items to the line
            lineForFreqBand.addView(minBandRange)
            lineForFreqBand.addView(seekBarForFreqBand)
            lineForFreqBand.addView(maxBandRange)

            //adding the line of equalizer band to layout
            mainLinearLayout.addView(lineForFreqBand)
        }
    }

    /**
     * Each band's level is read back from the equalizer, not derived from the position, and placed
     * on its bar with the same -min offset used when drawing. Any exception in the loop is logged
     * and toasted, and the spinner selection still updates afterwards.
     */
    private fun showCurrentEqualizerPreset(selectedEqualizerPosition: Int) {
        try {
            val numberOfEqFreqBands = myEqualizer!!.numberOfBands
            val lowestEqBandLevel = myEqualizer!!.bandLevelRange[0]
            for (i in 0 until numberOfEqFreqBands) {
                val seekBarForFreqBand = (context as Activity).findViewById<SeekBar>(i)
                val currentBandEqLevel = myEqualizer!!.getBandLevel(i.toShort()).toInt()
                seekBarForFreqBand.progress = currentBandEqLevel - lowestEqBandLevel
            }
        } catch (e: Exception) {
            Log.d(tag, "showCurrentEqualizerPreset failed!", e)
            val errorMessage = context.getString(R.string.equalizerError_2)
            Commons.showToast(context, errorMessage, Toast.LENGTH_SHORT)
        }
        equalizerPresetSpinner.setSelection(selectedEqualizerPosition)
        equalizerPresetSpinner.invalidate() //notify that the view has changed
    }

    companion object {
        private const val tag = "EqualizerControls"
        /**
         * Set true only after creation, enabling and the preset call all succeed;
         * initiateEqualizerView rebuilds the equalizer only while this is false.
         */
        private var wasEqualizerInitSuccessfully = false
        private var myEqualizer: Equalizer? = null
        fun setEqualizerToMediaPlayer(context: Context, mediaPlayer: MediaPlayer) {
            // Returns immediately; myEqualizer and the flag keep their old values until the
            // runnable runs 500 ms later on the main thread.
            Handler(Looper.getMainLooper()).postDelayed({ //set equalizer
                val equalizerPreset = EqualizerPresetDataBase().getEqualizerPreset(context)
                try {
                    // Priority 0 and the player's audio session id tie the effect to that player's
                    // output.
                    myEqualizer = Equalizer(0, mediaPlayer.audioSessionId)
                    myEqualizer!!.enabled = true
                    myEqualizer!!.usePreset(equalizerPreset.toShort())
                    wasEqualizerInitSuccessfully = true
                } catch (e: Exception) {
                    Log.d(tag, "setEqualizerToMediaPlayer failed!", e)
                    wasEqualizerInitSuccessfully = false
                }
            }, 500)
        }

        /**
         * Same steps as setEqualizerToMediaPlayer but synchronous, so initiateEqualizerView can
         * draw right after it returns.
         */
        fun setEqualizerToMediaPlayerNoDelay(context: Context, mediaPlayer: MediaPlayer) {
            //set equalizer
            val equalizerPreset = EqualizerPresetDataBase().getEqualizerPreset(context)
            try {
                myEqualizer = Equalizer(0, mediaPlayer.audioSessionId)
                myEqualizer!!.enabled = true
                myEqualizer!!.usePreset(equalizerPreset.toShort())
                wasEqualizerInitSuccessfully = true
            } catch (e: Exception) {
                Log.d(tag, "setEqualizerToMediaPlayer failed!", e)
                wasEqualizerInitSuccessfully = false
            }
        }
    }
}
