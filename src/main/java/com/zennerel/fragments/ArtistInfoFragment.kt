/*
 * Shows details about the artist of the track currently held in MediaPlayerState. onViewCreated
 * finds the views and bundles them into an ArtistDetailsViewsHolder. It then enqueues a repeatable
 * task under a per-instance id: canUpdateArtistInfo is its condition and loadArtistDetails is its
 * action. The shared flag MediaPlayerState.shouldUpdateArtistInfo links the two. It is set to true
 * when the view is created, and each load replaces it with the result of the fetch. onDestroyView
 * drops the views holder. onDestroy removes the task by id, resets the manager and releases the
 * animator.
 */
package com.zennerel.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.artist.details.ArtistDetailsUiBuilder
import app.artistdetails.ArtistDetailsManager
import app.monetization.AdsManager
import layoutanimation.LayoutAnimator
import com.zennerel.core.artist_track_info_puller.models.ArtistDetailsViewsHolder
import com.zennerel.core.media_player.models.MediaPlayerPlayingType
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.music_player.R
import misatec.RepeatableTasks
import com.zennerel.common.animation.Animations
import java.util.UUID

/**
 * A simple [Fragment] subclass.
 * Use the [ArtistInfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class ArtistInfoFragment : Fragment() {
  private val logTag = "ArtistInfoFragment"
  
  /**
   * The random suffix gives each fragment instance its own task id, so removeTask in onDestroy
   * removes only this instance's task.
   */
  private val handlerId = "artistDetailsHandler-" + UUID.randomUUID().toString()
  private val artistDetailsManager = ArtistDetailsManager()
  
  private var artistDetailsLayout: LinearLayout? = null
  
  private var viewsHolder: ArtistDetailsViewsHolder? = null
  
  private var layoutAnimator: LayoutAnimator? = null
  
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val mainActivity = requireContext()
    
    artistDetailsLayout = view.findViewById(R.id.artistDetailsMainLinearLayout) as LinearLayout
    val mainArtistLayout = view.findViewById(R.id.artistInfoLayout) as LinearLayout
    val artistImage = view.findViewById(R.id.artistImage) as ImageView
    val loadingArtistSpinner = view.findViewById(R.id.loadingArtistDetailsSpinner) as ProgressBar
    val artistInfoTextView = view.findViewById(R.id.artistInfo) as TextView
    val topTracksTableLayout = view.findViewById<TableLayout>(R.id.topTrackTableLayout)
    val topAlbumsTableLayout = view.findViewById<TableLayout>(R.id.topAlbumTableLayout)
    val artistDetailsEnableDisableTextView =
      view.findViewById(R.id.artistDetailsEnableDisableTextView) as TextView
    
    // The animator over the details layout is created with animations disabled, and
    // setAnimating(false) is called once setup below has finished.
    layoutAnimator = LayoutAnimator(mainActivity, null, artistDetailsLayout!!, 0, 350)
    layoutAnimator!!.setEnabled(false)
    
    viewsHolder = ArtistDetailsViewsHolder(
      mainArtistLayout,
      artistImage,
      loadingArtistSpinner,
      artistInfoTextView,
      topTracksTableLayout,
      topAlbumsTableLayout,
      artistDetailsEnableDisableTextView
    )
    
    // Forcing the flag to true lets the first eligible tick load details even if an earlier load
    // left it false.
    MediaPlayerState.shouldUpdateArtistInfo = true
    artistImage.visibility = View.INVISIBLE
    
    // repeat checking to see if the artist detail can be updated then proceeds to update it
    RepeatableTasks.TaskManager.enqueue(RepeatableTasks.TaskManager.TaskToExecute(
      handlerId,
      {
        // whether it can update artist info (resume/play)
        canUpdateArtistInfo()
      }, {
        // update onto the UI
        viewsHolder?.let {
          // viewsHolder is null between onDestroyView and onDestroy, so a tick that runs in that
          // gap does nothing.
          loadArtistDetails(
            mainActivity,
            it,
            artistImage
          )}
      }
    ))
    
    layoutAnimator!!.setAnimating(false)
    // The counter is incremented before showInterstitial on every view creation, including
    // recreation after returning from the back stack.
    AdsManager.incrementInterstitialCounter(mainActivity)
    AdsManager.showInterstitial(mainActivity)
  }
  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val arguments = arguments
    if (arguments != null) {
    }
  }
  
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_artist_info, container, false)
  }
  
  /**
   * The outer negation of three OR-ed failure cases is the same as requiring all three conditions
   * at once. For example, status PLAYING with the flag true and type LOCAL_PLAYING gives true,
   * while the same state with any other playing type gives false.
   */
  private fun canUpdateArtistInfo(): Boolean {
    // true only while playing, paused or stopped, when an update is pending
    // and the track is played locally
    return !(!(MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PLAYING ||
        MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PAUSED ||
        MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.STOPPED)
        || !MediaPlayerState.shouldUpdateArtistInfo
        || MediaPlayerPlayingType.LOCAL_PLAYING != MediaPlayerState.currentPlayingType)
  }
  
  private fun loadArtistDetails(
    mainActivity: Context,
    viewHolder: ArtistDetailsViewsHolder,
    artistImage: ImageView?
  ) {
    try {
      // This stays false on the null-track path. The flag is then cleared, so no further loads run
      // until something sets it again.
      var isArtistDetailSearchOccurring = false
      val currentTrack = MediaPlayerState.currentTrack
      
      if (currentTrack == null) {
        // clear
        viewHolder.artistInfoTextView!!.text = mainActivity.getString(R.string.not_available)
        ArtistDetailsUiBuilder.clearTopRows(viewHolder)
        artistImage!!.setImageResource(R.drawable.baseline_person_white_48dp)
        // The placeholder no longer claims the last artist, so that artist's details load again.
        artistImage.contentDescription = null
        
        artistImage.setOnClickListener {
          // intentionally doing nothing
        }
        
        // animate main layout while it is shown
        if (viewHolder.mainArtistLayout!!.isShown) {
          Animations().alphaAnimation(0, 1, 1500, viewHolder.mainArtistLayout)
        }
      } else {
        // Whatever fetchArtistDetails returns is written back to the shared flag below. A true
        // result makes the task call this method again on a later tick.
        isArtistDetailSearchOccurring = artistDetailsManager.fetchArtistDetails(
          mainActivity,
          MediaPlayerState.currentTrack!!,
          viewHolder
        )
      }
      
      MediaPlayerState.shouldUpdateArtistInfo = isArtistDetailSearchOccurring
    } catch (ex: Exception) {
      // An exception skips the flag assignment. Because the condition required the flag to be
      // true, it stays true and the next eligible tick retries the load.
      Log.d(tag, "Something went wrong with artistDetailsPuller!", ex)
    }
  }
  
  /**
   * The task is removed before the manager is reset and the animator released, so no tick can use
   * them afterwards.
   */
  override fun onDestroy() {
    RepeatableTasks.TaskManager.removeTask(handlerId)
    artistDetailsManager.reset()
    layoutAnimator?.release()
    layoutAnimator = null
    super.onDestroy()
  }
  
  override fun onDestroyView() {
    viewsHolder = null

    super.onDestroyView()
  }
  
  companion object {
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ArtistInfoFragment.
     */
    fun newInstance() =
      ArtistInfoFragment().apply {
        // The bundle is empty, so onCreate finds non-null arguments that carry no values.
        arguments = Bundle().apply {}
      }
  }
  
}
