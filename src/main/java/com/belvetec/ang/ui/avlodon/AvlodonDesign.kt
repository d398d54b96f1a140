package com.belvetec.ang.ui.avlodon

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

val LocalBackdrop = staticCompositionLocalOf { Backdrop() }

/** Page content layer that glass surfaces may paint into their backdrop; null when none is provided. */
val LocalContentLayer = staticCompositionLocalOf<GraphicsLayer?> { null }

/**
 * Paints the ambient background into [area]: a vertical gradient with soft colour
 * blobs that drift with the backdrop phase and brighten with its energy.
 */
fun DrawScope.drawBackdrop(b: Backdrop, area: Size) {
    // Zero width or height would give a degenerate gradient span and zero blob radii, so nothing
    // is drawn.
    if (area.width <= 0f || area.height <= 0f) return
    val phase = b.phase
    val e = b.energy
    val light = if (AvTheme.dark) 1f else 0.75f

    drawRect(
        Brush.verticalGradient(
            listOf(
                Av.bg2,
                Av.bg,
            ),
            startY = 0f,
            endY = area.height,
        ),
        topLeft = Offset.Zero,
        size = area,
    )
    // Each blob is one radial fade from `alpha` to transparent; light mode dims them.
    fun blob(color: Color, cx: Float, cy: Float, r: Float, alpha: Float) =
        drawCircle(Brush.radialGradient(listOf(color.copy(alpha = alpha), color.copy(alpha = 0f)), center = Offset(cx, cy), radius = r), radius = r, center = Offset(cx, cy))
    // Example for a 400px-wide area, phase 0.5, energy 1, dark mode: centre x = 400 × 0.33 = 132,
    // radius 380, alpha 0.52. Light mode scales every blob alpha by 0.75.
    blob(lerpColor(Av.blue, Av.cyan, e), area.width * (0.18f + 0.30f * phase), area.height * 0.20f, area.width * 0.95f, (0.30f + 0.22f * e) * light)
    blob(Av.violet, area.width * (1.02f - 0.35f * phase), area.height * (0.50f + 0.08f * phase), area.width * 0.8f, 0.22f * light)
    blob(Av.blue, area.width * (0.20f + 0.28f * phase), area.height * 0.97f, area.width * 0.95f, 0.26f * light)
    // This blob only appears with positive energy, and its alpha grows linearly with it.
    if (e > 0f) blob(Av.success, area.width * (0.85f - 0.2f * phase), area.height * 0.12f, area.width * 0.5f, 0.10f * e * light)
}

/** Linear blend of every channel (alpha included) from [a] to [b] by [t]. */
fun lerpColor(a: Color, b: Color, t: Float): Color =
    Color(
        (a.red + (b.red - a.red) * t).coerceIn(0f, 1f),
        (a.green + (b.green - a.green) * t).coerceIn(0f, 1f),
        (a.blue + (b.blue - a.blue) * t).coerceIn(0f, 1f),
        (a.alpha + (b.alpha - a.alpha) * t).coerceIn(0f, 1f),
    )

/** Fills the root with the shared backdrop and records its size for the glass surfaces. */
@Composable
fun BackdropCanvas(modifier: Modifier = Modifier) {
    val b = LocalBackdrop.current
    Canvas(
        modifier
            .fillMaxSize(),
    ) {
        // Written during draw: glass surfaces use whatever size was stored by the most recent draw
        // of this canvas.
        b.rootSize = size
        drawBackdrop(b, size)
    }
}

