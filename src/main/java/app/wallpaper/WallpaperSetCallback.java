/*
 * Backs the bitmap branch of BackgroundBuilder.Companion.setWallpaper, keeping the target view and
 * context until ImageManager calls invoke.
 */
package app.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Applies a bitmap handed straight to ImageManager.loadBlurredInto with a cross-fade, and makes it the
 * cached bitmap.
 */
final class WallpaperSetCallback implements Function1<Bitmap, Unit> {
   final View view;
   final Context context;

   WallpaperSetCallback(Context context, View view) {
      this.context = context;
      this.view = view;
   }

   public final void onBitmapLoaded(Bitmap loadedBitmap) {
      BackgroundBuilder.Companion.applyBitmapToView(this.context, loadedBitmap, this.view, true);
      Log.d("BackgroundBuilderUI", "Wallpaper has been set! From provided bitmap!");
   }

   /**
    * Function1 entry point called by ImageManager; it delegates to onBitmapLoaded and returns
    * Unit.INSTANCE.
    */
   @Override
   public Unit invoke(Bitmap loaded) {
      onBitmapLoaded(loaded);
      return Unit.INSTANCE;
   }
}
