/*
 * Fetches radio stations for a country and submits new stations to a remote JSON API through
 * Volley, running the blocking RequestFuture waits inside coroutines on Dispatchers.IO. getRadios
 * goes through fetchWithFallback to fetchJson and AuthorizedGetRequest, while submitRadioStation
 * goes through postWithRetry to postJson and AuthorizedPostRequest. Both paths share one
 * RequestQueue per instance, created on first use, and wait at most 10 seconds per request.
 * BaseJsonRequest turns the raw response bytes into a JSONObject for both kinds of request, and
 * the companion's baseUrl starts every URL.
 */
package app.radio.api

import android.content.Context
import android.util.Log
import com.zennerel.common.Commons
import app.monetization.AppLogger
import com.android.volley.ClientError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.ServerError
import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.zennerel.core.online_radio_manager.models.OnlineRadioConst
import com.zennerel.core.online_radio_manager.models.OnlineRadiosResponseV2
import com.zennerel.core.online_radio_manager.models.RadioStationSubmitV2
import com.zennerel.core.online_radio_manager.models.RadioStationV2
import com.zennerel.music_player.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class OnlineRadiosApi {

    private val logTag = "OnlineRadiosAPIV2"
    private var requestQueue: RequestQueue? = null
    /**
     * It is never changed in this class, so each public call sets Volley's global debug flag to
     * false.
     */
    private var debugLogging = false
    private val timeoutSeconds = 10
    private val retryDelayMs: Long = 1_000

    /**
     * Returns the JSON text or rethrows; an ExecutionException carries the VolleyError that the
     * future got through the error listener, and fetchWithFallback inspects that cause.
     */
    private suspend fun fetchJson(context: Context, url: String): String {
        return withContext(Dispatchers.IO) {
            Log.d(logTag, "Calling url = $url")

            val future = RequestFuture.newFuture<JSONObject>()
            val request = AuthorizedGetRequest(url, future)
            getQueue(context).add(request)

            // Block with timeout
            try {
                // The IO thread is parked for at most timeoutSeconds (10 s). A slower reply
                // surfaces as a TimeoutException even if Volley still finishes the request.
                future.get(timeoutSeconds.toLong(), TimeUnit.SECONDS).toString()
            } catch (e: InterruptedException) {
                AppLogger.logger.log(e.message)
                Log.e(logTag, "Retrieve api call interrupted.", e)
                throw e
            } catch (e: ExecutionException) {
                AppLogger.logger.log(e.message)
                Log.e(logTag, "Retrieve api call failed.", e)
                throw e
            } catch (e: TimeoutException) {
                AppLogger.logger.log(e.message)
                Log.e(logTag, "Retrieve api call timed out.", e)
                throw e
            }
        }
    }

    /**
     * Turns failures into a result instead of an exception: an HTTP error status (Volley's
     * ClientError for 4xx, ServerError for 5xx) yields the bundled fallback_radios text, and a
     * timeout, an interruption or any other cause yields null.
     */
    private suspend fun fetchWithFallback(context: Context, url: String): String? {
        return try {
            fetchJson(context, url)
        } catch (e: Exception) {
            Log.d(logTag, "Error: $e")
            if (e.cause is ClientError || e.cause is ServerError) {
                Log.d(logTag, "Got error: ${e.message}")
                Log.d(logTag, "Falling back to fail-safe radios!")
                context.resources
                    .openRawResource(R.raw.fallback_radios)
                    .bufferedReader()
                    .use { it.readText() }
            } else {
                null
            }
        }
    }

    /**
     * Unlike fetchJson, an interruption or a timeout returns null here; only ExecutionException is
     * rethrown, so postWithRetry can look at its cause.
     */
    private suspend fun postJson(context: Context, url: String, body: JSONObject): String? {
        return withContext(Dispatchers.IO) {
            Log.d(logTag, "Calling url = $url")

            val future = RequestFuture.newFuture<JSONObject>()
            val request = AuthorizedPostRequest(url, future, body.toString())
            getQueue(context).add(request)

            try {
                future.get(timeoutSeconds.toLong(), TimeUnit.SECONDS).toString()
            } catch (e: InterruptedException) {
                AppLogger.logger.log(e.message)
                Log.e(logTag, "Retrieve radio station api call interrupted.", e)
                null
            } catch (e: ExecutionException) {
                AppLogger.logger.log(e.message)
                Log.e(logTag, "Retrieve radio station api call failed.", e)
                throw e
            } catch (e: TimeoutException) {
                AppLogger.logger.log(e.message)
                Log.e(logTag, "Retrieve radio station api call timed out.", e)
                null
            }
        }
    }

    /**
     * Retries once after retryDelayMs, and only when the first failure is a ClientError; a second
     * ExecutionException, or any other cause, returns null. A null from postJson is passed back as
     * is, with no retry.
     */
    private suspend fun postWithRetry(context: Context, url: String, body: JSONObject): String? {
        try {
            return postJson(context, url, body)
        } catch (e: ExecutionException) {
            if (e.cause is ClientError) {
                Log.d(logTag, "Request failed! Retrying in $retryDelayMs ms ... Cause: ${e.cause}")
                delay(retryDelayMs)
                // A single retry, whose response is returned
                try {
                    return postJson(context, url, body)
                } catch (e: ExecutionException) {
                    Log.d(logTag, "Retry failed again", e)
                }
            }
            return null
        }
    }

    /**
     * Builds the queue on first use and then reuses it; once the queue exists, the context passed
     * to later calls is ignored.
     */
    private fun getQueue(context: Context): RequestQueue {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
        }
        return requestQueue!!
    }

    suspend fun getRadios(context: Context, countryCode: String): List<RadioStationV2> {
        VolleyLog.DEBUG = debugLogging

        // The URL-encoded country code goes right after the path constant: "US" stays "US", and "a
        // b" becomes "a+b".
        val url = "$baseUrl${OnlineRadioConst.STATIONS_V2_ALL_PATH}${URLEncoder.encode(countryCode, "UTF-8")}"
        val json = fetchWithFallback(context, url)

        // When json is null, Gson's fromJson returns null, so the safe calls below give an empty
        // list.
        val response = Commons.gson
            .fromJson(json, OnlineRadiosResponseV2::class.java)

        val result = mutableListOf<RadioStationV2>()
        response?.radioStations?.forEach { station ->
            result.add(station)
        }
        return result
    }

    suspend fun submitRadioStation(
        context: Context,
        radioStationSubmit: RadioStationSubmitV2
    ): String? {
        VolleyLog.DEBUG = debugLogging

        val url = "$baseUrl${OnlineRadioConst.STATIONS_V2_SUBMIT_PATH}"

        // Every submission carries fixed starting values (bitrate 0, clickCount 0, votes 0,
        // promoted false); the other fields come from the caller.
        val body = JSONObject().apply {
            try {
                put("name", radioStationSubmit.name)
                put("url", radioStationSubmit.url)
                put("tags", radioStationSubmit.tags)
                put("bitrate", 0)
                put("country", radioStationSubmit.country)
                put("countryCode", radioStationSubmit.countryCode)
                put("clickCount", 0)
                put("votes", 0)
                put("promoted", false)
                put("favicon", radioStationSubmit.favicon)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        return postWithRetry(context, url, body)
    }

    /**
     * Volley calls parseNetworkResponse to build the JSONObject and then deliverResponse, which
     * goes through the open deliverJson so that a subclass can change delivery alone.
     */
    abstract class BaseJsonRequest(
        method: Int,
        url: String,
        jsonRequest: String,
        listener: Response.Listener<JSONObject?>,
        errorListener: Response.ErrorListener
    ) : JsonRequest<JSONObject?>(method, url, jsonRequest, listener, errorListener) {

        override fun setRetryPolicy(retryPolicy: RetryPolicy): Request<*> {
            return super.setRetryPolicy(retryPolicy)
        }

        override fun deliverResponse(response: JSONObject?) {
            deliverJson(response)
        }

        protected open fun deliverJson(jsonResponse: JSONObject?) {
            super.deliverResponse(jsonResponse)
        }

        override fun deliverError(error: VolleyError?) {
            super.deliverError(error)
        }

        override fun parseNetworkError(volleyError: VolleyError): VolleyError {
            return super.parseNetworkError(volleyError)
        }

        /**
         * The text is first decoded with the charset from Content-Type, which HttpHeaderParser
         * treats as ISO-8859-1 when none is given. UTF-8 is then repaired: a body holding "é" as
         * bytes C3 A9 is read as "Ã©", encodes to "%C3%A9" and decodes back to "é". Any encoding
         * or JSON failure becomes a ParseError, which reaches the caller as an ExecutionException.
         */
        override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject?> {
            var parsed: String
            try {
                parsed = String(
                    response.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers))
                )
                // Re-reads the text's ISO-8859-1 bytes as UTF-8
                parsed = URLDecoder.decode(
                    URLEncoder.encode(parsed, "iso8859-1"),
                    "UTF-8"
                )
                // The cache headers from the response go along with the result, so Volley's cache
                // can keep the entry.
                return Response.success(
                    JSONObject(parsed),
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            } catch (e: UnsupportedEncodingException) {
                return Response.error(ParseError(e))
            } catch (je: JSONException) {
                return Response.error(ParseError(je))
            }
        }
    }

    /**
     * Shared by every instance. All request URLs are built from it. The setting points at the
     * radio API stand-in on this machine (stubs/servers/radioapi, README "Radio server").
     */
    companion object {
        /**
         * It can be reassigned at runtime; each call reads it when building its URL, so a change
         * affects only later calls.
         */
        var baseUrl = "http://localhost:8089/musicplayer"
    }
}
