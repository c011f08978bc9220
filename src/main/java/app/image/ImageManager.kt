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
import s6.h_2
import t6.a_2
import u6.b_2

abstract class ImageManager {
    companion object {
        /**
         * One size shared by every caller. It stays 512 until updateArtworkSize or setArtworkSize
         * changes it.
         */
        private var size = 512

        private fun clearDiskCache(context: Context) {
            image_requests.get(context)
                .b()
        }

        fun clearDiskCacheAsync(context: Context) {
            // Runs on a new thread so the caller does not wait. Nothing reports when clearing has
            // finished or failed.
            Thread {
                clearDiskCache(context)
            }.start()
        }

        private fun isContextAlive(context: Context): Boolean {
            // Contexts that are not an Activity always count as alive. An Activity that is
            // destroyed or finishing does not, so no request is started for it.
            return !(context is Activity && (context.isDestroyed || context.isFinishing))
        }

        /**
         * A null bitmap is replaced by the gray_bg drawable, so the result is 1024 by 1024
         * whenever decoding and scaling succeed.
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

        fun loadBitmap(context: Context, pathOrUrl: String): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                // Any exception is only logged, and the method returns null.
                bitmap = image_requests.with(
                    context
                ).e().Q0(pathOrUrl)
                    .a(
                        h_2.o0(null).i(null)
                    )
                    .D0().get()
            } catch (exception: Exception) {
                Log.d("ImageManager", "Loading bitmap failed for pathOrUrl: $pathOrUrl")
            }
            return bitmap
        }

        fun updateArtworkSize(screenHeight: Int, appMode: Int) {
            Log.d("ImageManager", "Screen height: $screenHeight")
            // Any other mode leaves the current size unchanged.
            when (appMode) {
                0,
                1 -> {
                    // The result is truncated toward zero. For example, a height of 1260 gives
                    // 1260 / 3.15 = 400.
                    val artSize = (screenHeight / 3.15).toInt()
                    setArtworkSize(artSize)
                }
                2 -> {
                    val nowPlayingArtSize = (screenHeight / 4.5).toInt()
                    setArtworkSize(nowPlayingArtSize - 60)
                    // Subtracting 60 can leave zero or less on short screens, so the unreduced
                    // size is used instead. For example, a height of 270 gives 270 / 4.5 = 60, and
                    // 60 - 60 = 0, so the size falls back to 60.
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
         * Waits for the result and throws on failure, unlike loadBitmap, which returns null.
         */
        @Throws(InterruptedException::class, ExecutionException::class)
        fun loadSizedBitmap(
            context: Context, imagePath: String, placeHolder: Int, desiredWidth: Int,
            desiredHeight: Int
        ): Bitmap {
            return image_requests.with(context)
                .e()
                .Q0(imagePath)
                .a(h_2.n0(placeHolder).g(placeHolder)
                    .U(desiredWidth, desiredHeight))
                .Q0(imagePath)
                .D0().get()
        }

        fun loadResourceInto(
            context: Context, resourceId: Int, imageView: ImageView, placeholder: Int
        ) {
            if (isContextAlive(context)) {
                image_requests.with(context)
                    .e().O0(resourceId)
                    .t0(ImageViewTarget(imageView, placeholder))
            }
        }

        fun loadImageInto(
            context: Context, imagePath: String, contentDescription: String?,
            imageView: ImageView, placeholder: Int
        ) {
            if (isContextAlive(context)) {
                image_requests.with(context)
                    .e()
                    .Q0(imagePath)
                    .t0(ContentDescriptionTarget(imageView, contentDescription, placeholder))
            }
        }

        fun loadBlurredInto(
            context: Context, imageToSet: String, bitmap: Bitmap?, callback: (Bitmap) -> Unit
        ) {
            if (isContextAlive(context)) {
                val request = image_requests.with(context)
                    .e().let {
                        if (bitmap != null) {
                            it.N0(bitmap)
                                .a(h_2.k0(ec.b_2(25, 25)))
                        } else {
                            it.Q0(imageToSet)
                                .a(h_2.k0(ec.b_2(25, 25)))
                        }
                    }

                // Both targets only forward the loaded bitmap to the callback and do nothing in l.
                val target = if (bitmap != null) {
                    CallbackTarget(callback)
                } else {
                    SimpleCallbackTarget(callback)
                }

                request.t0(target)
            }
        }

        fun loadAlbumArtLarge(context: Context, imagePath: String, callback: (Bitmap) -> Unit,
                              callbackFailed: () -> Unit) {
            if (isContextAlive(context)) {
                image_requests.with(context)
                    .e().Q0(imagePath)
                    .K0()
                    .t0(CallbackFailureTarget(callback, callbackFailed))
            }
        }

        /**
         * Returns null for null input or when scaling throws. Returns the same instance when the
         * size already matches; otherwise it returns a new copy scaled without filtering.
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

        fun setArtworkSize(value: Int) {
            size = value
        }

        /**
         * The spinner stays visible until DialogImageTarget hides it. A supplied bitmap is shown
         * at once, and no request is made.
         */
        fun showImageDialog(context: Context, imagePath: String, bitmap: Bitmap?, placeholder: Int) {
            val imageDialog = Dialog(context)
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
                image_requests.with(context)
                    .e().Q0(imagePath).t0(
                        DialogImageTarget(progressBar, dialogImageView, placeholder)
                    )
            }
            imageDialog.show()
        }

