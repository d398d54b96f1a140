package com.belvetec.ang.ui.avlodon

import com.belvetec.ang.ui.main.MainAction

import kotlinx.coroutines.delay

/** Waits briefly, then asks the host to toggle the service. */
internal suspend fun toggleServiceAfterDelay(host: AvlodonHost) {
    // The pause is cancellable; cancelling the coroutine here skips the toggle.
    delay(400)
    host.onAction(MainAction.ToggleService)
}
