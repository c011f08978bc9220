package testsupport

import android.app.Activity
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.audiofx.Visualizer
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionManager
import android.media.session.MediaSessionManager
import android.os.Binder
import android.os.Process
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.media.MediaBrowserServiceCompat
import androidx.recyclerview.widget.RecyclerView
import app.externalaudio.ManageMediaPlayers
import com.zennerel.activities.PlayMusicActivity
import com.zennerel.core.local_database.LocalStorage
import com.zennerel.core.media_player.models.MediaPlayerState
import com.zennerel.core.media_player.models.MediaPlayerStatus
import com.zennerel.music_player.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The host's part of playback: the system's media session service, which hands a controller's
 * commands (play, pause, next, seek, custom actions, media buttons) on to the session's callback
 * (Robolectric's own service drops them; install() it before the app creates its session), audio
 * files on the device, the service starts the system delivers, and time passing while a track plays.
 */
object MediaHost {
    fun install() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager::class.java)
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager::class.java) { m, args ->
            if (m.name == "createSession") session(args!![1] as ISessionCallback) else null
        })
    }

    /**
     * Files on the device: silent WAVs (8 kHz, 8 bit, mono) of the given length, at root/<name>.wav,
     * tagged with the artist (LIST/INFO IART) if one is given.
     */
    fun audioFiles(root: File, vararg names: String, seconds: Int = 60, artist: String? = null): File {
        for (name in names) {
            val data = ByteArray(8000 * seconds) { 0x80.toByte() }
            val tag = artist?.let { (it + "\u0000").toByteArray().let { a -> a + ByteArray(a.size % 2) } }?.let { a ->
                ByteBuffer.allocate(20 + a.size).order(ByteOrder.LITTLE_ENDIAN).put("LIST".toByteArray()).putInt(12 + a.size)
                    .put("INFOIART".toByteArray()).putInt(a.size).put(a).array()
            } ?: ByteArray(0)
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data.size + tag.size)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
                .put("data".toByteArray()).putInt(data.size)
            File(root, "$name.wav").apply { parentFile!!.mkdirs() }.writeBytes(header.array() + data + tag)
        }
        return root
    }

    /** The system hands the service the starts the app makes (startForegroundService, PendingIntents). */
    fun deliverServiceStarts() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            // Robolectric lists the bindings among the starts.
            if (intent.action != MediaBrowserServiceCompat.SERVICE_INTERFACE) AppStart.mediaService?.withIntent(intent)?.startCommand(0, 1)
        }
    }

    /** AppStart.runUntil, with the service's starts delivered as they come. */
    fun runUntil(timeoutMs: Long = 15000, done: () -> Boolean) = AppStart.runUntil(timeoutMs) { deliverServiceStarts(); done() }

    /**
     * A start into the player over silent tracks root/Album/<name>.wav (titles: the names), with
     * crossfade off unless asked for; waits until the track list shows them.
     */
    fun toPlayer(root: File, vararg names: String, crossFade: Boolean = false, seconds: Int = 60): ActivityController<PlayMusicActivity> {
        install()
        LocalStorage.setCrossFadeEnabled(RuntimeEnvironment.getApplication(), crossFade)
        val player = AppStart.toPlayer(audioFiles(root, *names.map { "Album/$it" }.toTypedArray(), seconds = seconds))
        runUntil { player.get().findViewById<RecyclerView>(R.id.tracksListView)?.adapter?.itemCount == names.size }
        return player
    }

    /** toPlayer, then the user taps the row of title and it plays. */
    fun playFromList(root: File, title: String, vararg names: String, crossFade: Boolean = false, seconds: Int = 60): ActivityController<PlayMusicActivity> {
        val player = toPlayer(root, *names, crossFade = crossFade, seconds = seconds)
        tapTrack(player.get(), title)
        check(playing(title)) { "$title does not play" }
        return player
    }

    /** The user taps the row of the tracks tab that shows title. */
    fun tapTrack(player: Activity, title: String) =
        ListRows.rowWith(player.findViewById(R.id.tracksListView), R.id.track_name, title).findViewById<View>(R.id.track_element_root).performClick()

    /** Runs on until the current player plays the track titled title (false on timeout). */
    fun playing(title: String) = runUntil(30000) {
        val current = ManageMediaPlayers.companion.currentPlayer
        MediaPlayerState.mediaPlayerStatus == MediaPlayerStatus.PLAYING && current?.isPlaying == true &&
            ManageMediaPlayers.getMediaPlayers().any { it.mediaPlayer === current && it.track.title == title }
    }

    /** Runs on until the player takes commands again (it drops them for 2 s after a track starts loading). */
    fun ready() = runUntil { ManageMediaPlayers.companion.isActionAllowed("test") }

    /** A user's tap on a bar at fraction (0..1) of its width. */
    fun touch(bar: View, fraction: Float) {
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * fraction
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        }
    }

    private fun session(callback: ISessionCallback): ISession {
        val controller = proxy(ISessionController::class.java) { m, args -> relay(callback, m, args ?: emptyArray()) }
        return proxy(ISession::class.java) { m, _ -> if (m.name == "getController") controller else null }
    }

    /** controller.x(package, args...) -> callback.onX(package, pid, uid, args...), as the system relays it. */
    private fun relay(callback: ISessionCallback, m: Method, args: Array<Any?>): Any? {
        val pkg = args.firstOrNull() as? String ?: return null
        if (m.name == "sendMediaButton") {
            val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, args[1] as KeyEvent)
            callback.onMediaButton(pkg, Process.myPid(), Process.myUid(), intent, 0, null)
            return true
        }
        val name = "on" + m.name.removePrefix("send").replaceFirstChar { it.uppercase() }
        ISessionCallback::class.java.methods.firstOrNull { it.name == name && it.parameterCount == args.size + 2 }
            ?.invoke(callback, pkg, Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
        return null
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, answer: (Method, Array<Any?>?) -> Any?): T {
        val binder = Binder()
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
            when (m.name) {
                "asBinder" -> binder
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args!![0]
                "toString" -> type.simpleName
                else -> answer(m, args) ?: when (m.returnType) {
                    java.lang.Boolean.TYPE -> false
                    java.lang.Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        } as T
    }
}

