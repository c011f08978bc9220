/*
 * Lets the user pick a screen background from the raw resources and applies either the stored
 * choice or a blurred image to root views. initiateGridViewBackgrounds collects resource ids by
 * reflection and fills the grid. It keeps selectedBackgroundIndex in step with grid clicks and
 * with the stored preference. saveBackgroundImage stores the id at that index, so it depends on
 * initialisation having run first. Choices are stored and compared as decimal strings of resource
 * ids, and each one except background_pattern_0 is drawn tiled. Both companion overloads share
 * currentBackgroundUrl: once it holds an image, the stored pattern is bypassed in favour of a
 * blurred load of that image.
 */
package com.zennerel.ui_handles.background_builder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.widget.AdapterView.OnItemClickListener
import android.widget.GridView
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.activities.R
import com.zennerel.common.animation.Animations
import com.zennerel.common.image_manager.ImageManager
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.views.listview_adapters.backgrounds.BackgroundBuilderViewAdapter

class BackgroundBuilderUI(private val context: Context) {
    /**
     * Holds raw resource ids in the order of the R.raw fields. Each index matches a grid position.
     */
    private var myBackgrounds: ArrayList<Int>? = null
    private var localGridView: GridView? = null
    /**
     * Index into myBackgrounds of the current choice. It stays 0 when the stored id isn't in the
     * list.
     */
    private var selectedBackgroundIndex = 0

    fun initiateGridViewBackgrounds(
        gridView: GridView,
        previewBackgroundRelativeLayout: RelativeLayout
    ) {
        // Clean up
        myBackgrounds = ArrayList()
        myBackgrounds!!.clear()
        localGridView = gridView

        // Dynamically load backgrounds from the raw resources
        for (field in R.raw::class.java.fields) {
            try {
                // The fields are static, so getInt takes null as the receiver. Zero ids are
                // skipped.
                if (field.getInt(null) != 0) {
                    myBackgrounds!!.add(field.getInt(null))
                }
            } catch (e: IllegalAccessException) {
                Log.d(tag, "Failed to get user background - IllegalAccessException!", e)
            } catch (e: IllegalArgumentException) {
                Log.d(tag, "Failed to get user background - IllegalArgumentException!", e)
            }
        }
        localGridView!!.adapter = BackgroundBuilderViewAdapter(context, myBackgrounds!!)
        localGridView!!.onItemClickListener =
            OnItemClickListener { parent, view, position, id ->
                selectedBackgroundIndex = position
                val backgroundDrawable = myBackgrounds!![selectedBackgroundIndex]
                setPreviewBackgroundToView(previewBackgroundRelativeLayout, backgroundDrawable)
            }

        // Load in preview layout and selected background
        var selectedBackground: String? = LocalStorage().getBackgroundName(context)
        // When nothing is stored, background_pattern_0 (the default of setBackgroundToRootView) is
        // the preview. Its id is parsed with toInt like a stored value.
        if (selectedBackground == null) selectedBackground = R.raw.background_pattern_0.toString()
        setPreviewBackgroundToView(
            previewBackgroundRelativeLayout,
            selectedBackground.toInt()
        )

        // For example, if the stored string equals the decimal form of the id at index 3, index 3
        // is selected, so saving without a click keeps the current choice.
        for ((i, backgroundId) in myBackgrounds!!.withIndex()) {
            if (backgroundId.toString() == selectedBackground)
                selectedBackgroundIndex = i
        }
    }

