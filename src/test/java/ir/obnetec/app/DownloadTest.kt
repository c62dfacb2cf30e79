package ir.obnetec.app

import android.app.DownloadManager
import android.webkit.CookieManager
import ir.obnetec.app.Launch.web
import ir.obnetec.app.Launch.webView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @Test
    fun httpsDownloadsGoToDownloadManagerOthersFail() {
        val activity = Launch.main(token = "t").get()
        val url = "https://webapp.example/files/book.pdf"
        web(activity).webViewClient.onPageStarted(webView(activity), "https://webapp.example/fa/library", null)
        CookieManager.getInstance().setCookie(url, "session=s1")
        val listener = web(activity).downloadListener
        listener.onDownloadStart(url, "UA/1", "attachment; filename=\"book.pdf\"", "application/pdf", 10)
        val manager = activity.getSystemService(DownloadManager::class.java)!!
        val downloads = shadowOf(manager)
        assertEquals(1, downloads.requestCount)
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(downloads.getRequest(id))
        assertEquals("book.pdf", request.title)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("UA/1", headers["User-Agent"])
        assertEquals("session=s1", headers["Cookie"])
        assertEquals("https://webapp.example/fa/library", headers["Referer"])
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
        listener.onDownloadStart("blob:https://webapp.example/1", "UA/1", null, "audio/mpeg", 10)
        assertEquals(1, downloads.requestCount)
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
    }
}
