/*
 * Shows the wallpaper grid in full screen. One BackgroundBuilder, created in onCreate, gets the
 * grid, the preview layout and the save button, and is released in onDestroy. onResume reapplies
 * the stored wallpaper, while menu clicks and the back key go to shared helpers.
 */
package com.zennerel.activities

import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.GridView
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import app.menu.MenuControls
import app.wallpaper.BackgroundBuilder
import com.zennerel.common.Commons
import com.zennerel.music_player.R

/**
 * Wallpaper picker opened from Settings: BackgroundBuilder fills the pattern grid, previews the
 * picked pattern and saves it, then returns to the player screen.
 */
class BackgroundBuilderActivity : AppCompatActivity() {

    /**
     * Set in onCreate just before the non-null assertions that use it, and cleared in onDestroy.
     */
    private var builder: BackgroundBuilder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Commons.setFullScreen(this, true)
        setContentView(R.layout.activity_background_builder)

        builder = BackgroundBuilder(this)
        builder!!.populateGrid(
            findViewById<GridView>(R.id.backgroundsGridView),
            findViewById<RelativeLayout>(R.id.previewBackgroundRelativeLayout)
        )
        builder!!.bindSaveButton(findViewById<ImageButton>(R.id.saveBackgroundButton))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        // Only the back button is shown here, as in Settings.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Every inflated item except the back button is hidden.
            item.isVisible = item.itemId == R.id.backButtonMenu
        }
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The superclass is never asked, so MenuControls alone decides whether the click counts as
        // handled.
        return MenuControls.handleMenuItemClick(this, item.itemId, true)
    }

    override fun onResume() {
        // Runs on every resume, before the superclass call, so the root view gets the stored or
        // default wallpaper each time.
        BackgroundBuilder.setDefaultOrCurrentWallpaper(
            this,
            findViewById<View>(R.id.BackgroundBuilderRootView)
        )
        super.onResume()
    }

    override fun onDestroy() {
        builder?.release()
        builder = null
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the back key, so the system's own back handling is skipped;
        // other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Commons.handleBack(this)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
