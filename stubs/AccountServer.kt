// Stand-in for the account server (sign-in, profile, tunnel credentials, billing): an HTTP server
// on a free port of 127.0.0.1 that keeps the accounts of stubs/accounts.json. Payment pages stay
// unpaid, so no checkout changes a balance or a plan.
package io.vela.app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class AccountServer : AutoCloseable {
    @Serializable
    class Account(val customer_id: String, val email: String, val password: String,
                  var balance_bytes: Long, var plan_id: String? = null)

    val accounts = Json.decodeFromString<List<Account>>(File("stubs/accounts.json").readText())
    private val sessions = ConcurrentHashMap<String, Account>()
    /** Each signed-in call with a body, as (path, body): connects and checkouts; a checkout's page is its index. */
    val calls = CopyOnWriteArrayList<Pair<String, JsonObject>>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }
            val (code, reply) = answer(ex.requestURI.path, ex.requestHeaders.getFirst("Authorization"),
                Json.parseToJsonElement(body).jsonObject)
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    private fun refuse(code: Int, message: String) = code to buildJsonObject { put("error", message) }.toString()

    private fun answer(path: String, auth: String?, body: JsonObject): Pair<Int, String> {
        if (path.startsWith("/pay/")) return 200 to "Checkout ${path.removePrefix("/pay/")}: awaiting payment"
        if (path == "/login") {
            val account = accounts.find { it.email == body.string("email") && it.password == body.string("password") }
                ?: return refuse(401, "Wrong email or password")
            val token = UUID.randomUUID().toString()
            sessions[token] = account
            return 200 to buildJsonObject { put("token", token); put("customer_id", account.customer_id) }.toString()
        }
        val account = sessions[auth?.removePrefix("Bearer ")] ?: return refuse(401, "Session expired, sign in again")
        if (path != "/me") calls += path to body
        return when (path) {
            "/me" -> 200 to buildJsonObject {
                put("customer_id", account.customer_id)
                put("email", account.email)
                put("balance_bytes", account.balance_bytes)
                put("balance_gb", account.balance_bytes / 1e9)
                account.plan_id?.let { putJsonObject("subscription") { put("plan_id", it); put("status", "active") } }
            }.toString()
            "/connect" -> 200 to buildJsonObject {
                put("socks5_username", "u-" + UUID.randomUUID().toString().take(8))
                put("socks5_password", UUID.randomUUID().toString())
                put("socks5_host", "127.0.0.1")
                put("socks5_port", 1080)
                put("http_proxy_host", "127.0.0.1")
                put("http_proxy_port", 3128)
                put("sticky_minutes", 30)
            }.toString()
            "/checkout", "/subscribe" -> 200 to buildJsonObject { put("url", "$url/pay/${calls.size - 1}") }.toString()
            else -> refuse(404, "No such call: $path")
        }
    }

    private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.content

    override fun close() = http.stop(0)
}
