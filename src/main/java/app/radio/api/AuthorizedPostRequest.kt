/*
 * Posts a JSON string body through OnlineRadiosApi.BaseJsonRequest with the same HTTP Basic header
 * as the GET request; postJson supplies the body and then waits on the RequestFuture, which gets
 * the result or the error.
 */
package app.radio.api

import android.util.Base64
import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import org.json.JSONObject
import java.nio.charset.Charset

class AuthorizedPostRequest(
    url: String,
    future: RequestFuture<JSONObject>,
    jsonRequest: String
) : OnlineRadiosApi.BaseJsonRequest(Request.Method.POST, url, jsonRequest, future, future) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        val bytes = "API_USERNAME:API_PASSWORD"
            .toByteArray(Charset.forName("UTF-8"))
        val creds = "Basic ${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
        headers["Authorization"] = creds
        return headers
    }
}
