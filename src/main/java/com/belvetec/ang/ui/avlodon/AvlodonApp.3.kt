package com.belvetec.ang.ui.avlodon

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.record
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun AvlodonApp(
    host: AvlodonHost,
    viewState: AvViewState = rememberAvViewState(initialIsRunning = false),
    onSplashDismissed: () -> Unit = {},
    splashImageResId: Int = 0,
) {
    val avState = viewState.state
    val nav = viewState.nav
    val pageState by viewState.page
    val messageState by viewState.message
    val editThemeIdState = viewState.editThemeId

    // Keyed on splashEnabled, so the flag survives configuration changes but resets whenever that
    // setting changes.
    var splashState by rememberSaveable(avState.splashEnabled) { mutableStateOf(avState.splashEnabled) }
    // This runs on first composition too, so with the splash disabled onSplashDismissed fires at
    // once. It runs again if a new callback instance is passed.
    LaunchedEffect(splashState, onSplashDismissed) {
        if (!splashState) onSplashDismissed()
    }

    val pagerState = rememberPagerState { AvTab.entries.size }
    // Reading currentPage here recomposes this whenever the settled page changes.
    val tab = AvTab.entries[pagerState.currentPage]
    val scope = rememberCoroutineScope()
    val graphicsLayer = rememberGraphicsLayer()

    Box(
        Modifier
            .fillMaxSize()
            .background(Av.bg)
    ) {
        BackdropCanvas()

        // Pages are keyed by tab name; the pager content is recorded into a
        // graphics layer and drawn from it.
        val pageKeys = remember { { p: Int -> AvTab.entries[p].name } }
        // A drag past 15% of the page width settles on the neighbouring page instead of snapping
        // back.
        val flingBehavior = PagerDefaults.flingBehavior(
            state = pagerState,
            snapPositionalThreshold = 0.15f,
        )
        // One page on each side stays composed, so adjacent tabs are ready while swiping.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .drawWithContent {
                    // Recording must come before drawLayer. Otherwise the layer would draw the
                    // previous frame's content.
                    record(graphicsLayer) { this@drawWithContent.drawContent() }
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
        if (pageState == AvPage.None) {
            // Gesture exclusion applies only at the root. The system caps how much edge height can
            // be excluded, which is why this band is limited in height.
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
            visible = pageState == AvPage.None,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            BottomNav(
                selected = tab,
                onSelect = { scope.launch { pagerState.animateScrollToPage(it.ordinal) } },
            )
        }

        // Pop-up sheet slides in from the right.
        AnimatedVisibility(
            visible = pageState != AvPage.None,
            enter = slideInHorizontally(tween(340, easing = FastOutSlowInEasing)) { it } + fadeIn(tween(200)),
            exit = slideOutHorizontally(tween(280)) { it } + fadeOut(tween(200)),
        ) {
            ContentSheet(
                page = avState.page,
                host = host,
                state = avState,
                editThemeId = editThemeIdState,
                onClose = nav::closePage,
                onDismiss = nav::dismiss,
            )
        }

        // Message banner.
        AnimatedVisibility(
            visible = messageState != null,
            modifier = Modifier.align(Alignment.TopCenter).padding(start = 16.dp, end = 16.dp, top = 48.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            GlassSurface(
                shape = RoundedCornerShape(18.dp),
                tint = Av.warn,
            ) {
                // Once the message turns null, the banner fades out with empty text.
                Text(
                    messageState ?: "",
                    color = Av.text,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(14.dp),
                )
            }
        }

        // Drawn last so the splash covers every other layer.
        if (splashState) {
            Splash(onDone = { splashState = false })
        }
    }
}
