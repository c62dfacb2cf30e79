package ir.obnetec.app.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ir.obnetec.app.bridge.DazzleJsBridge
import ir.obnetec.app.util.AppConfig
import java.lang.ref.WeakReference

/**
 * Reports page events to the host and routes navigations: the app's own host stays in the
 * WebView, everything else goes to the host to open or block.
 */
class DazzleWebViewClient(
    private val jsBridge: DazzleJsBridge,
    private val host: WeakReference<WebViewHostCallbacks>,
    private val primaryHost: String
) : WebViewClient() {

    interface WebViewHostCallbacks {
        fun onPageStarted(url: String?)
        fun onPageFinished(url: String?)
        fun onLoadProgressChanged(progress: Int)
        fun onReceivedError(url: String?)
        fun onPageCommitVisible(url: String?)
        fun onHistoryUpdated(url: String?)
        fun openExternalUrl(url: String)
        fun openAppDeepLink(url: String)
        fun getNativeHandoffHeaderValue(): String?
        fun isNativeHandoffActive(): Boolean
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        host.get()?.onPageStarted(url)
    }

    override fun onPageCommitVisible(view: WebView, url: String?) {
        host.get()?.onPageCommitVisible(url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        val callbacks = host.get() ?: return
        callbacks.onPageFinished(url)
        jsBridge.injectCapabilities()
        jsBridge.installNativeFeelHooks()
        jsBridge.setHandleBackHook()
        jsBridge.notifyPageReady()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors of sub-resources (images, scripts) leave the page as it is.
        if (request.isForMainFrame) host.get()?.onReceivedError(request.url.toString())
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        host.get()?.onHistoryUpdated(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val callbacks = host.get() ?: return false
        // Sub-frames load as they are.
        if (!request.isForMainFrame) return false
        val url = request.url.toString()
        val handoffId = callbacks.getNativeHandoffHeaderValue()
        if (HeaderInjectingInterceptor.needsHandoffHeader(url, callbacks.isNativeHandoffActive(), handoffId)) {
            view.loadUrl(url, mapOf(AppConfig.HANDOFF_HEADER to handoffId!!))
            return true
        }
        val scheme = request.url.scheme?.lowercase()
        if ((scheme == "http" || scheme == "https") && isHostOrSubdomain(request.url.host, primaryHost)) return false
        if (scheme == "dazzle") callbacks.openAppDeepLink(url) else callbacks.openExternalUrl(url)
        return true
    }
}
