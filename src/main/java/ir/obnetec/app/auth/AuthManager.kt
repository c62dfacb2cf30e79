package ir.obnetec.app.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import ir.obnetec.app.network.DazzleApiService
import ir.obnetec.app.util.AppConfig
import ir.obnetec.app.util.InstallationId
import ir.obnetec.app.util.Prefs

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Handles the website↔app auth handoff:
 *   - create a handoff for this installation
 *   - hand listeners the loginUrl the user opens in a browser to complete auth
 *   - poll exchange until a session token arrives, then persist it
 */
class AuthManager(
    private val context: Context,
    private val api: DazzleApiService
) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Listener>()

    /**
     * Written from the main thread in logout and read from the executor thread.
     */
    @Volatile private var polling = false
    @Volatile private var pollingHandoffId: String? = null

    interface Listener {
        /** called on the UI thread once a loginUrl + handoff are ready */
        fun onHandoffReady(handoffId: String, loginUrl: String) {}

        /** called on the UI thread once a session has been exchanged and saved */
        fun onAuthStateChanged(authenticated: Boolean) {}

        /** called on the UI thread if exchange gives up */
        fun onHandoffFailed(reason: String) {}
    }

    /** current bearer token, or null if not signed in */
    val accessToken: String?
        get() = Prefs.getString(context, AppConfig.KEY_ACCESS_TOKEN)

    val isAuthenticated: Boolean
        get() = !accessToken.isNullOrBlank()

    fun addListener(l: Listener) { listeners += l }

    fun removeListener(l: Listener) { listeners -= l }

    fun logout() {
        // Clearing polling also makes any in-flight exchange drop its result instead of saving
        // tokens.
        polling = false
        pollingHandoffId = null
        Prefs.remove(context, AppConfig.KEY_ACCESS_TOKEN)
        Prefs.remove(context, AppConfig.KEY_REFRESH_TOKEN)
        notifyAuthState(false)
    }

    /**
     * Creates a handoff, reports its id through [handback] and notifies listeners with the loginUrl to open.
     * Then begins polling the exchange endpoint until a token is received or the handoff expires.
     */
    fun beginNativeLogin(handback: (String?, String?) -> Unit) {
        executor.execute {
            try {
                val installId = InstallationId.get(context)
                val createResp = api.createHandoff(
                    DazzleApiService.HandoffCreateRequest(installationId = installId)
                ).execute()
                if (!createResp.isSuccessful) {
                    mainHandler.post { handback(null, "Handoff create failed: HTTP ${createResp.code()}") }
                    return@execute
                }
                // A missing body throws here and is reported through handback by the catch below.
                val body = createResp.body()!!
                val loginUrl = "https://app.example/fa/login"
                mainHandler.post {
                    handback(body.handoffId, null)
                    listeners.forEach { it.onHandoffReady(body.handoffId, loginUrl) }
                }
                // Starting a new handoff overwrites pollingHandoffId, which makes any earlier poll
                // loop exit at its next check.
                startPollingExchange(body.handoffId, body.exchangeSecret, body.expiresIn)
            } catch (t: Throwable) {
                Log.e(TAG, "beginNativeLogin failed", t)
                mainHandler.post { handback(null, t.message ?: "network error") }
            }
        }
    }

    private fun startPollingExchange(handoffId: String, secret: String, ttlSeconds: Int) {
        polling = true
        pollingHandoffId = handoffId
        // Long multiply keeps large TTLs from overflowing Int; for example, 300 s puts the
        // deadline 300000 ms from now.
        val deadline = System.currentTimeMillis() + ttlSeconds * 1000L
        val task = object : Runnable {
            override fun run() {
                if (!isCurrentPoll(handoffId)) return
                if (System.currentTimeMillis() > deadline) {
                    stopPolling(handoffId)
                    mainHandler.post { listeners.forEach { it.onHandoffFailed("Login timed out") } }
                    return
                }
                try {
                    val resp = api.exchangeHandoff(handoffId, DazzleApiService.HandoffExchangeRequest(secret)).execute()
                    // Checked again after the blocking call because logout or a newer handoff may
                    // have replaced the poll while the request ran; such a response is dropped.
                    if (!isCurrentPoll(handoffId)) return
                    when {
                        // 409 means pending and is retried after 1 s; other unexpected codes and
                        // thrown errors wait 2 s.
                        resp.code() == 409 -> {
                            // pending: user hasn't signed in yet
                            scheduleOnExecutor(this, 1000)
                        }
                        resp.isSuccessful -> {
                            stopPolling(handoffId)
                            val body = resp.body()!!
                            Prefs.putString(context, AppConfig.KEY_ACCESS_TOKEN, body.accessToken)
                            Prefs.putString(context, AppConfig.KEY_REFRESH_TOKEN, body.refreshToken)
                            mainHandler.post { notifyAuthState(true) }
                        }
                        resp.code() == 401 || resp.code() == 410 -> {
                            stopPolling(handoffId)
                            mainHandler.post { listeners.forEach { it.onHandoffFailed("Login session expired") } }
                        }
                        else -> scheduleOnExecutor(this, 2000)
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "Handoff exchange poll failed", t)
                    if (isCurrentPoll(handoffId)) scheduleOnExecutor(this, 2000)
                }
            }
        }
        // The first exchange attempt happens 1.5 s after the handoff is created.
        scheduleOnExecutor(task, 1500)
    }

    private fun scheduleOnExecutor(task: Runnable, delayMs: Long) {
        // The delay runs on the main looper, but the task runs on the single executor thread, so
        // network calls stay off the UI thread and run one at a time.
        mainHandler.postDelayed({ executor.execute(task) }, delayMs)
    }

    private fun isCurrentPoll(handoffId: String) = polling && pollingHandoffId == handoffId

    /**
     * Clears state only for the matching id, so a finished older poll cannot cancel a newer one.
     */
    private fun stopPolling(handoffId: String) {
        if (pollingHandoffId == handoffId) {
            polling = false
            pollingHandoffId = null
        }
    }

    private fun notifyAuthState(authenticated: Boolean) {
        listeners.forEach { it.onAuthStateChanged(authenticated) }
    }

    companion object {
        private const val TAG = "AuthManager"
    }
}
