package com.belvetec.ang.ui.avlodon

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BoxScope.GlassNavBarContent(
    lensPosition: Float,
    selected: AvTab,
    onSelect: (AvTab) -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit
) {
    // Only drives the lens swell; selection itself comes from the caller via onSelect and onDrag.
    var isDragging by remember { mutableStateOf(false) }
    // Spring settles at 0 at rest and 1 while dragging; damping below 1 overshoots, so the lens
    // wobbles as it grows and shrinks.
    val liquidScale by animateFloatAsState(
        targetValue = if (isDragging) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 420f),
        label = "navlens"
    )

    BoxWithConstraints(
        Modifier.fillMaxSize().padding(5.dp)
            .pointerInput(Unit) {
                // The drag is consumed so enclosing scrollables do not also take it. isDragging is
                // cleared before onDragEnd runs.
                detectHorizontalDragGestures(
                    onDragStart = { isDragging = true },
                    onDragEnd = {
                        isDragging = false
                        onDragEnd()
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        change.consume()
                        onDrag(dragAmount)
                    }
                )
            }
    ) {
        // The padding is applied before measuring, so maxWidth already excludes the 5dp inset and
        // each tab gets an equal share.
        val cellW = maxWidth / AvTab.entries.size
        // Clamped to [0, n-1] so the lens never leaves the bar. Fractional positions sit between
        // cells: 4 tabs over 320dp give 80dp cells, and position 1.5 puts the lens at 120dp.
        val lensX = cellW * lensPosition.coerceIn(0f, AvTab.entries.size - 1f)
        val capsuleShape = RoundedCornerShape(22.dp)

        // Sliding lens capsule behind the tabs: a light tint plus a specular rim,
        // scaled up while the bar is being dragged.
        Box(
            Modifier.offset(x = lensX).width(cellW).fillMaxHeight()
                .padding(horizontal = 1.dp)
                .graphicsLayer { val s = 1f + liquidScale * 0.14f; scaleX = s; scaleY = s }
                .clip(capsuleShape)
                .background(
                    (if (AvTheme.dark) Color.White else Color(0xFF0E1726)).copy(
                        alpha = (if (AvTheme.dark) 0.13f else 0.08f) * (1f - liquidScale * 0.6f)
                    )
                )
                .glassRim(capsuleShape)
        )

        // Drawn after the lens so the tabs sit on top of it. Cells use the same cellW, so the lens
        // lines up with a tab at whole positions.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            AvTab.entries.forEach { tab ->
                val on = tab == selected
                Column(
                    Modifier.width(cellW).fillMaxHeight()
                        .glassPress(onClick = { onSelect(tab) }, cornerFraction = 0.9f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(
                        tab.icon, tab.label,
                        modifier = Modifier.size(21.dp),
                        tint = if (on) if (AvTheme.dark) Av.cyan else Av.blue else Av.textDim
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        tab.label, fontSize = 10.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (on) if (AvTheme.dark) Av.cyan else Av.blue else Av.textDim,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
