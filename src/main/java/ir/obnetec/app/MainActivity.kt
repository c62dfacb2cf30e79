/*
 * Hosts a web app inside one WebView and links its page events, JavaScript bridge calls, native
 * login handoff and media controls to native Android behaviour. onCreate installs the splash, sets
 * up the WebView and its clients, wires the auth, network and media listeners, then chooses the
 * first URL from the launch intent and the auth state. A launch overlay hides the WebView until
 * the first page commits or finishes, then both fade. The handoff id, failure flag, last failed
 * URL and current page URL are shared by the page callbacks and the retry, deep-link, download and
 * share paths. System bar colours come from the splash colour or from the page, and a request
 * counter drops stale colour replies.
 */
package ir.obnetec.app

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import ir.obnetec.app.auth.AuthManager
import ir.obnetec.app.bridge.DazzleJsBridge
import ir.obnetec.app.databinding.ActivityMainBinding
import ir.obnetec.app.media.NativeMediaSession
import ir.obnetec.app.network.DazzleApiService
import ir.obnetec.app.util.AppConfig
import ir.obnetec.app.util.NetworkStateLiveData
import ir.obnetec.app.webview.DazzleWebChromeClient
import ir.obnetec.app.webview.DazzleWebViewClient
import ir.obnetec.app.webview.HeaderInjectingInterceptor

import java.lang.ref.WeakReference

/**
 * Single-Activity host that owns the navigation, JS-bridge and theme state.
 *
 * The WebView stays hidden behind a launch overlay until the first page can
 * draw, then fades in.
 */
