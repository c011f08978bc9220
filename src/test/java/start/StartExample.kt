package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zennerel.music_player.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.AppStart
import testsupport.DeviceMediaLibrary
import java.io.File
import java.time.Duration

/**
 * The start (README "Start"): the app's launcher activity on a new device, under Robolectric. The
 * host's part only: a media library over the audio files of -Dmusic.folder (default: the shipped test
 * audio), granted permissions, the main looper run on. The setup dialog is gone through as a user
 * would, on into the player; each screen reached is printed (its texts) and saved as a PNG in
 * -Dstart.out (default: target/start).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    private val out = File(System.getProperty("start.out") ?: "target/start").apply { mkdirs() }
    private var shot = 0

    @Test
    fun start() {
        val folder = System.getProperty("music.folder")?.let { File(it) } ?: DeviceMediaLibrary.shippedAudio()
        AppStart.host(folder)
        val splash = AppStart.launchSplash().get()
        val dialog = splash.findViewById<ViewGroup>(R.id.playerSetupDialogLinearLayout)
        AppStart.runUntil { dialog.childCount > 0 }
        for (step in listOf("setup-welcome", "setup-settings", "setup-permissions", "setup-done")) {
            val next = dialog.findViewById<View>(R.id.setupDialogNextButton)
            show(splash, step)
            next.performClick()
            AppStart.runUntil { step == "setup-done" || dialog.findViewById<View>(R.id.setupDialogNextButton) !== next }
        }
        val player = AppStart.followToPlayer().get()
        show(player, "player-tracks")
        shadowOf(player).clickMenuItem(R.id.playlistMenu)
        show(player, "player-playlists")
        println("Screens saved in ${out.absolutePath}")
    }

    /** Prints the screen's texts and saves it as a PNG, once its fade-in animations have run. */
    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        root.draw(Canvas(bitmap))
        val file = File(out, "%02d-%s.png".format(++shot, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${file.name}: ${activity.javaClass.simpleName} (${activity.title})")
        texts(root).forEach { println("   $it") }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
