package playlistmodel

/**
 * A playlist read from a playlist file (XSPF, M3U): its name and the track paths it lists, as
 * written in the file.
 */
class Playlist {
	var name: String = ""
	val tracks: ArrayList<ImportedTrack> = ArrayList()

	class ImportedTrack {
		var path: String = ""
	}
}
