package app.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import gc.x_2;

import tc.l_2;

import uc.m_2;

/**
 * Works like WallpaperSetCallback, but for an image loaded from imageToSet. It keeps imageToSet
 * only for the log line.
 */
final class UrlWallpaperSetCallback extends m_2 implements l_2 {
   final Context context;
   final View view;
   final String imageToSet;

   UrlWallpaperSetCallback(Context context, View view, String imageToSet) {
      super(1);
      this.context = context;
      this.view = view;
      this.imageToSet = imageToSet;
   }

   public final void onBitmapLoaded(Bitmap loadedBitmap) {
      BackgroundBuilder.Companion.applyBitmap(BackgroundBuilder.Companion, this.context, loadedBitmap, this.view, true);
      Log.d("BackgroundBuilderUI", "Wallpaper has been set! imageToSet: " + this.imageToSet);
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
