package app.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import gc.x_2;

import tc.l_2;

import uc.m_2;

/**
 * Applies a bitmap handed straight to ImageManager.loadBitmap with a cross-fade, and makes it the
 * cached bitmap.
 */
final class WallpaperSetCallback extends m_2 implements l_2 {
   final View view;
   final Context context;

   WallpaperSetCallback(Context context, View view) {
      super(1);
      this.context = context;
      this.view = view;
   }

   public final void onBitmapLoaded(Bitmap loadedBitmap) {
      BackgroundBuilder.Companion.applyBitmap(BackgroundBuilder.Companion, this.context, loadedBitmap, this.view, true);
      Log.d("BackgroundBuilderUI", "Wallpaper has been set! From provided bitmap!");
   }

   /**
    * The loaded value must be a Bitmap; anything else fails the cast.
    */
   @Override
   public Object b(Object loaded) {
      onBitmapLoaded((Bitmap)loaded);
      return x_2.a;
   }
}
