package com.belvetec.ang.ui.avlodon

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
private fun Splash(onDone: () -> Unit) {
    val logo = remember { Animatable(0f) }
    val ring = remember { Animatable(0f) }
    // Starts at 1, and every alpha below is multiplied by it, so the whole splash fades out
    // together.
    val fade = remember { Animatable(1f) }
    // The steps run one after another: logo 700 ms, then ring 750 ms, a 200 ms pause, then fade
    // 420 ms. onDone fires only after about 2070 ms, once the fade has reached 0. Keyed on Unit,
    // so the effect runs once per entry into composition.
    LaunchedEffect(Unit) {
        logo.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
        ring.animateTo(1f, tween(750, easing = FastOutSlowInEasing))
        delay(200)
        fade.animateTo(0f, tween(420))
        onDone()
    }
    Box(Modifier.fillMaxSize().background(Av.bg.copy(alpha = fade.value)), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(220.dp)) {
            val c = center
            // glow halo
            drawCircle(Brush.radialGradient(listOf(Av.blue.copy(alpha = logo.value * fade.value * 0.45f), Color.Transparent), c, size.minDimension / 1.4f),
                size.minDimension / 1.4f, c)
            // mark scales up slightly as it appears
            val markR = size.minDimension * 0.42f * (logo.value * 0.15f + 0.85f)
            // Mark size is 85% to 100% of 0.42 × minDimension as logo goes 0→1. On the 220dp
            // canvas that is about 78.5dp to 92.4dp. The offset keeps it centred.
            drawAvlodonMark(Offset(c.x - markR / 2f, c.y - markR / 2f), markR,
                Color.White.copy(alpha = logo.value * fade.value), Av.cyan.copy(alpha = logo.value * fade.value))
            // tracing gradient ring
            val r = size.minDimension * 0.42f
            // The arc starts at 12 o'clock (-90°) and its sweep grows with ring.value up to a full
            // circle.
            drawArc(Brush.sweepGradient(listOf(Av.blue, Av.cyan, Av.success, Av.blue), c), -90f, 360f * ring.value,
                false, Offset(c.x - r, c.y - r), Size(r * 2, r * 2), alpha = fade.value,
                style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
        }
        // The large top padding pushes the centred label below the 220dp canvas.
        Text(
            "AVLODON VPN",
            modifier = Modifier.align(Alignment.Center).padding(top = 260.dp),
            color = Av.text.copy(alpha = logo.value * fade.value),
            fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp,
        )
    }
}
