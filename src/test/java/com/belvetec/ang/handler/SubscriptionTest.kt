/*
 * Runs the subscription code against an HttpServer on a free loopback port. Its handler counts
 * hits and can be held back by a latch. It answers with a status, a body and a
 * subscription-userinfo header, and each test may change any of the three. UI tests launch
 * MainActivity with the Compose clock driven by hand, switch tabs by their bottom-bar labels and
 * wait for texts. The other tests call SubscriptionUpdater directly and check MMKV storage and the
 * alarms Robolectric records. The served links point back at the same port, and tearDown stops the
 * tunnel and this instance's server after each test.
 */
package com.belvetec.ang.handler

import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.belvetec.ang.AvlodonApplication
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.ui.main.MainActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import tunnel.ProxyTunnel
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Subscriptions fetched from a local HTTP server, their usage, the update schedule, advanced settings. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    /**
     * An empty rule: only app() launches an activity, so the tests that call SubscriptionUpdater
     * directly run without any UI.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val hits = AtomicInteger()
    @Volatile private var status = 200
    /**
     * Starts open with a count of 0; connectedStartKeepsStaleServersAndRefreshFetches swaps in a
     * count of 1 to hold a response until countDown, and the handler's await gives up after 10
     * seconds.
     */
    @Volatile private var gate = CountDownLatch(0)
    /**
     * Expiry in seconds, ten days and one hour ahead; the spare hour keeps the whole-day count at
     * 10 while the test runs.
     */
    private val expire = System.currentTimeMillis() / 1000 + 10 * 86400 + 3600
    /**
     * 1 GiB up plus 1 GiB down of a 10 GiB total, which the plans tab shows as "2,00 ГБ из 10,00
     * ГБ".
     */
    @Volatile private var info = "upload=1073741824; download=1073741824; total=10737418240; expire=$expire"
    /**
     * Port 0 takes any free port, and a backlog of 0 leaves the system default.
     */
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            hits.incrementAndGet()
            gate.await(10, TimeUnit.SECONDS)
            // body, info and status are read on each request, so a change made in a test applies
            // to the next fetch.
            val b = body.toByteArray()
            ex.responseHeaders.add("subscription-userinfo", info)
            ex.sendResponseHeaders(status, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        start()
    }
    private val port = http.address.port
    private val url = "http://127.0.0.1:$port/sub"
    /**
     * Three lines in standard base64: a vless link, a line that is no link, and a trojan link; the
     * middle line yields no server, so each fetch stores two.
     */
    @Volatile private var body: String = Base64.getEncoder().encodeToString(
        ("vless://id@127.0.0.1:$port?security=tls#%F0%9F%87%A9%F0%9F%87%AA%20Frankfurt%20%7C%20Fast\nnot a link\n" +
            "trojan://pw@127.0.0.1:$port#%F0%9F%87%AB%F0%9F%87%AE%20%7C%20Premium").toByteArray(),
    )
    private val alarmManager get() = AvlodonApplication.application.getSystemService(AlarmManager::class.java)!!
    private val alarms get() = shadowOf(alarmManager).scheduledAlarms

    @After fun tearDown() {
        ProxyTunnel.stop()
        http.stop(0)
    }

    /**
     * Advances 2 500 ms with auto-advance off to get past the splash before block runs; use closes
     * the scenario afterwards.
     */
    private fun app(block: () -> Unit) {
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use { compose.mainClock.advanceTimeBy(2_500); block() }
    }

    /**
     * Every displayed node with exactly this text; the pager's neighbouring tabs can hold the same
     * text off screen.
     */
    private fun shown(text: String) =
        compose.onAllNodesWithText(text).let { all -> List(all.fetchSemanticsNodes().size) { all[it] } }.filter { it.isDisplayed() }

    private fun see(vararg texts: String) = texts.forEach { assertTrue(it, shown(it).isNotEmpty()) }
    /**
     * The clock does not advance by itself, so each poll moves it 50 ms; the 10 000 ms limit is
     * wall time.
     */
    private fun await(text: String) = compose.waitUntil(10_000) { compose.mainClock.advanceTimeBy(50); shown(text).isNotEmpty() }

    private fun tab(label: String) {
        // A label can match more than one displayed node, and the last match is clicked; a second
        // then passes for the tab change.
        shown(label).last().performClick()
        compose.mainClock.advanceTimeBy(1_000)
    }

    /**
     * Walks the view tree depth first, so the fields come in layout order.
     */
    private fun edits(v: View): List<EditText> =
        if (v is EditText) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } }.orEmpty()

    /**
     * A last update seven hours back is past the six-hour staleness limit, and server "old"
     * belongs to subscription A.
     */
    private fun seedStale() {
        MmkvManager.encodeSubscription("A", SubscriptionItem("AVLODON", url, lastUpdated = System.currentTimeMillis() - 7 * 3_600_000))
        MmkvManager.encodeServerConfig("old", ProfileItem("vless", "🇸🇪 Old", "127.0.0.1", port, "A"))
    }

    @Test fun advancedSettingsFillServersAndPlans() = app {
        tab("Настройки")
        compose.onNodeWithText("Расширенные настройки").performSemanticsAction(SemanticsActions.OnClick)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The first field takes the name and the second the URL.
        edits(dialog.window!!.decorView).let { it[0].setText("AVLODON"); it[1].setText(url) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the dialog's save run before the tab switch.
        ShadowLooper.idleMainLooper()
        tab("Серверы")
        // The trojan remark carries only a flag and "Premium", so the city shown comes from the
        // flag.
        await("Хельсинки · Premium")
        see("🇩🇪", "Frankfurt", "Франкфурт · Fast", "🇫🇮", "Финляндия")
        tab("Тарифы")
        see("10 дней", "до " + SimpleDateFormat("dd.MM.yyyy").format(Date(expire * 1000)), "2,00 ГБ из 10,00 ГБ")
        assertEquals("AVLODON", MmkvManager.decodeSubscriptions().single().subscription.remarks)
    }

    /**
     * The stale subscription is fetched at start without any tap: "old" is replaced and the
     * six-hour schedule is set.
     */
    @Test fun staleSubscriptionUpdatedOnStart() {
        seedStale()
        app {
            tab("Серверы")
            await("Хельсинки · Premium")
            assertTrue(shown("Old").isEmpty())
            // ensureAutoUpdate turned auto-update on, and the update is scheduled every 6 h.
            assertEquals(360 * 60_000L, alarms.single().intervalMs)
        }
    }

    /**
     * With the VPN already running, start leaves the stale subscription alone; only the refresh
     * button fetches it, once.
     */
    @Test fun connectedStartKeepsStaleServersAndRefreshFetches() {
        seedStale()
        MmkvManager.setSelectServer("old")
        assertTrue(VpnServiceManager.startVpn())
        app {
            tab("Серверы")
            see("Old")
            // Holds the server's answer so the updating label stays up long enough to be seen.
            gate = CountDownLatch(1)
            shown("Обновить").single().performClick()
            await("Обновление…")
            gate.countDown()
            await("Хельсинки · Premium")
            // One hit in all, so none came from the start.
            assertEquals(1, hits.get())
        }
    }

    @Test fun parsesLinksHeaderAndBody() {
        val u = SubscriptionUpdater
        assertEquals(
            ProfileItem("vless", "🇩🇪 Frankfurt | Fast", "127.0.0.1", 443, "s"),
            u.parseLink("VLESS://id@127.0.0.1:443?security=tls#%F0%9F%87%A9%F0%9F%87%AA%20Frankfurt%20%7C%20Fast", "s"),
        )
        // Without userinfo, query or remarks the host names the server; a bad escape stays as written.
        assertEquals(ProfileItem("trojan", "[::1]", "::1", 8443, "s"), u.parseLink("trojan://[::1]:8443", "s"))
        // "%of" is no valid escape, so the remark keeps it as written.
        assertEquals("50%off", u.parseLink("ss://k@h.example:80/p#50%off", "s")?.remarks)
        // Rejected: no port, port 0, a port above 65535, no scheme, plain text, an empty line and
        // a vmess link.
        listOf("vless://id@host", "vless://id@host:0#x", "vless://id@host:70000", "host:443#x", "not a link", "", "vmess://eyJhZGQiOiJoIn0=")
            .forEach { assertNull(it, u.parseLink(it, "s")) }
        assertEquals(SubscriptionUsageInfo(1, 2, 3, 4), u.parseUserInfo("upload=1; download=2; total=3; expire=4"))
        // Keys match regardless of case and surrounding spaces; a non-numeric expire, a bare word
        // and an empty upload are skipped, which leaves only total.
        assertEquals(SubscriptionUsageInfo(total = 5), u.parseUserInfo(" Total = 5 ;expire=soon;junk; upload="))
        assertNull(u.parseUserInfo(null))
        val links = "vless://a@h:1?x=???>>>#t\ntrojan://b@h:2"
        // Text that is not base64 passes through unchanged.
        assertEquals(links, u.decodeBody(links))
        assertEquals(links, u.decodeBody(Base64.getEncoder().encodeToString(links.toByteArray()) + "\n"))
        val urlSafe = Base64.getUrlEncoder().withoutPadding().encodeToString(links.toByteArray())
        // URL-safe base64 without padding, wrapped every 10 characters, decodes as well.
        assertEquals(links, u.decodeBody(urlSafe.chunked(10).joinToString("\n")))
    }

    /**
     * updateAll returns how many subscriptions were fetched. A fetch replaces only its own
     * subscription's servers, and a failed fetch leaves servers, usage and lastUpdated as they
     * were.
     */
    @Test fun updateReplacesOwnServersAndFailedFetchKeepsAll() {
        MmkvManager.encodeSubscription("A", SubscriptionItem("AVLODON", url))
        MmkvManager.encodeServerConfig("old", ProfileItem("vless", "old", "127.0.0.1", 1, "A"))
        MmkvManager.encodeServerConfig("other", ProfileItem("vless", "other", "127.0.0.1", 1, "B"))
        fun state() = MmkvManager.decodeAllServerList().map { it to MmkvManager.decodeServerConfig(it)!! } to
            MmkvManager.decodeSubscription("A")!!.let { it.usageInfo to it.lastUpdated }
        assertEquals(1, SubscriptionUpdater.updateAll())
        val done = state()
        // "old" is gone, and "other" of subscription B stays ahead of the two new servers.
        assertEquals(listOf("other", "🇩🇪 Frankfurt | Fast", "🇫🇮 | Premium"), done.first.map { it.second.remarks })
        assertEquals(SubscriptionUsageInfo(1L shl 30, 1L shl 30, 10L shl 30, expire), done.second.first)
        assertTrue(done.second.second > 0)
        // The same links again keep their guids, so the chosen server stays chosen.
        assertEquals(1, SubscriptionUpdater.updateAll())
        assertEquals(done.first, state().first)
        val before = state()
        // A 500 with an empty body and a partial header counts as a failure.
        status = 500; body = ""; info = "upload=9"
        assertEquals(0, SubscriptionUpdater.updateAll())
        assertEquals(before, state())
        // Binds a free port and closes it, so a connection to it is then refused.
        val closed = ServerSocket(0).use { it.localPort }
        MmkvManager.encodeSubscription("A", MmkvManager.decodeSubscription("A")!!.apply { url = "http://127.0.0.1:$closed/" })
        assertEquals(0, SubscriptionUpdater.updateAll())
        assertEquals(before, state())
    }

    /**
     * Only a subscription with both a URL and auto-update on sets the alarm, at the shortest such
     * interval: "c" has auto-update off, and "d" has no URL, so its one-minute interval is
     * ignored.
     */
    @Test fun scheduleFollowsAutoUpdateAndRunsUpdate() {
        MmkvManager.encodeSubscription("a", SubscriptionItem(url = url, autoUpdate = true))
        MmkvManager.encodeSubscription("c", SubscriptionItem(url = url, updateInterval = 5))
        MmkvManager.encodeSubscription("d", SubscriptionItem(autoUpdate = true, updateInterval = 1))
        // Without applyDefaults nothing is scheduled, though "a" has a URL and auto-update; with
        // them, the alarm repeats every 360 minutes.
        SubscriptionUpdater.sync()
        assertTrue(alarms.isEmpty())
        SubscriptionUpdater.sync(applyDefaults = true)
        assertEquals(listOf(360 * 60_000L), alarms.map { it.intervalMs })
        MmkvManager.encodeSubscription("b", SubscriptionItem(url = url, autoUpdate = true, updateInterval = 30))
        // At 30 minutes "b" is now the shortest, and the single alarm follows it.
        SubscriptionUpdater.sync()
        assertEquals(listOf(30 * 60_000L), alarms.map { it.intervalMs })
        // A reboot drops the alarm; the boot sets it again.
        alarmManager.cancel(alarms.single().operation!!)
        AvlodonApplication.application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(30 * 60_000L), alarms.map { it.intervalMs })
        // The alarm runs the update of every subscription with a URL.
        shadowOf(alarmManager).fireAlarm(alarms.single())
        ShadowLooper.idleMainLooper()
        // Waits up to about 10 s until the three subscriptions with a URL ("a", "b", "c") record a
        // fetch; "d" is never fetched.
        repeat(200) { if (MmkvManager.decodeSubscriptions().count { it.subscription.lastUpdated > 0 } < 3) Thread.sleep(50) }
        assertEquals(3, hits.get())
        // Two servers from each of the three fetches.
        assertEquals(6, MmkvManager.decodeAllServerList().size)
        listOf("a", "b").forEach { MmkvManager.encodeSubscription(it, MmkvManager.decodeSubscription(it)!!.apply { autoUpdate = false }) }
        // With auto-update off on "a" and "b", no subscription qualifies, and the alarm is
        // removed.
        SubscriptionUpdater.sync()
        assertTrue(alarms.isEmpty())
    }
}
