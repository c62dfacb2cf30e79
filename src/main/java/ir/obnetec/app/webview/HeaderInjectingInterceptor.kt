package ir.obnetec.app.webview

import android.net.Uri
import ir.obnetec.app.util.AppConfig

/**
 * Decides which WebView requests carry the native auth handoff header.
 */
object HeaderInjectingInterceptor {
    /**
     * True only while a handoff is active with a non-blank id, for https urls on the host of
     * [AppConfig.BASE_URL] or a subdomain of it.
     */
    fun needsHandoffHeader(url: String, handoffActive: Boolean, handoffId: String?): Boolean {
        if (!handoffActive || handoffId.isNullOrBlank()) return false
        val uri = Uri.parse(url)
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        val host = uri.host?.lowercase() ?: return false
        val baseHost = Uri.parse(AppConfig.BASE_URL).host?.lowercase() ?: return false
        return host == baseHost || host.endsWith(".$baseHost")
    }
}
