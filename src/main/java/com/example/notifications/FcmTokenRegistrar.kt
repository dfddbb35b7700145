/*
 * Sends the push token to the app's API server, or withdraws it, with the session cookie of the
 * WebView. The call runs off the main thread; a failure is dropped, as the next token or login
 * syncs again.
 */
package com.example.notifications

import android.content.Context
import android.webkit.CookieManager
import com.example.widget.StreakApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object FcmTokenRegistrar {
    private val client = OkHttpClient()
    private val json = "application/json; charset=utf-8".toMediaType()

    fun syncToken(context: Context, token: String): Job =
        post("/api/push/register", JSONObject().put("token", token).put("platform", "android"))

    fun unregister(context: Context, token: String): Job =
        post("/api/push/unregister", JSONObject().put("token", token))

    private fun post(path: String, body: JSONObject): Job = CoroutineScope(Dispatchers.IO).launch {
        try {
            val base = StreakApiClient.API_BASE
            val request = Request.Builder()
                .url(base + path)
                .post(body.toString().toRequestBody(json))
            CookieManager.getInstance().getCookie(base)?.takeIf { it.isNotBlank() }?.let {
                request.header("Cookie", it)
            }
            client.newCall(request.build()).execute().close()
        } catch (_: Exception) {
        }
    }
}
