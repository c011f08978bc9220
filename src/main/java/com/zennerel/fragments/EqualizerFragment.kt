/*
 * Shows the equalizer screen. onViewCreated binds the preset buttons, the preset name field, the
 * layouts and the preset spinner. It passes them all into an EqualizerControls instance and fills
 * that instance from ManageMediaPlayers' current player. The controller receives its views at
 * construction. It is therefore disposed only in onDestroy, after onDestroyView has already
 * cleared the fragment's own view fields. The layout animator is created only when a context is
 * present and is released in onDestroy.
 */
package com.zennerel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.externalaudio.ManageMediaPlayers
import app.monetization.AdsManager
import app.player.controls.EqualizerControls
import layoutanimation.LayoutAnimator
import com.zennerel.music_player.R
import com.zennerel.views.spinner.MySpinner

/**
 * A simple [Fragment] subclass.
 * Use the [EqualizerFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class EqualizerFragment : Fragment() {
    private var mainLayout: LinearLayout? = null
    private var presetSpinner: MySpinner? = null

    private var layoutAnimator: LayoutAnimator? = null

    private var equalizerController: EqualizerControls? = null
    private var addButton: ImageButton? = null
    private var saveButton: ImageButton? = null
    private var deleteButton: ImageButton? = null
    private var resetButton: ImageButton? = null
    private var discardButton: ImageButton? = null
    private var presetNameEditText: EditText? = null
    private var equalizerMainLayout: LinearLayout? = null
    private var addNewCustomLayout: LinearLayout? = null
    private val logTag = "EqualizerFragment"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addButton = view.findViewById(R.id.addNewCustomEqualizer) as ImageButton
        saveButton = view.findViewById(R.id.saveEqualizerPresetButton) as ImageButton
        deleteButton = view.findViewById(R.id.deleteEqualizerPresetButton) as ImageButton
        resetButton = view.findViewById(R.id.resetEqualizerPresetButton) as ImageButton
        discardButton = view.findViewById(R.id.discardEqualizerPresetButton) as ImageButton
        presetNameEditText = view.findViewById(R.id.saveEqualizerPresetNameEditText) as EditText
        equalizerMainLayout = view.findViewById(R.id.equalizerMainLinearLayout) as LinearLayout
        addNewCustomLayout = view.findViewById(R.id.addNewCustomEqualizerLinearLayout) as LinearLayout
        mainLayout = view.findViewById(R.id.mainEqualizerLayout) as LinearLayout
        presetSpinner = view.findViewById(R.id.equalizerPresetSpinner) as MySpinner

        // animator for equalizer ui
        layoutAnimator = context?.let { LayoutAnimator(it, null, equalizerMainLayout!!, 0, 350) }
        layoutAnimator?.setEnabled(false)

        // Unlike the context?.let above, requireContext throws if the fragment is not attached.
        // The !! casts also throw if any of those views were missing from the layout.
        equalizerController = EqualizerControls(
            requireContext(), mainLayout!!, addNewCustomLayout!!, presetSpinner!!, addButton,
            saveButton, deleteButton, resetButton, discardButton, presetNameEditText
        )

        // Fills the controls from whatever ManageMediaPlayers' current player is when the view is
        // created.
        equalizerController!!.initiateEqualizerView(ManageMediaPlayers.companion.currentPlayer)

        layoutAnimator?.setAnimating(false)

        // context is passed as is and may be null here.
        AdsManager.incrementInterstitialCounter(context)
        AdsManager.showInterstitial(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_equalizer, container, false)
    }

    override fun onDestroy() {
        layoutAnimator?.release()
        layoutAnimator = null

        // The controller is disposed before its reference is dropped, so it can stop whatever it
        // set up against the player.
        equalizerController?.dispose()
        equalizerController = null

        super.onDestroy()
    }

    override fun onDestroyView() {
        // Only the fragment's own references are cleared here. The controller still holds the
        // views it was given until onDestroy disposes it.
        addButton = null
        saveButton = null
        deleteButton = null
        resetButton = null
        discardButton = null
        presetNameEditText = null
        equalizerMainLayout = null
        addNewCustomLayout = null
        mainLayout = null
        presetSpinner = null

        super.onDestroyView()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment EqualizerFragment.
         */
        fun newInstance() =
            EqualizerFragment().apply {
                arguments = Bundle().apply {}
            }
    }
}
