/*
 * Connects a WebView page with the native Android side in both directions. Incoming strings reach
 * postMessage, which reads them as JSON or as a bare type name, moves to the UI thread with
 * webView.post and dispatches them to BridgeListener callbacks. Outgoing, the other methods run
 * JavaScript in the page. Some install the window.DazzleWebView namespace, a navigator.share
 * replacement, a default back handler and an observer that posts system_ui_changed messages;
 * others query back handling and bar colors or drive the page's media controls. The companion's
 * openInCustomTab opens links outside the WebView, with two fallbacks.
 */
package ir.obnetec.app.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import ir.obnetec.app.util.AppConfig
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Injects native Android capabilities into the loaded web page.
 */
class DazzleJsBridge(
    private val context: Context,
    private val webView: WebView,
    private val listener: BridgeListener
) {
    /**
     * Callbacks that postMessage invokes from inside webView.post, so the ones it dispatches run
     * on the UI thread.
     */
    interface BridgeListener {
        fun onExternalUrlRequested(url: String)
        fun onOpenNativeSettings()
        fun onSystemUiChanged()
        fun onShareRequested(title: String?, text: String?, url: String?)
        fun onMediaState(state: MediaState)
        fun onMediaSessionClear()
        fun onPageReady()
        fun onBackPressedConsumed(): Boolean
    }

    /**
     * postMessage builds this from a media_state message with these guarantees: title is never
     * blank, optional strings are null rather than blank, positions are at least 0 and
     * playbackRate lies in 0.25 to 4.0.
     */
    data class MediaState(
        val title: String,
        val artist: String?,
        val artworkUrl: String?,
        val pageUrl: String?,
        val language: String?,
        val activated: Boolean,
        val playing: Boolean,
        val ended: Boolean,
        val positionMs: Long,
        val durationMs: Long,
        val playbackRate: Float
    )

    /**
     * Each color is an uppercase "#RRGGBB" string from the querySystemUiColors script, or null
     * when the field came back blank.
     */
    data class SystemUiColors(
        val statusBarColor: String?,
        val navigationBarColor: String?
    )

    /**
     * JavaScript interface methods are called off the main thread, which is why the dispatch below
     * is posted to the WebView.
     */
    @JavascriptInterface
    fun postMessage(raw: String?) {
        /**
         * Null or blank messages are dropped before any parsing.
         */
        if (raw.isNullOrBlank()) return
        /**
         * Malformed JSON yields null instead of throwing. For example, the bare string page_ready
         * gives null here, and the raw text then becomes the type.
         */
        val json = runCatching { JSONObject(raw) }.getOrNull()
        // A message that is not JSON with a "type" field is treated as the type itself.
        val type = json?.optString("type", "")?.takeIf { it.isNotBlank() } ?: raw

        /**
         * Listener calls are posted to the WebView's thread. A type matching none of the cases,
         * including a JSON object without "type" whose whole text becomes the type, is ignored.
         */
        webView.post {
            when (type) {
                "open_external_url" -> {
                    // A missing or blank url, or a non-JSON message, makes this empty, and no
                    // callback is made.
                    val url = json?.optString("url", "") ?: ""
                    if (url.isNotBlank()) listener.onExternalUrlRequested(url)
                }
                "open_native_settings" -> listener.onOpenNativeSettings()
                "share" -> {
                    // The injected share hook sends "" for absent fields; the takeIf turns those
                    // into null.
                    val shareTitle = json?.optString("title", "")?.takeIf { it.isNotBlank() }
                    val shareText = json?.optString("text", "")?.takeIf { it.isNotBlank() }
                    val shareUrl = json?.optString("url", "")?.takeIf { it.isNotBlank() }
                    listener.onShareRequested(shareTitle, shareText, shareUrl)
                }
                "media_state" -> {
                    // A bare media_state string has no payload, so it is dropped.
                    if (json != null) {
                        listener.onMediaState(
                            MediaState(
                                title = json.optString("title", "Dazzle").ifBlank { "Dazzle" },
                                artist = json.optString("artist", "").takeIf { it.isNotBlank() },
                                artworkUrl = json.optString("artworkUrl", "").takeIf { it.isNotBlank() },
                                pageUrl = json.optString("pageUrl", "").takeIf { it.isNotBlank() },
                                language = json.optString("language", "").takeIf { it.isNotBlank() },
                                activated = json.optBoolean("activated", false),
                                playing = json.optBoolean("playing", false),
                                ended = json.optBoolean("ended", false),
                                positionMs = json.optLong("positionMs", 0L).coerceAtLeast(0L),
                                durationMs = json.optLong("durationMs", 0L).coerceAtLeast(0L),
                                playbackRate = json.optDouble("playbackRate", 1.0).toFloat().coerceIn(0.25f, 4.0f)
                            )
                        )
                    }
                }
                "media_session_clear" -> listener.onMediaSessionClear()
                "system_ui_changed" -> listener.onSystemUiChanged()
                "page_ready" -> listener.onPageReady()
            }
        }
    }

    /** Tells the page which native features this shell supports. */
    fun injectCapabilities() {
        // Only ensures the namespace exists unless the page has already defined
        // setAppCapabilities. AppConfig.CONTRACT_VERSION is pasted into the script source as
        // written.
        evaluateJavascript(
            """
            (function(){
                if (!window.DazzleWebView) window.DazzleWebView = {};
                window.DazzleWebView.setAppCapabilities && window.DazzleWebView.setAppCapabilities({
                    platform: "android",
                    canOpenExternalUrls: true,
                    canOpenNativeSettings: true,
                    canNativeShare: true,
                    canSyncSystemBars: true,
                    canNativeMediaSession: true,
                    contractVersion: ${AppConfig.CONTRACT_VERSION},
                    hasSafeArea: true
                });
            })();
            """.trimIndent()
        )
    }

    /**
     * Adds a Web Share implementation routed through the native bridge and observes the page
     * so that system bar color changes are reported back.
     */
    fun installNativeFeelHooks() {
        // The share promise resolves once the message is posted, not when the user finishes
        // sharing, and file shares are rejected. navigator.share and canShare are defined only
        // when the page lacks them. notifySystemUi uses a flag plus requestAnimationFrame, so a
        // burst of mutations in one frame sends a single system_ui_changed message. The
        // __nativeUiObserverInstalled flag keeps repeat calls from adding observers twice. Only
        // elements present at install time are observed, and a notification is sent once at the
        // end.
        evaluateJavascript(
            """
            (function(){
                if (!window.DazzleWebView) window.DazzleWebView = {};
                var root = window.DazzleWebView;

                root.share = function(data) {
                    data = data || {};
                    if (data.files && data.files.length) {
                        return Promise.reject(new TypeError("File sharing is not supported by the native shell"));
                    }
                    try {
                        window.DazzleNative.postMessage(JSON.stringify({
                            type: "share",
                            title: data.title || "",
                            text: data.text || "",
                            url: data.url || ""
                        }));
                        return Promise.resolve();
                    } catch (e) {
                        return Promise.reject(e);
                    }
                };

                try {
                    if (typeof navigator.share !== "function") {
                        Object.defineProperty(navigator, "share", {
                            configurable: true,
                            value: function(data) { return root.share(data); }
                        });
                    }
                    if (typeof navigator.canShare !== "function") {
                        Object.defineProperty(navigator, "canShare", {
                            configurable: true,
                            value: function(data) { return !(data && data.files && data.files.length); }
                        });
                    }
                } catch (_) {}

                function notifySystemUi() {
                    if (root.__systemUiNotifyScheduled) return;
                    root.__systemUiNotifyScheduled = true;
                    requestAnimationFrame(function(){
                        root.__systemUiNotifyScheduled = false;
                        try { window.DazzleNative.postMessage('{"type":"system_ui_changed"}'); } catch (_) {}
                    });
                }

                if (!root.__nativeUiObserverInstalled) {
                    root.__nativeUiObserverInstalled = true;
                    try {
                        var observer = new MutationObserver(notifySystemUi);
                        var options = { attributes: true, attributeFilter: ["class", "style", "content"] };
                        if (document.documentElement) observer.observe(document.documentElement, options);
                        if (document.body) observer.observe(document.body, options);
                        var themeMeta = document.querySelector('meta[name="theme-color"]');
                        if (themeMeta) observer.observe(themeMeta, options);
                        var navMeta = document.querySelector('meta[name="dazzle-navigation-color"]');
                        if (navMeta) observer.observe(navMeta, options);
                        var header = document.querySelector('[data-native-status-surface], .app-header, .reader-header, header');
                        if (header) observer.observe(header, options);
                    } catch (_) {}
                    try { window.addEventListener("pageshow", notifySystemUi, {passive:true}); } catch (_) {}
                    try { window.addEventListener("popstate", notifySystemUi, {passive:true}); } catch (_) {}
                    try { window.addEventListener("hashchange", notifySystemUi, {passive:true}); } catch (_) {}
                    try {
                        var media = window.matchMedia && window.matchMedia("(prefers-color-scheme: dark)");
                        if (media) {
                            if (typeof media.addEventListener === "function") media.addEventListener("change", notifySystemUi);
                            else if (typeof media.addListener === "function") media.addListener(notifySystemUi);
                        }
                    } catch (_) {}
                }

                notifySystemUi();
            })();
            """.trimIndent()
        )
    }

    /**
     * Installs a handleBack that returns false, but only when the page has not defined its own, so
     * a page handler is never overwritten.
     */
    fun setHandleBackHook() {
        evaluateJavascript(
            """
            (function(){
                if (!window.DazzleWebView) window.DazzleWebView = {};
                if (typeof window.DazzleWebView.handleBack !== 'function') {
                    window.DazzleWebView.handleBack = function(){ return false; };
                }
            })();
            """.trimIndent()
        )
    }

    /**
     * The caller must already be on the UI thread, because evaluateJavascript is called directly
     * here rather than posted.
     */
    fun queryBackHandled(callback: (Boolean) -> Unit) {
        // The !! coerces any handler result to a boolean, so the JSON-encoded result is exactly
        // "true" only when the page reports the back press as handled.
        webView.evaluateJavascript(
            "(function(){ return !!(window.DazzleWebView && window.DazzleWebView.handleBack && window.DazzleWebView.handleBack()); })();"
        ) { value ->
            callback(value == "true")
        }
    }

    /**
     * Reads the page's status and navigation bar colors. The callback receives null when the
     * script cannot be evaluated or its result cannot be parsed.
     */
    fun querySystemUiColors(callback: (SystemUiColors?) -> Unit) {
        // A failure to start the evaluation reports null through onFailure. A bad result is
        // reported as null by parseSystemUiColors.
        webView.post {
            runCatching {
                // colorToHex expands "#abc" to "#AABBCC" and keeps "#112233FF" as "#112233". It
                // rejects "#11223380" because its alpha, 128/255 ≈ 0.50, is below 0.85. Other
                // syntaxes are resolved by a temporary span's computed color. backgroundOf climbs
                // ancestors past transparent backgrounds. The status color comes from the
                // theme-color meta, then the header, then the page background, then "#FFFFFF";
                // navigation comes from its meta, then the page, then status.
                webView.evaluateJavascript(
                    """
                    (function(){
                        function colorToHex(value) {
                            if (!value) return null;
                            var v = String(value).trim();
                            if (!v || v === "transparent") return null;
                            if (/^#[0-9a-fA-F]{3}$/.test(v)) {
                                return ("#" + v[1] + v[1] + v[2] + v[2] + v[3] + v[3]).toUpperCase();
                            }
                            if (/^#[0-9a-fA-F]{6}$/.test(v)) return v.toUpperCase();
                            if (/^#[0-9a-fA-F]{8}$/.test(v)) {
                                if ((parseInt(v.substring(7, 9), 16) / 255) < 0.85) return null;
                                return v.substring(0, 7).toUpperCase();
                            }
                            try {
                                var probe = document.createElement("span");
                                probe.style.color = "";
                                probe.style.color = v;
                                if (!probe.style.color) return null;
                                (document.body || document.documentElement).appendChild(probe);
                                var computed = getComputedStyle(probe).color;
                                probe.remove();
                                var nums = computed.match(/[0-9.]+/g);
                                if (!nums || nums.length < 3) return null;
                                if (nums.length >= 4 && parseFloat(nums[3]) < 0.85) return null;
                                var hex = [0, 1, 2].map(function(i){
                                    var n = Math.max(0, Math.min(255, Math.round(parseFloat(nums[i]))));
                                    return n.toString(16).padStart(2, "0");
                                }).join("");
                                return ("#" + hex).toUpperCase();
                            } catch (_) { return null; }
                        }

                        function backgroundOf(element) {
                            var current = element;
                            while (current && current.nodeType === 1) {
                                try {
                                    var color = colorToHex(getComputedStyle(current).backgroundColor);
                                    if (color) return color;
                                } catch (_) {}
                                current = current.parentElement;
                            }
                            return null;
                        }

                        var themeMeta = document.querySelector('meta[name="theme-color"]');
                        var navMeta = document.querySelector('meta[name="dazzle-navigation-color"]');
                        var header = document.querySelector('[data-native-status-surface], .app-header, .reader-header, header');
                        var page = backgroundOf(document.body) || backgroundOf(document.documentElement);
                        var status = colorToHex(themeMeta && themeMeta.getAttribute("content")) || backgroundOf(header) || page || "#FFFFFF";
                        var navigation = colorToHex(navMeta && navMeta.getAttribute("content")) || page || status;
                        return JSON.stringify({ statusBarColor: status, navigationBarColor: navigation });
                    })();
                    """.trimIndent()
                ) { raw -> callback(parseSystemUiColors(raw)) }
            }.onFailure { callback(null) }
        }
    }

    /**
     * Each property in the chain is checked, so a page without media controls turns this into a
     * no-op. The returned value is discarded because the posted evaluation has no callback.
     */
    fun mediaPlay() {
        evaluateJavascript("(function(){ return window.DazzleWebView && window.DazzleWebView.media && window.DazzleWebView.media.play && window.DazzleWebView.media.play(); })();")
    }

    fun mediaPause() {
        evaluateJavascript("(function(){ window.DazzleWebView && window.DazzleWebView.media && window.DazzleWebView.media.pause && window.DazzleWebView.media.pause(); })();")
    }

    /**
     * Negative positions are clamped to 0 before being written into the script.
     */
    fun mediaSeekTo(positionMs: Long) {
        evaluateJavascript("(function(){ window.DazzleWebView && window.DazzleWebView.media && window.DazzleWebView.media.seekTo && window.DazzleWebView.media.seekTo(${positionMs.coerceAtLeast(0L)}); })();")
    }

    /**
     * Clamped to one hour either way, so a request of 7_200_000 ms sends 3_600_000.
     */
    fun mediaSeekBy(deltaMs: Long) {
        evaluateJavascript("(function(){ window.DazzleWebView && window.DazzleWebView.media && window.DazzleWebView.media.seekBy && window.DazzleWebView.media.seekBy(${deltaMs.coerceIn(-3_600_000L, 3_600_000L)}); })();")
    }

    /**
     * Calls the page's onPageReady only if it exists.
     */
    fun notifyPageReady() {
        evaluateJavascript("(function(){ window.DazzleWebView && window.DazzleWebView.onPageReady && window.DazzleWebView.onPageReady(); })();")
    }

    /**
     * Returns null for a missing result, the literal "null" or anything unparsable.
     */
    private fun parseSystemUiColors(raw: String?): SystemUiColors? {
        if (raw.isNullOrBlank() || raw == "null") return null
        return runCatching {
            // evaluateJavascript hands back the JSON string encoded as a JS string literal.
            val parsed = JSONTokener(raw).nextValue()
            // Any other value type returns null from the whole function.
            val data = when (parsed) {
                is JSONObject -> parsed
                is String -> JSONObject(parsed)
                else -> return null
            }
            SystemUiColors(
                statusBarColor = data.optString("statusBarColor", "").takeIf { it.isNotBlank() },
                navigationBarColor = data.optString("navigationBarColor", "").takeIf { it.isNotBlank() }
            )
        }.getOrNull()
    }

    /**
     * Fire-and-forget: the script runs on the WebView's thread, exceptions are swallowed and no
     * result is delivered.
     */
    private fun evaluateJavascript(js: String) {
        webView.post {
            runCatching {
                webView.evaluateJavascript(js, null)
            }
        }
    }

    companion object {
        /**
         * Tries a Custom Tab with sharing and the page title shown. Any throwable falls back to a
         * plain ACTION_VIEW intent. FLAG_ACTIVITY_NEW_TASK allows starting it from a non-Activity
         * context. If that also fails, a short toast is shown instead of throwing.
         */
        fun openInCustomTab(context: Context, url: String) {
            try {
                val uri = Uri.parse(url)
                val builder = CustomTabsIntent.Builder()
                    .setShareState(CustomTabsIntent.SHARE_STATE_ON)
                    .setShowTitle(true)
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(context, uri)
            } catch (e: Throwable) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (fallbackError: Throwable) {
                    Toast.makeText(context, "Unable to open link", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
