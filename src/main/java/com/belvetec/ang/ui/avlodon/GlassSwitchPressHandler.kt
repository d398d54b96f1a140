/*
 * Builds a press callback that sets touching while pressed and clears it, because tryAwaitRelease
 * returns on release or cancel.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal fun glassSwitchPressHandler(
    touching: MutableState<Boolean>,
): suspend PressGestureScope.(Offset) -> Unit = {
    touching.value = true
    tryAwaitRelease()
    touching.value = false
}
