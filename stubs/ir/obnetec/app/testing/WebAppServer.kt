/*
 * Runs a JSON HTTP server on the loopback address that routes each request by method and path to
 * handoff create, handoff exchange, the contract or the login page, answering 404 for anything
 * else. A handoff goes from create, which returns its id and secret, to a GET on a
 * two-letter-language login path whose handoff header names that id, which marks it signed in. It
 * then goes to exchange, which gives tokens once. Before sign-in, exchange answers 409, and once
 * the handoff is spent or expired it answers 410. Handoffs sit in a concurrent map, and exchange
 * locks each one so only one caller can spend it.
 */
package ir.obnetec.app.testing

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ir.obnetec.app.util.AppConfig
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the Dazzle web app's server, which can't be had here: the native API that
 * DazzleApiService calls (handoff create and exchange, contract) and the web login page's part of
 * the handoff, in memory on 127.0.0.1 at a free port (or [port]). Handoffs live as long as this
 * server does; ids, secrets and tokens are fresh random values.
 */
class WebAppServer(port: Int = 0, private val handoffTtlSeconds: Int = 300) : AutoCloseable {
    private class Handoff(val secret: String, val expiresAt: Long) {
        @Volatile var signedIn = false
        @Volatile var spent = false
    }

    private val handoffs = ConcurrentHashMap<String, Handoff>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        start()
    }

    val port: Int get() = server.address.port

    /** The base url for DazzleApiService.create. */
    val url: String get() = "http://127.0.0.1:$port/"

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = runCatching { gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java) }.getOrNull()
        val exchangeId = EXCHANGE.matchEntire(path)?.groupValues?.get(1)
        val (status, json) = when {
            exchange.requestMethod == "POST" && path == AppConfig.NATIVE_HANDOFF_CREATE_PATH -> create(body)
            exchange.requestMethod == "POST" && exchangeId != null -> exchange(exchangeId, body)
            exchange.requestMethod == "GET" && path == AppConfig.NATIVE_CONTRACT_PATH -> 200 to contract()
            exchange.requestMethod == "GET" && LOGIN.matches(path) ->
                signIn(exchange.requestHeaders.getFirst(AppConfig.HANDOFF_HEADER))
            else -> 404 to mapOf("error" to "not_found")
        }
        val bytes = gson.toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun fresh() = UUID.randomUUID().toString().replace("-", "")

    private fun JsonObject?.text(name: String) = this?.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun create(body: JsonObject?): Pair<Int, Any> {
        if (body.text("installation_id").isNullOrBlank()) return 400 to mapOf("error" to "installation_id required")
        val id = fresh()
        val secret = fresh() + fresh()
        handoffs[id] = Handoff(secret, System.currentTimeMillis() + handoffTtlSeconds * 1000L)
        return 201 to mapOf(
            "handoff_id" to id,
            "exchange_secret" to secret,
            "expires_in" to handoffTtlSeconds,
            "web_login_path_template" to AppConfig.LOGIN_PATH_TEMPLATE,
            "webview_handoff_header" to AppConfig.HANDOFF_HEADER,
        )
    }

    private fun exchange(id: String, body: JsonObject?): Pair<Int, Any> {
        val handoff = handoffs[id] ?: return 410 to mapOf("error" to "unknown_handoff")
        if (body.text("exchange_secret") != handoff.secret) return 401 to mapOf("error" to "bad_secret")
        synchronized(handoff) {
            if (handoff.spent || System.currentTimeMillis() >= handoff.expiresAt) {
                return 410 to mapOf("error" to "handoff_gone")
            }
            if (!handoff.signedIn) return 409 to mapOf("error" to "pending")
            handoff.spent = true
        }
        return 200 to mapOf(
            "access_token" to fresh() + fresh(),
            "refresh_token" to fresh() + fresh(),
            "token_type" to "Bearer",
        )
    }

    /** The login page, once the user has logged in on it: the handoff its header names is signed in. */
    private fun signIn(handoffId: String?): Pair<Int, Any> {
        val handoff = handoffId?.let { handoffs[it] }
        handoff?.signedIn = true
        return 200 to mapOf("signed_in" to (handoff != null))
    }

    private fun contract() = mapOf(
        "contract_version" to AppConfig.CONTRACT_VERSION,
        "bridge" to mapOf(
            "contract_version" to AppConfig.CONTRACT_VERSION,
            "android_interface" to AppConfig.ANDROID_BRIDGE_NAME,
            "web_to_native_messages" to listOf(
                "open_external_url", "open_native_settings", "share", "system_ui_changed",
                "page_ready", "media_state", "media_session_clear",
            ),
            "native_to_web_calls" to listOf(
                "setAppCapabilities", "handleBack", "onPageReady",
                "media.play", "media.pause", "media.seekTo", "media.seekBy",
            ),
        ),
        "authentication" to mapOf(
            "web_login_path_template" to AppConfig.LOGIN_PATH_TEMPLATE,
            "handoff_create_path" to AppConfig.NATIVE_HANDOFF_CREATE_PATH,
            "handoff_exchange_path_template" to AppConfig.NATIVE_HANDOFF_EXCHANGE_PATH_TEMPLATE,
            "webview_handoff_header" to AppConfig.HANDOFF_HEADER,
            "handoff_ttl_seconds" to handoffTtlSeconds,
        ),
        "device_access" to mapOf("enabled" to true),
        "request_proof" to mapOf(
            "content_grant_header" to AppConfig.CONTENT_GRANT_HEADER,
            "signature_header" to AppConfig.DEVICE_PROOF_HEADER,
            "timestamp_header" to AppConfig.DEVICE_TIMESTAMP_HEADER,
            "nonce_header" to AppConfig.DEVICE_NONCE_HEADER,
            "max_clock_skew_seconds" to 300,
        ),
        "deep_links" to mapOf("routes" to ROUTES.mapValues { "/${AppConfig.DEFAULT_LANG}/${it.value}" }),
    )

    override fun close() = server.stop(0)

    private companion object {
        val EXCHANGE = Regex("/api/native/auth/handoffs/([^/]+)/exchange")
        val LOGIN = Regex("/[a-z]{2}/login")
        /** dazzle://app/<route> to the page slug it opens, as MainActivity resolves them */
        val ROUTES = mapOf(
            "foryou" to "foryou", "explore" to "explore", "highlights" to "highlights",
            "library" to "my-library", "help" to "help", "settings" to "settings",
        )
    }
}
