/*
 * Builds the main VPN screen and keeps the effects that drive it. It reads the view model's UI
 * state, chooses a server group and server, and runs timed coroutines for the connect timeout,
 * ping checks, automatic server failover and per-second traffic counting. All of this is packed
 * into one AvState that is handed to every tab. Tabs live in a horizontal pager whose drawing is
 * recorded into a shared graphics layer, with a glass bottom bar, a slide-in page sheet, a message
 * banner and a splash layered on top in that order. Navigation goes through AvNav callbacks, which
 * change the open page or scroll the pager.
 */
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
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.absoluteValue
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
internal fun AvlodonApp(vm: MainViewModel, host: AvlodonHost) {
    // One Backdrop instance lives for the whole composition; the phase and energy effects below
    // write into it, and it is provided to descendants through LocalBackdrop.
    val backdrop = remember { Backdrop() }
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    val loading by vm.isLoading.collectAsStateWithLifecycle()

    val isRunning = uiState.isRunning

    // Медленная фаза фона: туда и обратно за 36 секунд со сглаживанием.
    LaunchedEffect(Unit) {
        // The first frame time is the zero point, so the phase starts at 0 whenever this effect
        // starts.
        val start = withFrameNanos { it }
        while (true) {
            // The elapsed seconds divided by 18, modulo 2, give a sawtooth from 0 to 2; values of
            // 1 and above are folded back, which turns it into a triangle wave from 0 to 1 and
            // back over 36 seconds.
            withFrameNanos { now ->
                var f = (now - start) / 1e9f / 18f % 2f
                if (!(f < 1f)) f = 2f - f
                // The value is smoothstepped and then rounded to steps of 1/300. For example, at
                // 4.5 s f is 0.25, the smoothstep gives 0.15625, and 46.875 rounds to 47, so the
                // phase is 47/300.
                backdrop.phase = (f * f * (3f - 2f * f) * 300f).roundToInt() / 300f
            }
        }
    }

    // Animatable keeps its value across changes of isRunning, so a stop halfway through ramps down
    // from the current level rather than jumping.
    val energy = remember { Animatable(0f) }
    // Each frame value of the 1.4 s ramp is copied into backdrop.energy. A new isRunning value
    // cancels the running ramp and starts one toward the new target.
    LaunchedEffect(isRunning) {
        energy.animateTo(if (isRunning) 1f else 0f, tween(1400)) {
            backdrop.energy = value
        }
    }

    val connectingState = remember { mutableStateOf(false) }
    var connecting by connectingState
    // Once the service reports running, the flag is cleared. This changes the key of the next
    // effect and so cancels its polling loop.
    LaunchedEffect(isRunning) { if (isRunning) connecting = false }
    LaunchedEffect(connecting) {
        if (connecting) {
            // The status is polled every 2 s, at most 15 times. If the service still is not
            // running after about 30 s, Connecting falls back to Off.
            repeat(15) { delay(2_000); host.requestStatus() }
            connecting = false
        }
    }

    // Running takes precedence over connecting, so a late connecting flag can never hide the On
    // state.
    val phase = when {
        isRunning -> VpnPhase.On
        connecting -> VpnPhase.Connecting
        else -> VpnPhase.Off
    }

    val messageState = remember { mutableStateOf<String?>(null) }
    var notice by messageState
    // A new, different text restarts the 3.5 s timer because the key changes. Setting the same
    // string again does not restart it, since keys are compared by equality.
    LaunchedEffect(notice) { if (notice != null) { delay(3_500); notice = null } }

    // The group is chosen in order of preference: the first group with usage info, then the first
    // whose remarks contain the project name in Latin or Cyrillic (ignoring case), then the first
    // with a non-empty id. It is null when none match.
    val group = uiState.groups.firstOrNull { it.usageInfo != null }
        ?: uiState.groups.firstOrNull { it.remarks.contains("AVLODON", true) || it.remarks.contains("АВЛОДОН", true) }
        ?: uiState.groups.firstOrNull { it.id.isNotEmpty() }
    val projectGuid = group?.id

    // The group is selected once per change of projectGuid, and only if it is not already
    // selected, so this does not loop with the view model.
    LaunchedEffect(projectGuid) {
        val id = group?.id ?: return@LaunchedEffect
        if (uiState.selectedGroupId != id) host.onAction(MainAction.SelectGroup(id))
    }

    val groupState by vm.serverGroupState(projectGuid ?: "").collectAsStateWithLifecycle()
    // The keys include loading, testing and the selected guid, although the block does not read
    // them. Any change to them rebuilds the list, which re-reads storage when the group has no
    // rows yet.
    val servers: List<AvServer> = remember(groupState, uiState.groups, uiState.selectedGuid, loading, uiState.isTesting) {
        if (groupState.rows.isNotEmpty()) {
            groupState.rows.map { parseServer(it.guid, it.remarks, it.testDelayMillis) }
        } else {
            loadServersFromStorage()
        }
    }
    // The selection falls back to the first server when the stored guid is not in the list, and it
    // is null only when the list is empty.
    val selected = servers.firstOrNull { it.guid == uiState.selectedGuid } ?: servers.firstOrNull()

    // The key is the list of guids rather than the servers themselves, so ping updates do not
    // re-run this. A stale selection is replaced by the first server.
    LaunchedEffect(servers.map { it.guid }, uiState.selectedGuid) {
        if (servers.isNotEmpty() && servers.none { it.guid == uiState.selectedGuid }) {
            host.onAction(MainAction.SelectServer(servers.first().guid))
        }
    }

    // isRunning is read as it was when the effect started. A start of the VPN during the IO check
    // does not stop the update request.
    LaunchedEffect(projectGuid) {
        val id = group?.id ?: return@LaunchedEffect
        // isSubscriptionStale runs on the IO dispatcher. Subscriptions are not updated while the VPN is
        // running.
        val stale = withContext(Dispatchers.IO) { isSubscriptionStale(id) }
        if (stale && !isRunning) host.onAction(MainAction.UpdateSubscriptions)
    }

    val scope = rememberCoroutineScope()

    // There are three outcomes: a running service is stopped, an empty list or a missing selection
    // only shows a notice, and otherwise toggleService starts a connection, possibly to a
    // different server.
    val toggleVpn: () -> Unit = {
        if (isRunning) {
            host.onAction(MainAction.ToggleService)
        } else if (servers.isEmpty() || selected == null) {
            notice = t("Нет доступных серверов", "Сервери дастрас нест")
        } else {
            // Sets connecting before the toggle, so the phase shows Connecting immediately.
            toggleService(servers, isRunning, selected, host, scope, connectingState, messageState)
        }
    }

    // The ping shown on the home screen holds three kinds of value: null means no result yet, -1
    // means the last test failed, and a positive value is the delay in milliseconds.
    var manualPing by remember { mutableStateOf<Long?>(null) }
    val status = uiState.status
    // This runs only when status changes to a new value. A ConnectionTest with an empty error
    // message stores its delay; any error is stored as -1.
    LaunchedEffect(status) {
        val test = uiState.status as? MainStatus.ConnectionTest
        if (test != null) manualPing = if (test.result.errorMessage.isEmpty()) test.result.delayMillis else -1L
    }
    // Starting the VPN or changing server clears the old ping. While running, a test is requested
    // 1.8 s later.
    LaunchedEffect(isRunning, uiState.selectedGuid) {
        manualPing = null
        if (isRunning) { delay(1_800); host.onAction(MainAction.TestCurrentServer) }
    }

    // This loop stays alive for the whole running session, so it reads the server list, the
    // selection and the testing flag through updated state instead of restarting each time they
    // change.
    val currentServers by rememberUpdatedState(servers)
    val currentSelected by rememberUpdatedState(selected)
    val currentTesting by rememberUpdatedState(uiState.isTesting)
    // Автопереключение: после двух неудачных проверок выбираем самый быстрый из незаблокированных серверов.
    LaunchedEffect(isRunning) {
        // A timeline example: the first test is at 8 s and is judged at 20 s. After a 60 s sleep
        // the next test is at 80 s, so a second failure at 92 s triggers the switch.
        if (!isRunning) return@LaunchedEffect
        // Guids that have already failed during this session are excluded from later picks until
        // some server answers or every server has been tried.
        val blocked = mutableSetOf<String>()
        delay(8_000)
        var fails = 0
        while (true) {
            // A cycle where a test is already running or failover is switched off leaves the
            // failure count unchanged.
            if (!currentTesting && AvlodonConfig.autoFailover) {
                manualPing = null
                host.onAction(MainAction.TestCurrentServer)
                delay(12_000)
                val p = manualPing
                // Only a positive ping counts as an answer. Both null (no result within 12 s) and
                // -1 count as a failure.
                if (p != null && p > 0) { fails = 0; blocked.clear() } else fails++
                if (fails >= 2) {
                    currentSelected?.guid?.let { blocked += it }
                    // The fastest unblocked server with a positive ping wins. If none has one, the
                    // first unblocked server is tried without a known ping.
                    val candidates = currentServers.filter { it.guid !in blocked }
                    val pick = candidates.filter { it.ping > 0 }.minByOrNull { it.ping }
                        ?: candidates.firstOrNull()
                    if (pick != null) {
                        notice = t(
                            "Сервер не ответил — переключили на ${pick.flag} ${pick.title}",
                            "Сервер ҷавоб намедод — ба ${pick.flag} ${pick.title} гузаронидем",
                        )
                        host.onAction(MainAction.SelectServer(pick.guid))
                        // After a switch, the loop waits 6 s plus the usual 60 s before the new
                        // server is tested.
                        delay(6_000)
                        fails = 0
                    } else if (blocked.isNotEmpty()) {
                        // Every server is blocked at this point. The list is cleared so all
                        // servers can be tried again, and the loop backs off for two minutes.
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

    // Every change of isRunning resets all counters, so stopping leaves zeros and each start
    // begins a new session.
    LaunchedEffect(isRunning) {
        sessionSec = 0; rxBps = 0f; txBps = 0f; rxAbs = 0; txAbs = 0; history.clear()
        if (!isRunning) return@LaunchedEffect

        // Скорость считаем по байтам своего uid раз в секунду.
        val uid = android.os.Process.myUid()
        val startMs = System.currentTimeMillis()
        // The counters are cumulative for the whole app uid. TrafficStats returns a negative value
        // when it does not support the counters, which is checked below.
        var prevRx = TrafficStats.getUidRxBytes(uid)
        var prevTx = TrafficStats.getUidTxBytes(uid)
        var prevMs = System.currentTimeMillis()
        delay(1000)
        while (true) {
            val nowMs = System.currentTimeMillis()
            val nowRx = TrafficStats.getUidRxBytes(uid)
            val nowTx = TrafficStats.getUidTxBytes(uid)
            // Speed is computed over the real elapsed time, with a floor of 0.2 s. For example,
            // 500 000 bytes over 1.25 s gives 400 000 B/s.
            val dt = ((nowMs - prevMs) / 1000f).coerceAtLeast(0.2f)

            // Only the receive counters are checked for support. A sample with a negative counter
            // updates neither the speeds nor the history.
            if (nowRx >= 0 && prevRx >= 0) {
                // A counter that drops between samples gives a delta of 0 rather than a negative
                // amount.
                val dRx = (nowRx - prevRx).coerceAtLeast(0)
                val dTx = (nowTx - prevTx).coerceAtLeast(0)
                rxBps = dRx / dt
                txBps = dTx / dt
                rxAbs += dRx
                txAbs += dTx
                history.add(rxBps)
                // The history keeps the 40 most recent receive samples, which is about 40 s at one
                // sample per second.
                if (history.size > 40) history.removeAt(0)
            }
            // The session time comes from the wall clock, not from a count of loop passes, so late
            // ticks do not make it fall behind.
            sessionSec = (nowMs - startMs) / 1000
            prevMs = nowMs
            prevRx = nowRx
            prevTx = nowTx
            delay(1000)
        }
    }

    // The arguments are positional, so their order must match the AvState constructor.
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

    // The system setting is written into AvTheme on every composition, before AvTheme.dark is
    // read.
    AvTheme.systemDark = isSystemInDarkTheme()
    val view = LocalView.current
    val isDark = AvTheme.dark
    LaunchedEffect(isDark) {
        val w = (view.context as? Activity)?.window ?: return@LaunchedEffect
        val ctrl = WindowCompat.getInsetsController(w, view)
        // Dark mode asks for light system bar icons, and light mode for dark ones. Nothing is done
        // when the context is not an Activity.
        ctrl.isAppearanceLightStatusBars = !isDark
        ctrl.isAppearanceLightNavigationBars = !isDark
    }

    val pagerState = rememberPagerState(pageCount = { AvTab.entries.size })
    val pagerScope = rememberCoroutineScope()
    // The current page index is mapped straight onto the tab enum, so the pager's page count and
    // the enum must stay the same size.
    val activeTab = AvTab.entries[pagerState.currentPage]
    // The open page is saved across recreation, so AvPage has to be saveable by the default saver.
    val currentPage = rememberSaveable { mutableStateOf(AvPage.None) }
    var activePage by currentPage

    // Only non-None pages are copied, so the sheet keeps showing its last page while it slides out
    // after activePage returns to None.
    var shownPage by remember { mutableStateOf(AvPage.Support) }
    LaunchedEffect(activePage) {
        if (activePage != AvPage.None) shownPage = activePage
    }

    var showFullScreenSplash by rememberSaveable { mutableStateOf(true) }

    // go closes any open page before scrolling. support and bot show a notice followed by the URL
    // when openTelegram returns false.
    val nav = AvNav(
        go = { t -> onTabClick(pagerScope, currentPage, pagerState, t) },
        open = { activePage = it },
        back = { activePage = AvPage.None },
        support = {
            if (!host.openTelegram(AvlodonConfig.TELEGRAM_SUPPORT_URL)) {
                notice = t(
                    "Не удалось открыть Telegram. Ссылка на поддержку скопирована: ",
                    "Telegram кушода нашуд. Пайванди дастгирӣ нусхабардорӣ шуд: ",
                ) + AvlodonConfig.TELEGRAM_SUPPORT_URL
            }
        },
        bot = {
            if (!host.openTelegram(AvlodonConfig.TELEGRAM_BOT_URL)) {
                notice = t(
                    "Не удалось открыть Telegram. Ссылка скопирована: ",
                    "Telegram кушода нашуд. Пайванд нусхабардорӣ шуд: ",
                ) + AvlodonConfig.TELEGRAM_BOT_URL
            }
        },
        toggle = toggleVpn,
    )

    // Back is handled here only when a page is open or a tab other than Home is showing. Otherwise
    // the system handles it.
    val canGoBack = activePage != AvPage.None || activeTab != AvTab.Home
    BackHandler(canGoBack) {
        onBack(pagerScope, currentPage, pagerState)
    }

    // While the bar is dragged, the pill follows the finger (in tabs); otherwise it follows the pager.
    var navDrag by remember { mutableStateOf<Float?>(null) }

    // The layer is provided to descendants through LocalContentLayer and holds the pager's drawing
    // from the latest frame.
    val graphicsLayer = rememberGraphicsLayer()

    CompositionLocalProvider(
        LocalBackdrop provides backdrop,
        LocalContentLayer provides graphicsLayer,
    ) {
        // The backdrop canvas paints the whole root, so the box needs no background of its own.
        Box(Modifier.fillMaxSize()) {
            BackdropCanvas()

            // Pages are keyed by tab name; the pager content is recorded into a
            // graphics layer and drawn from it.
            val pageKeys = remember { { p: Int -> AvTab.entries[p].name } }
            // A drag of more than 15% of the page width is enough to snap to the neighbouring
            // page.
            val flingBehavior = PagerDefaults.flingBehavior(
                state = pagerState,
                snapPositionalThreshold = 0.15f,
            )
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .drawWithContent {
                        // The pager content is recorded into the shared layer first and then drawn
                        // from it, so what is on screen and what the layer holds are the same
                        // frame.
                        graphicsLayer.record {
                            this@drawWithContent.drawContent()
                        }
                        drawLayer(graphicsLayer)
                    },
                beyondViewportPageCount = 1,
                flingBehavior = flingBehavior,
                key = pageKeys,
            ) { p ->
                when (AvTab.entries[p]) {
                    AvTab.Home -> HomeScreen(avState, host, nav)
                    AvTab.Servers -> ServersScreen(avState, host, nav)
                    AvTab.Stats -> StatsScreen(avState, host, nav)
                    AvTab.Plans -> PlansScreen(avState, host, nav)
                    AvTab.Settings -> SettingsScreen(host, nav)
                }
            }

            // At the root, keep a centred band out of the system edge gestures.
            if (activePage == AvPage.None) {
                // The band is 130 dp tall and only exists while no page is open, so the sheet is
                // not covered by it.
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .height(130.dp)
                        .systemGestureExclusion(),
                )
            }

            // Bottom navigation, hidden when a page is open.
            AnimatedVisibility(
                visible = activePage == AvPage.None,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // While dragging, the bar shows navDrag; otherwise it shows the pager's fractional
                // position. On release the drag value is rounded and clamped, so 2.6 becomes page
                // 3.
                GlassNavBar(
                    position = navDrag ?: (pagerState.currentPage + pagerState.currentPageOffsetFraction),
                    current = activeTab,
                    onSelect = { scope.launch { pagerState.animateScrollToPage(it.ordinal) } },
                    onDrag = { navDrag = it },
                    onDragEnd = {
                        val target = navDrag?.roundToInt()?.coerceIn(0, AvTab.entries.size - 1)
                        navDrag = null
                        // A tap that moved a little ends here too; it leaves the tab's own scroll alone.
                        if (target != null && target != pagerState.currentPage) {
                            // The pager scrolls only when the rounded target differs from the
                            // current page.
                            pagerScope.launch { scrollPagerToIndex(pagerState, target) }
                        }
                    },
                )
            }

            // Pop-up sheet slides in from the right.
            AnimatedVisibility(
                visible = activePage != AvPage.None,
                enter = slideInHorizontally(tween(340, easing = FastOutSlowInEasing)) { it } + fadeIn(tween(200)),
                exit = slideOutHorizontally(tween(280)) { it } + fadeOut(tween(200)),
            ) {
                // The sheet shows shownPage instead of activePage, so its content stays during the
                // exit animation.
                ContentSheet(
                    page = shownPage,
                    host = host,
                    nav = nav,
                )
            }

            // Message banner.
            AnimatedVisibility(
                visible = notice != null,
                modifier = Modifier.align(Alignment.TopCenter).padding(start = 16.dp, end = 16.dp, top = 48.dp),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // The banner uses the warning tint for every notice, whether it is a failover
                // report or a Telegram failure.
                GlassSurface(
                    shape = RoundedCornerShape(18.dp),
                    tint = Av.warn,
                ) {
                    Text(
                        notice ?: "",
                        color = Av.text,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(14.dp),
                    )
                }
            }

            // Drawn last so the splash covers every other layer.
            // rememberSaveable keeps it from showing again after recreation.
            if (showFullScreenSplash) {
                // The splash clears its own flag when its animation ends. Since the flag is
                // saveable, the splash is not shown again after recreation.
                Splash(onDone = { showFullScreenSplash = false })
            }
        }
    }
}

private fun readConnecting(state: MutableState<Boolean>): Boolean = state.value
private fun writeConnecting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

private fun setMessage(state: MutableState<String?>, text: String) {
    state.value = text
}

// When the current server did not answer, switch to the responding server with the lowest ping
// instead of simply toggling the service.
private fun toggleService(
    servers: List<AvServer>,
    connected: Boolean,
    current: AvServer?,
    host: AvlodonHost,
    scope: CoroutineScope,
    connectingFlag: MutableState<Boolean>,
    messageState: MutableState<String?>
) {
    // This is only called while the service is stopped. The fastest server with a positive ping is
    // the fallback candidate, and it may be the current server itself.
    val best = servers.filter { it.ping > 0 }.minByOrNull { it.ping }
    // A missing server counts as ping 0, which is not negative, so it leads to a plain toggle.
    val currentPing = current?.ping ?: 0L

    // A swap happens only when the current server's last test failed (a negative ping) and some
    // server answered. For example, with the current server at -1 and others at 120 and 80, the
    // one at 80 is chosen.
    if (!connected && currentPing < 0L && best != null) {
        // The flag is set first, so the phase shows Connecting before the selection and toggle are
        // processed.
        writeConnecting(connectingFlag, true)
        host.onAction(MainAction.SelectServer(best.guid))
        setMessage(
            messageState,
            t(
                "${current?.title} не отвечал — подключаем ${best.flag} ${best.title}",
                "${current?.title} ҷавоб намедод — ба ${best.flag} ${best.title} пайваст мешавем"
            )
        )
        // The toggle is not called here. It runs from a coroutine after a delay, which gives the
        // new selection time to take effect.
        scope.launch {
            toggleServiceAfterDelay(host)
        }
    } else {
        // Connecting is set only when starting. A stop goes straight to the toggle without a
        // Connecting phase.
        if (!connected) {
            writeConnecting(connectingFlag, true)
        }
        host.onAction(MainAction.ToggleService)
    }
}

private fun readLong(state: MutableState<Long?>): Long? = state.value

private fun readLongStateA(state: MutableLongState): Long = state.longValue

private fun readFloatStateA(state: MutableFloatState): Float = state.floatValue

private fun readFloatStateB(state: MutableFloatState): Float = state.floatValue

private fun readLongStateB(state: MutableLongState): Long = state.longValue

private fun readLongStateC(state: MutableLongState): Long = state.longValue

private fun readPage(state: MutableState<AvPage>): AvPage = state.value

private fun readPageAlt(state: MutableState<AvPage>): AvPage = state.value

private fun setPage(state: MutableState<AvPage>, page: AvPage) {
    state.value = page
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Tab navigation always closes an open page first and then scrolls the pager in the given scope.
 */
private fun onTabClick(
    scope: CoroutineScope,
    currentPage: MutableState<AvPage>,
    pagerState: PagerState,
    tab: AvTab
) {
    setPage(currentPage, AvPage.None)
    scope.launch { scrollPagerToTab(pagerState, tab) }
}

private fun onBack(
    scope: CoroutineScope,
    currentPage: MutableState<AvPage>,
    pagerState: PagerState
) {
    // Back acts in two steps: the first press closes an open page, and a later press scrolls the
    // pager with scrollPagerToStart.
    if (readPage(currentPage) != AvPage.None) {
        setPage(currentPage, AvPage.None)
    } else {
        scope.launch { scrollPagerToStart(pagerState) }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Glass tab bar — floating tinted capsule with a flowing pill under the current
// position. Dragging the pill follows your finger, and the tabs restyle (accent
// icon and label) as the pill passes under them.

@Composable
private fun GlassNavBar(
    position: Float,
    current: AvTab,
    onSelect: (AvTab) -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit
) {
    // The bar is a glass capsule that turns horizontal drags into a fractional tab position.
    // onDrag reports each new value and onDragEnd is called when every finger is lifted. The pill
    // underneath is masked so that it fades out at both ends of the bar.
    GlassSurface(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
            .fillMaxWidth()
            .height(60.dp)
            .systemGestureExclusion(),          // keep system back-swipe off the bar
        shape = RoundedCornerShape(28.dp),
        tintAlpha = 0.12f,                      // a whisper of fill; the flowing pill
                                                // behind does the visible work
        blur = 20.dp,
    ) {
        // Bar width in pixels and the pill position while it is being dragged.
        var barWidthPx by remember { mutableFloatStateOf(0f) }
        // dragBase is measured in tab units, not pixels. It starts at the bar position when the
        // finger goes down and accumulates the movement from there.
        var dragBase by remember { mutableFloatStateOf(0f) }
        // pointerInput(Unit) is never restarted, so the latest position is read through updated
        // state.
        val currentPosition by rememberUpdatedState(position)
        Box(
            Modifier
                .fillMaxSize()
                .onSizeChanged { barWidthPx = it.width.toFloat() }
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // Accepting a down event that is already consumed lets the drag start even
                        // when a child has handled the press.
                        awaitFirstDown(requireUnconsumed = false)
                        dragBase = currentPosition
                        do {
                            val event = awaitPointerEvent()
                            // Before the first size measurement the width is 0, and the division
                            // below would be meaningless, so those events are skipped.
                            if (barWidthPx <= 0f) continue
                            // When no pointer is pressed (the release), the loop goes straight to
                            // its exit check and onDrag is not called, so a plain tap never sets a
                            // drag value.
                            val pressedChange = event.changes.firstOrNull { it.pressed } ?: continue
                            val dx = pressedChange.position.x -
                                pressedChange.previousPosition.x
                            pressedChange.consume()
                            // This is the width of one tab in pixels. For example, a 1000 px bar
                            // with five tabs gives 200 px, so a 50 px move adds 0.25 tabs.
                            val tab = barWidthPx / AvTab.entries.size
                            // The value is clamped to the range between the first and last tab, so
                            // dragging past the ends cannot move the pill off the bar.
                            dragBase = (dragBase + dx/tab).coerceIn(0f, AvTab.entries.size-1f)
                            onDrag(dragBase)
                        } while(event.changes.any{it.pressed})
                        // This runs after every gesture, taps included. For a tap it finds no drag
                        // value and does nothing.
                        onDragEnd()
                    }
                },
            contentAlignment = Alignment.CenterStart
        ) {
            // The edge fade is a fraction of the bar width that grows as the tab width shrinks.
            // With 200 px tabs it is 0.075 × 220 / 200, which is 0.0825. At zero width the result
            // is infinite and is capped at 0.4.
            val tab = barWidthPx / AvTab.entries.size
            // The pill fades out near each edge of the bar
            // (a soft mask, not a shape clip — the blob stays pristine across the bar).
            // Where the edge sweep reaches 0/1 depends on how wide the pill is,
            // so scale it by the pill's extent: a bigger `blob` exits earlier.
            val fade = (0.075f * (tab + 20f)/tab).coerceAtMost(0.4f)
            // Offscreen compositing confines the DstIn mask to this layer. Without it, the mask
            // would also cut into whatever is drawn behind the bar.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                    .drawWithContent {
                        drawContent()
                        // Multiply by the mask alpha instead of emitting opaque black:
                        // near an edge the blob dissolves while the rest of the pill stays
                        // intact, so it fades INTO the edge rather than being clipped.
                        drawRect(
                            brush = Brush.horizontalGradient(
                                0f to Color.Transparent,
                                fade to Color.Black,
                                1f-fade to Color.Black,
                                1f to Color.Transparent
                            ),
                            blendMode = BlendMode.DstIn
                        )
                    }
            ) {
                GlassNavBarContent(position, current, onSelect, onDrag, onDragEnd)
            }
        }
    }
}

/**
 * This draws the sliding lens and the row of tab cells inside the bar. A second drag handler on
 * the padded area toggles the dragging flag, which springs the lens larger and makes its tint
 * fainter while a finger is down.
 */
@Composable
private fun BoxScope.GlassNavBarContent(
    lensPosition: Float,
    selected: AvTab,
    onSelect: (AvTab) -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit
) {
    // The drag handler writes this flag, and the spring below reads it.
    val dragging = remember { mutableStateOf(false) }
    val isDragging by dragging
    // The damping ratio of 0.55 makes the lens overshoot a little on press and release.
    val liquidScale by animateFloatAsState(
        targetValue = if (isDragging) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 420f),
        label = "navlens"
    )

    BoxWithConstraints(
        Modifier.fillMaxSize().padding(5.dp)
            .pointerInput(Unit, remember { AvlodonGlassDragHandler(onDrag, dragging, onDragEnd) })
    ) {
        // The cell width is the padded width divided by the number of tabs, so the lens and the
        // cells line up exactly.
        val cellW = maxWidth / AvTab.entries.size
        // The lens offset is linear in the position. For example, 2.5 places it halfway between
        // the third and fourth cells.
        val lensX = cellW * lensPosition.coerceIn(0f, AvTab.entries.size - 1f)
        val capsuleShape = RoundedCornerShape(22.dp)

        // Sliding lens capsule behind the tabs: a light tint plus a specular rim,
        // scaled up while the bar is being dragged.
        Box(
            Modifier.offset(x = lensX).width(cellW).fillMaxHeight()
                .padding(horizontal = 1.dp)
                .graphicsLayer { val s = 1f + liquidScale * 0.14f; scaleX = s; scaleY = s }
                .clip(capsuleShape)
                .background(
                    (if (AvTheme.dark) Color.White else Color(0xFF0E1726)).copy(
                        alpha = (if (AvTheme.dark) 0.13f else 0.08f) * (1f - liquidScale * 0.6f)
                    )
                )
                .glassRim(capsuleShape)
        )

        // Each tab is highlighted according to the selected tab only, not the lens position. The
        // accent is cyan in dark mode and blue in light mode.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            AvTab.entries.forEach { tab ->
                val on = tab == selected
                Column(
                    Modifier.width(cellW).fillMaxHeight()
                        .glassPress(onClick = { onSelect(tab) }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // The tab label also serves as the icon's content description.
                    Icon(
                        tab.icon, tab.label,
                        modifier = Modifier.size(21.dp),
                        tint = if (on) if (AvTheme.dark) Av.cyan else Av.blue else Av.textDim
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        tab.label, fontSize = 10.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (on) if (AvTheme.dark) Av.cyan else Av.blue else Av.textDim,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Runs a timed intro and then calls onDone. The logo eases in over 700 ms, the ring traces over
 * 750 ms, there is a 200 ms pause, and everything fades over 420 ms, for about 2.07 s in total.
 */
@Composable
private fun Splash(onDone: () -> Unit) {
    val logo = remember { Animatable(0f) }
    val ring = remember { Animatable(0f) }
    val fade = remember { Animatable(1f) }
    // The steps run one after another in a single coroutine, so onDone is called only after the
    // fade has finished.
    LaunchedEffect(Unit) {
        logo.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
        ring.animateTo(1f, tween(750, easing = FastOutSlowInEasing))
        delay(200)
        fade.animateTo(0f, tween(420))
        onDone()
    }
    // The opaque background fades together with the content, which uncovers the app underneath.
    Box(Modifier.fillMaxSize().background(Av.bg.copy(alpha = fade.value)), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(220.dp)) {
            val c = center
            // glow halo
            drawCircle(Brush.radialGradient(listOf(Av.blue.copy(alpha = logo.value * fade.value * 0.45f), Color.Transparent), c, size.minDimension / 1.4f),
                size.minDimension / 1.4f, c)
            // mark scales up slightly as it appears
            val markR = size.minDimension * 0.42f * (logo.value * 0.15f + 0.85f)
            // The mark grows from 85% to 100% of its base size of 0.42 × the canvas. Its top-left
            // corner is offset by half the size, so it stays centred.
            drawAvlodonMark(Offset(c.x - markR / 2f, c.y - markR / 2f), markR,
                Color.White.copy(alpha = logo.value * fade.value), Av.cyan.copy(alpha = logo.value * fade.value))
            // tracing gradient ring
            val r = size.minDimension * 0.42f
            // The arc starts at -90°, which is 12 o'clock, and sweeps clockwise until it closes
            // the circle when ring reaches 1.
            drawArc(Brush.sweepGradient(listOf(Av.blue, Av.cyan, Av.success, Av.blue), c), -90f, 360f * ring.value,
                false, Offset(c.x - r, c.y - r), Size(r * 2, r * 2), alpha = fade.value,
                style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
        }
        // The 260 dp top padding pushes the centred title below the 220 dp canvas.
        Text(
            "AVLODON VPN",
            modifier = Modifier.align(Alignment.Center).padding(top = 260.dp),
            color = Av.text.copy(alpha = logo.value * fade.value),
            fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp,
        )
    }
}