        /**
         * Sends a loaded bitmap to callback and signals failure through callbackFailed.
         */
        private class CallbackFailureTarget(
            private val callback: (Bitmap) -> Unit,
            private val callbackFailed: () -> Unit,
        ) : a_2<Bitmap>() {

            override fun m(resource: Bitmap, transition: b_2<in Bitmap>?) {
                callback.invoke(resource)
            }

            override fun f(errorDrawable: Drawable?) {
                // The failure callback runs before the base handling.
                callbackFailed.invoke()
                super.f(errorDrawable)
            }

            override fun l(placeholder: Drawable?) = Unit
        }

        private class DialogImageTarget(
            private val progressBar: ProgressBar,
            private val dialogImageView: ImageView,
            private val placeholder: Int
        ) : a_2<Bitmap>() {

            override fun m(resource: Bitmap, transition: b_2<in Bitmap>?) {
                progressBar.visibility = View.GONE
                dialogImageView.setImageBitmap(resource)
            }

            override fun l(placeholder: Drawable?) {
                progressBar.visibility = View.GONE
                // The placeholder is set as the background, not as the image, and the spinner is
                // hidden.
                dialogImageView.setBackgroundResource(this.placeholder)
            }
        }

        private class CallbackTarget(
            private val callback: (Bitmap) -> Unit
        ) : a_2<Bitmap>() {

            override fun m(resource: Bitmap, transition: b_2<in Bitmap>?) {
                callback.invoke(resource)
            }

            override fun l(placeholder: Drawable?) = Unit
        }

        private class SimpleCallbackTarget(
            private val callback: (Bitmap) -> Unit
        ) : a_2<Bitmap>() {

            override fun m(resource: Bitmap, transition: b_2<in Bitmap>?) {
                callback.invoke(resource)
            }

            override fun l(placeholder: Drawable?) = Unit
        }

        private class ContentDescriptionTarget(
            private val imageView: ImageView, private val contentDescription: String?,
            private val placeholder: Int
        ) : a_2<Bitmap>() {

            override fun m(resource: Bitmap, transition: b_2<in Bitmap>?) {
                imageView.setImageBitmap(resource)
                // A null description leaves the view's existing description in place.
                if (contentDescription != null) {
                    imageView.contentDescription = contentDescription
                }
            }

            override fun l(placeholder: Drawable?) {
                imageView.setImageResource(this.placeholder)
                // The description is reset together with the image, so the view does not keep the
                // previous one.
                imageView.contentDescription = ""
            }
        }

        private class ImageViewTarget(
            private val imageView: ImageView,
            private val placeholder: Int
        ) : a_2<Bitmap>() {

            override fun m(resource: Bitmap, transition: b_2<in Bitmap>?) {
                imageView.setImageBitmap(resource)
            }

            override fun l(placeholder: Drawable?) {
                imageView.setImageResource(this.placeholder)
            }
        }
    }
}
