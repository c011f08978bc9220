package testsupport

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The host's part: the device's media library (MediaStore, authority "media") over given audio files,
 * with the rows the media scanner makes from them, kept in SQLite as on a device, so the app's
 * projections, selections and sort orders are answered as there. Title, artist and album come from a
 * WAV file's LIST/INFO tags (INAM, IART, IPRD), else the file name, "<unknown>" and the folder name, as
 * the scanner does; duration and format from the WAV header (other formats: 0); size from the file.
 * Also the primary storage volume that MediaStore.getExternalVolumeNames lists, and the answers of
 * MediaExtractor and MediaMetadataRetriever for each file (Robolectric's shadows read no file).
 * Without READ_MEDIA_AUDIO (images: READ_MEDIA_IMAGES) the rows are hidden, as Android 13+ does.
 */
class DeviceMediaLibrary : ContentProvider() {
    private val db = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, _data TEXT, _display_name TEXT, " +
                "title TEXT, artist TEXT, album TEXT, duration INTEGER, _size INTEGER, bucket_display_name TEXT, " +
                "relative_path TEXT, height INTEGER, is_music INTEGER, is_drm INTEGER DEFAULT 0, " +
                "is_audiobook INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, is_recording INTEGER DEFAULT 0, " +
                "is_download INTEGER DEFAULT 0, is_favorite INTEGER DEFAULT 0)"
        )
        for ((type, name) in listOf(1 to "images", 2 to "audio", 3 to "video")) {
            db.execSQL("CREATE VIEW $name AS SELECT * FROM files WHERE media_type = $type")
        }
        return true
    }

    /** content://media/<volume>/<audio|video|images>/media[/<id>] */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        val s = uri.pathSegments
        if (s.size < 3 || s[1] !in listOf("audio", "video", "images")) return null
        val where = mutableListOf<String>()
        selection?.let { where += "($it)" }
        if (s.size > 3) where += "_id = ${s[3].toLong()}"
        val permission = if (s[1] == "images") Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_MEDIA_AUDIO
        if (context!!.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) where += "0"
        return db.query(s[1], projection, where.joinToString(" AND ").ifEmpty { null }, args, null, null, sort)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /** One scanned file, as the scanner reads it. */
    class Scanned(val title: String, val artist: String, val album: String, val durationMs: Long,
                  val sampleRate: Int, val channels: Int, val bitsPerSample: Int, val pcm: ByteArray)

    private fun add(root: File, file: File) {
        val image = file.extension.lowercase() in imageExtensions
        val f = scan(file)
        db.insert("files", null, ContentValues().apply {
            put("media_type", if (image) 1 else 2)
            put("_data", file.absolutePath)
            put("_display_name", file.name)
            put("title", f.title)
            put("artist", f.artist)
            put("album", f.album)
            put("duration", f.durationMs)
            put("_size", file.length())
            put("bucket_display_name", file.parentFile!!.name)
            put("relative_path", file.parentFile!!.relativeTo(root).path.let { if (it.isEmpty()) "" else "$it/" })
            put("is_music", if (image) 0 else 1)
        })
        if (image) return
        val path = file.absolutePath
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, f.title)
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, f.artist)
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, f.album)
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, f.durationMs.toString())
        if (f.sampleRate > 0) {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, f.sampleRate, f.channels).apply {
                setInteger("bits-per-sample", f.bitsPerSample)
                setInteger(MediaFormat.KEY_BIT_RATE, f.sampleRate * f.channels * f.bitsPerSample)
                setLong(MediaFormat.KEY_DURATION, f.durationMs * 1000)
            }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, f.pcm)
        }
    }

    companion object {
        val audioExtensions = listOf("wav", "mp3", "ogg", "oga", "opus", "flac", "m4a", "aac", "amr", "mid", "wma")
        val imageExtensions = listOf("jpg", "jpeg", "png", "webp")

        /** The shipped test audio (src/test/resources/audio): Morning/{sunrise,birdsong}.wav, Evening/dusk.wav. */
        fun shippedAudio(): File = File(DeviceMediaLibrary::class.java.getResource("/audio")!!.toURI())

        /** The audio files under folder (all depths), by path. */
        fun audioFilesIn(folder: File, extensions: List<String> = audioExtensions): List<File> =
            folder.walk().filter { it.isFile && it.extension.lowercase() in extensions }.sortedBy { it.path }.toList()

        /**
         * Mounts root as the device's primary storage and registers the media library over files
         * (ids 1, 2, ... in the given order), then the images under root (covers). Call it in each test
         * (Robolectric resets the registry).
         */
        fun install(root: File = shippedAudio(), files: List<File> = audioFilesIn(root)): DeviceMediaLibrary {
            val context: Context = RuntimeEnvironment.getApplication()
            val volume = StorageVolumeBuilder("primary", root, "Internal storage", UserHandle.getUserHandleForUid(Process.myUid()),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build()
            shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
            val library = Robolectric.buildContentProvider(DeviceMediaLibrary::class.java).create(MediaStore.AUTHORITY).get()
            (files + audioFilesIn(root, imageExtensions)).forEach { library.add(root, it) }
            // The previous test's library is done with: its database is closed.
            installed?.db?.close()
            installed = library
            return library
        }

        private var installed: DeviceMediaLibrary? = null

        /** Reads what the media scanner reads from the file: WAV header and LIST/INFO tags. */
        fun scan(file: File): Scanned {
            val tags = HashMap<String, String>()
            var rate = 0; var channels = 0; var bits = 0; var byteRate = 0; var pcm = ByteArray(0)
            val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            fun id(at: Int) = String(b.array(), at, 4, Charsets.US_ASCII)
            if (b.limit() >= 12 && id(0) == "RIFF" && id(8) == "WAVE") {
                var at = 12
                while (at + 8 <= b.limit()) {
                    val size = b.getInt(at + 4); val body = at + 8
                    when (id(at)) {
                        "fmt " -> { channels = b.getShort(body + 2).toInt(); rate = b.getInt(body + 4); byteRate = b.getInt(body + 8); bits = b.getShort(body + 14).toInt() }
                        "data" -> pcm = b.array().copyOfRange(body, minOf(body + size, b.limit()))
                        "LIST" -> if (id(body) == "INFO") {
                            var t = body + 4
                            while (t + 8 <= body + size) {
                                val n = b.getInt(t + 4)
                                tags[id(t)] = String(b.array(), t + 8, n, Charsets.UTF_8).trimEnd('\u0000')
                                t += 8 + n + n % 2
                            }
                        }
                    }
                    at = body + size + size % 2
                }
            }
            return Scanned(tags["INAM"] ?: file.nameWithoutExtension, tags["IART"] ?: MediaStore.UNKNOWN_STRING,
                tags["IPRD"] ?: file.parentFile!!.name, if (byteRate > 0) pcm.size * 1000L / byteRate else 0,
                rate, channels, bits, pcm)
        }
    }
}
