package com.belvetec.ang.ui.avlodon

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.belvetec.ang.ui.main.MainAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

// When the current server did not answer, switch to the responding server with the lowest ping
// instead of simply toggling the service.
private fun toggleService(
    servers: List<AvServer>,
    connected: Boolean,
    current: AvServer?,
    host: AvlodonHost,
    scope: CoroutineScope,
    flagState: MutableState<Boolean>,
    messageState: MutableState<String>
) {
    // Zero and negative pings are excluded, so only servers that answered compete. For pings [-1,
    // 0, 120, 80] the pick is 80. It is null when none answered.
    val best = servers.filter { it.ping > 0 }.minByOrNull { it.ping }
    // A null current server counts as 0, which never takes the switch branch below.
    val currentPing = current?.ping ?: 0L

    // The switch happens only while disconnected, after the current server's ping came back
    // negative, and with a responder available.
    if (!connected && currentPing < 0L && best != null) {
        writeFlagA(flagState, true)
        host.onAction(MainAction.SelectServer(best.guid))
        setMessage(
            messageState,
            t(
                "${current?.title} не отвечал — подключаем ${best.flag} ${best.title}",
                "${current?.title} ҷавоб намедод — ба ${best.flag} ${best.title} пайваст мешавем"
            )
        )
        scope.launch {
            restartOnTimeout(host)
        }
    } else {
        // The flag is set only when starting. Stopping leaves it as it was.
        if (!connected) {
            writeFlagA(flagState, true)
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

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onTabClick(
    scope: CoroutineScope,
    currentPage: MutableState<AvPage>,
    pagerState: PagerState,
    tab: AvTab
) {
    setPage(currentPage, AvPage.None)
    scope.launch { navigateTo(pagerState, tab) }
}

private fun onBack(
    scope: CoroutineScope,
    currentPage: MutableState<AvPage>,
    pagerState: PagerState
) {
    // Back closes an open page first and scrolls the pager home only when none is open.
    if (readPage(currentPage) != AvPage.None) {
        setPage(currentPage, AvPage.None)
    } else {
        scope.launch { scrollHome(pagerState) }
    }
}
