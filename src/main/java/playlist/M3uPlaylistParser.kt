package playlist

import android.util.Log
import java.io.File
import java.io.IOException
import playlistmodel.Playlist

/**
 * M3U and M3U8 playlists: every line that is not empty and does not start with '#' is a track
 * path, kept as written (absolute or relative). The playlist is named after the file.
 */
class M3uPlaylistParser : PlaylistParser {
	private val TAG = "PlaylistM3uParser"
	private val extensions = arrayOf("m3u", "m3u8")

	override fun isSupportedExtension(playlistExtension: String): Boolean {
		return playlistExtension in extensions
	}

	override fun parse(inputFile: File): Playlist {
		val playlist = Playlist()
		playlist.name = inputFile.nameWithoutExtension

		try {
			inputFile.forEachLine { line ->
				val trackPath = line.trim()
				if (trackPath.isNotEmpty() && !trackPath.startsWith("#"))
					playlist.tracks.add(Playlist.ImportedTrack().apply { path = trackPath })
			}
		} catch (e: IOException) {
			Log.d(TAG, "Error while parsing playlist, file issues!", e)
		}
		return playlist
	}
}
