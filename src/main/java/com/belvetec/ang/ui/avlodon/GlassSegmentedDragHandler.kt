/*
 * Moves a fractional selection position, counted in segments, while the user drags horizontally
 * across a segmented control, and settles on a segment on release. The caller owns pos and
 * dragging, and this handler writes to both. When a drag ends on a new segment, the handler gives
 * feedback and calls onSelect but starts no animation itself. When the drag ends on the current
 * segment or is cancelled, pos springs back to selected.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GlassSegmentedDragHandler(
    private val options: List<String>,
    private val dragging: MutableState<Boolean>,
    private val pos: Animatable<Float, AnimationVector1D>,
    private val selected: Int,
    private val hf: HapticFeedback,
    private val onSelect: (Int) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val last: Float,
) : PointerInputEventHandler {
    override suspend operator fun PointerInputScope.invoke() {
        // Width of one segment in pixels: a 300 px control with 3 options gives 100 px per
        // segment.
        val item = size.width.toFloat() / options.size
        detectHorizontalDragGestures(
            onDragStart = { dragging.value = true },
            onDragEnd = {
                dragging.value = false
                val target = kotlin.math.round(pos.value).toInt()
                if (target != selected) {
                    hf.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onSelect(target)
                } else {
                    // Only this branch animates back. A changed selection is left to onSelect and
                    // whatever the caller does with it.
                    coroutineScope.launch { pos.animateTo(selected.toFloat(), spring(dampingRatio = 0.7f, stiffness = 420f)) }
                }
            },
            onDragCancel = {
                dragging.value = false
                coroutineScope.launch { pos.animateTo(selected.toFloat()) }
            },
        ) { change, drag ->
            change.consume()
            // Drag distance in pixels is converted to segment units
            coroutineScope.launch {
                // Each delta launches its own snap that reads pos.value when it runs. From 1.0, a
                // 50 px drag over 100 px segments gives 1.5, clamped to the range 0 to last.
                pos.snapTo((pos.value + drag / item).coerceIn(0f, last))
            }
        }
    }
}
