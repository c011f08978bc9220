/*
 * Receives the blurred bitmap that ImageManager.loadBlurredInto produces for imageToSet. It
 * cross-fades the bitmap onto the view at alpha 126 through applyBitmapToView, which also caches
 * it, and then logs imageToSet.
 */
package app.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

final class UrlWallpaperSetCallback implements Function1<Bitmap, Unit> {
   final Context context;
   final View view;
   final String imageToSet;

   UrlWallpaperSetCallback(Context context, View view, String imageToSet) {
      this.context = context;
      this.view = view;
      this.imageToSet = imageToSet;
   }

   public final void onBitmapLoaded(Bitmap loadedBitmap) {
      BackgroundBuilder.Companion.applyBitmapToView(this.context, loadedBitmap, this.view, true);
      Log.d("BackgroundBuilderUI", "Wallpaper has been set! imageToSet: " + this.imageToSet);
   }

   /**
    * Function1 entry point; returning Unit.INSTANCE stands for no value.
    */
   @Override
   public Unit invoke(Bitmap loaded) {
      onBitmapLoaded(loaded);
      return Unit.INSTANCE;
   }
}
