/*
 * Turns horizontal drags across an evenly split strip into a fractional tab index, reported on
 * start and on each move; end and cancel both clear dragging, then call onDragEnd.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Reports the horizontal drag position in tab widths, shifted back by half a tab, and tracks whether a drag is active. */
internal class AvlodonGlassDragHandler(
    private val onDrag: (Float) -> Unit,
    private val dragging: MutableState<Boolean>,
    private val onDragEnd: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With a 400 px width and 4 entries, each segment is 100 px, so a touch at x=250 reports
        // 2.5 - 0.5 = 2.0, the third tab's centre.
        val segment = size.width.toFloat() / AvTab.entries.size
        // Each move consumes its change, so other gesture handlers see it as already used.
        detectHorizontalDragGestures(
            onDragStart = {
                dragging.value = true
                onDrag((it.x / segment) - 0.5f)
            },
            onDragEnd = {
                dragging.value = false
                onDragEnd()
            },
            onDragCancel = {
                dragging.value = false
                onDragEnd()
            },
            onHorizontalDrag = { change, _ ->
                change.consume()
                onDrag((change.position.x / segment) - 0.5f)
            }
        )
    }
}
