package com.zennerel.core.online_radio_manager.api

import android.content.Context
import android.net.Uri
import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.zennerel.common.Commons
import com.zennerel.core.online_radio_manager.models.RadioStation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class OnlineRadiosAPI {

  /**
   * Kept by this instance, so the probe runs once per instance, and a new instance (each radio
   * screen's manager makes one) probes again. Empty means not yet probed, and once "invalid" is
   * stored, this instance's later calls return it without probing again.
   */
  private var healthyHost = ""

  companion object {
    // Made on first use from the application context and shared by every call of every instance,
    // so its threads are started once.
    private var requestQueue: RequestQueue? = null
  }

  private val tag: String = "OnlineRadiosAPI"
  private val timeoutSeconds: Int = 5

  private val hosts: ArrayList<String> = arrayListOf(
    "https://de1.api.radio-browser.info",
    "https://fr1.api.radio-browser.info",
    "https://nl1.api.radio-browser.info"
  )

  suspend fun fetchOnlineRadiosWithTag(context: Context, tag: String): ArrayList<RadioStation> {
    val json: JSONObject = JSONObject()
    try {
      // Body asks for at most 10 stations, broken ones hidden, highest votes first.
      json.put("limit", 10)
      json.put("hidebroken", true)
      json.put("order", "votes")
      json.put("reverse", true)
    } catch (e: JSONException) {
      e.printStackTrace()
    }


    val finalHost = getHealthyHost(context)
    // "invalid" marks that no host answered, so an empty list is returned instead of using it as a
    // URL.
    if (finalHost == "invalid") {
      return arrayListOf()
    }
    // Uri.encode percent-escapes the tag so it stays one path segment. The second argument lists
    // characters left unescaped.
    val url = "${finalHost}/json/stations/bytag/${Uri.encode(tag, "UTF-8")}"
    val gson = Commons.gson

    // responseString is null on any failure. Gson returns null for null input, so the result is
    // then an empty list.
    val responseString = executePostRequest(context, url, json)
    val json_radios: Array<RadioStation>? =
      gson.fromJson(responseString, Array<RadioStation>::class.java)
    var list = arrayListOf<RadioStation>()
    json_radios?.let {
      for (json in it) {
        list.add(json)
      }
    }
    return list
  }

  /**
   * Tries to ping through the known host list in sequence and return the first
   * one that repsonds.
   */
  private suspend fun getHealthyHost(context: Context): String {
    // Return healthy host, if already previously fetched.
    if (healthyHost.isNotEmpty()) {
      return healthyHost
    }

    // Check for healthy host.
    for (host in this.hosts) {
      val response = executeGetRequest(context, host)
      // A blank body counts the same as an error or timeout, so the next host in list order is
      // tried.
      if (!response.isNullOrBlank()) {
        healthyHost = host
        break
      }
    }

    // Set as invalid, if no host responds.
    if (healthyHost.isEmpty()) {
      healthyHost = "invalid"
    }
    return healthyHost
  }

  /**
   * POST request that sends a JSON object and parses the reply as a JSON array, using the charset
   * named in the response headers.
   */
  private class CustomJsonRequest(
    method: Int, url: String, params: JSONObject,
    responseListener: Response.Listener<JSONArray>,
    listener: Response.ErrorListener
  ) : JsonRequest<JSONArray>(method, url, params.toString(), responseListener, listener) {

    override fun deliverResponse(response: JSONArray) {
      super.deliverResponse(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONArray> {
      return try {
        val jsonString = String(
          response.data,
          Charset.forName(HttpHeaderParser.parseCharset(response.headers))
        )
        // The body must be a top-level JSON array. Anything else becomes a ParseError, which
        // future.get raises as ExecutionException.
        Response.success(JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response))
      } catch (e: UnsupportedEncodingException) {
        Response.error<JSONArray>(ParseError(e))
      } catch (e: JSONException) {
        Response.error<JSONArray>(ParseError(e))
      }
    }
  }

  private fun getQueue(context: Context): RequestQueue {
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(context.applicationContext)
    }
    return requestQueue!!
  }

  private suspend fun executePostRequest(
    context: Context,
    url: String,
    postPayload: JSONObject
  ) = withContext(Dispatchers.IO) {
    // Create the request.
    Log.d(tag, "Calling url = $url")

    val future: RequestFuture<JSONArray> = RequestFuture.newFuture()
    var request: CustomJsonRequest =
      CustomJsonRequest(Request.Method.POST, url, postPayload, future, future)
    getQueue(context).add(request)

    try {
      // Blocks this IO thread for up to timeoutSeconds (5 s). Probing three hosts that never
      // answer therefore takes about 15 s before "invalid" is set.
      val response: JSONArray =
        future.get(this@OnlineRadiosAPI.timeoutSeconds.toLong(), TimeUnit.SECONDS)
      return@withContext response.toString()
    } catch (e: InterruptedException) {
      Log.e(tag, "Retrieve radio station api call interrupted.", e)
    } catch (e: ExecutionException) {
      Log.e(tag, "Retrieve radio station api call failed.", e)
    } catch (e: TimeoutException) {
      Log.e(tag, "Retrieve radio station api call timed out.", e)
    }

    // Return null if any errors occurred.
    return@withContext null
  }

  private suspend fun executeGetRequest(
    context: Context,
    url: String
  ) = withContext(Dispatchers.IO) {
    // Create the request.
    Log.d(tag, "Checking health of url = $url")

    val future: RequestFuture<String> = RequestFuture.newFuture()
    var request: StringRequest = StringRequest(Request.Method.GET, url, future, future)
    getQueue(context).add(request)

    try {
      val response: String =
        future.get(this@OnlineRadiosAPI.timeoutSeconds.toLong(), TimeUnit.SECONDS)
      return@withContext response.toString()
    } catch (e: InterruptedException) {
      Log.e(tag, "Retrieve cards api call interrupted.", e)
    } catch (e: ExecutionException) {
      Log.e(tag, "Retrieve cards api call failed.", e)
    } catch (e: TimeoutException) {
      Log.e(tag, "Retrieve cards api call timed out.", e)
    }

    // Return null if any errors occurred.
    return@withContext null
  }

}
