/*
 * Lists the radio stations of one category. newInstance serialises the station list to JSON in the
 * arguments bundle, and onCreate parses it back with Gson. onViewCreated builds a
 * CategoryRadiosView, shows the stations and marks an empty list. It then polls on the main thread
 * until PlayMusicActivity.menu exists and attaches the search to the grid. onDestroyView detaches
 * the search. onDestroy releases the radios view, which also stops any poll still pending.
 */
package com.zennerel.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.menu.MenuControls
import app.onlineradio.ui.CategoryRadiosView
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import com.zennerel.model.SearchViewClassTypeEnum
import com.zennerel.music_player.R
import com.google.gson.reflect.TypeToken
import com.zennerel.common.Commons

class OnlineRadioInCategoryFragment : Fragment() {
  private val radiosKey = "radiosForCategory"
  /**
   * This is null when the arguments hold no JSON, because Gson returns null for null input.
   */
  private var radios: ArrayList<RadioStationV2>? = null
  private var category: String? = null
  private var menuHelper: MenuControls? = null
  private var radiosView: CategoryRadiosView? = null
  private var radioGridView: RecyclerView? = null
  private var categoryNameView: TextView? = null
  private var backButton: ImageButton? = null
  private val TAG = "OnlineRadioInCategoryFragment"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)
      radioGridView = view.findViewById(R.id.gridViewCategoryRadios) as RecyclerView
      categoryNameView = view.findViewById(R.id.onlineRadioCategoryName) as TextView
      backButton = view.findViewById(R.id.onlineRadioCategoryBackButton) as ImageButton

      menuHelper = MenuControls()
      radiosView = CategoryRadiosView(
        context!!,
        category!!,
        radioGridView!!,
        categoryNameView!!,
        backButton!!
      )

      // A null list shows nothing and leaves the not-found label hidden. An empty list shows the
      // label and still passes the empty list to showRadios.
      if (radios != null) {
        if (radios!!.isEmpty()) {
          val radiosNotFoundTextView = view.findViewById(R.id.radiosNotFoundInCategory) as TextView
          radiosNotFoundTextView.visibility = View.VISIBLE
        }
        radiosView!!.showRadios(radios!!)
      }
      attachMenuWhenReady(radioGridView)
    }

  // polls every 250 ms until the activity menu exists, then wires the search to the list
  private fun attachMenuWhenReady(list: RecyclerView?) {
    // The handler is local to this call, so removing its callbacks affects only this poll's ticks.
    val handler = Handler(Looper.getMainLooper())
    val tick = object : Runnable {
      override fun run() {
        // onDestroy sets radiosView to null. A tick still queued after that stops polling here
        // instead of rescheduling itself for good.
        if (radiosView == null) {
          handler.removeCallbacksAndMessages(null); return
        }
        // If the menu appears on the third check, attachSearch runs about 500 ms after the first
        // check.
        if (PlayMusicActivity.menu != null && list != null) {
          handler.removeCallbacksAndMessages(null)
          menuHelper?.attachSearch(
            context,
            PlayMusicActivity.menu!!,
            list,
            SearchViewClassTypeEnum.ONLINE_RADIO
          )
        } else {
          handler.postDelayed(this, 250)
        }
      }
    }
    // The first check runs synchronously inside onViewCreated. Later checks are posted to the main
    // looper.
    tick.run()
  }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val radiosJson = arguments?.getString(radiosKey)
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // RadioStationV2 objects rather than generic maps.
        val gsonType = object : TypeToken<ArrayList<RadioStationV2>>() {

        }.type
        radios = Commons.gson.fromJson(radiosJson, gsonType)
        category = arguments?.getString(category)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_online_radio_in_category, container, false)
    }

    override fun onDestroy() {
      radiosView?.release()
      radiosView = null
      super.onDestroy()
    }

    override fun onDestroyView() {
      // Search is detached before the helper reference is dropped.
      menuHelper?.detachListView()
      menuHelper = null

      radioGridView = null

      super.onDestroyView()
    }

    companion object {
        fun newInstance(categoryName: String, stationsInCategory: List<RadioStationV2>) =
            OnlineRadioInCategoryFragment().apply fragment@{
                arguments = Bundle().apply {
                    // The station list travels as a JSON string and is decoded in onCreate with
                    // the same Gson instance.
                    putString(radiosKey, Commons.gson.toJson(stationsInCategory))
                    // keyed by the fragment's category field, which is still unset here
                    putString(this@fragment.category, categoryName)
                }
            }
    }
}