/**
 * Frosted glass panel: shows the backdrop behind it (and, with [refractContent],
 * the page content layer), a magnified ring along the edges, a tint wash and a rim.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(26.dp),
    tint: Color = Color.White,
    tintAlpha: Float = 0.10f,
    glow: Color? = null,
    elevation: androidx.compose.ui.unit.Dp = 16.dp,
    blur: androidx.compose.ui.unit.Dp = 4.dp,
    refractContent: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val b = LocalBackdrop.current
    val layer = if (refractContent) LocalContentLayer.current else null
    val dark = AvTheme.dark
    val rootPosition = remember { mutableStateOf(Offset.Zero) }
    // Coloured glows use a stronger shadow alpha than the black default: 0.7 vs 0.45 in dark mode,
    // 0.35 vs 0.14 in light mode.
    val glowA = if (glow != null) (if (dark) 0.7f else 0.35f) else (if (dark) 0.45f else 0.14f)
    Box(
        modifier
            // read our absolute position so the painted backdrop aligns with
            // the root layer no matter where this surface sits on screen
            .onGloballyPositioned { rootPosition.value = it.positionInRoot() }
            .shadow(
                elevation = if (dark) elevation else elevation * 0.6f,
                shape = shape,
                ambientColor = glow?.copy(alpha = glowA) ?: Color.Black.copy(alpha = glowA),
                spotColor = glow?.copy(alpha = glowA) ?: Color.Black.copy(alpha = glowA),
            )
            .clip(shape),
    ) {
        // backdrop inside this surface, shifted to this surface's root position;
        // blurred when hardware blur is available and slightly overscaled
        Canvas(
            Modifier.matchParentSize().graphicsLayer {
                if (Av.hardwareBlur) {
                    val px = blur.toPx()
                    renderEffect = BlurEffect(px, px, TileMode.Clamp)
                }
                // The 4% overscale about the centre makes the layer extend past the clipped
                // bounds, so its blurred border falls outside the clip.
                scaleX = 1.04f; scaleY = 1.04f
            },
        ) {
            // rootPosition holds the root position from the last layout and is Offset.Zero before the
            // first. Translating by its negative places the root-sized backdrop so this surface
            // shows the part behind it.
            val off = rootPosition.value
            translate(-off.x, -off.y) {
                // If rootSize has no positive area yet, drawBackdrop paints nothing here.
                drawBackdrop(b, b.rootSize)
                layer?.let { drawLayer(it) }
            }
        }
        val ring = 20.dp
        // edge ring: a magnified copy of the backdrop, masked to a band along the edges
        Canvas(
            Modifier.matchParentSize().graphicsLayer {
                // offscreen so the DstIn mask below only cuts this layer
                compositingStrategy = CompositingStrategy.Offscreen
                if (Av.hardwareBlur) {
                    val px = blur.toPx() * 0.6f
                    renderEffect = BlurEffect(px, px, TileMode.Clamp)
                }
            },
        ) {
            // The scale pivots on the canvas centre, so the copy is magnified 22% about the middle
            // of the surface. This offsets it from the backdrop drawn beneath, most visibly near
            // the edges.
            withTransform({ scale(1.22f, 1.22f) }) {
                val off = rootPosition.value
                translate(-off.x, -off.y) {
                    drawBackdrop(b, b.rootSize)
                    layer?.let { drawLayer(it) }
                }
            }
            // The ring width is capped at half the smaller side so the stops stay ordered: w /
            // size ≤ 0.5 ≤ 1 - w / size. Example: at density 2 a 20dp ring is 40px, but on a
            // 60×30px surface it is capped at 15px.
            val w = ring.toPx().coerceAtMost(size.minDimension / 2f)
            val canvas = drawContext.canvas
            // Both gradients are drawn into this layer, which is then composited with DstIn. The
            // union of the horizontal and vertical bands becomes the mask. Where the mask is
            // transparent, the magnified copy drawn above is erased, leaving only the edge band.
            canvas.saveLayer(Rect(Offset.Zero, size), Paint().apply { blendMode = BlendMode.DstIn })
            drawRect(Brush.horizontalGradient(0f to Color.Black, w / size.width to Color.Transparent, 1f - w / size.width to Color.Transparent, 1f to Color.Black))
            drawRect(Brush.verticalGradient(0f to Color.Black, w / size.height to Color.Transparent, 1f - w / size.height to Color.Transparent, 1f to Color.Black))
            canvas.restore()
        }
        // tint wash (stronger without hardware blur) plus a soft accent glow near the top-left
        Canvas(Modifier.matchParentSize()) {
            // Example with tintAlpha 0.10: dark gives 0.045, light gives 0.23. Each gets 0.1 more
            // without hardware blur, to make up for the missing frost.
            val base = if (dark) 0.45f * tintAlpha else 0.3f * tintAlpha + 0.2f
            val wash = if (!Av.hardwareBlur) base + 0.1f else base
            drawRect(
                (if (tint == Color.White) Color.White else tint).copy(alpha = wash),
            )
            if (glow != null) {
                drawRect(
                    Brush.radialGradient(
                        listOf(glow.copy(alpha = 0.12f), Color.Transparent),
                        center = Offset(size.width * 0.15f, size.height * 0.10f),
                        radius = size.maxDimension,
                    ),
                )
            }
        }
        Box(Modifier.matchParentSize().glassRim(shape, glow))
        content()
    }
}

/**
 * Draws a glossy rim along [shape]: a soft wide highlight, a thin bright edge and,
 * when [glow] is set, an accent stroke.
 */