    /**
     * Only installs the listener. Storing and navigation happen on each click.
     */
    fun saveBackgroundImage(saveButton: ImageButton) {
        saveButton.setOnClickListener {
            animation.alphaAnimationAndOn(
                0, 1, 400, saveButton
            )

            // Store new background preference.
            val localStorage = LocalStorage()
            // Requires myBackgrounds to have been filled by initiateGridViewBackgrounds, otherwise
            // the !! throws.
            localStorage.setBackgroundName(
                context,
                myBackgrounds!![selectedBackgroundIndex].toString()
            )

            // Close this activity.
            (context as Activity).finish()

            // Load main activity.
            val mainIntent = Intent(context, PlayMusicActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(mainIntent)
        }
    }

    /**
     * Fades the view in over 200 ms, then decodes the resource and sets it as the view's
     * background.
     */
    private fun setPreviewBackgroundToView(view: RelativeLayout, imageResource: Int) {
        animation.alphaAnimation(
            0, 1, 200, view
        )

        var newDrawable: BitmapDrawable? = null
        try {
            newDrawable = BitmapDrawable(
                context.resources,
                BitmapFactory.decodeResource(context.resources, imageResource)
            )
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(tag, "Failed to set user background - Exception!", e)
        }

        // Only the default pattern is drawn untiled. Every other pattern repeats on both axes.
        if (imageResource != R.raw.background_pattern_0) {
            newDrawable!!.tileModeX = Shader.TileMode.REPEAT
            newDrawable.tileModeY = Shader.TileMode.REPEAT
        }
        view.background = newDrawable
    }


    /**
     * Clean up.
     */
    fun onDestroy() {
        // Must follow initiateGridViewBackgrounds and run once, since a second call hits null on
        // the !!.
        myBackgrounds!!.clear()
        myBackgrounds = null
        localGridView!!.adapter = null
        localGridView = null
    }

    companion object {
        private const val tag = "BackgroundBuilderUI"
        private val animation = Animations()

        /**
         * When not null, the first overload loads this image instead of the stored pattern. It is
         * set only inside the second overload's load callback.
         */
        var currentBackgroundUrl: String? = null
        fun setBackgroundToRootView(context: Context, view: View) {
            // A null value means no image has loaded yet, so the stored id, or
            // background_pattern_0 when none is stored, is decoded.
            if (currentBackgroundUrl == null) {
                var newDrawable: BitmapDrawable? = null
                val backgroundId = LocalStorage().getBackgroundName(context)
                try {
                    newDrawable = BitmapDrawable(
                        context.resources,
                        BitmapFactory.decodeResource(
                            context.resources,
                            backgroundId?.toInt() ?: R.raw.background_pattern_0
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d(tag, "Failed to get user background!", e)
                }
                // Uses the same tiling rule as the preview, and a missing stored id counts as the
                // default.
                if (backgroundId != null && backgroundId.toInt() != R.raw.background_pattern_0) {
                    newDrawable!!.tileModeX = Shader.TileMode.REPEAT
                    newDrawable.tileModeY = Shader.TileMode.REPEAT
                }
                view.background = newDrawable
            } else {
                // The blurred load delivers its bitmap asynchronously, and the background is set
                // in the callback.
                ImageManager.imageLoaderBlurWithCallback(
                    context,
                    currentBackgroundUrl!!
                ) { bitmap ->
                    val bitmapDrawable = BitmapDrawable(context.resources, bitmap)
                    view.background = bitmapDrawable
                }
            }
        }

        fun setBackgroundToRootView(
            context: Context,
            view: View,
            imageToSet: String
        ) {
            // Skips reloading the image already applied. The URL is recorded only in the callback,
            // so two calls made before the first load finishes will both load.
            if (currentBackgroundUrl != imageToSet) {
                ImageManager.imageLoaderBlurWithCallback(context, imageToSet) { bitmap ->
                    val bitmapDrawable = BitmapDrawable(context.resources, bitmap)
                    // The drawable is handed to the animation helper with alphas 1, 0, 0, 1 and
                    // 500 ms, instead of being assigned to the view directly.
                    animation.alphaAnimationFromToAndAgainAndSetImageOnEnd(
                        1f, 0f, 0f, 1f, 500, view, bitmapDrawable
                    )
                    currentBackgroundUrl = imageToSet
                }
            }
        }
    }
}
