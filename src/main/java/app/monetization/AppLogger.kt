package app.monetization

import android.util.Log

/**
 * Analytics-style event log: each event is written as one "event: ..." log line, as the app links
 * no analytics service.
 */
class AppLogger {
    private val tag = "AppLogger"

    fun log(message: String?) {
        Log.d(tag, "event: $message")
    }

    fun logRadioStation(stationName: String?) {
        log("radio_station_played name=$stationName")
    }

    fun logArtist(artistName: String?) {
        log("artist_played name=$artistName")
    }

    companion object {
        /** The one shared logger; Java reads it as the static field AppLogger.instance. */
        @JvmField
        val instance = AppLogger()

        val logger: AppLogger
            get() = instance

        fun logPermissionsGranted() {
            instance.log("permissions_granted")
        }

        fun logPermissionsDenied() {
            instance.log("permissions_denied")
        }

        fun logPurchaseFlow() {
            instance.log("purchase_flow_started")
        }
    }
}
