package com.belvetec.ang.ui.main

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.avlodon.AvlodonConfig
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tunnel.ProxyTunnel
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The VPN driven through MainActivity, against TCP servers on 127.0.0.1 (a closed port is one that fails). */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val open = mutableListOf<AutoCloseable>()
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var vm: MainViewModel

    /** A listening server; [accepted] holds the connections it took. */
    private inner class Listener : AutoCloseable {
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val port = server.localPort
        val accepted = CopyOnWriteArrayList<Socket>()
        init {
            open += this
            thread(isDaemon = true) { runCatching { while (true) accepted += server.accept() } }
        }
        override fun close() { server.close(); accepted.forEach(Socket::close) }
    }

    private fun closedPort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    /** The project's subscription (fresh, so never fetched) with [servers] (name to port); the first is chosen. */
    private fun seed(vararg servers: Pair<String, Int>) {
        MmkvManager.encodeSubscription("sub", SubscriptionItem("AVLODON", lastUpdated = System.currentTimeMillis()))
        servers.forEach { (name, port) ->
            MmkvManager.encodeServerConfig(name, ProfileItem("vless", "🇩🇪 $name", "127.0.0.1", port, subscriptionId = "sub"))
        }
        servers.firstOrNull()?.let { MmkvManager.setSelectServer(it.first) }
    }

    /** Starts MainActivity (closing the one before) and lets the splash pass. */
    private fun launch() {
        compose.mainClock.autoAdvance = false
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).apply {
            onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        }
        compose.mainClock.advanceTimeBy(2_500)
    }

    /** The connect orb: the one clickable node with neither text nor description. */
    private fun orb() = compose.onNode(SemanticsMatcher("orb") {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config
    })

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun shown(text: String) = count(text) > 0
    private fun frame() = compose.mainClock.advanceTimeByFrame()
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { frame(); compose.waitForIdle(); condition() }
    private val status get() = vm.uiState.value.status

    /** Advances [ms] of clock, then waits for the current server's test that falls in it to end. */
    private fun nextTest(ms: Long) {
        val before = status
        compose.mainClock.advanceTimeBy(ms)
        until { status !== before }
    }

    private fun tab(label: String) {
        compose.onNode(hasText(label) and hasClickAction()).performClick()
        compose.mainClock.advanceTimeBy(1_500)
    }

    @After fun tearDown() {
        scenario?.close()
        ProxyTunnel.stop()
        open.forEach { it.close() }
    }

    @Test fun orbConnectsShowsPingAndDisconnects() {
        val berlin = Listener()
        seed("Berlin" to berlin.port)
        launch()
        compose.onNodeWithText("Отключено").assertIsDisplayed()
        // Holding the tunnel's lock keeps its start waiting, so the phase in between can be seen.
        synchronized(ProxyTunnel) {
            orb().performClick()
            frame()
            compose.onNodeWithText("Подключение…").assertIsDisplayed()
        }
        until { shown("Подключено") }
        assertTrue(ProxyTunnel.isRunning && berlin.accepted.size == 1)
        // 1.8 s after connecting the current server is tested and Home shows its delay.
        compose.mainClock.advanceTimeBy(1_800)
        until { status != null }
        val ping = (status as MainStatus.ConnectionTest).result.delayMillis
        assertTrue(ping > 0)
        until { shown("Пинг: $ping мс") }
        orb().performClick()
        until { shown("Отключено") }
        assertFalse(ProxyTunnel.isRunning)
        assertEquals(-1, berlin.accepted[0].apply { soTimeout = 5_000 }.getInputStream().read())
    }

    @Test fun orbWarnsWithoutServersRetriesAFailedOneAndOtherwiseTakesTheFastestThatAnswered() {
        launch()
        val empty = count("Нет доступных серверов")
        orb().performClick()
        frame()
        assertEquals(empty + 1, count("Нет доступных серверов"))
        assertTrue(shown("Отключено"))

        // The chosen server failed its last test and none answered: it is tried again, and stays off.
        val nice = Listener()
        val rome = Listener()
        seed("Oslo" to closedPort())
        MmkvManager.encodeServerTestDelayMillis("Oslo", -1)
        launch()
        orb().performClick()
        frame()
        assertTrue(shown("Подключение…"))
        compose.mainClock.advanceTimeBy(30_000)
        assertTrue(shown("Отключено") && !ProxyTunnel.isRunning)

        // With servers that answered, the fastest one (not the first listed) is chosen and connected.
        seed("Oslo" to closedPort(), "Rome" to rome.port, "Nice" to nice.port)
        MmkvManager.encodeServerTestDelayMillis("Rome", 80)
        MmkvManager.encodeServerTestDelayMillis("Nice", 30)
        launch()
        orb().performClick()
        frame()
        assertTrue(shown("Oslo не отвечал — подключаем 🇩🇪 Nice") && shown("Подключение…"))
        until { shown("Подключено") }
        assertEquals("Nice", vm.uiState.value.selectedGuid)
        assertTrue(nice.accepted.size == 1 && rome.accepted.isEmpty())
    }

    @Test fun serversTabTestsEveryServerAndANewChoiceTakesOverTheConnection() {
        val berlin = Listener()
        val rome = Listener()
        seed("Berlin" to berlin.port, "Oslo" to closedPort(), "Rome" to rome.port)
        launch()
        orb().performClick()
        until { shown("Подключено") }
        tab("Серверы")
        // Holding the delays' store keeps the tests from ending while the frame is looked at.
        synchronized(MMKV.mmkvWithID("SERVER_AFF", MMKV.MULTI_PROCESS_MODE)) {
            compose.onNodeWithText("Проверить все").performClick()
            frame()
            assertTrue(vm.uiState.value.isTesting && shown("Проверка…"))
        }
        until { !vm.uiState.value.isTesting }
        frame()
        val delays = vm.serverGroupState("sub").value.rows.associate { it.guid to it.testDelayMillis }
        assertEquals(-1L, delays["Oslo"])
        listOf("Berlin", "Rome").forEach { assertTrue(delays[it]!! > 0 && shown("${delays[it]} мс")) }
        assertTrue(shown("нет ответа") && shown("Проверить все"))

        compose.onNode(hasText("Rome") and hasClickAction()).performClick()
        until { rome.accepted.isNotEmpty() }
        assertTrue(ProxyTunnel.isRunning)
        assertEquals(-1, berlin.accepted[0].apply { soTimeout = 5_000 }.getInputStream().read())
    }

    /** Connects to the chosen server, lets the 1.8 s test pass, then [server] stops answering. */
    private fun connectThenLose(server: Listener) {
        launch()
        orb().performClick()
        until { vm.uiState.value.isRunning }
        compose.mainClock.advanceTimeBy(2_000)
        until { status != null }
        server.close()
    }

    /** The failover loop's two failed tests (at 8 s, then 60 s later) and the check 12 s after the second. */
    private fun failTwice(firstInMs: Long) {
        nextTest(firstInMs)
        compose.mainClock.advanceTimeBy(12_000)
        nextTest(60_000)
        compose.mainClock.advanceTimeBy(12_000)
    }

    @Test fun failoverSwitchesToTheFastestServerThatAnswered() {
        val berlin = Listener()
        val rome = Listener()
        val nice = Listener()
        seed("Berlin" to berlin.port, "Rome" to rome.port, "Nice" to nice.port)
        MmkvManager.encodeServerTestDelayMillis("Rome", 80)
        MmkvManager.encodeServerTestDelayMillis("Nice", 30)
        connectThenLose(berlin)
        failTwice(6_100)
        assertTrue(shown("Сервер не ответил — переключили на 🇩🇪 Nice"))
        until { nice.accepted.isNotEmpty() }
        assertEquals("Nice", vm.uiState.value.selectedGuid)
        assertTrue(ProxyTunnel.isRunning && rome.accepted.isEmpty())
    }

    @Test fun failoverIsOffWhenSwitchedOffAndWarnsWhenNoServerAnswers() {
        val berlin = Listener()
        seed("Berlin" to berlin.port)
        AvlodonConfig.autoFailover = false
        connectThenLose(berlin)
        val before = status
        compose.mainClock.advanceTimeBy(70_000)
        compose.waitForIdle()
        // Switched off, the loop tests nothing: the last result stands and Berlin's delay is still the good one.
        assertTrue(status === before && MmkvManager.decodeServerAffiliationInfo("Berlin")!!.testDelayMillis > 0)
        AvlodonConfig.autoFailover = true
        failTwice(56_100)
        assertTrue(shown("Ни один сервер не отвечает — проверьте интернет"))
        assertEquals("Berlin", vm.uiState.value.selectedGuid)
    }

    @Test fun perAppChoiceIsKeptAndHandedToTheVpn() {
        val berlin = Listener()
        seed("Berlin" to berlin.port)
        launch()
        tab("Настройки")
        // The row lies below the fold: scroll the tab up, then tap it.
        compose.onRoot().performTouchInput { swipeUp(centerY + 100, centerY - 150) }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Приложения через VPN").assertIsDisplayed().performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val pkg = context.packageName
        // The installed apps (here only this one), by label; tick it and confirm.
        assertEquals(context.applicationInfo.loadLabel(context.packageManager), dialog.listView.adapter.getItem(0))
        dialog.listView.performItemClick(null, 0, 0)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(setOf(pkg), MmkvManager.decodePerAppSet())
        tab("Главная")
        orb().performClick()
        until { ProxyTunnel.isRunning }
        assertEquals(setOf(pkg), ProxyTunnel.apps)
    }

    @Test fun autoConnectConnectsAStoppedVpnAndLeavesARunningOneOn() {
        val berlin = Listener()
        seed("Berlin" to berlin.port)
        AvlodonConfig.autoConnect = true
        launch()
        until { shown("Подключено") }
        assertTrue(ProxyTunnel.isRunning)
        // Started again while the VPN runs, the app leaves it on.
        launch()
        assertTrue(shown("Подключено") && ProxyTunnel.isRunning)
    }

    @Test fun bootStartsTheVpnOnlyWithStartOnBootOn() {
        val berlin = Listener()
        seed("Berlin" to berlin.port)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        fun boot() {
            context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        boot()
        Thread.sleep(200)
        assertFalse(ProxyTunnel.isRunning)
        MmkvManager.encodeStartOnBoot(true)
        boot()
        compose.waitUntil(10_000) { ProxyTunnel.isRunning }
        assertEquals(1, berlin.accepted.size)
    }
}
