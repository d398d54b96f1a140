package com.belvetec.ang.ui.avlodon

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvetec.ang.handler.MmkvManager

/**
 * Avlodon theme mode for the custom Compose UI: 'system' follows the OS, 'light' and
 * 'dark' pin it. [dark] resolves the effective mode (system → [systemDark] flag set
 * from the Activity). Reads of these inside @Composable Av.* make colours react live.
 */
object AvTheme {
    private const val PREF = "avlodon_theme"
    var mode: String by mutableStateOf(MmkvManager.decodeSettingsString(PREF) ?: "system")
        private set
    /** System dark flag, set from outside. */
    var systemDark: Boolean by mutableStateOf(true)

    val dark: Boolean get() = when (mode) { "light" -> false; "dark" -> true; else -> systemDark }

    /**
     * Any string other than "light" or "dark" behaves as "system". Changing the state recolours
     * the UI, and the stored copy restores it on the next start.
     */
    fun set(m: String) {
        mode = m
        MmkvManager.encodeSettings(PREF, m)
    }
}
