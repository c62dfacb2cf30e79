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
        return uri.scheme.equals("https", ignoreCase = true) &&
            isHostOrSubdomain(uri.host, Uri.parse(AppConfig.BASE_URL).host)
    }
}

/** [host] is [base] or a subdomain of it: "cdn.a.example" is on "a.example", "xa.example" is not. */
internal fun isHostOrSubdomain(host: String?, base: String?): Boolean {
    val h = host?.lowercase() ?: return false
    val b = base?.lowercase() ?: return false
    return h == b || h.endsWith(".$b")
}
