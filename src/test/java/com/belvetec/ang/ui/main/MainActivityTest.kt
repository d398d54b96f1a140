/*
 * Exercises MainActivity through the Compose test rule on seeded storage. The subscription "g" is
 * up to date, with 1 GiB of 10 GiB used and ten days left. Its selected server "s" points at a
 * real listening loopback socket. The seed rule has order 0 and the compose rule order 1, so
 * storage is filled before the activity launches. Tests stop the clock's auto-advance and step it
 * by hand, find displayed nodes by text and tap clickable ones, and the Traffic shadow lets a test
 * set per-uid byte counts. tearDown stops the tunnel, closes the socket and restores locale and
 * theme.
 */
package com.belvetec.ang.ui.main

import android.net.TrafficStats
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.avlodon.AvLang
import com.belvetec.ang.ui.avlodon.AvTheme
import com.belvetec.ang.ui.avlodon.AvlodonConfig
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket
import tunnel.ProxyTunnel
import kotlin.math.abs

/** Robolectric's own TrafficStats shadow has no per-uid counts (always -1); this one lets a test set them. */
@Implements(TrafficStats::class)
object Traffic {
    /**
     * Kept for the whole run, so a test that reads them sets both first.
     */
    var rx = 0L
    var tx = 0L
    /**
     * The uid is ignored: every uid reads the same counts.
     */
    @JvmStatic @Implementation fun getUidRxBytes(uid: Int) = rx
    @JvmStatic @Implementation fun getUidTxBytes(uid: Int) = tx
}

