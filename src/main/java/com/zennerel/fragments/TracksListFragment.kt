/*
 * Shows the track list screen, or a warning message when there are no tracks. onCreateView
 * inflates the layout. onViewCreated then finds the container, RecyclerView and fast scroller by
 * id, wraps them in a FastScrollManager and a TracksListUi, and starts polling until the activity
 * menu exists so search can attach. If the track count is zero or the current playlist is empty,
 * the container's children are swapped for a built-in icon and message. An interstitial is
 * requested either way. Teardown is split: onDestroyView drops search and the view references, and
 * onDestroy releases the two controllers.
 */
package com.zennerel.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.menu.MenuControls
import app.monetization.AdsManager
import app.tracklist.TracksListUi
import app.tracks.TracksListGenerator
import app.ui.FastScrollManager
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import com.zennerel.model.SearchViewClassTypeEnum
import com.zennerel.music_player.R
import com.qtalk.recyclerviewfastscroller.RecyclerViewFastScroller

class TracksListFragment : Fragment() {

    /**
     * Created in onViewCreated but released only in onDestroy, so it outlives the view references
     * nulled in onDestroyView.
     */
    private var scrollController: FastScrollManager? = null
    private var tracksListController: TracksListUi? = null
    private var contextMenuHelper: MenuControls? = null
    private val tag = "TracksListFragment"

    // UI references (construye con findViewById, sin DataBinding)
    private var tracksContainer: FrameLayout? = null
    /**
     * Set in onViewCreated and cleared in onDestroyView, so it is null whenever no view exists.
     */
    private var tracksListView: RecyclerView? = null
    private var fastScroller: RecyclerViewFastScroller? = null

    companion object {
        /**
         * Takes no parameters and attaches an empty Bundle as the arguments.
         */
        fun newInstance(): TracksListFragment {
            val args = Bundle()
            val frag = TracksListFragment()
            frag.arguments = args
            return frag
        }
    }

    // Espera a que el menu de la actividad exista para enlazar la busqueda
    private fun setupContextMenu(recyclerView: RecyclerView?) {
        // Polls every 250 ms on the main thread until the activity menu exists. The first check
        // runs synchronously at the end. Polling stops once tracksListController is null, which
        // happens in onDestroy.
        val menuReadyHandler = Handler(Looper.getMainLooper())
        // Captures the recyclerView passed in, so a later successful poll attaches search to that
        // same list.
        val menuReadyRunnable = object : Runnable {
            override fun run() {
                val currentCtrl = tracksListController
                if (currentCtrl == null) {
                    // Controlador ya no existe, detener handler
                    menuReadyHandler.removeCallbacksAndMessages(null)
                } else {
                    val menu = PlayMusicActivity.menu
                    if (menu != null && recyclerView != null) {
                        // Clears every pending post on this handler. The handler is local to this
                        // call, so only this poll's reposts are dropped.
                        menuReadyHandler.removeCallbacksAndMessages(null)
                        // Reached at most once per setupContextMenu call, because pending reposts
                        // were just cleared and none is posted after this.
                        contextMenuHelper?.attachSearch(context, menu, recyclerView, SearchViewClassTypeEnum.TRACK_LIST)
                    } else {
                        menuReadyHandler.postDelayed(this, 250)
                    }
                }
            }
        }
        menuReadyRunnable.run()
    }

