package playlist

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.SAXException
import org.xmlpull.v1.XmlPullParserException
import playlistmodel.Playlist

class XspfPlaylistParser : PlaylistParser {
	private val TAG = "PlaylistXspfParser"
	private val extension = "xspf"

	override fun isSupportedExtension(playlistExtension: String): Boolean {
		// Case-sensitive, so "XSPF" is rejected.
		return playlistExtension == extension
	}

	@Throws(ParserConfigurationException::class, SAXException::class)
	override fun parse(inputFile: File): Playlist {
		val playlist = Playlist()

		try {
			val dbFactory = DocumentBuilderFactory.newInstance()
			// Keep external entities out of parsed playlists where the parser allows it
			dbFactory.isExpandEntityReferences = false
			for (feature in listOf(
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities"
			)) {
				try {
					// An unsupported feature throws ParserConfigurationException; it is ignored so
					// parsing continues without that restriction.
					dbFactory.setFeature(feature, false)
				} catch (ignored: ParserConfigurationException) {
				}
			}
			val dBuilder = dbFactory.newDocumentBuilder()
			val doc = FileInputStream(inputFile).use { dBuilder.parse(it) }
			doc.documentElement.normalize()

			// Requires a playlist element; only the first is read. Its own title (a child of playlist,
			// not a track's title) names it, else the file name does, as for M3U playlists.
			val playlistElement = doc.getElementsByTagName("playlist").item(0) as Element
			val titles = playlistElement.getElementsByTagName("title")
			playlist.name = (0 until titles.length).map { titles.item(it) }
				.firstOrNull { it.parentNode == playlistElement }?.textContent ?: inputFile.nameWithoutExtension


			val tracks = doc.getElementsByTagName("track")
			val numberOfTracks = tracks.length

			for (i in 0 until numberOfTracks) {
				val track = tracks.item(i)
				if (track.nodeType != Node.ELEMENT_NODE)
					continue

				// Only the first location inside each track is used; a track without one is skipped.
				val trackLocationTag = (track as Element).getElementsByTagName("location").item(0) ?: continue
				val importedTrack = Playlist.ImportedTrack().apply { path = trackLocationTag.textContent }
				playlist.tracks.add(importedTrack)
			}
		} catch (e: XmlPullParserException) {
			Log.d(TAG, "Error while parsing playlist!", e)
		} catch (e: IOException) {
			Log.d(TAG, "Error while parsing playlist, file issues!", e)
		}
		// On an IOException, the playlist holds whatever was read before it; malformed XML
		// propagates as SAXException.
		return playlist
	}
}