/**
 * The screens through MainActivity: start, navigation, stats, plans, settings, pages and notices, on a
 * subscription and a server in storage.
 * A tall screen keeps every row of a tab above the bottom bar, so taps land on what they name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Traffic::class], qualifiers = "h1000dp")
class MainActivityTest {
    /**
     * Listens on a free loopback port with a backlog of 50; the seeded server's port is this one.
     */
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    // Seeds storage before MainActivity starts; the notices test starts with none.
    @get:Rule(order = 0) val seed = object : TestWatcher() {
        override fun starting(d: Description) {
            // Matched on the method name, so any test whose name contains "Notice" skips the seed.
            if ("Notice" in d.methodName) return
            val now = System.currentTimeMillis()
            // 512 MiB each way, shown together as 1,00 ГБ of 10,00 ГБ; expiry is ten days and one
            // hour ahead, in seconds.
            val usage = SubscriptionUsageInfo(1L shl 29, 1L shl 29, 10L shl 30, now / 1000 + 10 * 86400 + 3600)
            // lastUpdated is now, so the subscription is not stale at start.
            MmkvManager.encodeSubscription("g", SubscriptionItem("AVLODON", "http://127.0.0.1:9/", lastUpdated = now, usageInfo = usage))
            MmkvManager.encodeServerConfig("s", ProfileItem("vless", "🇩🇪 Frankfurt | Fast", "127.0.0.1", server.localPort, "g"))
            MmkvManager.setSelectServer("s")
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() {
        ProxyTunnel.stop()
        server.close()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        AvTheme.set("system")
    }

    private fun go(ms: Long = 1_000) = compose.mainClock.advanceTimeBy(ms)
    /**
     * 2 500 ms is past the splash, as startsOnSplashThenHome checks.
     */
    private fun start() { compose.mainClock.autoAdvance = false; go(2_500) }
    private fun has(s: String) = compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * The first node with the text that passes assertIsDisplayed; otherwise an AssertionError
     * names the text.
     */
    private fun shown(s: String) = compose.onAllNodesWithText(s).run {
        (0 until fetchSemanticsNodes().size).map { get(it) }
            .firstOrNull { runCatching { it.assertIsDisplayed() }.isSuccess } ?: throw AssertionError("\"$s\" not shown")
    }
    /**
     * onNode needs exactly one clickable node with this text, so an ambiguous label fails the tap.
     */
    private fun tap(s: String) { compose.onNode(hasText(s) and hasClickAction()).performClick(); go() }
    /**
     * Back presses go through the activity's dispatcher on the UI thread.
     */
    private fun back() { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; go() }
    private fun started() = shadowOf(compose.activity).nextStartedActivity
    /**
     * The orb is found as the clickable node about 210 dp wide, within 2 px.
     */
    private fun orb() = compose.onAllNodes(hasClickAction()).run {
        get(fetchSemanticsNodes().indexOfFirst { abs(it.size.width - with(compose.density) { 210.dp.toPx() }) < 2 })
    }

    @Test fun startsOnSplashThenHome() {
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("AVLODON VPN").assertExists()
        go(2_500)
        compose.onNodeWithText("AVLODON VPN").assertDoesNotExist()
        listOf("Главная", "Серверы", "Статистика", "Тарифы", "Настройки", "Отключено", "Frankfurt").forEach { shown(it) }
    }

    @Test fun navigatesByBarPagerAndBack() {
        start()
        tap("Серверы")
        shown("Проверить все")
        val (a, b) = listOf("Серверы", "Тарифы").map { compose.onNode(hasText(it) and hasClickAction()).fetchSemanticsNode().boundsInRoot.center }
        // A drag along the bottom bar from "Серверы" to "Тарифы" switches to the plans tab; the
        // swipe after it moves on to settings.
        compose.onRoot().performTouchInput { down(a); moveTo(Offset((a.x + b.x) / 2, a.y)); moveTo(b); up() }
        go()
        shown("Продлить в боте")
        compose.onRoot().performTouchInput { swipeLeft() }
        go()
        shown("Тёмная")
        tap("Поддержка")
        shown("Поддержка в Telegram")
        // The support page has no bottom bar, so "Главная" has no clickable node there.
        compose.onNode(hasText("Главная") and hasClickAction()).assertDoesNotExist()
        // The first back returns to settings, the second to the home tab.
        back()
        shown("Тёмная")
        shown("Главная")
        back()
        shown("Отключено")
    }

    @Test fun statsCountTrafficWhileConnected() {
        // Counters are zero while connecting and jump once connected, so the stats show the jump.
        Traffic.rx = 0; Traffic.tx = 0
        start()
        orb().performClick()
        // Polls in 100 ms clock steps until the orb shows the connected state.
        compose.waitUntil(10_000) { go(100); has("Подключено") }
        go(100)
        Traffic.rx = 10L shl 20; Traffic.tx = 2048
        tap("Статистика")
        // 10 MiB down and 2 KiB up, as set above; the same jump also yields a speed in МБ/с.
        shown("↓ 10,0 МБ   ↑ 2 КБ")
        assertTrue(has("МБ/с"))
    }

    @Test fun plansShowUsageAndBot() {
        start()
        tap("Тарифы")
        shown("10 дней")
        shown("1,00 ГБ из 10,00 ГБ")
        tap("Продлить в боте")
        assertEquals(AvlodonConfig.TELEGRAM_BOT_URL, started().dataString)
    }

    @Test fun settingsApplyAndStore() {
        start()
        tap("Настройки")
        tap("Тёмная")
        assertEquals("dark", AvTheme.mode)
        listOf("Автопереключение сервера", "Автоподключение", "Запуск при загрузке").forEach { s ->
            shown(s).performTouchInput { click(Offset(width + 30.dp.toPx(), centerY)) }
            go()
        }
        assertEquals(listOf(false, true, true), with(AvlodonConfig) { listOf(autoFailover, autoConnect, startOnBoot) })
        listOf("Расширенные настройки", "Приложения через VPN").forEach {
            tap(it)
            // Each dialog must be showing, and dismissing it keeps it from covering the next tap.
            ShadowDialog.getLatestDialog().run { assertTrue(isShowing); dismiss() }
        }
        tap("Системные настройки VPN")
        assertEquals(Settings.ACTION_VPN_SETTINGS, started().action)
        compose.onNodeWithText("Версия 1.0").assertExists()
        tap("Тоҷикӣ")
        assertTrue(AvLang.tj)
    }

    @Test fun supportAndAboutPages() {
        start()
        tap("Настройки")
        tap("Поддержка")
        tap("Поддержка в Telegram")
        assertEquals(AvlodonConfig.TELEGRAM_SUPPORT_URL, started().dataString)
        tap("Бот подписки")
        assertEquals(AvlodonConfig.TELEGRAM_BOT_URL, started().dataString)
        back()
        tap("О приложении")
        shown("AVLODON VPN")
        assertEquals(2, compose.onAllNodesWithText("Версия 1.0").fetchSemanticsNodes().size)
    }

    /**
     * Storage is empty here, so a tap on the orb finds no server. A notice counts only when laid
     * out with a height and its top inside the first 100 dp. It is present 3 s after the tap and
     * gone 1 s later.
     */
    @Test fun noServersNoticeShowsAtTopThenGoes() {
        start()
        val band = with(compose.density) { 100.dp.toPx() }
        fun notices() = compose.onAllNodesWithText("Нет доступных серверов").fetchSemanticsNodes().count { it.boundsInRoot.run { height > 0 && top < band } }
        assertEquals(0, notices())
        orb().performClick()
        go(3_000)
        assertEquals(1, notices())
        go(1_000)
        assertEquals(0, notices())
    }
}