    /**
     * Clears every child of layout first, then adds one centered vertical column: the icon, with
     * the message below it.
     */
    private fun showEmptyMessage(context: Context, layout: FrameLayout) {
        layout.removeAllViews()
        val linearLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            gravity = android.view.Gravity.CENTER
            orientation = LinearLayout.VERTICAL
        }
        val noMusicImage = ImageView(context).apply {
            setImageResource(R.drawable.baseline_warning_48dp)
            // 6dp of padding on every side, inside the 96dp square set below.
            setPadding(
                context.resources.getDimension(R.dimen.pixel_06dp).toInt(),
                context.resources.getDimension(R.dimen.pixel_06dp).toInt(),
                context.resources.getDimension(R.dimen.pixel_06dp).toInt(),
                context.resources.getDimension(R.dimen.pixel_06dp).toInt()
            )
            layoutParams = LinearLayout.LayoutParams(
                context.resources.getDimension(R.dimen.pixel_96dp).toInt(),
                context.resources.getDimension(R.dimen.pixel_96dp).toInt()
            )
            // Icon and text both use 0.6 alpha, so the message looks dimmed.
            alpha = 0.6f
        }
        val tv = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            gravity = android.view.Gravity.CENTER
            alpha = 0.6f
            setTextColor(Color.WHITE)
            // 16dp on the left, top and right with none at the bottom, which separates the text
            // from the icon above it.
            setPadding(
                context.resources.getDimension(R.dimen.pixel_16dp).toInt(),
                context.resources.getDimension(R.dimen.pixel_16dp).toInt(),
                context.resources.getDimension(R.dimen.pixel_16dp).toInt(),
                0
            )
            text = context.getString(R.string.noneTacksFoundFailureMessage)
        }
        linearLayout.addView(noMusicImage)
        linearLayout.addView(tv)
        layout.addView(linearLayout)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bind views (sin DataBinding)
        tracksContainer = view.findViewById<View>(R.id.tracksListFragment) as FrameLayout
        tracksListView = view.findViewById<View>(R.id.tracksListView) as RecyclerView
        fastScroller = view.findViewById<View>(R.id.recyclerViewFastScrollerTracks) as RecyclerViewFastScroller

        val ctx = context
        // The manager is built only when the fragment has a context, and it is enabled right
        // after.
        scrollController = if (ctx != null) FastScrollManager(
            ctx,
            tracksContainer,                 // FrameLayout que contiene el RecyclerView
            tracksListView!!,                 // RecyclerView
            null,
            fastScroller!!,                  // RecyclerViewFastScroller (tu widget)
            350L,
            350L
        ) else null
        scrollController!!.setEnabled(true)

        // Inicializa el controlador manual de RecyclerView + FastScroller
        tracksListController = if (ctx != null) TracksListUi(ctx, tracksListView!!, fastScroller!!) else null
        // Runs once per view creation, after the RecyclerView and scroller are bound.
        tracksListController!!.setUp()

        contextMenuHelper = MenuControls()
        // Must run after tracksListController is assigned. Otherwise the first poll sees null
        // and stops at once.
        setupContextMenu(tracksListView)

        // A null current playlist gives a null size, and null != 0 is true. So with 12 tracks and
        // no playlist loaded the list branch runs. A count of 0, or a loaded playlist with 0
        // tracks, shows the message instead.
        if (TracksListGenerator.getTrackCount() != 0 && WexPlaylistLoader.currentPlaylist?.tracks?.size != 0) {
            scrollController!!.hide()
            // The interstitial is requested on both branches, so it is requested whether or not
            // the list is empty.
            AdsManager.showInterstitial(this.context)
        } else {
            // requireContext throws if the fragment is detached, unlike the nullable context used
            // above.
            showEmptyMessage(requireContext(), tracksContainer!!)
            AdsManager.showInterstitial(this.context)
        }
    }

    /**
     * Runs before onViewCreated. attachToRoot is false because the fragment framework adds the
     * returned view to the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Infla el layout base
        return inflater.inflate(R.layout.fragment_tracks_list, container, false)
    }

    /**
     * Nulling tracksListController also ends any pending menu poll on its next run.
     */
    override fun onDestroy() {
        scrollController?.release()
        scrollController = null
        tracksListController?.release()
        tracksListController = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Runs before onDestroy, so search is detached while the list view still exists.
        contextMenuHelper?.detachListView()
        contextMenuHelper = null
        tracksContainer = null
        tracksListView = null
        fastScroller = null
        super.onDestroyView()
    }
}
