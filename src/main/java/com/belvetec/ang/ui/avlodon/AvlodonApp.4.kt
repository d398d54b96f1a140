package com.belvetec.ang.ui.avlodon

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.absoluteValue

// ─────────────────────────────────────────────────────────────────────────────
// Glass tab bar — floating tinted capsule with a flowing pill under the current
// position. Dragging the pill follows your finger, and the tabs restyle (teal
// icon, cream label) as the pill passes under them.

@Composable
private fun GlassNavBar(
    position: Float,
    current: AvTab,
    onSelect: (AvTab) -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit
) {
    GlassSurface(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
            .fillMaxWidth()
            .height(60.dp)
            .systemGestureExclusion(),          // keep system back-swipe off the bar
        shape = RoundedCornerShape(28.dp),
        containerAlpha = 0.12f,                 // a whisper of fill; the flowing pill
                                                // behind does the visible work
        blurRadius = 20.dp,
        highlightWidth = 6.dp,
        interactive = true
    ) {
        // Bar width in pixels and the pill position while it is being dragged.
        var barWidthPx by remember { mutableFloatStateOf(0f) }
        var dragBase by remember { mutableFloatStateOf(0f) }
        Box(
            Modifier
                .fillMaxSize()
                .onSizeChanged { barWidthPx = it.width.toFloat() }
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // The drag still starts when a tab's clickable has already consumed the
                        // press.
                        awaitFirstDown(requireUnconsumed = false)
                        // Each gesture restarts from the current position, so any offset left from
                        // an earlier drag is discarded.
                        dragBase = position
                        do {
                            val event = awaitPointerEvent()
                            // Before the first measure the bar width is 0, so dividing by the tab
                            // width would give an infinite step.
                            if (barWidthPx <= 0f) continue
                            val event1 = event.changes.firstOrNull { it.pressed } ?: continue
                            val dx = event1.position.x -
                                event1.previousPosition.x
                            event1.consume()
                            val tab = barWidthPx / AvTab.entries.size
                            // Pixel movement becomes tab units, so dragging one tab's width moves
                            // the pill by 1.0. For example, a 400 px bar with 4 tabs gives 100 px
                            // per tab, and a 50 px drag adds 0.5. The clamp keeps the pill between
                            // the first and last tab.
                            dragBase = (dragBase + dx/tab).coerceIn(0f, AvTab.entries.size-1f)
                            onDrag(dragBase)
                        } while(event.changes.any{it.pressed})
                        // This runs once for every gesture, including a plain tap with no
                        // movement.
                        onDragEnd()
                    }
                },
            contentAlignment = Alignment.CenterStart
        ) {
            FlowingBlob(modifier = Modifier.fillMaxSize(), corner = 28.dp)

            val tab = barWidthPx / AvTab.entries.size
            // The pill fades out near each edge of the bar
            // (a soft mask, not a shape clip — the blob stays pristine across the bar).
            // Where the edge sweep reaches 0/1 depends on how wide the pill is,
            // so scale it by the pill's extent: a bigger `blob` exits earlier.
            val fade = (0.075f * (tab + 20f)/tab).coerceAtMost(0.4f)
            // Offscreen compositing limits the DstIn mask to this layer's pixels, so the glass
            // drawn underneath keeps its full alpha.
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
                // The pill is centred on the fractional position. For example, position 1.5 with
                // 100 px tabs gives 1.5 × 100 + 50 = 200 px.
                AdaptiveAfterlight(
                    center = position * tab + (tab/2f),
                    width = barWidthPx,
                    blob = tab + 20f,
                    tuning = GlassBlobTuning,
                    stops = floatArrayOf(0f, 0.78f, 0.94f)
                )
            }

            // Glass body drawn once across the whole bar,
            // so the lens works uniformly across the whole tray, not just under tabs.
            RightContentLens(modifier = Modifier.fillMaxSize(), params = GlassBodyLens)
            GlassRim(cornerRadius = 28.dp)

            Row(Modifier.fillMaxSize()) {
                for (tab in AvTab.entries) {
                    // Highlight is 1 directly under the pill and falls to 0 once the pill is 0.8
                    // tab away. For example, at position 0.4, tab 0 gets 0.5 and tab 1 gets 0.25.
                    val amount = (1f-1.25f*(position-tab.ordinal).absoluteValue)
                        .coerceIn(0f, 1f)
                    val color = lerp(Av.CreamMuted, Av.Teal, amount)
                    // Icons scale from 85% when idle to full size under the pill.
                    val scale = 0.85f+0.15f*amount
                    Row(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(CircleShape)
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                onSelect(tab)
                            },
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            tab.icon, 
                            tab.title, 
                            modifier = Modifier
                                .size(20.dp)
                                .graphicsLayer { scaleX = scale; scaleY = scale }, 
                            tint = color
                        )
                        // The label appears only while the pill is within about 0.79 of this tab,
                        // so at most two labels show during a drag.
                        AnimatedVisibility(
                            amount > 0.01f, 
                            enter = fadeIn()+expandHorizontally(), 
                            exit = fadeOut()+shrinkHorizontally()
                        ) {
                            Text(
                                tab.title, 
                                color = color, 
                                style = Av.bodyStrong, 
                                maxLines = 1, 
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}
