package com.zennerel.ui_handles.online_radios

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.online_radio_manager.models.RadioStation
import com.zennerel.views.listview_adapters.online_radio.OnlineRadioViewAdapter
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller
import com.takusemba.multisnaprecyclerview.MultiSnapHelper
import com.takusemba.multisnaprecyclerview.SnapGravity

class OnlineRadiosCategoryUI(
    var context: Context,
    private var onlineRadioListView: RecyclerView,
    private val radiosFastScroller: RecyclerViewFastScroller
) {
    private val tag = "OnlineRadiosCategoryUI"

    private val radioStationHandler = Handler(Looper.getMainLooper())

    fun initiate(radioListToRender: ArrayList<RadioStation>) {
        // init recycler view
        initiateOnlineRadiosListView(radioListToRender)
        // Polling starts only after the adapter is attached, so the first scroll targets a
        // populated list.
        handlerForOnlineRadiosUi()
    }

    private fun initiateOnlineRadiosListView(radioListToRender: ArrayList<RadioStation>) {
        // init custom adapter/listview
        val adapter = OnlineRadioViewAdapter(context, radioListToRender)
        val linearLayout = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // use a linear layout manager.
        onlineRadioListView.layoutManager = linearLayout
        // item changes don't affect the list size
        onlineRadioListView.setHasFixedSize(true)

        // With no animator, the full refreshes below rebind rows without change animations.
        onlineRadioListView.itemAnimator = null

        val snapHelper = MultiSnapHelper(
            SnapGravity.START,
            1,
            200f
        )

        snapHelper.attachToRecyclerView(onlineRadioListView)
        onlineRadioListView.adapter = adapter
        // assign handler
        radiosFastScroller.setHandleStateListener(object :
            RecyclerViewFastScroller.HandleStateListener {

            /** Called when this RecyclerViewFastScroller handler is engaged */
            override fun onEngaged() {
                super.onEngaged()
            }

            /** Called when this RecyclerViewFastScroller handler is dragged */
            override fun onDragged(
                offset: Float,
                position: Int
            ) {
                super.onDragged(offset, position)
                // A class-wide flag that every adapter instance shares; it stays true for the
                // whole drag.
                OnlineRadioViewAdapter.isScrolling = true
            }

            /** Called when this RecyclerViewFastScroller handler is released */
            override fun onReleased() {
                // Cleared on release, then every row is rebound once.
                OnlineRadioViewAdapter.isScrolling = false
                // update UI
                onlineRadioListView.adapter?.notifyDataSetChanged()
            }
        })
    }


    /**
     * Runs 50 ms later on the view's queue, so the scroll happens after any pending layout.
     */
    private fun updateListViewToPlayingRadioStation(
        radioStationName: String?,
        position: Int?
    ) {
        // post into message queue to be executed
        onlineRadioListView.postDelayed({
            // get index of the playing RadioStation
            val index = if (position != null) {
                position
            } else if (radioStationName != null) {
                // indexOfFirst gives -1 when no station has that name; takeIf turns it into null
                // so nothing scrolls, as does a list without its adapter. The index is a position
                // in the adapter's filtered list, the rows the list shows.
                (onlineRadioListView.adapter as? OnlineRadioViewAdapter)?.onlineRadiosFiltered?.indexOfFirst {
                    it.name == radioStationName
                }?.takeIf { it != -1 }
            } else {
                null
            }
            // scroll to index
            if (index != null) {
                onlineRadioListView.scrollToPosition(index)
                // update ui
                onlineRadioListView.adapter?.notifyDataSetChanged()
            }
            // set false
            MediaPlayerState.shouldUpdateRadioStationListUI = false
        }, 50)

    }

    // polls every second whether the list has to follow the playing radio station
    private fun handlerForOnlineRadiosUi() {
        // The first check runs at once on the calling thread, then re-posts itself every 1000 ms
        // on the main looper until onDestroy removes all callbacks.
        object : Runnable {
            override fun run() {
                if (MediaPlayerState.currentTrack?.streamUrl != null && MediaPlayerState.shouldUpdateRadioStationListUI) {
                    // update ui
                    updateListViewToPlayingRadioStation(
                        MediaPlayerState.currentTrack?.title,
                        null
                    )
                }
                // repeat function
                radioStationHandler.postDelayed(this, 1000)
            }
        }.run()
    }

    fun onDestroy() {
        // destroy adapter
        if (onlineRadioListView.adapter != null) {
            // Detaching the adapter lets the RecyclerView drop its rows and the station list.
            onlineRadioListView.adapter = null
        }
        // destroy handler
        radioStationHandler.removeCallbacksAndMessages(null)
    }
}
