/*
 * Shows one category of online radio stations in a fast-scrolling list and hooks the activity's
 * search menu up to it. The station list travels through the fragment arguments as a JSON string:
 * newInstance serializes it, onCreate parses it back, and onViewCreated builds the list UI from
 * it. The menu may not exist yet when the view is created, so a main-thread task polls for it
 * every 100 ms until it appears or the fragment is destroyed.
 */
package com.zennerel.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.zennerel.activities.PlayMusicActivity.Companion.menu
import com.zennerel.activities.R
import com.zennerel.common.Commons.Companion.gson
import com.zennerel.core.online_radio_manager.models.RadioStation
import com.zennerel.model.SearchViewClassTypeEnum
import com.zennerel.ui_handles.menu.MenuControls
import com.zennerel.ui_handles.online_radios.OnlineRadiosCategoryUI
import com.google.gson.reflect.TypeToken
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller

import java.util.ArrayList

import kotlin.jvm.JvmStatic

class OnlineRadioCategoryFragment : Fragment() {
    private var radioListToRender: ArrayList<RadioStation>? = null
    private var onlineRadiosCategoryUI: OnlineRadiosCategoryUI? = null
    private val debugTag = "OnlineRadioCategoryFragment"

    /**
     * Bundle key used both to store and to read back the station list JSON.
     */
    private val radiosForCategory = "radiosForCategory"

    companion object {
        @JvmStatic
        fun newInstance(radioListToRender: ArrayList<RadioStation>) =
            OnlineRadioCategoryFragment().apply {
                // This runs inside apply on the new fragment, which is how the instance property
                // radiosForCategory is reachable from the companion.
                arguments = Bundle().apply {
                    putString(radiosForCategory, gson.toJson(radioListToRender))
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_online_radio_category, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val receivedRadioListToRender: String? = arguments?.getString(radiosForCategory)
        // With no arguments or no key the string is null, and Gson returns null for null input, so
        // radioListToRender stays null and onViewCreated skips initiate.
        radioListToRender = gson.fromJson<ArrayList<RadioStation>>(
            receivedRadioListToRender,
            object : TypeToken<ArrayList<RadioStation?>?>() {}.type
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val onlineRadioListView = view.findViewById(R.id.onlineRadioListView) as RecyclerView
        val recyclerViewFastScrollerRadios =
            view.findViewById(R.id.recyclerViewFastScrollerRadios) as RecyclerViewFastScroller

        // The UI object is built only while the fragment has a context.
        onlineRadiosCategoryUI = context?.let {
            OnlineRadiosCategoryUI(
                it,
                onlineRadioListView,
                recyclerViewFastScrollerRadios
            )
        }

        if (radioListToRender != null) {
            onlineRadiosCategoryUI!!.initiate(radioListToRender!!)
        }

        initSearchView(onlineRadioListView)
    }

    private fun initSearchView(listView: RecyclerView) {
        val handler = Handler(Looper.getMainLooper())
        // Re-posts itself every 100 ms until the shared menu is set. A null
        // onlineRadiosCategoryUI, cleared in onDestroy, ends the loop instead.
        val taskMenuCheck: Runnable = object : Runnable {
            override fun run() {
                if (onlineRadiosCategoryUI == null) { //fragment has been destroyed
                    // Passing null removes every pending callback on this handler, so no further
                    // retry runs.
                    handler.removeCallbacksAndMessages(null)
                } else if (menu != null && listView != null) {
                    handler.removeCallbacksAndMessages(null)
                    MenuControls.initSearchView(
                        menu!!,
                        listView, SearchViewClassTypeEnum.ONLINE_RADIO
                    )
                } else {
                    handler.postDelayed(this, 100)
                }
            }
        }
        // The first check runs immediately on the calling thread, and only the retries go through
        // the handler.
        taskMenuCheck.run()
    }

    override fun onDestroy() {
        onlineRadiosCategoryUI?.onDestroy()
        // Clearing this field is what tells any pending menu poll to stop on its next run.
        onlineRadiosCategoryUI = null
        super.onDestroy()
    }
}
