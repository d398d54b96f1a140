/*
 * Turns horizontal drags into moves of a 0..1 switch position; at drag end, crossing the midpoint
 * reports the new state with a haptic tick, otherwise the thumb animates back.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.glassSwitchDrag(
    travel: Dp, dragging: MutableState<Boolean>, pos: Animatable<Float, AnimationVector1D>,
    checked: Boolean, hf: HapticFeedback, onChange: (Boolean) -> Unit, scope: CoroutineScope
) {
    // Converted once so each pixel delta scales into the 0..1 range.
    val travelPx = travel.toPx()
    detectHorizontalDragGestures(
        onDragStart = { dragging.value = true },
        onHorizontalDrag = { change, dx ->
            change.consume()
            scope.launch {
                // Launched on scope because the drag callback cannot suspend; e.g. 100 px travel,
                // position 0.3, delta 20 px gives 0.5.
                pos.snapTo((pos.value + dx / travelPx).coerceIn(0f, 1f))
            }
        },
        onDragEnd = {
            dragging.value = false
            val end = pos.value > 0.5f
            if (end != checked) { hf.performHapticFeedback(HapticFeedbackType.TextHandleMove); onChange(end) }
            else scope.launch { glassSwitchAnimate(pos, checked) }
        },
        onDragCancel = { dragging.value = false; scope.launch { glassSwitchAnimate(pos, checked) } }
    )
}