fun Modifier.glassRim(shape: Shape, glow: Color? = null): Modifier = this.drawWithContent {
    drawContent()
    val outline = shape.createOutline(size, layoutDirection, this)
    val path = Path().apply { addOutline(outline) }
    val dark = AvTheme.dark
    // faint dark outline in light mode
    if (!dark) drawPath(path, SolidColor(Color(0xFF0E1726).copy(alpha = 0.07f)), style = Stroke(1.dp.toPx()))
    // Along the top-left to bottom-right diagonal the main rim runs 0.55 → 0.07 → 0.07 → 0.44 in
    // dark mode, and 0.95 → 0.3 → 0.3 → 0.76 in light mode.
    val hi = if (dark) 0.55f else 0.95f
    val lo = if (dark) 0.07f else 0.3f

    // white highlight, brightest at the top-left and bottom-right corners
    fun rimBrush(alpha: Float) = Brush.linearGradient(
        *arrayOf(
            0f to Color.White.copy(alpha = hi * alpha),
            0.32f to Color.White.copy(alpha = lo * alpha),
            0.68f to Color.White.copy(alpha = lo * alpha),
            1f to Color.White.copy(alpha = 0.80f * hi * alpha),
        ),
        start = Offset.Zero,
        end = Offset(size.width, size.height),
    )

    // Soft wide rim
    drawPath(path, rimBrush(0.22f), style = Stroke(6.dp.toPx()))

    // Main rim
    drawPath(path, rimBrush(1f), style = Stroke(1.4.dp.toPx()))

    // Accent rim when a glow colour is set
    if (glow != null) drawPath(path, SolidColor(glow.copy(alpha = 0.4f)), style = Stroke(1.dp.toPx()))
}

/**
 * Click modifier that springs the element down to [pressedScale] while pressed,
 * with optional haptic feedback on click.
 */
@Composable
fun Modifier.glassPress(
    enabled: Boolean = true,
    haptic: Boolean = true,
    pressedScale: Float = 0.965f,
    onClick: () -> Unit,
): Modifier {
    // pressed state comes from the interaction source; the scale springs both ways
    val src = remember { MutableInteractionSource() }
    // The scale is the only press feedback, since the ripple indication is turned off below.
    val pressed by src.collectIsPressedAsState()
    val sc by androidx.compose.animation.core.animateFloatAsState(
        if (pressed) pressedScale else 1f,
        androidx.compose.animation.core.spring(dampingRatio = 0.55f, stiffness = 600f), label = "press",
    )
    val hx = androidx.compose.ui.platform.LocalHapticFeedback.current
    return this
        .graphicsLayer { scaleX = sc; scaleY = sc }
        .clickable(interactionSource = src, indication = null, enabled = enabled) {
            // Haptic feedback fires before onClick, so it still plays if the callback navigates
            // away.
            if (haptic) hx.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
            onClick()
        }
}

/* ─────────── Icons (24dp vectors built from SVG path data) ─────────── */

private fun icon(name: String, d: String): ImageVector = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    .addPath(addPathNodes(d), fill = SolidColor(Color.White)).build()

/** The shell's icons: one plain solid shape each, tinted where they are shown. */
object AvIcons {
    val home = icon("home", "M12 3L21 11H18V21H6V11H3Z")
    val globe = icon("globe", "M12 2A10 10 0 1 1 11.99 2Z")
    val chart = icon("chart", "M3 21L21 3V21Z")
    val wallet = icon("wallet", "M2 6H22V20H2Z")
    val settings = icon("settings", "M8 2H16L22 8V16L16 22H8L2 16V8Z")
    val back = icon("back", "M15 4L7 12L15 20Z")
    val star = icon("star", "M12 2L15 9H22L16.5 13.5L18.5 21L12 16.5L5.5 21L7.5 13.5L2 9H9Z")
}

