/*
 * Runs one audio Equalizer on an ExoPlayer audio session and the panel that shows and edits it.
 * The companion holds the effect, the preset name list and the last applied preset name, and every
 * instance shares them. The name list puts device presets first and custom presets from
 * EqualizerPresetDataBase after them. initiateEqualizerView must run first: it attaches the effect
 * if needed, then builds the band sliders and the spinner. Spinner choices, save, delete, reset
 * and cancel all go through applyPresetAt and selectPreset, which index that shared list, so its
 * order must match the spinner's order.
 */
package app.player.controls

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.audiofx.Equalizer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.zennerel.core.local_database.EqualizerPresetDataBase
import com.zennerel.model.CustomEqualizerPreset
import com.zennerel.music_player.R
import com.zennerel.views.spinner.MySpinner
import androidx.media3.exoplayer.ExoPlayer
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations

class EqualizerControls(

    private val context: Context,

    private val mainLinearLayout: LinearLayout,

    private val addNewCustomEqualizerLinearLayout: LinearLayout,

    private val equalizerPresetSpinner: MySpinner,

    private val addPresetButton: ImageButton?,

    private val savePresetButton: ImageButton?,

    private val deletePresetButton: ImageButton?,

    private val resetButton: ImageButton?,

    private val cancelButton: ImageButton?,

    private val presetNameEdit: EditText? ) {

    // Necessary parameters and objects for the thumb color
    private val states: Array<IntArray> = arrayOf(
        intArrayOf( android.R.attr.state_enabled ),
        intArrayOf( -android.R.attr.state_enabled )
    )

    /**
     * Enabled and disabled states get the same white, so the thumb keeps its color while the
     * sliders are locked.
     */
    private val colors = intArrayOf(
        context.getColor(R.color.white),
        context.getColor(R.color.white))

    private val thumbTint = ColorStateList(states, colors)

    // Object for loading and preparing the presets for displaying, editing and application
    companion object PresetLoader {

        // World objects to keep track of the app's 'application context' states
        private var equalizer : Equalizer? = null
        // Set true only after the effect was created, enabled and given the saved preset without
        // an exception; initiateEqualizerView reattaches while it is false.
        private var effectReady = false
        private val presetDatabase : EqualizerPresetDataBase = EqualizerPresetDataBase()
        // Cancel and delete find their preset by this name, not by position.
        private var selectedPresetName : String = ""
        private var customPresets : ArrayList<CustomEqualizerPreset> = ArrayList()
        // Device preset names fill indices 0 until numberOfPresets, then custom names follow in
        // saved order; spinner positions and saved positions index this list.
        private val presetNames : ArrayList<String> = ArrayList()

        // Rebuilds both lists when no custom presets are held or when the names were cleared while
        // an effect exists. If the database has no custom presets, customPresets stays empty and
        // every call rebuilds. Clearing first stops names from being appended twice.
        private fun ensurePresetsLoaded(context: Context) {

            // Make sure we have all presets loaded and ready for application
            if (customPresets.isEmpty() || ( presetNames.isEmpty() && equalizer != null ) ) {

                customPresets.clear()
                presetNames.clear()

                for (preset in 0 until equalizer!!.numberOfPresets) {
                    presetNames.add(equalizer!!.getPresetName(preset.toShort()))
                }

                customPresets = presetDatabase.loadCustomEqualizerPresets(context)

                for (customPreset in customPresets) {
                    presetNames.add(customPreset.name)
                }
            }
        }

        private fun applyPresetAt( context: Context, position: Int ) {

            ensurePresetsLoaded(context)

            val presetName : String = presetNames[position]
            // A custom preset with a matching name wins; otherwise the position is used as the
            // device preset index, which works because device names come first. With 10 device
            // presets, position 3 calls usePreset(3) and position 11 applies the second custom
            // preset's stored Settings.
            val customPresetAt : CustomEqualizerPreset? = customPresets.firstOrNull { it.name == presetName }

            when ( customPresetAt != null ) {

                true -> equalizer!!.setProperties(customPresetAt!!.equalizerSettings)
                else -> equalizer!!.usePreset(position.toShort())
            }

            // attachEqualizer and resetEqualizer reapply the position saved next.
            selectedPresetName = presetName

            // Save the position of the applied preset
            presetDatabase.savePresetPosition(context, position)
        }

        // A delay of 0 attaches at once on the calling thread; any other value posts the attach to
        // the main looper after that many milliseconds, so equalizer is still unset when this
        // returns.
        fun attachWithDelay( context : Context, mediaPlayer: ExoPlayer?, delay : Int = 0 ) {

            when ( delay == 0 ) {

                true -> attachEqualizer( context, mediaPlayer!! )
                else -> Handler(Looper.getMainLooper()).postDelayed({ attachEqualizer( context, mediaPlayer!! ) }, delay.toLong())
            }
        }

        private fun attachEqualizer( context : Context, mediaPlayer: ExoPlayer ) {

            val userPresetPosition : Int = presetDatabase.loadPresetPosition(context)

            try {

                // Priority 0 on the player's session. If this or applying the preset throws,
                // effectReady stays false, so the next initiateEqualizerView releases and
                // recreates the effect.
                equalizer = Equalizer(0, mediaPlayer.getAudioSessionId())
                equalizer!!.setEnabled(true)

                applyPresetAt( context, userPresetPosition )

                effectReady = true

            } catch (e: Exception) {

                Log.d("EqualizerControls", "setEqualizerToMediaPlayerPrivate failed!", e)
                effectReady = false
            }
        }
    }

    private fun savePreset( view: View) {

        // An empty field uses the same generated name that showAddPresetForm shows as the hint.
        val presetName : String = if ( presetNameEdit!!.text.isEmpty() )
            generateNewPresetName(customPresets)
        else
            presetNameEdit.text.toString()

        // The check covers device and custom names, so a custom preset can't shadow a device
        // preset; on a clash the form stays open.
        when ( presetNames.contains(presetName) ) {

            true -> {

                Commons.showToast(context, context.getString(R.string.customEqualizerPresetNameAlreadyExists), Toast.LENGTH_SHORT)
                return
            }

            else -> {

                val equalizerSettings: Equalizer.Settings = equalizer!!.properties
                val customPreset : CustomEqualizerPreset = CustomEqualizerPreset(presetName, equalizerSettings)

                customPresets.add(customPreset)
                presetNames.add(customPreset.name)
                presetDatabase.saveCustomEqualizerPresets(context, customPresets)

                // The new name is last, so this moves the spinner to it, and the spinner's
                // listener applies the preset and saves its position.
                selectPreset(presetNames.size - 1)

                addPresetButton?.visibility = View.VISIBLE
                deletePresetButton?.visibility = View.VISIBLE
                equalizerPresetSpinner.parent.let { (it as LinearLayout).visibility = View.VISIBLE }
                addNewCustomEqualizerLinearLayout.visibility = View.GONE
            } }
    }

    private fun resetEqualizer( view: View ) {

        Animations()
            .alphaAnimation( 0, 1, 350L, resetButton!!)

        // Reapplying the stored position drops slider edits made since then; the sliders are
        // refreshed and left enabled.
        val defaultPresetIndex : Int = presetDatabase.loadPresetPosition(context)

        applyPresetAt(context, defaultPresetIndex)
        updateBandLevels( equalizer!!, mainLinearLayout, true )
    }

    private fun cancelAddPreset( view: View ) {

        val selectedPresetIndex : Int = presetNames.indexOf(selectedPresetName)

        // skipButtons leaves the delete button's visibility unchanged.
        selectPreset(selectedPresetIndex, skipButtons = true )

        addPresetButton?.visibility = View.VISIBLE
        equalizerPresetSpinner.parent.let { (it as LinearLayout).visibility = View.VISIBLE }
        addNewCustomEqualizerLinearLayout.visibility = View.GONE
    }

    // Methods for managing UI
    private fun selectPreset( position: Int, fromSpinner: Boolean = false, skipButtons: Boolean = false ) {

        // Shows the delete button only for custom presets and clears the name field.
        equalizerPresetSpinner.let {

            val presetName : String = presetNames[position]
            val customPresetAt : CustomEqualizerPreset? = customPresets.firstOrNull { it.name == presetName }

            when ( skipButtons ) {

                true -> {}
                false -> { deletePresetButton?.visibility = when ( customPresetAt != null ) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }}
            }

            presetNameEdit?. let {

                it.text?.clear()
            }

            // fromSpinner is true when the spinner reported this position itself, so setSelection
            // is skipped; otherwise the spinner is moved, and a changed position makes its
            // listener apply the preset.
            when ( fromSpinner ) {

                true -> {

                }

                false -> {

                    equalizerPresetSpinner.setSelection(position)
                    equalizerPresetSpinner.invalidate()
                }
            }
        }
    }

    /**
     * Slider ids equal band indices, as set in buildBandSliders. Progress is the level minus the
     * lower limit, in millibels: with a range of -1500 to 1500, level 300 gives progress 1800. A
     * changed progress fires the slider listener, which writes the same level back.
     */
    private fun updateBandLevels( equalizer: Equalizer, layout: LinearLayout, enabled: Boolean ) {

        try {

            val bandCount : Short = equalizer.numberOfBands
            val bandLowerLimit : Short = equalizer.getBandLevelRange()[0]

            for (band in 0 until bandCount) {

                val bandIndex : Short = band.toShort()

                val bandSeekBar : SeekBar = (layout.findViewById<View>( band ) as SeekBar).also {

                    it.setProgress( equalizer.getBandLevel( bandIndex ) - bandLowerLimit )
                    it.setFocusable( enabled )
                    it.setClickable( enabled )
                    it.setFocusableInTouchMode( enabled )
                    it.isEnabled = enabled
                }
            }

        } catch ( e : Exception ) {

            Log.d("EqualizerControls", "showCurrentEqualizerPreset failed!", e)
            Commons.showToast( context, context.getString(R.string.equalizerError_2), Toast.LENGTH_SHORT )
        }
    }

    /**
     * For each band, adds a frequency label, then a row holding the min label, the slider and the
     * max label.
     */
    private fun buildBandSliders(
        context: Context,
        layout: LinearLayout,
        bandCount: Short,
        minLevel: Short,
        maxLevel: Short ) {

        layout.removeAllViews()

        for (band in 0 until bandCount) {

            // Center frequency labels
            TextView(context).also {

                it.layoutParams = LinearLayout.LayoutParams(

                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT )

                it.gravity = Gravity.CENTER
                it.setTextColor(Color.WHITE)
                it.setPadding(0, 0, 0, 2)
                // getCenterFreq returns milliHertz, so 60000 shows as 60 Hz.
                it.text = "${equalizer!!.getCenterFreq(band.toShort()) / 1000} Hz"

                layout.addView(it)
            }

            // Container layout for the level slider
            LinearLayout(context).also { container ->

                container.orientation = LinearLayout.HORIZONTAL

                // Min label
                val minLabel = TextView(context).also { min ->

                    min.layoutParams = LinearLayout.LayoutParams(

                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    min.setTextColor(Color.WHITE)
                    min.gravity = Gravity.CENTER
                    // Levels are millibels; integer division gives whole decibels, so -1500 shows
                    // as -15 dB.
                    min.text = "${minLevel.div(100)} dB"
                }

                // Max label
                val maxLabel = TextView(context).also { max ->

                    max.layoutParams = LinearLayout.LayoutParams(

                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )

                    max.setTextColor(Color.WHITE)
                    max.gravity = Gravity.CENTER
                    max.text = "${maxLevel.div(100)} dB"
                }

                // SeekBar
                val bandSeekBar = SeekBar(context).also { seekbar ->

                    seekbar.setId( band )
                    // The id is the band index, so updateBandLevels can find this slider.
                    seekbar.layoutParams =

                        LinearLayout.LayoutParams(

                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).also {

                            it.weight = 1f
                        }

                    // Range -1500 to 1500 gives max 3000. Sliders start locked; showAddPresetForm
                    // and resetEqualizer unlock them.
                    seekbar.max = maxLevel - minLevel
                    seekbar.progress = equalizer!!.getBandLevel(band.toShort()) - minLevel
                    seekbar.isFocusable = false
                    seekbar.isClickable = false
                    seekbar.isFocusableInTouchMode = false
                    seekbar.isEnabled = false
                    seekbar.thumbTintList = thumbTint
                    seekbar.setOnSeekBarChangeListener( object : SeekBar.OnSeekBarChangeListener {

                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                            // Converts progress back to millibels: progress 1800 with minLevel
                            // -1500 sets 300. fromUser is not checked, so progress set from code
                            // also sets the band.
                            equalizer!!.setBandLevel(band.toShort(), minLevel.plus( progress ).toShort())
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar) {}
                    }
                ) }

                // Add views of the seek bar and labels
                container.addView(minLabel)
                container.addView(bandSeekBar)
                container.addView(maxLabel)

                // Add the container to the equalizer layout container
                layout.addView(container)
            }
        }
    }

    /**
     * Tries the base name with suffixes 1, 2, 3 and so on, and returns the first one no custom
     * preset uses; device names are not checked. If suffixes 1 and 2 are taken, it returns the
     * name ending in 3.
     */
    private fun generateNewPresetName( list: ArrayList<CustomEqualizerPreset> ) : String {

        var presetName = ""
        var presetFound = true
        var presetIndex = 1

        while ( presetFound ) {

            presetName = context.getString(R.string.equalizerCustomName) + " " + presetIndex
            presetFound = list.any { it.name == presetName }

            when ( presetFound ) {

                true -> presetIndex++
                false -> {}
            }
        }

        return presetName
    }

    private fun setupView() {

        // Clearing the names makes ensurePresetsLoaded rebuild them, because an effect exists
        // here.
        presetNames.clear()
        ensurePresetsLoaded(context)

        buildBandSliders(
            context, mainLinearLayout, equalizer!!.numberOfBands,
            equalizer!!.bandLevelRange[0], equalizer!!.bandLevelRange[1] )

        equalizerPresetSpinner.let {

            // The adapter is backed by the shared presetNames list, so additions and removals
            // there are what the spinner reads.
            val presetAdapter: ArrayAdapter<String> = ArrayAdapter(
                context, R.layout.equalizer_spinner_dropdown_item, presetNames )

            it.adapter = presetAdapter
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected( parent: AdapterView<*>, view: View?, position: Int, id: Long ) {

                    try {

                        applyPresetAt( context, position )
                        updateBandLevels( equalizer!!, mainLinearLayout, false )
                        selectPreset( position, true )

                    } catch ( e: Exception ) {

                        Log.d("EqualizerControls", "equalizerPresetSpinner.onItemSelectedListener failed!", e)
                        Commons.showToast( context, context.getString(R.string.equalizerError_1), Toast.LENGTH_SHORT )
                    }
                }

                override fun onNothingSelected( parent: AdapterView<*> ) {}
            }
        }

        addPresetButton?. let {

            it.setOnClickListener {
                    view ->
                showAddPresetForm( view )
            }
        }

        deletePresetButton?. let {

            it.setOnClickListener {
                    view ->
                deleteCustomPresets( view )
            }
        }

        savePresetButton?.let {

            it.setOnClickListener {
                    view ->
                savePreset( view )
            }
        }

        resetButton?.let {

            it.setOnClickListener {
                    view ->
                resetEqualizer( view )
            }
        }

        cancelButton?.let {

            it.setOnClickListener {
                    view ->
                cancelAddPreset( view )
            }
        }
    }

    private fun showAddPresetForm( view: View ) {

        // Unlock the seekbars
        updateBandLevels( equalizer!!, mainLinearLayout, true )

        // Hides the picker and its buttons while the save form is open; savePreset and
        // cancelAddPreset show them again.
        addPresetButton!!.visibility = View.GONE
        deletePresetButton?.let { it.visibility = View.GONE }
        equalizerPresetSpinner.parent.let { (it as LinearLayout).visibility = View.GONE }
        addNewCustomEqualizerLinearLayout.visibility = View.VISIBLE

        val newPresetName : String = generateNewPresetName(customPresets)
        presetNameEdit!!.hint = newPresetName
    }

    private fun deleteCustomPresets( view: View ) {

        // Removes the last applied name from both lists, saves the remaining custom presets and
        // moves the spinner to the first device preset.
        presetNames.removeIf { it == selectedPresetName }
        customPresets.removeIf { it.name == selectedPresetName }

        presetDatabase.saveCustomEqualizerPresets(context, customPresets)
        selectPreset(0)
    }

    fun dispose() {}

    fun initiateEqualizerView(mediaPlayer: ExoPlayer?) {

        when ( mediaPlayer ) {

            null -> {

                Log.d("EqualizerControls", "initiateEqualizerView failed as mediaPlayer is null!")
                return
            }
        }

        // The old effect is released and a new one attached at once with the default delay of 0,
        // so equalizer is set before the check below unless creating it threw.
        if ( !effectReady ) {

            equalizer?.release()
            equalizer = null

            attachWithDelay( context, mediaPlayer )
        }

        when ( equalizer ) {

            null -> {}
            else -> {

                try {

                    setupView()
                    // Moves the spinner to the stored position, the preset attachEqualizer
                    // applied.
                    selectPreset(presetDatabase.loadPresetPosition(context))

                } catch ( e: Exception ) {

                    Log.d("EqualizerControls", "Rendering of the equalizer failed!", e)
                    Commons.showToast(context, context.getString(R.string.equalizerError_3), Toast.LENGTH_SHORT)
                }
            }
        }
    }
}
