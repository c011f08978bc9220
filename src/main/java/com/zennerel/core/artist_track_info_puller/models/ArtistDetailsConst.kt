/*
 * Holds the request URLs for the audioscrobbler web API and a YouTube search URL. API_KEY is
 * inlined at compile time into every audioscrobbler URL. Callers complete each URL in one of two
 * ways: append a value to one that ends in "artist=", "track=" or "search_query=", or fill its {0}
 * and {1} slots.
 */
package com.zennerel.core.artist_track_info_puller.models

/**
 * Constants related to artist and track details.
 */
class ArtistDetailsConst {
    companion object {
        private const val API_KEY = "YOUR_LASTFM_API_KEY"
        /**
         * Ends at "artist=", so the caller appends the artist name.
         */
        const val URL_GET_ARTIST_INFO =
            "https://ws.audioscrobbler.com/2.0/?method=artist.getInfo&api_key=$API_KEY&format=json&artist="
        const val URL_GET_TOP_TRACKS =
            "https://ws.audioscrobbler.com/2.0/?method=artist.getTopTracks&api_key=$API_KEY&format=json&limit=10&artist="
        /**
         * The album URLs use a {0} artist slot and differ only in limit: 1 here, 10 in
         * URL_GET_ARTIST_TOP_ALBUMS.
         */
        const val URL_GET_ARTIST_TOP_ALBUM =
            "https://ws.audioscrobbler.com/2.0/?method=artist.gettopalbums&artist={0}&api_key=$API_KEY&limit=1&format=json"
        const val URL_GET_ARTIST_TOP_ALBUMS =
            "https://ws.audioscrobbler.com/2.0/?method=artist.gettopalbums&artist={0}&api_key=$API_KEY&limit=10&format=json"
        /**
         * {0} takes the artist and {1} the track.
         */
        const val URL_GET_TRACK_INFO =
            "https://ws.audioscrobbler.com/2.0/?method=track.getInfo&api_key=$API_KEY&format=json&artist={0}&track={1}"
        const val URL_TRACK_SEARCH =
            "https://ws.audioscrobbler.com/2.0/?method=track.search&api_key=$API_KEY&limit=1&format=json&track="
        /**
         * Carries no API key; the search text is appended after "search_query=".
         */
        const val URL_YOUTUBE_SEARCH = "https://www.youtube.com/results?search_query="
    }
}
