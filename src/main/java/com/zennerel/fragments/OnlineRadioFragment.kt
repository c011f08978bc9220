/*
 * Hosts the online radio screen. onViewCreated finds two station lists, a loading spinner, a
 * blinking loading label and a failure layout, passes them to an OnlineRadiosView and asks it to
 * load stations. The controller outlives the view references, which are cleared in onDestroyView,
 * and is cleaned up and dropped only in onDestroy. Each view creation also counts toward
 * interstitial ads without showing one.
 */
package com.zennerel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.music_player.R
import app.monetization.AdsManager
import app.onlineradio.ui.OnlineRadiosView

class OnlineRadioFragment : Fragment() {

    companion object factory {
        fun newInstance(): OnlineRadioFragment {
            val args = Bundle()
            val fragment = OnlineRadioFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * This is null until onViewCreated and again after onDestroy; the null-safe cleanup call makes
     * onDestroy do nothing when no controller was made.
     */
    private var onlineRadioController: OnlineRadiosView? = null

    private val logTag = "OnlineRadioFragment"
    private var suggestedRadiosListView: RecyclerView? = null
    private var categoriesRadiosListView: RecyclerView? = null
    private var radioStationsLoadingSpinner: ProgressBar? = null
    private var loadingRadioStationsTextView: TextView? = null
    private var failedToFetchRadioStationLinearLayout: LinearLayout? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        suggestedRadiosListView = view.findViewById<View>(R.id.gridViewSuggestedRadios) as RecyclerView
        categoriesRadiosListView = view.findViewById<View>(R.id.gridViewCategoriesRadios) as RecyclerView
        radioStationsLoadingSpinner = view.findViewById<View>(R.id.loadingRadioStationsSpinner) as ProgressBar
        loadingRadioStationsTextView = view.findViewById<View>(R.id.loadingRadiosTextView) as TextView
        // Assigning animation attaches the blink animation loaded from resources to the loading
        // label.
        loadingRadioStationsTextView?.animation =
            AnimationUtils.loadAnimation(context, R.anim.blink)
        failedToFetchRadioStationLinearLayout =
            view.findViewById<View>(R.id.failedToFetchRadioStationLinearLayout) as LinearLayout

        // context?.let yields null when there is no context, and the !! on the next call would
        // then throw; during onViewCreated the fragment is attached, so context is set.
        onlineRadioController = context?.let {
            OnlineRadiosView(
                it,
                suggestedRadiosListView!!,
                categoriesRadiosListView!!,
                radioStationsLoadingSpinner!!,
                loadingRadioStationsTextView!!,
                failedToFetchRadioStationLinearLayout!!
            )
        }

        onlineRadioController!!.loadRadios()

        // This counts the view creation for interstitials but, unlike the now-playing screen, does
        // not call showInterstitial.
        AdsManager.incrementInterstitialCounter(context)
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
        return inflater.inflate(R.layout.fragment_online_radio, container, false)
    }

    override fun onDestroy() {
        // cleanup runs before the field is nulled, and both happen after onDestroyView has already
        // cleared the fragment's own references to the views passed in.
        onlineRadioController?.cleanup()
        onlineRadioController = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Only the fragment's references are dropped here; the controller built from these views
        // is left for onDestroy.
        suggestedRadiosListView = null
        categoriesRadiosListView = null
        radioStationsLoadingSpinner = null
        loadingRadioStationsTextView = null
        failedToFetchRadioStationLinearLayout = null
        super.onDestroyView()
    }
}
