/*
 * Loads images through Glide's generated GlideApp into image views, a pop-up dialog or caller
 * callbacks, each time through a CustomTarget whose methods run when the asynchronous load ends.
 * Most loaders first ask isValidGlideContext whether the context can still start a load and do
 * nothing otherwise, while the blurred loader checks only the API level. Fallback drawables are
 * shown on failure or clearing, differently per method. All members sit in the companion object,
 * so they are called on the class itself.
 */
package com.zennerel.common.image_manager

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import com.zennerel.activities.R
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import jp.wasabeef.glide.transformations.BlurTransformation

class ImageManager {
    companion object {
        private const val tag = "ImageLoader"

        fun clearCachedImages(context: Context) {
            // Glide requires clearDiskCache to run off the main thread, so it runs on a new thread
            // and this call returns before the cache is empty.
            Thread {
                GlideApp.get(context).clearDiskCache()
            }.start()
        }


    /**
     * Shows a borderless dialog with a spinner that is hidden once the image loads, fails or is
     * cleared; if the context is not valid the dialog still opens and the spinner keeps turning.
     */
    fun showTransparentDialogWithImageOnClick(
        context: Context,
        imagePath: String,
        fallbackImage: Int
    ) {
        val dialog = Dialog(context)
        // Window features must be requested before setContentView, or Android throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.dialog_image)
        val imageView = dialog.findViewById<View>(R.id.showMyImage) as ImageView
        val loadingSpinner = dialog.findViewById<View>(R.id.loadingImageSpinner) as ProgressBar
        loadingSpinner.isIndeterminate = true
        loadingSpinner.progress = 0
        loadingSpinner.visibility = View.VISIBLE

        if (isValidGlideContext(context)) {
            val target = object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    loadingSpinner.visibility = View.GONE
                    imageView.setImageBitmap(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    loadingSpinner.visibility = View.GONE
                    // The fallback goes on the view's background, not its image, both here and on
                    // failure.
                    imageView.setBackgroundResource(fallbackImage)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    loadingSpinner.visibility = View.GONE
                    imageView.setBackgroundResource(fallbackImage)
                }
            }
            // with(context) ties the request to that context's lifecycle, so Glide clears it,
            // calling onLoadCleared, when an activity is destroyed.
            GlideApp.with(context).asBitmap().load(imagePath).into(target)
        }
        dialog.show()
    }

        fun imageLoader(
            context: Context,
            imagePath: String,
            imageView: ImageView,
            fallbackImage: Int
        ) {
            // The load goes into a plain CustomTarget rather than the view, so the fallback is set
            // when the load fails or Glide clears the target.
            if (isValidGlideContext(context)) {
                val target = object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        imageView.setImageBitmap(resource)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        imageView.setImageResource(fallbackImage)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        imageView.setImageResource(fallbackImage)
                    }
                }
                GlideApp.with(context).asBitmap().load(imagePath).into(target)
            }
        }

        /**
         * Loads a drawable resource id; with no onLoadFailed override, a failed load leaves the
         * view as it was, and the fallback is set only on clear.
         */
        fun imageLoader(context: Context, imageRes: Int, imageView: ImageView, fallbackImage: Int) {
            if (isValidGlideContext(context)) {
                val target = object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        imageView.setImageBitmap(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        imageView.setImageResource(fallbackImage)
                    }
                }
                GlideApp.with(context).asBitmap().load(imageRes).into(target)
            }
        }

        /**
         * The callback runs only on success; failure, clearing or an invalid context give no call
         * at all.
         */
        fun imageLoaderWithCallback(
            context: Context,
            imagePath: String,
            callback: (bitmap: Bitmap) -> Unit,
        ) {
            if (isValidGlideContext(context)) {
                val target = object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        callback(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {

                    }
                }
                GlideApp.with(context).asBitmap().load(imagePath).into(target)
            }
        }

        fun imageLoaderBlurWithCallback(
            context: Context,
            imageToSet: String,
            callback: (bitmap: Bitmap) -> Unit
        ) {
            // Below Lollipop nothing is loaded and the callback never runs; the context is not
            // checked here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val target = object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        callback(resource)
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                }
                // Radius 25 and sampling 25: the bitmap is shrunk by a factor of 25 before
                // blurring, so a 500 px wide image is blurred at 20 px wide.
                val multiTransformation = BlurTransformation(25, 25)
                val requestOptions = RequestOptions.bitmapTransform(multiTransformation)
                GlideApp.with(context).asBitmap().load(imageToSet).apply(requestOptions).into(target)
            }
        }

        /** Check if context is valid for using glide */
        private fun isValidGlideContext(context: Context): Boolean {
            // Activity.isDestroyed exists only from API 17, so older versions accept only contexts
            // that are not activities.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // && binds tighter than ||, so any non-Activity passes and an Activity passes only
                // while neither destroyed nor finishing; Glide rejects loads for a destroyed
                // activity.
                context !is Activity || !context.isDestroyed && !context.isFinishing
            } else {
                context !is Activity
            }
        }
    }
}
