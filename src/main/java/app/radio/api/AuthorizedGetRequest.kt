/*
 * Sends a GET with an empty body through OnlineRadiosApi.BaseJsonRequest and adds an HTTP Basic
 * Authorization header; the single RequestFuture acts as both the success listener and the error
 * listener.
 */
package app.radio.api

import android.util.Base64
import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import org.json.JSONObject
import java.nio.charset.Charset

class AuthorizedGetRequest(
    url: String,
    future: RequestFuture<JSONObject>
) : OnlineRadiosApi.BaseJsonRequest(Request.Method.GET, url, "", future, future) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val bytes = "API_USERNAME:API_PASSWORD"
            .toByteArray(Charset.forName("UTF-8"))
        // NO_WRAP keeps the Base64 text free of line breaks.
        val creds = "Basic ${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
        headers["Authorization"] = creds
        return headers
    }
}
