/*
 * Wraps Glide behind static helpers for loading, blurring, resizing and showing images. Blocking
 * loaders call submit().get() and return a Bitmap to the caller. Asynchronous loaders hand the
 * result to private CustomTarget subclasses, which write into a view or invoke a callback.
 * Asynchronous loads are skipped when the context is an Activity that is finishing or destroyed.
 * One process-wide artwork size is written by updateArtworkSize or setArtworkSize and read back
 * through getArtworkSize.
 */
package app.image

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import com.zennerel.music_player.R
import java.util.concurrent.ExecutionException
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import jp.wasabeef.glide.transformations.BlurTransformation

abstract class ImageManager {
    companion object {
        /**
         * Artwork edge length in pixels, shared by all callers. It stays 512 until
         * updateArtworkSize or setArtworkSize overwrites it.
         */
        private var size = 512

        private fun clearDiskCache(context: Context) {
            Glide.get(context)
                .clearDiskCache()
        }

        /**
         * Runs the clear on a new thread because Glide rejects clearDiskCache on the main thread.
         * Returns before the clear finishes.
         */
        fun clearDiskCacheAsync(context: Context) {
            Thread {
                clearDiskCache(context)
            }.start()
        }

        /**
         * Non-Activity contexts always count as alive. A finishing or destroyed Activity returns
         * false, so the loaders never hand it to Glide.with, which rejects destroyed activities.
         */
        private fun isContextAlive(context: Context): Boolean {
            return !(context is Activity && (context.isDestroyed || context.isFinishing))
        }

        /**
         * Always targets 1024x1024. When no bitmap is given, the gray_bg drawable is decoded and
         * scaled instead. Null is still possible if resizing throws.
         */
        fun getArtworkBitmap(context: Context, bitmap: Bitmap?): Bitmap? {
            return if (bitmap != null) {
                resizeBitmap(1024, 1024, bitmap)
            } else {
                resizeBitmap(
                    1024, 1024, BitmapFactory.decodeResource(context.resources, R.drawable.gray_bg)
                )
            }
        }

        /**
         * Blocks until Glide finishes, so it cannot run on the main thread. Any exception is
         * logged and turned into a null result.
         */
        fun loadBitmap(context: Context, pathOrUrl: String): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                bitmap = Glide.with(
                    context
                ).asBitmap().load(pathOrUrl)
                    .apply(
                        RequestOptions.placeholderOf(null).error(null)
                    )
                    .submit().get()
            } catch (exception: Exception) {
                Log.d("ImageManager", "Loading bitmap failed for pathOrUrl: $pathOrUrl")
            }
            return bitmap
        }

        /**
         * Example: height 1800 in mode 2 gives 1800/4.5 = 400, stored as 340. Modes 0, 1 and 3
         * give 1800/3.15 = 571. Any other mode leaves the size unchanged.
         */
        fun updateArtworkSize(screenHeight: Int, appMode: Int) {
            Log.d("ImageManager", "Screen height: $screenHeight")
            when (appMode) {
                0,
                1 -> {
                    val artSize = (screenHeight / 3.15).toInt()
                    setArtworkSize(artSize)
                }
                2 -> {
                    val nowPlayingArtSize = (screenHeight / 4.5).toInt()
                    setArtworkSize(nowPlayingArtSize - 60)
                    // Subtracting 60 can reach zero or below on short screens, for example 200/4.5
                    // = 44 and 44 - 60 = -16. In that case the unreduced 44 is kept.
                    if (getArtworkSize() <= 0) {
                        setArtworkSize(nowPlayingArtSize)
                    }
                }
                3 -> {
                    val tabletArtSize = (screenHeight / 3.15).toInt()
                    setArtworkSize(tabletArtSize)
                }
            }
            Log.d(
                "ImageManager",
                "Desired artwork wh in nowPlaying fragment is: ${getArtworkSize()}"
            )
        }

        fun getArtworkSize(): Int = size

        /**
         * Also blocking, but failures propagate as ExecutionException from get() instead of
         * becoming null. override makes Glide decode at the requested width and height.
         */
        @Throws(InterruptedException::class, ExecutionException::class)
        fun loadSizedBitmap(
            context: Context, imagePath: String, placeHolder: Int, desiredWidth: Int,
            desiredHeight: Int
        ): Bitmap {
            return Glide.with(context)
                .asBitmap()
                .load(imagePath)
                .apply(RequestOptions.placeholderOf(placeHolder).error(placeHolder)
                    .override(desiredWidth, desiredHeight))
                .submit().get()
        }

        /**
         * The target shows the bitmap when it is ready and puts the placeholder resource back when
         * Glide clears the request.
         */
        fun loadResourceInto(
            context: Context, resourceId: Int, imageView: ImageView, placeholder: Int
        ) {
            if (isContextAlive(context)) {
                Glide.with(context)
                    .asBitmap().load(resourceId)
                    .into(ImageViewTarget(imageView, placeholder))
            }
        }

        /**
         * The description is applied only after a successful load. A null description leaves the
         * view's current one untouched.
         */
        fun loadImageInto(
            context: Context, imagePath: String, contentDescription: String?,
            imageView: ImageView, placeholder: Int
        ) {
            if (isContextAlive(context)) {
                Glide.with(context)
                    .asBitmap()
                    .load(imagePath)
                    .into(ContentDescriptionTarget(imageView, contentDescription, placeholder))
            }
        }

        fun loadBlurredInto(
            context: Context, imageToSet: String, bitmap: Bitmap?, callback: (Bitmap) -> Unit
        ) {
            if (isContextAlive(context)) {
                // A supplied bitmap is blurred directly and imageToSet is ignored. Otherwise the
                // path or URL is loaded. Both branches use BlurTransformation(25, 25), meaning
                // radius 25 and sampling 25.
                val request = Glide.with(context)
                    .asBitmap().let {
                        if (bitmap != null) {
                            it.load(bitmap)
                                .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 25)))
                        } else {
                            it.load(imageToSet)
                                .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 25)))
                        }
                    }

                // Both targets only forward the loaded bitmap to the callback and do nothing in onLoadCleared.
                val target = if (bitmap != null) {
                    CallbackTarget(callback)
                } else {
                    SimpleCallbackTarget(callback)
                }

                // The callback fires only on success. Neither target overrides onLoadFailed, so a
                // failed load calls nothing.
                request.into(target)
            }
        }

        /**
         * Only this callback loader reports failure, through callbackFailed. CustomTarget's
         * default constructor requests the original image size.
         */
        fun loadAlbumArtLarge(context: Context, imagePath: String, callback: (Bitmap) -> Unit,
                              callbackFailed: () -> Unit) {
            if (isContextAlive(context)) {
                Glide.with(context)
                    .asBitmap().load(imagePath)
                    .into(CallbackFailureTarget(callback, callbackFailed))
            }
        }

        /**
         * Returns the same instance when the size already matches, so the caller may get its input
         * back rather than a copy. Scaling ignores aspect ratio and uses no filtering. Null input
         * or a scaling exception both yield null.
         */
        fun resizeBitmap(width: Int, height: Int, bitmap: Bitmap?): Bitmap? {
            var resultBitmap: Bitmap? = null
            if (bitmap == null) {
                return null
            }
            try {
                resultBitmap = if (bitmap.height != height || bitmap.width != width) {
                    Bitmap.createScaledBitmap(bitmap, width, height, false)
                } else {
                    bitmap
                }
            } catch (exception: Exception) {
                Log.d("ImageManager", "Failed to resize bitmap! Exception: $exception")
            }
            return resultBitmap
        }

        /**
         * No bounds check is made. updateArtworkSize relies on this to store a possibly negative
         * value, then test it and correct it.
         */
        fun setArtworkSize(value: Int) {
            size = value
        }

        /**
         * A supplied bitmap is shown at once and the spinner hidden. Otherwise the spinner stays
         * visible until DialogImageTarget receives a result. The dialog is shown in both cases.
         */
        fun showImageDialog(context: Context, imagePath: String, bitmap: Bitmap?, placeholder: Int) {
            val imageDialog = Dialog(context)
            // Window features must be requested before setContentView, otherwise the window
            // throws.
            imageDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            imageDialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            imageDialog.setContentView(R.layout.dialog_image)
            val dialogImageView = imageDialog.findViewById<View>(R.id.showMyImage) as ImageView
            val progressBar =
                imageDialog.findViewById<View>(R.id.loadingImageSpinner) as ProgressBar
            progressBar.isIndeterminate = true
            progressBar.progress = 0
            progressBar.visibility = View.VISIBLE
            if (bitmap != null) {
                progressBar.visibility = View.GONE
                dialogImageView.setImageBitmap(bitmap)
            } else if (isContextAlive(context)) {
                Glide.with(context)
                    .asBitmap().load(imagePath).into(
                        DialogImageTarget(progressBar, dialogImageView, placeholder)
                    )
            }
            imageDialog.show()
        }

        /**
         * onLoadFailed runs callbackFailed before the default handling. Clearing does nothing, so
         * the caller keeps whatever bitmap it last received.
         */
        private class CallbackFailureTarget(
            private val callback: (Bitmap) -> Unit,
            private val callbackFailed: () -> Unit,
        ) : CustomTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                callback.invoke(resource)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                callbackFailed.invoke()
                super.onLoadFailed(errorDrawable)
            }

            override fun onLoadCleared(placeholder: Drawable?) = Unit
        }

        /**
         * Every outcome hides the spinner. Failure and clearing set the placeholder as the
         * background and leave any image bitmap already set in place.
         */
        private class DialogImageTarget(
            private val progressBar: ProgressBar,
            private val dialogImageView: ImageView,
            private val placeholder: Int
        ) : CustomTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                progressBar.visibility = View.GONE
                dialogImageView.setImageBitmap(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                progressBar.visibility = View.GONE
                dialogImageView.setBackgroundResource(this.placeholder)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                progressBar.visibility = View.GONE
                dialogImageView.setBackgroundResource(placeholder)
            }
        }

        private class CallbackTarget(
            private val callback: (Bitmap) -> Unit
        ) : CustomTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                callback.invoke(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) = Unit
        }

        private class SimpleCallbackTarget(
            private val callback: (Bitmap) -> Unit
        ) : CustomTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                callback.invoke(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) = Unit
        }

        /**
         * Clearing resets the image to the placeholder and blanks the description. Failure swaps
         * only the image, so an earlier description can remain.
         */
        private class ContentDescriptionTarget(
            private val imageView: ImageView, private val contentDescription: String?,
            private val placeholder: Int
        ) : CustomTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                imageView.setImageBitmap(resource)
                if (contentDescription != null) {
                    imageView.contentDescription = contentDescription
                }
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                imageView.setImageResource(this.placeholder)
                imageView.contentDescription = ""
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                imageView.setImageResource(placeholder)
            }
        }

        /**
         * With no onLoadFailed override, a failed load leaves the view showing whatever it showed
         * before.
         */
        private class ImageViewTarget(
            private val imageView: ImageView,
            private val placeholder: Int
        ) : CustomTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                imageView.setImageBitmap(resource)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                imageView.setImageResource(this.placeholder)
            }
        }
    }
}