/**
 * The host's part: the device's audio output. It plays what it is given in real time and takes no
 * more than its buffer holds (Robolectric's AudioTrack takes a whole track at once and reports it
 * played, so a player would end at once). Registered in robolectric.properties.
 */
@Implements(AudioTrack::class)
class DeviceAudioOutput : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var played = 0L
    private var since = -1L

    /** Frames played: the time since play() at the track's rate, never past what was written. */
    private fun head(): Long {
        if (since < 0) return played
        val now = System.nanoTime()
        val head = played + (now - since) * track.sampleRate / 1_000_000_000
        if (head < written) return head
        played = written
        since = now
        return written
    }

    private fun frameSize() = track.channelCount * when (track.audioFormat) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_FLOAT -> 4
        else -> 2
    }

    private fun accept(size: Int): Int {
        val free = ((track.bufferSizeInFrames - (written - head())) * frameSize()).toInt().coerceAtLeast(0)
        val n = minOf(size, free).let { it - it % frameSize() }
        written += n / frameSize()
        return n
    }

    @Implementation override fun getPlaybackHeadPosition(): Int = head().toInt()

    @Implementation protected fun native_start() {
        if (since < 0) since = System.nanoTime()
    }

    @Implementation protected fun native_pause() {
        played = head()
        since = -1
    }

    @Implementation override fun flush() {
        super.flush()
        written = 0
        played = 0
        if (since >= 0) since = System.nanoTime()
    }

    @Implementation override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int =
        super.native_write_byte(data, offset, accept(size), format, isBlocking)

    @Implementation override fun native_write_native_bytes(data: ByteBuffer, position: Int, size: Int, format: Int, isBlocking: Boolean): Int =
        super.native_write_native_bytes(data, position, accept(size), format, isBlocking)
}

/** The host's part: the device's audio effects, whose visualizer capture limits Robolectric lacks. */
@Implements(Visualizer::class)
class DeviceVisualizer : ShadowVisualizer() {
    companion object {
        @JvmStatic @Implementation fun getCaptureSizeRange() = intArrayOf(128, 1024)

        @JvmStatic @Implementation fun getMaxCaptureRate() = 20000
    }
}
