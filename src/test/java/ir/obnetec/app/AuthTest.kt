package ir.obnetec.app

import ir.obnetec.app.Launch.app
import ir.obnetec.app.Launch.field
import ir.obnetec.app.Launch.idleFor
import ir.obnetec.app.Launch.request
import ir.obnetec.app.Launch.settle
import ir.obnetec.app.Launch.web
import ir.obnetec.app.Launch.webView
import ir.obnetec.app.auth.AuthManager
import ir.obnetec.app.network.DazzleApiService
import ir.obnetec.app.testing.WebAppServer
import ir.obnetec.app.util.AppConfig
import ir.obnetec.app.util.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val servers = mutableListOf<WebAppServer>()
    private val events = mutableListOf<String>()
    private var handback: Pair<String?, String?>? = null

    @Before fun install() = Launch.freshInstall()

    @After fun stopServers() = servers.forEach { it.close() }

    private fun server(port: Int = 0, ttl: Int = 300) = WebAppServer(port, ttl).also { servers += it }

    /** An AuthManager on [server], as MainActivity makes one, with its listener's calls recorded. */
    private fun auth(server: WebAppServer): AuthManager {
        return AuthManager(app, DazzleApiService.create(server.url)).apply {
            addListener(object : AuthManager.Listener {
                override fun onHandoffReady(handoffId: String, loginUrl: String) { events += "ready $handoffId $loginUrl" }
                override fun onAuthStateChanged(authenticated: Boolean) { events += "auth $authenticated" }
                override fun onHandoffFailed(reason: String) { events += "failed $reason" }
            })
        }
    }

    /** Lets [ms] pass on the main looper, then waits for what that handed to AuthManager's executor. */
    private fun pass(auth: AuthManager, ms: Long) {
        idleFor(ms)
        (field(auth, "executor").get(auth) as ExecutorService).submit {}.get()
        settle()
    }

    private fun begin(auth: AuthManager): String {
        auth.beginNativeLogin { id, error -> handback = id to error }
        pass(auth, 0)
        return handback!!.first ?: "none"
    }

    /** What the web login page does once the user has signed in inside the WebView. */
    private fun signInOnThePage(server: WebAppServer, handoffId: String) =
        (URL(server.url + "fa/login").openConnection().apply { setRequestProperty(AppConfig.HANDOFF_HEADER, handoffId) })
            .getInputStream().use { it.readBytes() }

    @Test
    fun nativeLoginPollsUntilSignedInThenSavesTokens() {
        val server = server()
        val auth = auth(server)
        val id = begin(auth)
        assertEquals(listOf("ready $id https://app.example/fa/login"), events)
        pass(auth, 1500) // the first exchange: 409, nobody has signed in yet
        assertTrue(!auth.isAuthenticated && events.size == 1)
        signInOnThePage(server, id)
        pass(auth, 1000)
        assertTrue(auth.isAuthenticated)
        assertNotNull(Prefs.getString(app, AppConfig.KEY_REFRESH_TOKEN))
        assertEquals("auth true", events.last())
    }

    @Test
    fun nativeLoginErrorPaths() {
        val down = server().apply { close() }
        begin(auth(down))
        assertNotNull(handback!!.second) // the create call failing
        // the server forgets the handoff (restarted): the exchange answers 410
        val first = server()
        val auth = auth(first)
        begin(auth)
        first.close()
        server(port = first.port)
        pass(auth, 1500)
        assertEquals("failed Login session expired", events.last())
        val short = auth(server(ttl = 1))
        begin(short)
        Thread.sleep(1001) // the deadline is on the wall clock, which Robolectric does not move
        pass(short, 1500)
        assertEquals("failed Login timed out", events.last())
    }

    @Test
    fun logoutClearsTokensTellsListenersAndStopsPolling() {
        val server = server()
        val auth = auth(server)
        Prefs.putString(app, AppConfig.KEY_ACCESS_TOKEN, "a")
        Prefs.putString(app, AppConfig.KEY_REFRESH_TOKEN, "r")
        signInOnThePage(server, begin(auth))
        auth.logout()
        assertEquals("auth false", events.last())
        assertNull(Prefs.getString(app, AppConfig.KEY_REFRESH_TOKEN))
        pass(auth, 1500) // the poll that was still scheduled saves nothing
        assertTrue(!auth.isAuthenticated && events.last() == "auth false")
    }

    @Test
    fun getContractParsesTheServersContract() {
        val contract = DazzleApiService.create(server(ttl = 120).url).getContract().execute().body()!!
        assertEquals(6, contract.contractVersion)
        assertEquals("DazzleNative", contract.bridge.androidInterface)
        assertEquals(120, contract.authentication.handoffTtlSeconds)
        assertEquals("X-Dazzle-Native-Auth-Handoff", contract.authentication.webviewHandoffHeader)
        assertEquals("X-Dazzle-Device-Proof", contract.requestProof.signatureHeader)
        assertEquals("/fa/my-library", contract.deepLinks.routes["library"])
    }

    /** MainActivity's side: its AuthManager pointed at the stand-in, and the login begun again. */
    private fun loginThroughMainActivity(link: String?): String {
        val server = server()
        val activity = Launch.main(link).get()
        val auth = field(activity, "authManager").get(activity) as AuthManager
        field(auth, "api").set(auth, DazzleApiService.create(server.url))
        auth.beginNativeLogin { _, _ -> }
        pass(auth, 0)
        assertEquals("https://app.example/fa/login", web(activity).lastLoadedUrl)
        val id = web(activity).lastAdditionalHttpHeaders[AppConfig.HANDOFF_HEADER]!!
        // navigations inside the login page keep the header
        web(activity).webViewClient.shouldOverrideUrlLoading(webView(activity), request("https://app.example/fa/login?step=2"))
        assertEquals(id, web(activity).lastAdditionalHttpHeaders[AppConfig.HANDOFF_HEADER])
        signInOnThePage(server, id)
        pass(auth, 1500)
        return web(activity).lastLoadedUrl
    }

    @Test
    fun mainActivityLoadsForYouAfterNativeLogin() {
        assertEquals("https://webapp.example/fa/foryou", loginThroughMainActivity(null))
    }

    @Test
    fun mainActivityLoadsTheDeepLinkSavedWhileSignedOut() {
        assertEquals("https://webapp.example/fa/my-library", loginThroughMainActivity("dazzle://app/library"))
    }
}