/**
 * Draws the logo mark (an "A" shape with an arched door) into a square of [side]
 * at [topLeft]; the points are given in a 624-unit design space.
 */
fun DrawScope.drawAvlodonMark(topLeft: Offset, side: Float, body: Color, door: Color) {
    val a = Path()
    listOf(
        461f to 247f,
        561f to 247f,
        797f to 795f,
        673f to 795f,
        511f to 410f,
        350f to 795f,
        225f to 795f,
    ).forEachIndexed { i, (x, y) ->
        val p = drawAvlodonMarkPoint(topLeft, side, x, y)
        if (i == 0) a.moveTo(p.x, p.y) else a.lineTo(p.x, p.y)
    }
    a.close()
    drawPath(a, body)

    val left = drawAvlodonMarkPoint(topLeft, side, 443f, 658f)
    val right = drawAvlodonMarkPoint(topLeft, side, 580f, 795f)
    val radius = (right.x - left.x) / 2f
    val doorPath = Path().apply {
        moveTo(left.x, right.y)
        lineTo(left.x, left.y)
        // The door is a rectangle from the baseline (y 795) up to y 658, capped by a half circle.
        // The arc starts at 180° and sweeps 180° over the top. Its radius is half the door width:
        // 137 / 2 = 68.5 units, so the crown reaches y 589.5.
        arcTo(Rect(left.x, left.y - radius, right.x, left.y + radius), 180f, 180f, false)
        lineTo(right.x, right.y)
        close()
    }
    drawPath(doorPath, door)
}

/**
 * Maps a design point into the square: 200 and 220 are subtracted and the rest is scaled by side /
 * 624. Example: with side 624, the apex (461, 247) lands at (261, 27), and the mark spans x
 * 25..597 and y 27..575.
 */
private fun DrawScope.drawAvlodonMarkPoint(topLeft: Offset, side: Float, x: Float, y: Float) =
    Offset(topLeft.x + side * (x - 200f) / 624f, topLeft.y + side * (y - 220f) / 624f)


/* ─────────── Controls (glass switch / segmented) ─────────── */

@Composable
fun GlassSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    val sc = rememberCoroutineScope()
    val hx = LocalHapticFeedback.current
    val pos = remember { Animatable(if (checked) 1f else 0f) }
    val pressState = remember { mutableStateOf(false) }
    val dragState = remember { mutableStateOf(false) }
    val press by pressState
    val drag by dragState
    // Skipped while dragging so a change of checked does not yank the knob from under the finger.
    // After a drag commits, this animates from the dropped position to the end.
    LaunchedEffect(checked) { if (!drag) glassSwitchSpringAnimate(pos, checked) }
    val lens by animateFloatAsState(if (press || drag) 1f else 0f, spring(0.55f, 420f), label = "lens")
    val w = 60.dp; val h = 30.dp; val knobW = 36.dp; val knobH = 24.dp; val pad = 3.dp
    // 60 - 2 × 3 - 36 = 18dp of knob travel. Dragging 9dp moves pos by 0.5.
    val travel = w - pad * 2 - knobW
    val dark = AvTheme.dark
    Box(
        Modifier
            .size(w, h)
            .pointerInput(checked) {
                // Both gesture blocks are keyed on checked so they restart and their lambdas see
                // the current value.
                detectTapGestures(
                    onPress = glassSwitchPressHandler(pressState),
                    onTap = { hx.performHapticFeedback(HapticFeedbackType.TextHandleMove); onChange(!checked) },
                )
            }
            .pointerInput(checked) { glassSwitchDrag(travel, dragState, pos, checked, hx, onChange, sc) },
        contentAlignment = Alignment.CenterStart,
    ) {
        // ── glass track, tinted with the success colour as it turns on
        val t = pos.value
        GlassSurface(
            modifier = Modifier.matchParentSize(),
            shape = RoundedCornerShape(50),
            tintAlpha = 0.04f,
            elevation = 0.dp,
            blur = 3.dp,
        ) {
            Box(
                Modifier
                    .matchParentSize()
                    .background(lerpColor(Color.Transparent, Av.success.copy(alpha = 0.92f), t)),
            )
        }
        // ── glass knob that swells while touched or dragged
        val thumb = RoundedCornerShape(50)
        // At t = 1 the knob's left edge sits at 3 + 18 = 21dp, so its right edge is 3dp inside the
        // 60dp track.
        Box(
            Modifier
                .padding(start = pad)
                .offset(x = travel * t)
                .size(knobW, knobH)
                .graphicsLayer {
                    // Fully touched, the knob grows 45%: 36×24dp becomes about 52×35dp. Its fill
                    // fades to 0.14 alpha so the glass shows through.
                    val s = 1f + lens * 0.45f
                    scaleX = s; scaleY = s
                }
                .shadow(
                    4.dp + 6.dp * lens,
                    thumb,
                    ambientColor = Color.Black.copy(alpha = 0.25f),
                    spotColor = Color.Black.copy(alpha = 0.25f),
                )
                .clip(thumb)
                .background(Color.White.copy(alpha = 1f - lens * 0.86f))
                .glassRim(thumb),
        ) {
            // tint inside the knob while it is enlarged
            if (lens > 0.01f) {
                Box(
                    Modifier.matchParentSize().graphicsLayer { alpha = lens }
                        .background(
                            lerpColor(
                                if (dark) Color.White.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.06f),
                                Av.success.copy(alpha = 0.55f),
                                t,
                            ),
                        ),
                )
            }
        }
    }
}

