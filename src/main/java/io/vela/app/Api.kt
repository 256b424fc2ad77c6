/*
 * Wraps each account-server request in a suspend function that builds a JSON body, sends it
 * through the shared call helper on the IO dispatcher and decodes the reply into the caller's
 * type. Every function except me wraps the outcome in a Result with runCatching, so a refused or
 * unreachable request comes back as a failure carrying the server's error text. me throws instead.
 * Every call after login needs the bearer token that login returned.
 */
package io.vela.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Page the payment provider serves for a checkout. */
@Serializable data class Checkout(val url: String)

/**
 * The account server: sign-in, profile, tunnel credentials and billing, as JSON over HTTP.
 * The base URL is the system property `vela.api`.
 */
object Api {
    /**
     * Read again on every request, so a change to the property takes effect on the next call.
     */
    private val base get() = System.getProperty("vela.api", "http://127.0.0.1:8080")
    /**
     * ignoreUnknownKeys lets replies carry fields the response classes don't declare without a
     * decoding error.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun login(email: String, password: String): Result<LoginResponse> = runCatching {
        call("/login", null, buildJsonObject { put("email", email); put("password", password) })
    }

    /**
     * Unlike the other calls, a failure here throws rather than returning a failed Result, so
     * callers must catch it.
     */
    suspend fun me(token: String): MeResponse = call("/me", token, null)

    suspend fun connect(token: String, country: String, service: String?): Result<TunnelCredential> = runCatching {
        // put with a null service writes a JSON null, so the service key is always present in the
        // body.
        call("/connect", token, buildJsonObject { put("country", country); put("service", service) })
    }

    suspend fun checkoutUrl(token: String, amount: Double): Result<Checkout> = runCatching {
        call("/checkout", token, buildJsonObject { put("amount", amount) })
    }

    suspend fun subCheckout(token: String, planId: String, service: String?): Result<Checkout> = runCatching {
        call("/subscribe", token, buildJsonObject { put("plan_id", planId); put("service", service) })
    }

    // POSTs body (a GET without one); a refused call throws with the server's "error" text.
    private suspend inline fun <reified T> call(path: String, token: String?, body: JsonObject?): T =
        withContext(Dispatchers.IO) {
            val c = URL(base + path).openConnection() as HttpURLConnection
            try {
                token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    c.requestMethod = "POST"
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    // The body must be written before responseCode is read, because reading
                    // responseCode sends the request and the output stream can no longer be
                    // written after that.
                    c.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val ok = c.responseCode in 200..299
                // errorStream can be null when the server sent no body, so a missing stream gives
                // an empty string instead of throwing.
                val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                // If the error body is not a JSON object with an "error" field, the fallback is
                // the status code: a 500 with an HTML page becomes "HTTP 500".
                if (!ok) throw IOException(runCatching { json.parseToJsonElement(text).jsonObject["error"]!!.jsonPrimitive.content }
                    .getOrDefault("HTTP ${c.responseCode}"))
                // A 2xx reply that does not fit T throws a SerializationException, which the
                // caller's runCatching turns into a failure; me lets it escape.
                json.decodeFromString<T>(text)
            } finally {
                c.disconnect()
            }
        }
}
