/*
 * Draws the connect button as a layered, animated orb whose look follows the VPN phase, and calls
 * onToggle when it is tapped. One frame-clock loop drives a running time in seconds, and a
 * separate eased value moves between 0 and 1 as the phase goes to or from On. The outer Canvas
 * reads both values to draw the halo, the per-phase ring and the particles. The inner Canvas,
 * hosted inside GlassSurface, reads the eased value to shade the sphere and the centre mark.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// The connect orb: the hero control. Four layers, all draw-only:
//   1. an outer HALO that flows from electric-blue (off/connecting) to aurora-cyan (on),
//   2. ROTATING ENERGY ARCS in the connecting state, a breathing ring when off, a settled
//      luminous ring when on,
//   3. the GLASS MEMBRANE SPHERE: top-lit liquid material with a specular band and
//      a hairline glow rim, over a [GlassSurface] backdrop,
//   4. the VECTOR AVLODON MARK at its centre,
// plus DRIFTING PARTICLES radiating outward once on.
@Composable
fun ConnectOrb(
    phase: VpnPhase,
    size: Dp = 210.dp,
    onToggle: () -> Unit,
) {
    // Continuous clock in seconds since the first frame.
    val t = remember { mutableFloatStateOf(0f) }
    // Keyed on Unit, so it starts once and is not restarted when phase changes; every per-frame
    // animation reads this one clock.
    LaunchedEffect(Unit) {
        // Takes the first frame's time as the zero point, so t counts from 0 rather than from the
        // system frame time.
        val start = withFrameNanos { it }
        while (true) {
            withFrameNanos { now ->
                t.floatValue = (now - start) / 1_000_000_000f
            }
        }
    }
    // 0 = blue (off/connecting), 1 = cyan (on), easing through.
    val gt = remember { Animatable(0f) }
    // Keyed on phase, so each change cancels any running animation and eases on from the current
    // value; a flip mid-fade never jumps. Off and Connecting both aim for 0, so only entering or
    // leaving On moves it.
    LaunchedEffect(phase) {
        gt.animateTo(if (phase == VpnPhase.On) 1f else 0f, tween(1100))
    }

    // Read during composition because the tap callback below runs outside composable scope.
    val hap = LocalHapticFeedback.current

    // The field extends 42dp past the sphere on each side: with the default 210dp the box is 294dp
    // and the ring radius r below is 123dp.
    Box(Modifier.size(size + 84.dp), contentAlignment = Alignment.Center) {

        // ---- 1 + 2: the energy field (halo, arcs, particles) ----
        Canvas(Modifier.fillMaxSize()) {
            val c = center
            val r = size.toPx() / 2f + 18.dp.toPx()
            val g = gt.value

            // Outer halo: flows off-colour -> on-colour and brightens while connecting.
            val haloCol = lerpColor(Av.blue, Av.cyan, g)
            // Halo alpha is 0.10 when Off with g at 0, 0.22 while Connecting with g at 0, and 0.45
            // when On with g at 1.
            val breath = if (phase == VpnPhase.Connecting) 0.12f else 0f
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(haloCol.copy(alpha = 0.10f + 0.35f * g + breath), Color.Transparent),
                    center = c, radius = r + 40.dp.toPx(),
                ),
                radius = r + 40.dp.toPx(), center = c,
            )

            // 2. Energy arcs.
            when (phase) {
                // The 3dp base ring stays fixed while the gradient arc turns over it.
                VpnPhase.Connecting -> {
                    drawCircle(Av.line, r, c, style = Stroke(3.dp.toPx()))
                    // Turns at 240 degrees per second, so one full turn takes 1.5 s.
                    rotate(t.value * 240f, pivot = c) {
                        drawArc(
                            brush = Brush.sweepGradient(
                                listOf(Color.Transparent, Av.blue, Av.cyan, Color.Transparent),
                                center = c,
                            ),
                            startAngle = 0f, sweepAngle = 270f, useCenter = false,
                            topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2f, r * 2f),
                            style = Stroke(4.dp.toPx(), cap = StrokeCap.Round),
                        )
                    }
                    // A bright head chasing the arc.
                    val ha = (t.value * 3.2f) % (PI.toFloat() * 2f)
                    // The head orbits at 3.2 rad/s, so one lap takes about 1.96 s; it does not
                    // keep pace with the rotating arc.
                    val hd = Offset(c.x + r * cos(ha), c.y + r * sin(ha))
                    drawCircle(
                        Brush.radialGradient(listOf(Color.White, Av.cyan.copy(alpha = 0f)), center = hd, radius = 14.dp.toPx()),
                        radius = 14.dp.toPx(), center = hd,
                    )
                }
                VpnPhase.Off -> {
                    // pulse swings between 0 and 1 about every 3.9 s. The ring alpha goes from
                    // 0.10 to 0.26 and its radius from r to r+3dp.
                    val pulse = 0.5f + 0.5f * sin(t.value * 1.6f)
                    drawCircle(
                        color = Color.White.copy(alpha = 0.10f + 0.16f * pulse),
                        radius = r + 3.dp.toPx() * pulse,
                        center = c,
                        style = Stroke(1.5.dp.toPx()),
                    )
                }
                VpnPhase.On -> {
                    // A slow 25 degrees per second, so one turn takes 14.4 s; the stroke thickens
                    // from 60% to full width as g reaches 1.
                    rotate(t.value * 25f, pivot = c) {
                        drawCircle(
                            brush = Brush.sweepGradient(listOf(Av.cyan, Av.success, Av.blue, Av.cyan), center = c),
                            radius = r, center = c,
                            style = Stroke(3.5.dp.toPx() * (0.6f + 0.4f * g)),
                        )
                    }
                }
            }

            // ---- Drifting light particles radiating outward when on ----
            if (g > 0.01f) {
                // Gated on g, so particles fade in with the colour shift and fade out again when
                // leaving On. Their alpha scales with g and they stop drawing below 0.01.
                for (i in 0 until 22) {
                    // Each particle's phase is offset by i/22, so they leave the ring at staggered
                    // times. For example, at t=0 particle 11 has rise 0.5, sits 6+17=23dp past r,
                    // and has alpha 0.5·g·0.85.
                    val rise = ((t.value * 0.18f) + i / 22f) % 1f
                    // The fixed per-index step spreads the particles around the circle, and i%5
                    // gives five slightly different drift speeds so they don't move in lockstep.
                    val ang = i * 2.399f + t.value * (0.12f + (i % 5) * 0.02f)
                    val radius = r + 6.dp.toPx() + rise * 34.dp.toPx()
                    val pos = Offset(c.x + radius * cos(ang), c.y + radius * sin(ang))
                    val col = if (i % 3 == 0) Av.success else Av.cyan
                    // Dot radius cycles through 1.2, 2.2 and 3.2 dp by i%3; multiplying by density
                    // converts to pixels.
                    drawCircle(
                        col.copy(alpha = (1f - rise) * g * 0.85f),
                        radius = (1.2f + i % 3) * this.density,
                        center = pos,
                    )
                }
            }
        }

        // 3. The glass membrane sphere, with the tappable orb press.
        val pm = Modifier.size(size)
        // haptic = false stops glassPress from giving its own feedback; the orb gives a LongPress
        // haptic itself before calling onToggle.
        val clickable: Modifier = pm.glassPress(haptic = false, pressedScale = 0.94f) {
            hap.performHapticFeedback(HapticFeedbackType.LongPress)
            onToggle()
        }
        GlassSurface(
            modifier = clickable,
            shape = CircleShape,
            tint = when (phase) {
                VpnPhase.On -> Av.cyan
                VpnPhase.Connecting -> Av.blue
                // The Off branch yields null, so the when is nullable and the elvis below gives
                // White as the tint.
                VpnPhase.Off -> null
            } ?: Color.White,
            tintAlpha = 0.07f,
            blur = 26.dp,
            elevation = 22.dp,
        ) {
            // The sphere radius is 36% of the smaller side of the glass surface, which leaves a
            // margin for the rim inside the surface. Its body colour follows g like the halo.
            val drawSphere: DrawScope.() -> Unit = {
                val c = center
                val radius = this.size.minDimension * 0.36f
                val g = gt.value

                // Membrane body: deeper toward the bottom (fuller), top-lit from the top.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(
                            lerpColor(Color(0xFF2559D9), Color(0xFF0E8FBF), g),
                            Color(0xFF0B1E4E),
                            Color(0xFF060D22),
                        ),
                        center = Offset(c.x, c.y - radius * 0.35f),
                        radius = radius * 1.35f,
                    ),
                    radius = radius, center = c,
                )

                // Specular band around the rim: the "alive liquid" highlight.
                drawCircle(
                    brush = Brush.sweepGradient(
                        listOf(
                            Color.White.copy(alpha = 0.85f),
                            Av.cyan.copy(alpha = 0.30f),
                            Color.White.copy(alpha = 0.10f),
                            Av.blue.copy(alpha = 0.50f),
                            Color.White.copy(alpha = 0.85f),
                        ),
                        center = c,
                    ),
                    radius = radius, center = c,
                    style = Stroke(1.4.dp.toPx()),
                )

                // Top-left glossy crescent.
                drawOval(
                    brush = Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = 0.40f), Color.Transparent),
                        startY = this.size.height * 0.04f, endY = this.size.height * 0.42f,
                    ),
                    topLeft = Offset(this.size.width * 0.20f, this.size.height * 0.05f),
                    size = Size(this.size.width * 0.60f, this.size.height * 0.30f),
                )

                // 4. The vector Avlodon at the centre, accent shifting cyan->success with state.
                val mk = radius * 1.15f
                drawAvlodonMark(
                    Offset(c.x - mk / 2f, c.y - mk / 2f + radius * 0.03f),
                    mk, Color.White.copy(alpha = 0.96f),
                    door = lerpColor(Av.cyan, Av.success, g),
                )
            }
            // Fills the GlassSurface content area, so the sphere's centre and size follow the orb
            // size passed above.
            Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawSphere)
        }
    }
}
