package com.belvetec.ang.ui.avlodon

import com.belvetec.ang.ui.main.MainAction

/** External actions available to the Avlodon screens. */
class AvlodonHost(
    val onAction: (MainAction) -> Unit,
    val openAdvanced: () -> Unit,
    val openPerApp: () -> Unit,
    val openVpnSystemSettings: () -> Unit,
    val openTelegram: (String) -> Boolean,
    val versionName: String,
    /** Defaults to a no-op. */
    val requestStatus: () -> Unit = {}
)