/**
 * Segmented picker whose indicator follows a fractional index and can be dragged across cells.
 * options must be non-empty, since cell widths divide by options.size.
 */
@Composable
fun GlassSegmented(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val sc = rememberCoroutineScope()
    val hx = LocalHapticFeedback.current
    // Holds the indicator position as a fractional index in 0..options.size - 1.
    val lens = remember { Animatable(selected.toFloat()) }
    val dragState = remember { mutableStateOf(false) }
    val drag by dragState
    LaunchedEffect(selected) { if (!drag) lens.animateTo(selected.toFloat(), spring(0.7f, 420f)) }
    val lensAlpha by animateFloatAsState(if (drag) 1f else 0f, spring(0.55f, 420f), label = "lens")
    val maxIndex = (options.size - 1).toFloat()
    GlassSurface(modifier.height(38.dp), RoundedCornerShape(50), elevation = 0.dp, tintAlpha = 0.04f, blur = 3.dp) {
        BoxWithConstraints(
            // Measured inside the 3dp padding, matching the cell width used for layout below.
            Modifier.fillMaxSize().padding(3.dp).pointerInput(
                selected,
                remember(selected) { GlassSegmentedDragHandler(options, dragState, lens, selected, hx, onSelect, sc, maxIndex) },
            ),
        ) {
            val cell = maxWidth / options.size
            GlassSurface(
                Modifier
                    .offset(x = cell * lens.value)
                    .width(cell)
                    .fillMaxHeight()
                    .graphicsLayer {
                        // the indicator swells while dragged
                        val s = 1f + lensAlpha * 0.12f
                        // While dragged, the indicator stretches more vertically (1.22) than
                        // horizontally (1.12).
                        scaleX = s; scaleY = s + lensAlpha * 0.1f
                    },
                RoundedCornerShape(50),
                tintAlpha = 0.7f - lensAlpha * 0.55f,
                elevation = 5.dp,
                blur = 2.dp,
                content = ComposableSingletonsAvlodonDesign.emptyContent,
            )
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                options.forEachIndexed { i, o ->
                    Box(
                        Modifier
                            .width(cell)
                            .fillMaxHeight()
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                // Tapping the current option does nothing, not even haptics.
                                if (i != selected) { hx.performHapticFeedback(HapticFeedbackType.TextHandleMove); onSelect(i) }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // A label is emphasised while the indicator is within half a cell, so the
                        // highlight moves mid-drag.
                        val t = abs(lens.value - i)
                        val active = t < 0.5f
                        Text(
                            o,
                            color = if (active) Av.text else Av.textDim,
                            fontSize = 12.5.sp,
                            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
