/*
 * Declares a Retrofit client for a native-app login handoff and a contract endpoint, plus the
 * Gson-mapped request and response types and a factory that builds the client. A caller first
 * posts createHandoff with an installation id and receives a handoff id and an exchange secret. It
 * then sends both to exchangeHandoff to get access and refresh tokens. getContract separately
 * fetches the server's description of bridge messages, auth paths, request-proof headers and
 * deep-link routes. Each method returns an unexecuted Call, so nothing is sent until the caller
 * runs execute or enqueue.
 */
package ir.obnetec.app.network

import com.google.gson.annotations.SerializedName
import ir.obnetec.app.util.AppConfig
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.concurrent.TimeUnit

interface DazzleApiService {
    @POST(AppConfig.NATIVE_HANDOFF_CREATE_PATH)
    fun createHandoff(
        @Body body: HandoffCreateRequest,
    ): Call<HandoffCreateResponse>

    /**
     * The handoffId from createHandoff fills the path segment, and its exchangeSecret goes in the
     * body. Because the template starts with a slash, Retrofit resolves it from the host root and
     * drops any path in the base URL.
     */
    @POST("/api/native/auth/handoffs/{handoffId}/exchange")
    fun exchangeHandoff(
        @Path("handoffId") handoffId: String,
        @Body body: HandoffExchangeRequest,
    ): Call<TokenResponse>

    @GET(AppConfig.NATIVE_CONTRACT_PATH)
    fun getContract(): Call<NativeContractResponse>

    /**
     * platform defaults to "android" only when the object is built from Kotlin. Gson writes
     * whatever value the instance holds, under the snake_case names given here.
     */
    data class HandoffCreateRequest(
        val platform: String = "android",
        @SerializedName("installation_id")
        val installationId: String,
    )

    /**
     * Gson fills response fields reflectively without calling the constructor, so a key absent
     * from the JSON leaves its non-null property null.
     */
    data class HandoffCreateResponse(
        @SerializedName("handoff_id")
        val handoffId: String,
        @SerializedName("exchange_secret")
        val exchangeSecret: String,
        @SerializedName("expires_in")
        val expiresIn: Int,
        @SerializedName("web_login_path_template")
        val webLoginPathTemplate: String,
        @SerializedName("webview_handoff_header")
        val webviewHandoffHeader: String,
    )

    data class HandoffExchangeRequest(
        @SerializedName("exchange_secret")
        val exchangeSecret: String,
    )

    data class TokenResponse(
        @SerializedName("access_token")
        val accessToken: String,
        @SerializedName("refresh_token")
        val refreshToken: String,
        @SerializedName("token_type")
        val tokenType: String,
    )

    data class NativeContractResponse(
        @SerializedName("contract_version")
        val contractVersion: Int,
        val bridge: Bridge,
        val authentication: Authentication,
        @SerializedName("device_access")
        val deviceAccess: DeviceAccess,
        @SerializedName("request_proof")
        val requestProof: RequestProof,
        @SerializedName("deep_links")
        val deepLinks: DeepLinks,
    ) {
        data class Bridge(
            @SerializedName("contract_version")
            val contractVersion: Int,
            @SerializedName("android_interface")
            val androidInterface: String,
            @SerializedName("web_to_native_messages")
            val webToNativeMessages: List<String>,
            @SerializedName("native_to_web_calls")
            val nativeToWebCalls: List<String>,
        )

        data class Authentication(
            @SerializedName("web_login_path_template")
            val webLoginPathTemplate: String,
            @SerializedName("handoff_create_path")
            val handoffCreatePath: String,
            @SerializedName("handoff_exchange_path_template")
            val handoffExchangePathTemplate: String,
            @SerializedName("webview_handoff_header")
            val webviewHandoffHeader: String,
            @SerializedName("handoff_ttl_seconds")
            val handoffTtlSeconds: Int,
        )

        data class DeviceAccess(
            val enabled: Boolean,
        )

        data class RequestProof(
            @SerializedName("content_grant_header")
            val contentGrantHeader: String,
            @SerializedName("signature_header")
            val signatureHeader: String,
            @SerializedName("timestamp_header")
            val timestampHeader: String,
            @SerializedName("nonce_header")
            val nonceHeader: String,
            @SerializedName("max_clock_skew_seconds")
            val maxClockSkewSeconds: Int,
        )

        // routes holds the keys and values exactly as the JSON object gives them, and an empty
        // object yields an empty map.
        data class DeepLinks(
            val routes: Map<String, String>,
        )
    }

    companion object {
        fun create(baseUrl: String): DazzleApiService {
            // Connect, read and write share a 15-second limit, so a stalled read fails after 15
            // seconds of inactivity instead of waiting indefinitely.
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()

            // Retrofit throws IllegalArgumentException here when baseUrl is not a valid HTTP URL
            // or its path does not end in a slash.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DazzleApiService::class.java)
        }
    }
}
