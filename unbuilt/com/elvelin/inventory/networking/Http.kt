/*
 * Holds one lazily built OkHttp client and two ways to send GET requests through it: a
 * callback-based enqueue that hands back a body string or an error message, and a suspending call
 * that returns an HttpResponse. Both add a User-Agent header only when one is given and accept any
 * content type.
 */
package com.elvelin.inventory.networking

import com.elvelin.felis.core.util.DispatcherExecutorService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object Http {
    private const val USER_AGENT_KEY = "User-Agent"
    /**
     * Applied separately to connect, write and read, so each phase may take up to 10 seconds.
     */
    private val timeout = 10.toDuration(DurationUnit.SECONDS)

    private const val ACCEPT_TYPE_KEY = "Accept"
    private const val ACCEPT_TYPE_VALUE = "*/*"

    @JvmStatic
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .readTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            .dispatcher(Dispatcher(DispatcherExecutorService(Dispatchers.IO)))
            .build()
    }

    @JvmStatic
    @Throws(IOException::class, IllegalStateException::class, IllegalArgumentException::class)
    fun enqueueGetRequest(url: String, userAgent: String?) {
        // Passes no-op callbacks, so the outcome is discarded.
        enqueueGetRequest(url, userAgent, {}, {})
    }

    @JvmStatic
    @Throws(IOException::class, IllegalStateException::class, IllegalArgumentException::class)
    fun enqueueGetRequest(
        url: String,
        userAgent: String? = System.getProperty("http.agent"),
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        val request = Request.Builder()
            .url(url)
            .get()
            .apply {
                if (userAgent != null) addHeader(USER_AGENT_KEY, userAgent)
            }
            .addHeader(ACCEPT_TYPE_KEY, ACCEPT_TYPE_VALUE)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A failure without a message reports an empty string.
                onError(e.message.orEmpty())
            }

            override fun onResponse(call: Call, response: Response) {
                // Only status 200 with a body reaches onSuccess; any other code, including other
                // 2xx codes, or a missing body goes to onError, so a 200 without a body reports
                // "Response code is 200".
                response.body?.string()?.takeIf { response.code == 200 }?.let {
                    onSuccess(it)
                } ?: onError("Response code is ${response.code}")
            }
        })
    }

    @JvmStatic
    @Throws(IOException::class)
    suspend fun makeGetRequest(url: String, userAgent: String? = System.getProperty("http.agent")): HttpResponse {
        // execute blocks until the response arrives, so it runs on the IO dispatcher; network
        // failures surface as IOException.
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .get()
                .apply {
                    if (userAgent != null) addHeader(USER_AGENT_KEY, userAgent)
                }
                .addHeader(ACCEPT_TYPE_KEY, ACCEPT_TYPE_VALUE)
                .build()
            client.newCall(request).execute().use { response ->
                val code = response.code
                // The body is only read for successful responses; use closes the response either way
                if (code == 200) HttpResponse(response.body?.string(), code) else HttpResponse(null, code)
            }
        }
    }
}
