/*
 * Holds fixed values for the online radio manager: relative request paths for listing and
 * submitting stations, a genre name list, a list of station URLs to skip when testing whether a
 * radio works, and a default set of RadioStationV2 entries promoted to users. STATIONS_V2_ALL_PATH
 * ends with an empty countryCode query value, so a caller completes it by appending a code; for
 * example, appending "DE" gives "/radios?limitSize=600&countryCode=DE". The submit path takes no
 * parameters and pairs with the RadioStationSubmitV2 request body.
 */
package com.zennerel.core.online_radio_manager.models

/**
 * Constants used by the online radio manager.
 */
class OnlineRadioConst {

    /**
     * The companion object lets callers read these members through the class name, such as
     * OnlineRadioConst.STATIONS_GENRES, without creating an instance. Only the two path strings
     * are compile-time constants. The lists are read-only references to mutable ArrayList objects,
     * so any code that adds or removes items changes the single shared copy that every other
     * reader sees. Each default promoted station is built with isInFavorites set to false, and its
     * name, tags, country and counts are fixed literals.
     */
    companion object {
        /**
         * The STATIONS path to request all the stations in a country code.
         */
        const val STATIONS_V2_ALL_PATH = "/radios?limitSize=600&countryCode="

        /**
         * The STATIONS path to submit a new radio station.
         */
        const val STATIONS_V2_SUBMIT_PATH = "/radio/submit"

        /**
         * The list of radio url to avoid when testing if a radio is working.
         */
        val IGNORE_NOT_WORKING_RADIOS = arrayListOf("")

        /**
         * The list of genres available in the app and app server.
         */
        val STATIONS_GENRES = arrayListOf(
            "Rock", "Alternative", "Metal", "Punk", "Indie", "Grunge", "Funk", "Blues", "Jazz ",
            "Country", "Reggae", "Pop", "K-pop", "Hip-hop", "Rap", "R&B", "Trap", "Dance",
            "Disco", "Electronic Dance Music", "Drum and Bass", "House", "Soul", "Techno", "News",
            "Classical", "Gospel", "Podcast", "Sports"
        )

        /**
         * The list of online radios to be promoted to default user.
         */
        val defaultPromotedSuggestedRecommendedOnlineRadios = arrayListOf(
            RadioStationV2(
                name = "Radio Paradise (320k)",
                url = "http://stream-uk1.radioparadise.com/aac-320",
                tags = "California ◦ Eclectic ◦ Free ◦ Internet",
                bitrate = 320,
                country = "The United States Of America",
                countryCode = "US",
                clickcount = 1450,
                votes = 181034,
                isInFavorites = false,
                favicon = "https://www.radioparadise.com/favicon-32x32.png"
            ),
            RadioStationV2(
                name = "Rock Antenne - Heavy Metal",
                url = "http://s4-webradio.rockantenne.de/heavy-metal",
                tags = "Metal ◦ Heavy metal",
                bitrate = 128,
                country = "Germany",
                countryCode = "DE",
                clickcount = 720,
                votes = 12559,
                isInFavorites = false,
                favicon = "http://www.rockantenne.de/logos/rock-antenne/apple-touch-icon.png"
            ),
            RadioStationV2(
                name = "Virgin Radio Classic Rock",
                url = "http://icy.unitedradio.it/VirginRockClassics.mp3",
                tags = "Rock ◦ Classic rock ◦ Mediaset",
                bitrate = 128,
                country = "Italy",
                countryCode = "IT",
                clickcount = 562,
                votes = 12538,
                isInFavorites = false,
                favicon = "http://www.virginradio.it/upload/1464618443020.png"
            ),
            RadioStationV2(
                name = "Jazz Radio Blues",
                url = "http://jazzblues.ice.infomaniak.ch/jazzblues-high.mp3",
                tags = "Blues ◦ Jazz",
                bitrate = 128,
                country = "France",
                countryCode = "FR",
                clickcount = 1117,
                votes = 23573,
                isInFavorites = false,
                favicon = "https://www.jazzradio.fr/apple-touch-icon-120x120.png"
            ),
            RadioStationV2(
                name = "Dance Wave!",
                url = "http://stream.dancewave.online:8080/dance.mp3",
                tags = "Dance ◦ House ◦ Trance",
                bitrate = 128,
                country = "Hungary",
                countryCode = "HU",
                clickcount = 5858,
                votes = 215088,
                isInFavorites = false,
                favicon = "https://dancewave.online/wp-content/uploads/2021/05/cropped-dwlogo_1400-1-180x180.png"
            ),
            RadioStationV2(
                name = "Deep House Lounge",
                url = "http://198.15.94.34:8006/stream",
                tags = "Disco ◦ Deep house ◦ Electronica ◦ Funky",
                bitrate = 128,
                country = "The United States Of America",
                countryCode = "US",
                clickcount = 1939,
                votes = 33379,
                isInFavorites = false,
                favicon = "https://secureimg.stitcher.com/feedimagesplain328/42300.jpg"
            ),
            RadioStationV2(
                name = "90s90s HipHop & Rap",
                url = "http://regiocast.streamabc.net/regc-90s90shiphop9858510-mp3-192-3156332?sABC=641ss0n1%230%232qqpnss01895rqr0s8oq129o03s183o0%23fgernzf.90f90f.qr&aw_0_1st.playerid=streams.90s90s.de&amsparams=playerid:streams.90s90s.de;skey:1679814817",
                tags = "Rap ◦ Hiphop",
                bitrate = 0,
                country = "Germany",
                countryCode = "DE",
                clickcount = 575,
                votes = 7196,
                isInFavorites = false,
                favicon = "http://aggregatorservice.loverad.io/wp-content/uploads/2018/10/90s90s_hiphoprap_600x600.png"
            ),
            RadioStationV2(
                name = "VOA Voice of America Global English",
                url = "http://n12.radiojar.com/t2n88q0st5quv?rj-ttl=5&rj-tok=AAABhxt5DJIAER9W34AkOewllw",
                tags = "News ◦ World news",
                bitrate = 0,
                country = "The United States Of America",
                countryCode = "US",
                clickcount = 1169,
                votes = 20880,
                isInFavorites = false,
                favicon = "http://www.voanews.com/content/responsive/voa/img/webapp/ico-128x128.png"
            )
        )
    }
}
