/*
 * Lets the user pick a background pattern from the app's raw resources, and applies backgrounds to
 * views. populateGrid collects the raw ids named with the background_pattern_ prefix into a
 * GridView, previews the stored or default pattern and selects its index. Grid clicks preview a
 * pattern, and the save button stores that pattern's id and opens PlayMusicActivity. The Companion
 * either shows the static cachedBitmap or the stored pattern, and setWallpaper loads blurred
 * bitmaps whose callbacks apply and cache them. populateGrid must run before release or a save
 * click, since both use the list and grid it sets.
 */
package app.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.image.ImageManager;

import background.picker.BackgroundPickerAdapter;

import com.zennerel.activities.PlayMusicActivity;
import com.zennerel.common.Commons;
import com.zennerel.common.animation.Animations;
import com.zennerel.core.local_database.LocalStorage;
import com.zennerel.music_player.R;

import java.lang.reflect.Field;
import java.util.ArrayList;


public final class BackgroundBuilder {
   /**
    * Sole instance of the companion; its constructor is private.
    */
   public static final BackgroundBuilder.Companion Companion = new BackgroundBuilder.Companion();
   private final Context context;
   /**
    * Resource ids in reflection order; the adapter is built from this same list, so a grid
    * position indexes it directly.
    */
   private ArrayList<Integer> itemIds;
   private GridView gridView;
   /**
    * Index into itemIds of the previewed pattern; starts at 0 and is set by grid clicks and by the
    * stored-id match in populateGrid.
    */
   private int selectedIndex;
   /**
    * Shared by every builder and view; applyBitmapToView stores each bitmap it applies here, and
    * setDefaultOrCurrentWallpaper prefers it over the stored pattern.
    */
   private static Bitmap cachedBitmap;

   public BackgroundBuilder(Context context) {
      this.context = context;
   }

   public static final Bitmap getCachedBitmap() {
      return cachedBitmap;
   }

   public static final void setCachedBitmap(Bitmap bitmap) {
      cachedBitmap = bitmap;
   }

   private static final void onItemClick(BackgroundBuilder builder, RelativeLayout previewBackgroundRelativeLayout, AdapterView adapterView, View view, int position, long id) {
      builder.selectedIndex = position;
      builder.applyBackground(previewBackgroundRelativeLayout, builder.itemIds.get(builder.selectedIndex));
   }