class MainActivity : AppCompatActivity(),
    DazzleWebViewClient.WebViewHostCallbacks,
    DazzleJsBridge.BridgeListener {

    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned in setupWebView, so the media listener, back handling and colour queries work only
     * after setupWebView has run.
     */
    private lateinit var jsBridge: DazzleJsBridge
    private lateinit var nativeMediaSession: NativeMediaSession
    private lateinit var api: DazzleApiService
    private lateinit var authManager: AuthManager
    private lateinit var networkState: NetworkStateLiveData

    private var fullscreenView: View? = null
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Zero means none yet,
     * so the first press always shows the toast.
     */
    private var backPressedAt = 0L
    /**
     * Raised on each page start and each colour query. A colour reply is applied only if the id it
     * captured still matches. For example, a query taken as 5 is dropped once a page start has
     * raised the counter to 6.
     */
    private var systemUiRequestId = 0L
    @Volatile private var pendingHandoffId: String? = null
    @Volatile private var handoffActive = false
    /**
     * A deep link held while the user is not authenticated, loaded after login succeeds. A later
     * deep link replaces an earlier one.
     */
    private var pendingDeepLinkUrl: String? = null
    /**
     * Becomes true once, in revealWebContent, and is never reset. It controls the launch overlay,
     * the delayed progress bar, pull-to-refresh and bar syncing.
     */
    private var hasShownWebContent = false
    /**
     * Set by onReceivedError and cleared by onPageStarted and retryFailedPage. While it is true,
     * commit and finish callbacks neither reveal content nor recolour the bars.
     */
    private var mainFrameLoadFailed = false
    private var lastFailedUrl: String? = null
    /**
     * Last known main-frame URL. Null callback URLs keep the previous value. It is used as the
     * share fallback, the download Referer and the pull-to-refresh path.
     */
    private var currentPageUrl: String? = null

    /**
     * Rechecks the conditions when it runs, because within the delay the load may have finished
     * (progress 100), failed, or been reset to 0.
     */
    private val delayedProgressRunnable = Runnable {
        if (hasShownWebContent && !mainFrameLoadFailed && binding.progressBar.progress in 1..99) {
            binding.progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * The result is ignored, so a denial just leaves notifications off. It is registered as a
     * property so registration happens before the activity starts, as the result API requires.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The native splash stays while keepNativeSplash is true. The post further down clears it
        // once the root view has laid out.
        val splashScreen = installSplashScreen()
        var keepNativeSplash = true
        splashScreen.setKeepOnScreenCondition { keepNativeSplash }
        super.onCreate(savedInstanceState)
        // Draws edge to edge. The insets listener in setupWebView returns insets unchanged, so the
        // layout itself decides how to handle the bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Transparent bars until applyNativeSurfaceBars sets the launch surface color.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Called after setContentView because applySystemBars needs binding.root for the insets
        // controller.
        applyNativeSurfaceBars()

        api = DazzleApiService.create("https://webapp.example")
        authManager = AuthManager(this, api)
        networkState = NetworkStateLiveData(applicationContext)

        // Must run before the media listener and auth listener below, since both call into
        // jsBridge or loadUrl.
        setupWebView()
        // Each media command first resumes the WebView and its timers, because onPause or
        // onMediaState may have paused them while in the background.
        nativeMediaSession = NativeMediaSession(
            this,
            object : NativeMediaSession.Listener {
                override fun onPlay() {
                    wakeWebViewForMediaCommand()
                    jsBridge.mediaPlay()
                }
                override fun onPause() {
                    wakeWebViewForMediaCommand()
                    jsBridge.mediaPause()
                }
                override fun onSeekTo(positionMs: Long) {
                    wakeWebViewForMediaCommand()
                    jsBridge.mediaSeekTo(positionMs)
                }
                override fun onSeekBy(deltaMs: Long) {
                    wakeWebViewForMediaCommand()
                    jsBridge.mediaSeekBy(deltaMs)
                }
            }
        )

        binding.retryButton.setOnClickListener { retryFailedPage() }
        binding.swipeRefresh.setColorSchemeResources(R.color.dazzle_navy)
        // Swipe-to-refresh starts only when the WebView is at its top. canScrollVertically(-1) is
        // true while content can still scroll up, and that blocks the gesture.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            binding.webView.canScrollVertically(-1)
        }
        binding.swipeRefresh.setOnRefreshListener { binding.webView.reload() }

        authManager.addListener(object : AuthManager.Listener {
            override fun onAuthStateChanged(authenticated: Boolean) {
                // Handoff state is cleared before loading, so loadUrl's default handoffId is null
                // and no handoff header goes with the post-login page.
                if (authenticated) {
                    Log.i(TAG, "Native auth handoff complete; tokens received")
                    handoffActive = false
                    pendingHandoffId = null
                    // Falls back to the for-you route when no deep link was held.
                    val target = pendingDeepLinkUrl ?: "https://webapp.example/fa/foryou"
                    pendingDeepLinkUrl = null
                    loadUrl(target)
                }
            }
            override fun onHandoffReady(handoffId: String, loginUrl: String) {
                pendingHandoffId = handoffId
                handoffActive = true
                // The id is passed explicitly, though it is also stored, so the login page request
                // carries the header.
                loadUrl(loginUrl, handoffId)
            }
            // Only resets state and shows the reason. No page is loaded here; loadStartUrl's own
            // callback loads the login page on error.
            override fun onHandoffFailed(reason: String) {
                handoffActive = false
                pendingHandoffId = null
                Toast.makeText(this@MainActivity, reason, Toast.LENGTH_SHORT).show()
            }
        })

        // Auto-retries only while the error layout is shown. The comparison with true also rejects
        // a null value.
        networkState.observe(this) { connected ->
            if (connected == true && binding.errorLayout.visibility == View.VISIBLE) {
                retryFailedPage()
            }
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Handles only the launch intent. Later intents come through onNewIntent.
        loadInitialDestination(intent)

        // Keep the splash screen until the first frame is posted.
        binding.root.post { keepNativeSplash = false }

        // Always enabled, so every back press goes to handleBackPress, which decides between
        // fullscreen exit, page handling, history and app exit.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleBackPress()
        })
    }

    private fun setupWebView() {
        val webView = binding.webView
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.mediaPlaybackRequiresUserGesture = false
        // Block file access from web content.
        settings.allowFileAccess = false
        // content: URLs stay loadable while file: access is switched off by the lines around it.
        settings.allowContentAccess = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.setSupportMultipleWindows(false)
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Appended to the platform default, so the default user agent stays a prefix and the app
        // token is its last word.
        settings.userAgentString = "${settings.userAgentString} ${AppConfig.USER_AGENT_APP_TOKEN}"

        // Hardware layer for GPU compositing.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.isScrollbarFadingEnabled = true
        // Transparent so nothing opaque is painted while the WebView fades in.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.setOnLongClickListener {
            val hitType = webView.hitTestResult.type
            // Consume long presses on links, images, phone numbers, e-mail and
            // geo addresses so no native context menu appears for them; other
            // long presses fall through to the page.
            hitType == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                hitType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                hitType == WebView.HitTestResult.IMAGE_TYPE ||
                hitType == WebView.HitTestResult.GEO_TYPE ||
                hitType == WebView.HitTestResult.PHONE_TYPE ||
                hitType == WebView.HitTestResult.EMAIL_TYPE
        }

        val cookieManager = CookieManager.getInstance()
        // Cookies are accepted for first-party requests only. flush writes the current store to
        // persistent storage.
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, false)
        cookieManager.flush()

        WebView.setWebContentsDebuggingEnabled(false)

        // The bridge receives this activity as its listener. The JavaScript global name comes from
        // AppConfig.ANDROID_BRIDGE_NAME.
        jsBridge = DazzleJsBridge(this, webView, this)
        webView.addJavascriptInterface(jsBridge, AppConfig.ANDROID_BRIDGE_NAME)

        val primaryHost = "https://webapp.example"
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore("/")
            .substringBefore(":")
        // The clients get weak references, so they do not keep a destroyed activity alive.
        webView.webViewClient = DazzleWebViewClient(jsBridge, WeakReference(this), primaryHost)
        webView.webChromeClient = DazzleWebChromeClient(
            WeakReference(this),
            { progress -> updateProgress(progress) },
            { view, callback -> enterFullscreen(view, callback) },
            { exitFullscreen() }
        )
        // The content length argument is ignored. The remaining values are passed to
        // enqueueDownload unchanged.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(url, userAgent, contentDisposition, mimeType)
        }

        // Pass window insets through unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets -> insets }
    }

    /**
     * No usable deep link loads the start URL. A link while authenticated loads directly. A link
     * while not authenticated is held and the login flow starts.
     */
    private fun loadInitialDestination(startIntent: Intent?) {
        val deepLink = startIntent?.data?.let { resolveDeepLinkUrl(it) }
        if (deepLink == null) {
            loadStartUrl()
            return
        }
        if (authManager.isAuthenticated) {
            loadUrl(deepLink)
        } else {
            pendingDeepLinkUrl = deepLink
            loadStartUrl()
        }
    }

    /**
     * When not authenticated it starts native login. On success the auth listener's handoff and
     * auth callbacks drive navigation. On error the web login page loads without a handoff header.
     */
    private fun loadStartUrl() {
        if (authManager.isAuthenticated) {
            loadUrl("https://webapp.example/fa/foryou")
        } else {
            authManager.beginNativeLogin { _, error ->
                if (error != null) {
                    handoffActive = false
                    loadUrl("https://webapp.example/fa/login")
                }
            }
        }
    }

    /**
     * The default handoffId is read at each call, so callers that omit it send the current pending
     * handoff id, if any.
     */
    private fun loadUrl(url: String, handoffId: String? = pendingHandoffId) {
        binding.errorLayout.visibility = View.GONE
        showLaunchOverlayIfNeeded()
        // The header goes only with a non-blank id and when HeaderInjectingInterceptor accepts
        // this URL for the current handoff state. Otherwise the map is empty.
        val headers = buildMap {
            if (!handoffId.isNullOrBlank() && HeaderInjectingInterceptor.needsHandoffHeader(
                    url,
                    handoffActive,
                    handoffId
                )
            ) {
                put(AppConfig.HANDOFF_HEADER, handoffId)
            }
        }
        binding.webView.loadUrl(url, headers)
    }

    /**
     * Each update from 1 to 99 restarts the 250 ms timer, so the bar appears only after a 250 ms
     * gap with no update. For example, 30 then 60 at 100 ms apart leaves one timer ending 250 ms
     * after the 60. A value of 0 or 100 hides the bar, and 100 also stops the refresh spinner.
     */
    private fun updateProgress(progress: Int) {
        val normalized = progress.coerceIn(0, 100)
        binding.progressBar.progress = normalized
        // Show the progress bar only after a delay, so fast loads don't flash it.
        if (normalized in 1..<100 && hasShownWebContent && !mainFrameLoadFailed) {
            binding.progressBar.removeCallbacks(delayedProgressRunnable)
            binding.progressBar.postDelayed(delayedProgressRunnable, PROGRESS_DELAY_MS)
        } else {
            hideProgressIndicator()
            if (normalized >= 100) {
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun hideProgressIndicator() {
        binding.progressBar.removeCallbacks(delayedProgressRunnable)
        binding.progressBar.visibility = View.GONE
    }

    /**
     * Order: close fullscreen first. Then ask the page asynchronously whether it handled back.
     * Then use WebView history. Last comes the two-press exit.
     */
    private fun handleBackPress() {
        if (fullscreenView != null) {
            exitFullscreen()
            return
        }
        jsBridge.queryBackHandled { handled ->
            if (handled) return@queryBackHandled
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            } else {
                // A second press within 2000 ms finishes the activity. For example, presses 1500
                // ms apart exit, while presses 2500 ms apart show the toast again and reset the
                // timestamp.
                if (System.currentTimeMillis() - backPressedAt < 2000) {
                    finish()
                } else {
                    backPressedAt = System.currentTimeMillis()
                    Toast.makeText(this, R.string.exit_confirm, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ── WebViewHostCallbacks ──────────────────────────────────────

    override fun onPageStarted(url: String?) {
        currentPageUrl = url ?: currentPageUrl
        // Invalidates colour queries still pending from the previous page.
        systemUiRequestId += 1L
        mainFrameLoadFailed = false
        binding.progressBar.progress = 0
        hideProgressIndicator()
        updatePullToRefresh(url)
    }

    /**
     * When the load failed, only the spinner and progress are reset, so the error layout and
     * splash-coloured bars stay as onReceivedError left them.
     */
    override fun onPageFinished(url: String?) {
        currentPageUrl = url ?: currentPageUrl
        hideProgressIndicator()
        binding.swipeRefresh.isRefreshing = false
        if (mainFrameLoadFailed) {
            return
        }
        binding.errorLayout.visibility = View.GONE
        lastFailedUrl = null
        syncSystemBarsWithPage()
        // revealWebContent returns early after its first run, so whichever of commit or finish
        // comes first does the fade.
        revealWebContent()
        updatePullToRefresh(url)
    }

    override fun onLoadProgressChanged(progress: Int) {
        updateProgress(progress)
    }

    /**
     * Shows the error layout and turns off pull-to-refresh. The overlay is removed so the error
     * layout is visible, and the bars return to the splash colour.
     */
    override fun onReceivedError(url: String?) {
        mainFrameLoadFailed = true
        // Falls back to the current page URL when the error gives no URL, so retryFailedPage still
        // has a target.
        lastFailedUrl = url ?: currentPageUrl
        binding.errorLayout.visibility = View.VISIBLE
        binding.swipeRefresh.isRefreshing = false
        binding.swipeRefresh.isEnabled = false
        hideProgressIndicator()
        hideLaunchOverlayForError()
        applyNativeSurfaceBars()
    }

    /** Reveal as soon as the new document can draw, without waiting for fonts/images. */
    override fun onPageCommitVisible(url: String?) {
        // A commit after a failure is ignored, so error state is not hidden by a late commit.
        if (mainFrameLoadFailed) return
        currentPageUrl = url ?: currentPageUrl
        binding.errorLayout.visibility = View.GONE
        lastFailedUrl = null
        syncSystemBarsWithPage()
        revealWebContent()
        updatePullToRefresh(url)
    }

    /**
     * In-page history changes update pull-to-refresh. Bar colours follow only once content has
     * been revealed.
     */
    override fun onHistoryUpdated(url: String?) {
        currentPageUrl = url ?: currentPageUrl
        updatePullToRefresh(url)
        if (hasShownWebContent) {
            syncSystemBarsWithPage()
        }
    }

    override fun openExternalUrl(url: String) {
        openExternalUrlSafely(url)
    }

    override fun openAppDeepLink(url: String) {
        handleDeepLinkUri(Uri.parse(url))
    }

    override fun onPageReady() {
        if (hasShownWebContent) {
            syncSystemBarsWithPage()
        }
    }

    /**
     * runCatching keeps the activity from crashing when no settings screen can handle the intent.
     */
    override fun onOpenNativeSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { startActivity(intent) }
    }

    override fun onExternalUrlRequested(url: String) {
        openExternalUrlSafely(url)
    }

    override fun onShareRequested(title: String?, text: String?, url: String?) {
        shareContent(title, text, url)
    }

    override fun onSystemUiChanged() {
        syncSystemBarsWithPage()
    }

    override fun onMediaState(state: DazzleJsBridge.MediaState) {
        nativeMediaSession.update(state)
        // While in the background, pause the WebView once playback stops.
        if (!activityResumed && !state.playing) {
            binding.webView.onPause()
            binding.webView.pauseTimers()
        }
    }

    override fun onMediaSessionClear() {
        nativeMediaSession.clear()
    }

    private fun wakeWebViewForMediaCommand() {
        binding.webView.onResume()
        binding.webView.resumeTimers()
    }

    /**
     * The back key is routed to handleBackPress and reported as consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // ── Deep links & lifecycle ────────────────────────────────────

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent.
        setIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        handleDeepLinkUri(uri)
    }

    /**
     * While not authenticated, the link is only stored for after login; no login flow is started
     * here. Otherwise the load is posted after AppConfig.DEEP_LINK_NAVIGATION_DELAY_MS.
     */
    private fun handleDeepLinkUri(uri: Uri) {
        val target = resolveDeepLinkUrl(uri) ?: return
        if (!authManager.isAuthenticated) {
            pendingDeepLinkUrl = target
            return
        }
        Handler(Looper.getMainLooper()).postDelayed({ loadUrl(target) }, AppConfig.DEEP_LINK_NAVIGATION_DELAY_MS)
    }

    /**
     * Accepts only app-owned HTTPS destinations and typed custom-scheme routes.
     * Arbitrary deep links are ignored; unknown dazzle://app routes fail closed.
     */
    private fun resolveDeepLinkUrl(uri: Uri): String? {
        // For example, a dazzle link with host app and first segment library maps to the
        // my-library route. No path maps to foryou. An unknown segment, another host, or an https
        // link to a non-internal host returns null.
        return when (uri.scheme?.lowercase()) {
            "https" -> uri.takeIf { isInternalHost(it.host) }?.toString()
            "dazzle" -> {
                if (!uri.host.equals("app", ignoreCase = true)) return null
                val slug = when (uri.pathSegments.firstOrNull()?.lowercase()) {
                    null, "", "foryou", "for_you" -> "foryou"
                    "explore" -> "explore"
                    "highlights" -> "highlights"
                    "my-library", "library" -> "my-library"
                    "help" -> "help"
                    "settings" -> "settings"
                    else -> null
                } ?: return null
                "https://webapp.example/fa/$slug"
            }
            else -> null
        }
    }

    /**
     * Matches the primary host exactly or any subdomain of it, ignoring case. The leading dot
     * means a host that only ends with the same characters, with no dot before them, does not
     * match.
     */
    private fun isInternalHost(host: String?): Boolean {
        val primaryHost = Uri.parse("https://webapp.example")
            .host
            ?.lowercase()
            ?: return false
        val normalizedHost = host?.lowercase() ?: return false
        return normalizedHost == primaryHost || normalizedHost.endsWith(".$primaryHost")
    }

    /**
     * Works only before the first reveal. Later loads keep the current page visible instead of
     * covering it.
     */
    private fun showLaunchOverlayIfNeeded() {
        if (hasShownWebContent) return
        applyNativeSurfaceBars()
        binding.launchOverlay.animate().cancel()
        binding.launchOverlay.alpha = 1f
        binding.launchOverlay.visibility = View.VISIBLE
        binding.webView.animate().cancel()
        binding.webView.alpha = 0f
        binding.swipeRefresh.isEnabled = false
    }

    /**
     * Runs once. The WebView fades in over 180 ms while the overlay fades out over 160 ms and is
     * then set to GONE.
     */
    private fun revealWebContent() {
        if (hasShownWebContent) return
        hasShownWebContent = true
        binding.webView.animate().cancel()
        binding.launchOverlay.animate().cancel()
        binding.webView.animate()
            .alpha(1f)
            .setDuration(WEB_REVEAL_DURATION_MS)
            .start()
        binding.launchOverlay.animate()
            .alpha(0f)
            .setDuration(LAUNCH_FADE_DURATION_MS)
            .withEndAction { binding.launchOverlay.visibility = View.GONE }
            .start()
    }

    /**
     * If content was never shown, the WebView stays transparent, so only the error layout shows.
     */
    private fun hideLaunchOverlayForError() {
        binding.launchOverlay.animate().cancel()
        binding.launchOverlay.alpha = 0f
        binding.launchOverlay.visibility = View.GONE
        if (!hasShownWebContent) {
            binding.webView.alpha = 0f
        }
    }

    /**
     * Clears the failure first so the next commit or finish can reveal content. A retry URL must
     * be internal HTTPS; otherwise the start flow runs, which may begin native login again.
     */
    private fun retryFailedPage() {
        binding.errorLayout.visibility = View.GONE
        mainFrameLoadFailed = false
        showLaunchOverlayIfNeeded()
        // Retry the failed internal HTTPS document, not merely the landing page.
        val retryUrl = lastFailedUrl?.takeIf { it.isNotBlank() && runCatching {
            Uri.parse(it).scheme.equals("https", ignoreCase = true) &&
                isInternalHost(Uri.parse(it).host)
        }.getOrDefault(false) }
        if (retryUrl != null) loadUrl(retryUrl) else loadStartUrl()
    }

    /**
     * Pull-to-refresh is off until web content is shown, after a failed load,
     * and on study and reader routes.
     */
    private fun updatePullToRefresh(url: String?) {
        // Turned off before the first reveal and after a failure. The failure check mirrors
        // onReceivedError, which also turns it off.
        if (!hasShownWebContent || mainFrameLoadFailed) {
            binding.swipeRefresh.isEnabled = false
            return
        }
        val activeUrl = url ?: currentPageUrl.orEmpty()
        val path = runCatching { Uri.parse(activeUrl).path.orEmpty().lowercase() }.getOrDefault("")
        // Uses a substring match. For example, a lowercased path of /fa/study/3 or /fa/reader
        // disables refresh, while /fa/explore enables it.
        binding.swipeRefresh.isEnabled = !path.contains("/study") && !path.contains("/reader")
    }

    private fun syncSystemBarsWithPage() {
        // While the error layout is shown, the bars stay on the splash colour set by
        // applyNativeSurfaceBars.
        if (mainFrameLoadFailed || binding.errorLayout.visibility == View.VISIBLE) return
        val requestId = ++systemUiRequestId
        jsBridge.querySystemUiColors { colors ->
            if (requestId != systemUiRequestId || colors == null || isFinishing || isDestroyed) {
                return@querySystemUiColors
            }
            // The status colour is required. A missing navigation colour reuses the status colour.
            val statusColor = colors.statusBarColor.toOpaqueColor() ?: return@querySystemUiColors
            val navigationColor = colors.navigationBarColor.toOpaqueColor() ?: statusColor
            applySystemBars(statusColor, navigationColor)
        }
    }

    /**
     * Returns null for null, blank, unparseable or fully transparent input. For example, #80FF0000
     * has alpha 128 and becomes opaque red, while #00FFFFFF returns null.
     */
    private fun String?.toOpaqueColor(): Int? {
        if (this.isNullOrBlank()) return null
        // Unparseable colors are treated as unknown.
        val color = runCatching { Color.parseColor(this) }.getOrNull() ?: return null
        // Fully transparent colors count as unknown; others are made opaque.
        return if (Color.alpha(color) == 0) null else Color.rgb(
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    /**
     * Both bars take the splash background colour, used during launch, on errors and after
     * fullscreen exits on an error.
     */
    private fun applyNativeSurfaceBars() {
        val color = ContextCompat.getColor(this, R.color.splash_background)
        applySystemBars(color, color)
    }

    private fun applySystemBars(statusColor: Int, navigationColor: Int) {
        window.statusBarColor = statusColor
        window.navigationBarColor = navigationColor
        // Disable the platform navigation bar scrim.
        window.isNavigationBarContrastEnforced = false
        val controller = WindowCompat.getInsetsController(window, binding.root)
        // Icons turn dark when luminance is at least 0.55. For example, white (luminance 1.0) gets
        // dark icons, while black (0.0) keeps light icons.
        controller.isAppearanceLightStatusBars = ColorUtils.calculateLuminance(statusColor) >= 0.55
        controller.isAppearanceLightNavigationBars =
            ColorUtils.calculateLuminance(navigationColor) >= 0.55
    }

    /**
     * A second request while a view is already fullscreen is dismissed at once through its
     * callback, so only one custom view is shown.
     */
    private fun enterFullscreen(view: View, callback: WebChromeClient.CustomViewCallback) {
        if (fullscreenView != null) {
            callback.onCustomViewHidden()
            return
        }
        fullscreenView = view
        fullscreenCallback = callback
        (view.parent as? ViewGroup)?.removeView(view)
        binding.fullscreenContainer.removeAllViews()
        binding.fullscreenContainer.addView(
            view,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        binding.fullscreenContainer.visibility = View.VISIBLE
        binding.fullscreenContainer.bringToFront()
        val controller = WindowCompat.getInsetsController(window, binding.root)
        // The system bars are hidden, and a swipe shows them briefly without leaving fullscreen.
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Both fields are cleared before the callback runs, so if the callback leads back into this
     * method, the guard at the top returns.
     */
    private fun exitFullscreen() {
        if (fullscreenView == null && fullscreenCallback == null) return
        binding.fullscreenContainer.removeAllViews()
        binding.fullscreenContainer.visibility = View.GONE
        fullscreenView = null
        val callback = fullscreenCallback
        fullscreenCallback = null
        // Failures from the WebView's custom view callback are ignored.
        runCatching { callback?.onCustomViewHidden() }
        WindowCompat.getInsetsController(window, binding.root)
            .show(WindowInsetsCompat.Type.systemBars())
        // Bars go back to the splash colour on error, or else to the colours queried from the
        // page.
        if (binding.errorLayout.visibility == View.VISIBLE) {
            applyNativeSurfaceBars()
        } else {
            syncSystemBarsWithPage()
        }
    }

    /** Enqueues only HTTPS/HTTP downloads, forwarding the WebView's user agent, cookies and referer. */
    private fun enqueueDownload(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        val sourceUri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull()
        val scheme = sourceUri?.scheme?.lowercase()
        if (sourceUri == null || (scheme != "https" && scheme != "http")) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // Replaces the characters backslash, slash, colon, star, question mark, quote, angle
        // brackets and bar with an underscore, then keeps at most 180 characters. For example,
        // a:b?.pdf becomes a_b_.pdf, and a blank result becomes app-download.
        val fileName = URLUtil.guessFileName(sourceUri.toString(), contentDisposition, mimeType)
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .take(180)
            .ifBlank { "app-download" }

        val request = DownloadManager.Request(sourceUri).apply {
            if (!mimeType.isNullOrBlank()) setMimeType(mimeType)
            setTitle(fileName)
            setDescription(getString(R.string.download_description))
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(false)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
            // DownloadManager makes its own request, so the WebView's cookies for this URL are
            // copied into it.
            CookieManager.getInstance().getCookie(sourceUri.toString())
                ?.takeIf { it.isNotBlank() }
                ?.let { addRequestHeader("Cookie", it) }
            // A Referer is added only when the current page URL is HTTP(S).
            currentPageUrl?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                ?.let { addRequestHeader("Referer", it) }
        }

        // A failure while getting the service or enqueuing is logged and reported with the failure
        // toast, not thrown.
        runCatching {
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            Log.w(TAG, "Unable to enqueue download", error)
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /** Shares the bridge-supplied text and HTTP(S) URL, falling back to the current page URL. */
    private fun shareContent(title: String?, text: String?, url: String?) {
        val webUrl = url?.trim()
            ?.takeIf { runCatching {
                Uri.parse(it).scheme.equals("https", true) ||
                    Uri.parse(it).scheme.equals("http", true)
            }.getOrDefault(false) }
        val messageText = text?.trim()?.takeIf { it.isNotEmpty() }
        val body = listOfNotNull(messageText, webUrl).distinct().joinToString("\n\n")
            .ifBlank { currentPageUrl?.takeIf {
                runCatching {
                    Uri.parse(it).scheme.equals("https", true) ||
                        Uri.parse(it).scheme.equals("http", true)
                }.getOrDefault(false)
            }.orEmpty() }
        if (body.isBlank()) return

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, body)
            title?.trim()?.takeIf { it.isNotEmpty() }?.let {
                putExtra(Intent.EXTRA_SUBJECT, it)
            }
        }

        runCatching {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)))
        }.onFailure {
            Toast.makeText(this, R.string.error_share, Toast.LENGTH_SHORT).show()
        }
    }

    /** HTTPS/HTTP open only in a CCT; mailto/tel/sms/market/geo keep their system semantics. */
    private fun openExternalUrlSafely(url: String) {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
        when (uri.scheme?.lowercase()) {
            "http", "https" -> DazzleJsBridge.openInCustomTab(this, url)
            "mailto", "tel", "sms", "market", "geo" -> runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }.onFailure {
                Toast.makeText(this, R.string.error_open_link, Toast.LENGTH_SHORT).show()
            }
            else -> Log.w(TAG, "Blocked unsupported external URL scheme: ${uri.scheme}")
        }
    }

    /**
     * Give DazzleWebViewClient the current handoff state. onBackPressedConsumed always answers
     * false.
     */
    override fun getNativeHandoffHeaderValue(): String? = pendingHandoffId
    override fun isNativeHandoffActive(): Boolean = handoffActive
    override fun onBackPressedConsumed(): Boolean = false

    /**
     * Cleared in onPause and set in onResume. onMediaState reads it to decide on pausing in the
     * background.
     */
    private var activityResumed = false

    override fun onResume() {
        activityResumed = true
        super.onResume()
        binding.webView.onResume()
        binding.webView.resumeTimers()
    }

    /**
     * The flag is cleared before the media check so onMediaState sees the activity as backgrounded
     * from here on.
     */
    override fun onPause() {
        activityResumed = false
        // Keep the WebView running in the background while media plays.
        if (!nativeMediaSession.isPlaying) {
            binding.webView.onPause()
            binding.webView.pauseTimers()
        }
        super.onPause()
    }

    /**
     * The media session is released before the WebView is destroyed. The WebView stops loading and
     * drops its child views before destroy.
     */
    override fun onDestroy() {
        nativeMediaSession.release()
        binding.fullscreenContainer.removeAllViews()
        fullscreenView = null
        fullscreenCallback = null
        binding.webView.stopLoading()
        binding.webView.removeAllViews()
        binding.webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MainActivity"
        // Delay before the progress bar is shown during a load.
        private const val PROGRESS_DELAY_MS = 250L
        private const val WEB_REVEAL_DURATION_MS = 180L
        private const val LAUNCH_FADE_DURATION_MS = 160L
    }
}
