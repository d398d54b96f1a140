package com.belvetec.ang.ui.avlodon

import android.app.Activity
import android.net.TrafficStats
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.ui.main.MainAction
import com.belvetec.ang.ui.main.MainStatus
import com.belvetec.ang.ui.main.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

@Composable
internal fun AvlodonApp(vm: MainViewModel, host: AvlodonHost) {
    val backdrop = remember { Backdrop() }
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    val loading by vm.isLoading.collectAsStateWithLifecycle()

    val isRunning = uiState.isRunning

    // Медленная фаза фона: туда и обратно за 36 секунд со сглаживанием.
    LaunchedEffect(Unit) {
        val start = withFrameNanos { it }
        while (true) {
            withFrameNanos { now ->
                var f = (now - start) / 1e9f / 18f % 2f
                if (!(f < 1f)) f = 2f - f
                // Smoothstep eases the ends. The result is rounded to steps of 1/300, so
                // neighbouring frames often produce the same value. At f = 0.5 the result is
                // 150/300 = 0.5.
                backdrop.phase = (f * f * (3f - 2f * f) * 300f).roundToInt() / 300f
            }
        }
    }

    val energy = remember { Animatable(0f) }
    LaunchedEffect(isRunning) {
        // The 1.4 s animation pushes each frame's value into the backdrop.
        energy.animateTo(if (isRunning) 1f else 0f, tween(1400)) {
            backdrop.energy = value
        }
    }

    var connecting by remember { mutableStateOf(false) }
    LaunchedEffect(isRunning) { if (isRunning) connecting = false }
    // While connecting, status is polled every 2 s, up to 15 times (30 s). Then the Connecting
    // phase is dropped if the service never reported running.
    LaunchedEffect(connecting) {
        if (connecting) {
            repeat(15) { delay(2_000); host.requestStatus() }
            connecting = false
        }
    }

    val phase = when {
        isRunning -> VpnPhase.On
        connecting -> VpnPhase.Connecting
        else -> VpnPhase.Off
    }

    var notice by remember { mutableStateOf<String?>(null) }
    // Each notice clears itself after 3.5 s. A different text restarts the timer, but the same
    // text set again does not.
    LaunchedEffect(notice) { if (notice != null) { delay(3_500); notice = null } }

    // Group choice, in order: the first group with usage info, then one whose remarks name the
    // project in either language, then any group with a non-empty id.
    val group = uiState.groups.firstOrNull { it.usageInfo != null }
        ?: uiState.groups.firstOrNull { it.remarks.contains("AVLODON", true) || it.remarks.contains("АВЛОДОН", true) }
        ?: uiState.groups.firstOrNull { it.id.isNotEmpty() }
    val projectGuid = group?.id

    LaunchedEffect(projectGuid) {
        val id = group?.id ?: return@LaunchedEffect
        // The action is sent only when the group differs, so repeated launches do not reselect the
        // same group.
        if (uiState.selectedGroupId != id) host.onAction(MainAction.SelectGroup(id))
    }

    // With no group, an empty id is passed. The server list then falls back to storage when the
    // group has no rows.
    val groupState by vm.serverGroupState(projectGuid ?: "").collectAsStateWithLifecycle()
    val servers: List<AvServer> = remember(groupState, uiState.groups, uiState.selectedGuid, loading, uiState.isTesting) {
        if (groupState.rows.isNotEmpty()) {
            groupState.rows.map { parseServer(it.guid, it.remarks, it.testDelayMillis) }
        } else {
            loadServersFromStorage()
        }
    }
    val selected = servers.firstOrNull { it.guid == uiState.selectedGuid } ?: servers.firstOrNull()

    // If the selected guid is not in the current list, the first server is selected so the
    // selection always points to a listed server.
    LaunchedEffect(servers.map { it.guid }, uiState.selectedGuid) {
        if (servers.isNotEmpty() && servers.none { it.guid == uiState.selectedGuid }) {
            host.onAction(MainAction.SelectServer(servers.first().guid))
        }
    }

    LaunchedEffect(projectGuid) {
        val id = group?.id ?: return@LaunchedEffect
        // isStale runs on the IO dispatcher. Subscriptions are not updated while the VPN is
        // running.
        val stale = withContext(Dispatchers.IO) { isStale(id) }
        if (stale && !isRunning) host.onAction(MainAction.UpdateSubscriptions)
    }

    val scope = rememberCoroutineScope()

    val toggleVpn: () -> Unit = {
        if (isRunning) {
            host.onAction(MainAction.ToggleService)
        } else if (servers.isEmpty() || selected == null) {
            notice = t("Нет доступных серверов", "Сервери дастрас нест")
        } else {
            // Set before the toggle is launched, so the phase shows Connecting immediately.
            connecting = true
            scope.launch { host.onAction(MainAction.ToggleService) }
        }
    }

    // manualPing is null while no result is known, -1 after a failed test, and otherwise the delay
    // in ms.
    var manualPing by remember { mutableStateOf<Long?>(null) }
    val status = uiState.status
    LaunchedEffect(status) {
        val test = uiState.status as? MainStatus.ConnectionTest
        if (test != null) manualPing = if (test.result.errorMessage.isEmpty()) test.result.delayMillis else -1L
    }
    // A new connection or a different server discards the old ping. The test is delayed 1.8 s
    // after connecting.
    LaunchedEffect(isRunning, uiState.selectedGuid) {
        manualPing = null
        if (isRunning) { delay(1_800); host.onAction(MainAction.TestCurrentServer) }
    }

    // The failover loop restarts only when isRunning changes, so it reads servers, selection and
    // testing state through these holders rather than through values captured at launch.
    val currentServers by rememberUpdatedState(servers)
    val currentSelected by rememberUpdatedState(selected)
    val currentTesting by rememberUpdatedState(uiState.isTesting)
    // Автопереключение: после двух неудачных проверок выбираем самый быстрый из незаблокированных серверов.
    LaunchedEffect(isRunning) {
        if (!isRunning) return@LaunchedEffect
        val blocked = mutableSetOf<String>()
        delay(8_000)
        var fails = 0
        while (true) {
            if (!currentTesting && AvlodonConfig.autoFailover) {
                manualPing = null
                host.onAction(MainAction.TestCurrentServer)
                delay(12_000)
                val p = manualPing
                // One good ping clears both the failure count and the blocked set, so blocked
                // servers become eligible again.
                if (p != null && p > 0) { fails = 0; blocked.clear() } else fails++
                if (fails >= 2) {
                    currentSelected?.guid?.let { blocked += it }
                    val candidates = currentServers.filter { it.guid !in blocked }
                    val pick = candidates.filter { it.ping > 0 }.minByOrNull { it.ping }
                        ?: candidates.firstOrNull()
                    if (pick != null) {
                        notice = t(
                            "Сервер не ответил — переключили на ${pick.flag} ${pick.title}",
                            "Сервер ҷавоб намедод — ба ${pick.flag} ${pick.title} гузаронидем",
                        )
                        host.onAction(MainAction.SelectServer(pick.guid))
                        delay(6_000)
                        fails = 0
                    } else if (blocked.isNotEmpty()) {
                        notice = t(
                            "Ни один сервер не отвечает — проверьте интернет",
                            "Ягон сервер ҷавоб намедиҳад — интернетро санҷед",
                        )
                        blocked.clear()
                        delay(120_000)
                        fails = 0
                    }
                }
            }
            delay(60_000)
        }
    }

    var sessionSec by remember { mutableLongStateOf(0L) }
    var rxBps by remember { mutableFloatStateOf(0f) }
    var txBps by remember { mutableFloatStateOf(0f) }
    var rxAbs by remember { mutableLongStateOf(0L) }
    var txAbs by remember { mutableLongStateOf(0L) }
    val history = remember { mutableStateListOf<Float>() }

    // Every change of isRunning resets all counters and the graph. They keep counting only while
    // running.
    LaunchedEffect(isRunning) {
        sessionSec = 0; rxBps = 0f; txBps = 0f; rxAbs = 0; txAbs = 0; history.clear()
        if (!isRunning) return@LaunchedEffect

        // Скорость считаем по байтам своего uid раз в секунду.
        val uid = android.os.Process.myUid()
        val startMs = System.currentTimeMillis()
        // TrafficStats returns a negative value when per-uid stats are unavailable. Such samples
        // are skipped, but the clock and the previous values still advance.
        var prevRx = TrafficStats.getUidRxBytes(uid)
        var prevTx = TrafficStats.getUidTxBytes(uid)
        var prevMs = System.currentTimeMillis()
        delay(1000)
        while (true) {
            val nowMs = System.currentTimeMillis()
            val nowRx = TrafficStats.getUidRxBytes(uid)
            val nowTx = TrafficStats.getUidTxBytes(uid)
            // The 0.2 s floor keeps a short interval from inflating the rate. For example, 500 000
            // bytes over 1.0 s gives 500 000 B/s.
            val dt = ((nowMs - prevMs) / 1000f).coerceAtLeast(0.2f)

            if (nowRx >= 0 && prevRx >= 0) {
                // A counter that went backwards counts as zero traffic, not as a negative rate.
                val dRx = (nowRx - prevRx).coerceAtLeast(0)
                val dTx = (nowTx - prevTx).coerceAtLeast(0)
                rxBps = dRx / dt
                txBps = dTx / dt
                rxAbs += dRx
                txAbs += dTx
                history.add(rxBps)
                // The graph keeps the last 40 one-second samples.
                if (history.size > 40) history.removeAt(0)
            }
            sessionSec = (nowMs - startMs) / 1000
            prevMs = nowMs
            prevRx = nowRx
            prevTx = nowTx
            delay(1000)
        }
    }

    val avState = AvState(
        phase,
        servers,
        selected,
        group?.usageInfo,
        loading,
        uiState.isTesting,
        manualPing,
        sessionSec,
        rxBps,
        txBps,
        rxAbs,
        txAbs,
        history.toList(),
    )

    // Set before AvTheme.dark is read on the next line.
    AvTheme.systemDark = isSystemInDarkTheme()
    val view = LocalView.current
    val isDark = AvTheme.dark
    // Light system-bar appearance (dark icons) is used only in the light theme. Without an
    // Activity context nothing changes.
    LaunchedEffect(isDark) {
        val w = (view.context as? Activity)?.window ?: return@LaunchedEffect
        val ctrl = WindowCompat.getInsetsController(w, view)
        ctrl.isAppearanceLightStatusBars = !isDark
        ctrl.isAppearanceLightNavigationBars = !isDark
    }

    val pagerState = rememberPagerState(pageCount = { AvTab.entries.size })
    val pagerScope = rememberCoroutineScope()
    val activeTab = AvTab.entries[pagerState.currentPage]
    var activePage by rememberSaveable { mutableStateOf(AvPage.None) }

    // Holds the last page that was opened. Support is only the initial value before any page is
    // opened.
    var shownPage by remember { mutableStateOf(AvPage.Support) }
    LaunchedEffect(activePage) {
        if (activePage != AvPage.None) shownPage = activePage
    }

    var showFullScreenSplash by rememberSaveable { mutableStateOf(true) }

    val nav = AvNav(
        openTab = { t -> activePage = AvPage.None; pagerScope.launch { pagerState.animateScrollToPage(t.ordinal) } },
        openPage = { activePage = it },
        back = { activePage = AvPage.None },
        openSupport = {
            if (!host.openTelegram(AvlodonConfig.TELEGRAM_SUPPORT_URL)) {
                notice = t(
                    "Не удалось открыть Telegram. Ссылка на поддержку скопирована: ",
                    "Telegram кушода нашуд. Пайванди дастгирӣ нусхабардорӣ шуд: ",
                ) + AvlodonConfig.TELEGRAM_SUPPORT_URL
            }
        },
        openBot = {
            if (!host.openTelegram(AvlodonConfig.TELEGRAM_BOT_URL)) {
                notice = t(
                    "Не удалось открыть Telegram. Ссылка скопирована: ",
                    "Telegram кушода нашуд. Пайванд нусхабардорӣ шуд: ",
                ) + AvlodonConfig.TELEGRAM_BOT_URL
            }
        },
        toggleVpn = toggleVpn,
    )

    val canGoBack = activePage != AvPage.None || activeTab != AvTab.Home
    // Back first closes an open page, then returns to the first tab. On the Home tab with no page
    // open it is disabled, so the system handles back.
    BackHandler(canGoBack) {
        if (activePage != AvPage.None) {
            activePage = AvPage.None
        } else {
            pagerScope.launch { pagerState.animateScrollToPage(0) }
        }
    }

    val graphicsLayer = rememberGraphicsLayer()

    CompositionLocalProvider(
        LocalBackdrop provides backdrop,
        LocalContentLayer provides graphicsLayer,
    ) {
        AvlodonTheme {
            Box(Modifier.fillMaxSize()) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .drawWithContent {
                            graphicsLayer.record {
                                this@drawWithContent.drawContent()
                            }
                            drawLayer(graphicsLayer)
                        }
                ) {
                    Spacer(
                        Modifier
                            .fillMaxWidth()
                            .windowInsetsTopHeight(WindowInsets.statusBars)
                            .background(C.bg)
                    )

                    if (activePage != AvPage.None) {
                        com.belvetec.ang.ui.base.BackBar(
                            title = when (shownPage) {
                                AvPage.Support -> "Сообщество и поддержка"
                                AvPage.Help -> "Помощь"
                                AvPage.Profiles -> "Профили"
                                AvPage.Import -> "Импорт профилей"
                                AvPage.Qr -> "QR-код"
                                AvPage.Vault -> "Защищённый вход"
                                AvPage.Legal -> "Условия и конфиденциальность"
                                AvPage.About -> "О приложении"
                                AvPage.Experimental -> "Опытное"
                                else -> "Назад"
                            },
                            onBack = { nav.back() }
                        )
                    } else {
                        TopBar(notice = notice, onTabSelect = { nav.openTab(it) }, onToolClick = { nav.openPage(it) }, host = host)
                    }

                    Box(Modifier.fillMaxWidth().weight(1f)) {
                        TabPager(
                            pagerState = pagerState,
                            modifier = Modifier.fillMaxSize()
                        ) { index ->
                            when (AvTab.entries[index]) {
                                AvTab.Home -> HomeScreen(avState, avState.phase, host, nav)
                                AvTab.Servers -> ServersScreen(
                                    state = avState,
                                    phase = avState.phase,
                                    searchActive = false,
                                    isSwipeDragging = false,
                                    swipeDirection = 1,
                                    isAppearing = false,
                                    isRunning = avState.phase == VpnPhase.On,
                                    onQueryChange = { },
                                    onPull = { _, _ -> },
                                    callbacks = AvServerCallbacks(host, nav, notice = { notice = it }),
                                )
                                AvTab.Settings -> SettingsScreen(avState.phase, host, nav)
                                AvTab.Monitor -> MonitorScreen(avState, nav)
                                AvTab.Routing -> RoutingScreen(host, nav)
                                AvTab.Diagnostics -> DiagnosticsScreen(avState, avState.phase, host, nav)
                                AvTab.Updates -> UpdateScreen(nav)
                            }
                        }

                        if (activePage != AvPage.None) {
                            Box(Modifier.fillMaxSize().background(C.bg)) {
                                when (shownPage) {
                                    AvPage.Import -> ImportScreen(host, nav)
                                    AvPage.Qr -> QrScreen(host) { nav.back() }
                                    AvPage.Vault -> VaultScreen(host, nav)
                                    AvPage.Help -> HelpScreen(avState, host, nav)
                                    AvPage.Profiles -> ProfilesScreen(host, nav)
                                    AvPage.Support -> SupportScreen(nav)
                                    AvPage.Legal -> LegalScreen { nav.back() }
                                    AvPage.About -> AboutScreen { nav.back() }
                                    AvPage.Experimental -> ExperimentalScreen(host) { nav.back() }
                                    else -> {}
                                }
                            }
                        }
                    }
                }

                // Declared last in the Box, so it draws above everything. It is hidden after 350
                // ms, and rememberSaveable keeps it from showing again after recreation.
                if (showFullScreenSplash) {
                    LaunchedEffect(Unit) {
                        delay(350)
                        showFullScreenSplash = false
                    }
                    com.belvetec.ang.ui.splash.SplashActivity.StaticSplash(
                        presentLabel = "А В Л О Д О Н",
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}