   /**
    * Saves the id at selectedIndex. That index is still 0 if the stored name matched no item, so
    * the first pattern would be saved. Intent.FLAG_ACTIVITY_NEW_TASK is set, as Android
    * requires when starting an activity from a non-Activity context.
    */
   private static final void onSaveButtonClick(ImageButton saveButton, BackgroundBuilder builder, View view) {
      new Animations().alphaAnimationAndOn(0, 1, 350L, saveButton);
      // The id is saved as its decimal string, which populateGrid and setDefaultOrCurrentWallpaper
      // turn back into a resource id with Integer.parseInt.
      LocalStorage.Companion.setBackgroundName(builder.context, String.valueOf(builder.itemIds.get(builder.selectedIndex)));
      Intent intent = (new Intent(builder.context, PlayMusicActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Commons.Companion.startActivity(builder.context, intent, true);
   }

   /**
    * Fades the preview in over 350 ms and sets the decoded raw resource as its background; only
    * background_pattern_1 keeps BitmapDrawable's default non-repeating mode.
    */
   private final void applyBackground(RelativeLayout previewBackgroundRelativeLayout, int newBackgroundId) {
      new Animations().alphaAnimation(0, 1, 350L, previewBackgroundRelativeLayout);
      BitmapDrawable drawable = null;

      boolean isFirstPattern;
      try {
         drawable = new BitmapDrawable(this.context.getResources(), BitmapFactory.decodeResource(this.context.getResources(), newBackgroundId));
      } catch (Exception e) {
         e.printStackTrace();
         Log.d("BackgroundBuilderUI", "Failed to set user background - Exception!", e);
      }

      isFirstPattern = newBackgroundId == R.raw.background_pattern_1;

      // Every pattern except the first one is tiled.
      if (!isFirstPattern) {
         drawable.setTileModeX(Shader.TileMode.REPEAT);
         drawable.setTileModeY(Shader.TileMode.REPEAT);
      }

      previewBackgroundRelativeLayout.setBackground(drawable);
   }

   public final void populateGrid(GridView gridView, RelativeLayout previewBackgroundRelativeLayout) {
      this.itemIds = new ArrayList<>();
      this.gridView = gridView;
      // Collect the ids of all raw resources whose names match the background pattern prefix.
      Field[] fields = R.raw.class.getFields();

      // Class.getFields returns fields in no particular order, so the grid order and every index
      // into itemIds follow whatever order reflection yields.
      for (Field field : fields) {
         try {
            String name = field.getName();
            // R.raw fields are static, so getInt takes a null receiver; a zero value is skipped
            // because 0 is never a valid resource id.
            if (name.startsWith("background_pattern_") && field.getInt(null) != 0) {
               this.itemIds.add(field.getInt(null));
            }
         } catch (IllegalAccessException e) {
            Log.d("BackgroundBuilderUI", "Failed to get user background - IllegalAccessException!", e);
         } catch (IllegalArgumentException e) {
            Log.d("BackgroundBuilderUI", "Failed to get user background - IllegalArgumentException!", e);
         }
      }

      this.gridView.setAdapter(new BackgroundPickerAdapter(this.context, this.itemIds));
      this.gridView.setOnItemClickListener((parent, view, position, id) -> onItemClick(this, previewBackgroundRelativeLayout, parent, view, position, id));
      // With nothing stored, the default pattern background_pattern_1 is previewed instead. It is
      // not written to storage here.
      String backgroundName = LocalStorage.Companion.getBackgroundName(this.context);
      if (backgroundName == null) {
         backgroundName = String.valueOf(R.raw.background_pattern_1);
      }

      // The stored value must be the decimal id written by onSaveButtonClick; a non-numeric string
      // makes Integer.parseInt throw NumberFormatException.
      this.applyBackground(previewBackgroundRelativeLayout, Integer.parseInt(backgroundName));

      int index = 0;

      // There is no break, so the last match wins, though distinct ids match only once. Example:
      // itemIds [a, b, c] with the stored string equal to String.valueOf(b) sets selectedIndex to
      // 1; with no match it keeps its earlier value, which is 0 on a fresh builder.
      for (int itemId : this.itemIds) {
         if (String.valueOf(itemId).equals(backgroundName)) {
            this.selectedIndex = index;
         }
         ++index;
      }

   }

   /**
    * Clears the list, detaches the adapter and drops both references; populateGrid must be called
    * again before the builder is reused.
    */
   public final void release() {
      this.itemIds.clear();
      this.itemIds = null;
      this.gridView.setAdapter(null);
      this.gridView = null;
   }

   public final void bindSaveButton(ImageButton saveButton) {
      saveButton.setOnClickListener(view -> onSaveButtonClick(saveButton, this, view));
   }

   /**
    * Static forms of the companion's two entry points, which is how Kotlin callers reach them.
    */
   public static final void setDefaultOrCurrentWallpaper(Context context, View view) {
      Companion.setDefaultOrCurrentWallpaper(context, view);
   }

   public static final void setWallpaper(Context context, View view, String imageToSet, Bitmap bitmap) {
      Companion.setWallpaper(context, view, imageToSet, bitmap);
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * The drawable gets alpha 126 of 255, about half opacity. With animate, the view fades from
       * 1.0 to 0.0 and back to 1.0 over 350 ms, and the drawable is handed to Animations;
       * otherwise it is set at once. Either way the bitmap becomes the cached one.
       */
      final void applyBitmapToView(Context context, Bitmap bitmap, View view, boolean animate) {
         BitmapDrawable backgroundDrawable = new BitmapDrawable(context.getResources(), bitmap);
         backgroundDrawable.setAlpha(126);
         if (animate) {
            new Animations().alphaAnimationFromToAndAgainAndSetImageOnEnd(1.0F, 0.0F, 0.0F, 1.0F, 350L, view, backgroundDrawable);
         } else {
            view.setBackground(backgroundDrawable);
         }

         this.storeBitmap(bitmap);
      }

      public final Bitmap getCurrentBitmap() {
         return BackgroundBuilder.getCachedBitmap();
      }

      /**
       * Without a cached bitmap, shows the stored pattern id, or background_pattern_1 when none is
       * stored. With one, it reapplies the cached bitmap unanimated at alpha 126, which stores it
       * again.
       */
      public final void setDefaultOrCurrentWallpaper(Context context, View view) {
         boolean isFirstPattern = false;
         BitmapDrawable drawable = null;
         String message;
         if (this.getCurrentBitmap() == null) {
            boolean usesDefaultResource = false;
            String backgroundName = LocalStorage.Companion.getBackgroundName(context);
            if (backgroundName != null) {
               try {
                  drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), Integer.parseInt(backgroundName)));
               } catch (Exception e) {
                  e.printStackTrace();
                  Log.d("BackgroundBuilderUI", "Failed to get user background!", e);
               }

               if (Integer.parseInt(backgroundName) == R.raw.background_pattern_1) {
                  isFirstPattern = true;
               }
            } else {
               usesDefaultResource = true;

               try {
                  drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.raw.background_pattern_1));
               } catch (Exception e) {
                  e.printStackTrace();
                  Log.d("BackgroundBuilderUI", "Failed to get user background!", e);
               }
            }

            // Only stored patterns other than the first one are tiled.
            if (!isFirstPattern && !usesDefaultResource) {
               drawable.setTileModeX(Shader.TileMode.REPEAT);
               drawable.setTileModeY(Shader.TileMode.REPEAT);
            }

            view.setBackground(drawable);
            message = "Default wallpaper has been set!";
         } else {
            this.applyBitmapToView(context, this.getCurrentBitmap(), view, false);
            message = "currentBackgroundUrl wallpaper has been set! currentBackgroundUrl: " + this.getCurrentBitmap();
         }

         Log.d("BackgroundBuilderUI", message);
      }

      /**
       * A non-null bitmap wins and is blurred with an empty image string. Otherwise a non-empty
       * imageToSet is loaded and blurred. With neither, the view is left unchanged and only a log
       * line is written.
       */
      public final void setWallpaper(Context context, View view, String imageToSet, Bitmap bitmap) {
         if (bitmap != null) {
            ImageManager.Companion.loadBlurredInto(context, "", bitmap, new WallpaperSetCallback(context, view));
         } else if (imageToSet.length() > 0) {
            ImageManager.Companion.loadBlurredInto(context, imageToSet, null, new UrlWallpaperSetCallback(context, view, imageToSet));
         } else {
            Log.d("BackgroundBuilderUI", "Wallpaper already been set! imageToSet: " + imageToSet);
         }

      }

      public final void storeBitmap(Bitmap bitmap) {
         BackgroundBuilder.setCachedBitmap(bitmap);
      }
   }
}
