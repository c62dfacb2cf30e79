package ir.obnetec.app.webview

import android.app.Activity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.lang.ref.WeakReference

/**
 * Hands page progress and fullscreen (custom view) requests to the activity's handlers.
 */
class DazzleWebChromeClient(
    private val activity: WeakReference<out Activity>,
    private val onProgress: (Int) -> Unit,
    private val onShowFullscreen: (View, WebChromeClient.CustomViewCallback) -> Unit,
    private val onHideFullscreen: () -> Unit
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        onProgress(newProgress)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        val host = activity.get()
        // With no live activity to show it in, the custom view is dismissed at once.
        if (host == null || host.isFinishing) {
            callback.onCustomViewHidden()
            return
        }
        onShowFullscreen(view, callback)
    }

    override fun onHideCustomView() {
        onHideFullscreen()
    }
}
