/*
 * Shows a form for submitting an online radio station. onViewCreated gathers the name, URL, tags
 * and favicon fields, a country picker, cancel and submit buttons, a progress bar and a message
 * label, then hands them all to a SubmitOnlineRadioView and has it install click listeners. The
 * form's behaviour lives in that view object; the fragment only creates it, calls cancelSubmit on
 * it in onDestroy, and drops its own view references in onDestroyView.
 */
package com.zennerel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zennerel.music_player.R
import com.hbb20.CountryCodePicker
import app.onlineradio.ui.SubmitOnlineRadioView

class SubmitRadioStationFragment : Fragment() {
    companion object {
        fun newInstance(): SubmitRadioStationFragment {
            val args = Bundle()
            val fragment = SubmitRadioStationFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * This field is kept past onDestroyView so that onDestroy can still call cancelSubmit on it.
     */
    private var submitOnlineRadioView: SubmitOnlineRadioView? = null

    private val logTag = "SubmitOnlineRadioStationFragment"
    private var nameEditText: EditText? = null
    private var urlEditText: EditText? = null
    private var tagsEditText: EditText? = null
    private var faviconEditText: EditText? = null
    private var countryCodePicker: CountryCodePicker? = null
    private var cancelButton: Button? = null
    private var submitButton: Button? = null
    private var waitingProgressBar: ProgressBar? = null
    private var messageTextView: TextView? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each lookup is cast with as, so a missing id or a view of a different type throws at the
        // cast.
        nameEditText = view.findViewById<View>(R.id.nameSubmitOnlineRadioStationEditText) as EditText
        urlEditText = view.findViewById<View>(R.id.urlSubmitOnlineRadioStationEditText) as EditText
        tagsEditText = view.findViewById<View>(R.id.tagsSubmitOnlineRadioStationEditText) as EditText
        faviconEditText = view.findViewById<View>(R.id.faviconSubmitOnlineRadioStationEditText) as EditText
        countryCodePicker =
            view.findViewById<View>(R.id.countryCodeSubmitOnlineRadioStationCountryCodePicker) as CountryCodePicker
        cancelButton = view.findViewById<View>(R.id.cancelSubmitOnlineRadioStationButton) as Button
        submitButton = view.findViewById<View>(R.id.submitSubmitOnlineRadioStationButton) as Button
        waitingProgressBar = view.findViewById<View>(R.id.waitingSubmitOnlineRadioStationProgressBar) as ProgressBar
        messageTextView = view.findViewById<View>(R.id.messageSubmitOnlineRadioStationTextView) as TextView

        // requireContext throws if the fragment is detached, whereas the other fragments use
        // context?.let; during onViewCreated the fragment is attached. The !! assertions hold
        // because every field was assigned just above.
        submitOnlineRadioView = SubmitOnlineRadioView(
            requireContext(),
            nameEditText!!,
            urlEditText!!,
            tagsEditText!!,
            faviconEditText!!,
            countryCodePicker!!,
            cancelButton!!,
            submitButton!!,
            waitingProgressBar!!,
            messageTextView!!
        )

        // Listeners are set up only after construction, because the view object receives every
        // widget through its constructor.
        submitOnlineRadioView?.setupClickListeners()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        return inflater.inflate(R.layout.fragment_submit_radio_station, container, false)
    }

    override fun onDestroy() {
        // This runs after onDestroyView, so at this point the fragment no longer references the
        // widgets it handed to submitOnlineRadioView.
        submitOnlineRadioView?.cancelSubmit()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Only the fragment's own view references are dropped here; submitOnlineRadioView is left
        // in place for onDestroy.
        nameEditText = null
        urlEditText = null
        tagsEditText = null
        faviconEditText = null
        countryCodePicker = null
        cancelButton = null
        submitButton = null
        waitingProgressBar = null
        messageTextView = null
        super.onDestroyView()
    }
}
