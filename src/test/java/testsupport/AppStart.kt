package testsupport

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.media.MediaBrowserServiceCompat
import app.setup.dialog.AppSetupDialogData
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.activities.SplashScreenActivity
import com.zennerel.core.OnDestroyManager
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.core.media_player.media_session.MediaBrowserService
import com.zennerel.core.tracks_playlists_manager.playlists.WexPlaylistLoader
import misatec.RepeatableTasks
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

/**
 * The host's part of a start: the permissions a user grants, the media library, the launcher's
 * intent and the main looper run on. The app's own classes do the rest.
 */
object AppStart {
    private val context get() = RuntimeEnvironment.getApplication()

    /** Grants every permission the manifest asks for, as a user who allows them all. */
    fun grantPermissions() {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(context).grantPermissions(*info.requestedPermissions!!)
    }

    /**
     * What the system does when the app binds its MediaBrowserService: creates the service and hands
     * its binder to the binding (Robolectric hands on none by itself).
     */
    fun bindMediaBrowserService() {
        val component = ComponentName(context, MediaBrowserService::class.java)
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
        mediaService = Robolectric.buildService(MediaBrowserService::class.java, intent).create()
        shadowOf(context).setComponentNameAndServiceForBindService(component, mediaService!!.get().onBind(intent))
    }

    /** The bound MediaBrowserService (tests deliver its starts and the task's removal to it). */
    var mediaService: ServiceController<MediaBrowserService>? = null

    /** The host's part: granted permissions, the media library over files, the bound media service. */
    fun host(root: File = DeviceMediaLibrary.shippedAudio(), files: List<File> = DeviceMediaLibrary.audioFilesIn(root)) {
        grantPermissions()
        DeviceMediaLibrary.install(root, files)
        bindMediaBrowserService()
    }

    /** What a finished setup dialog leaves in LocalStorage (as on a device that ran it before). */
    fun setupDone(countryCode: String = "US") {
        LocalStorage.setAppSetupDialogData(context, AppSetupDialogData(true, countryCode))
        LocalStorage.setAppSetupDialogWasDone(context, true)
    }

    /**
     * Runs the main looper on, its clock keeping pace with real time (so delayed posts run as on a
     * device, and the app's background coroutines, on real threads, go on), until done() holds;
     * false on timeout.
     */
    fun runUntil(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** The system's permission dialog: the user answers the activity's last request (all or none). */
    fun answerPermissionRequest(activity: Activity, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(context).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    /** The launcher's start of the app (or the given intent, e.g. a VIEW of an audio file). */
    fun launchSplash(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<SplashScreenActivity> =
        Robolectric.buildActivity(SplashScreenActivity::class.java, intent.setClass(context, SplashScreenActivity::class.java)).setup()

    /**
     * Runs on until the splash starts PlayMusicActivity, creates it from the started intent as the
     * system would, and runs on until the playlists are loaded.
     */
    fun followToPlayer(): ActivityController<PlayMusicActivity> {
        val player = Robolectric.buildActivity(PlayMusicActivity::class.java, startedPlayerIntent()).setup().also { players += it }
        check(runUntil { WexPlaylistLoader.loaded }) { "playlists were not loaded" }
        return player
    }

    /** The player screens followToPlayer created; reset() closes those still open. */
    private val players = mutableListOf<ActivityController<PlayMusicActivity>>()

    /** Runs on until the splash starts PlayMusicActivity, and hands the intent to the open one (it is singleTask). */
    fun followToOpenPlayer(player: ActivityController<PlayMusicActivity>) {
        player.newIntent(startedPlayerIntent())
    }

    /** Runs on until the splash starts PlayMusicActivity; the intent it started. */
    private fun startedPlayerIntent(): Intent {
        val app = shadowOf(context)
        check(runUntil { app.peekNextStartedActivity()?.component?.className == PlayMusicActivity::class.java.name }) {
            "PlayMusicActivity was not started"
        }
        return app.nextStartedActivity
    }

    /**
     * A start on a device that ran the setup before: host() (default: the shipped test audio), then the launcher's start of the splash, on into the player.
     */
    fun toPlayer(root: File = DeviceMediaLibrary.shippedAudio(), files: List<File> = DeviceMediaLibrary.audioFilesIn(root)): ActivityController<PlayMusicActivity> {
        host(root, files)
        setupDone()
        launchSplash()
        return followToPlayer()
    }

    /**
     * Resets the app's static state the way the program does when it is closed (call in @After): the
     * player screens still open are closed, the media service is destroyed and the repeating tasks
     * stop, then OnDestroyManager.destroyEverything.
     */
    fun reset() {
        for (player in players) with(player.get().lifecycle.currentState) {
            if (isAtLeast(Lifecycle.State.RESUMED)) player.pause()
            if (isAtLeast(Lifecycle.State.STARTED)) player.stop()
            if (isAtLeast(Lifecycle.State.INITIALIZED)) player.destroy()
        }
        players.clear()
        mediaService?.destroy()
        mediaService = null
        RepeatableTasks.stop()
        OnDestroyManager.destroyEverything(context)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
