package playlist

import java.io.File
import javax.xml.parsers.ParserConfigurationException
import org.xml.sax.SAXException
import playlistmodel.Playlist

/**
 * Reads one kind of playlist file, chosen by its extension, into an imported playlist.
 */
interface PlaylistParser {
	fun isSupportedExtension(playlistExtension: String): Boolean

	@Throws(ParserConfigurationException::class, SAXException::class)
	fun parse(inputFile: File): Playlist
}
