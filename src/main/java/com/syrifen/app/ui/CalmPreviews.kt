/*
 * Draws the calm-display illustrations on Compose canvases: a leaf emblem, an animated
 * before/after comparison of a stylised phone, and selectable tiles that preview each VisualMode.
 * ComparisonPreview and DisplayTile both call the private drawPhone. It paints one home-screen
 * scene and converts its palette per mode, to grey for MONOCHROME and WARM_SEPIA or partly
 * desaturated for MUTED_COLOR. In ComparisonPreview a single animated split value drives the clip
 * of the styled copy, the divider handle and the slider, and a demo sweep runs until the user
 * touches the slider. DisplayTile reports a choice only by handing its change callback a
 * copy-based transform of EInkConfig.
 */
package com.syrifen.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.VisualMode
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Every coordinate is a fraction of the canvas width or height, so the emblem scales to whatever
 * size the modifier gives, and a non-square size stretches the leaf. The background circle uses
 * the default radius, half the shorter side.
 */
@Composable
fun LeafBadge(modifier: Modifier = Modifier) {
    val background = MaterialTheme.colorScheme.primaryContainer
    val leaf = MaterialTheme.colorScheme.primary
    Canvas(
        modifier = modifier.semantics { contentDescription = "Leaf emblem" },
    ) {
        drawCircle(background)
        val w = size.width
        val h = size.height
        val path = Path().apply {
            moveTo(w * 0.30f, h * 0.76f)
            // The outline starts at the lower-left stem point and bulges left up to the tip at
            // (0.80, 0.17). The second curve returns down the right side, and close() seals the
            // shape for filling.
            cubicTo(w * 0.02f, h * 0.45f, w * 0.52f, h * 0.10f, w * 0.80f, h * 0.17f)
            cubicTo(w * 0.90f, h * 0.66f, w * 0.53f, h * 0.94f, w * 0.30f, h * 0.76f)
            close()
        }
        drawPath(path, leaf)
        // The vein's stroke width is 3.5 % of the width. On a 48 px badge it is about 1.7 px thick
        // and runs from about (13, 42) to (32, 17).
        drawLine(Color.White, Offset(w * 0.27f, h * 0.88f), Offset(w * 0.67f, h * 0.35f), w * 0.035f, StrokeCap.Round)
    }
}

@Composable
fun ComparisonPreview(config: EInkConfig) {
    // Split position the animation heads toward, as a fraction of screen width. At 0.80, most of
    // the screen starts out showing the plain OFF rendering.
    var target by remember { mutableFloatStateOf(0.80f) }
    var touched by remember { mutableStateOf(false) }

    // While untouched, the target sweeps to 0.20 after half a second, then settles at 0.50 after
    // 1.6 more seconds. The first slider drag changes the key, which cancels the running effect
    // mid-delay. The rerun does nothing, so the demo never overrides the user's position.
    LaunchedEffect(touched) {
        if (!touched) {
            delay(500)
            target = 0.20f
            delay(1_600)
            target = 0.50f
        }
    }

    // The slider displays this animated value rather than target. After a drag, the thumb eases
    // over 1.2 s to the new position.
    val split by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(1_200, easing = FastOutSlowInEasing),
        label = "Paper reveal",
    )
    val dark = isSystemInDarkTheme()
    val background = Color(if (dark) 0xFF293A30 else 0xFFFFF2D9)
    Surface(shape = RoundedCornerShape(30.dp), color = background) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Same apps.", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
                Text("A calmer feel.", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
            }
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(145.dp)
                    .semantics { contentDescription = "Illustration of the same phone before and after your paper settings" },
            ) {
                // The phone's size comes from the canvas height alone. A canvas 145 px tall gives
                // a phone 85.55 px wide and 136.3 px high, centred horizontally with about 4.35 px
                // above and below.
                val phoneW = size.height * 0.59f
                val phoneH = size.height * 0.94f
                val left = (size.width - phoneW) / 2f
                val top = (size.height - phoneH) / 2f
                // Plants are drawn first so the phone body overlaps them. Each sits 8 px outside
                // the phone, and flip -1 mirrors the right one.
                drawPlant(dark, left - 8, 1f)
                drawPlant(dark, left + phoneW + 8, -1f)
                drawRoundRect(Color(0xFF23303B), Offset(left, top), Size(phoneW, phoneH), CornerRadius(18f, 18f))
                // The 6 px inset leaves the dark body showing as a bezel. Both renderings, the
                // clip and the divider all use this rect.
                val insetRect = Rect(left + 6f, top + 6f, left + phoneW - 6f, top + phoneH - 6f)
                // The whole screen is drawn unstyled first. The clip below overdraws only the part
                // right of the divider with the user's settings.
                drawPhone(insetRect, VisualMode.OFF)
                clipRect(
                    left = insetRect.width * split + insetRect.left,
                    top = insetRect.top,
                    right = insetRect.right,
                    bottom = insetRect.bottom,
                ) {
                    // saturationPercent is scaled to 0..1, and drawPhone uses it only for
                    // MUTED_COLOR.
                    drawPhone(insetRect, config.visualMode, config.saturationPercent / 100f)
                    // The tint's alpha is paperWarmth × 0.20, so a warmth of 1 gives a 20 % amber
                    // overlay over the styled half.
                    drawRect(
                        Color(0xFFFFCA6E).copy(alpha = config.paperWarmth * 0.20f),
                        topLeft = insetRect.topLeft,
                        size = insetRect.size,
                    )
                    // The fixed seed yields the same 600 grain positions on every frame. The grain
                    // therefore stays still while split animates, and only how much of it is
                    // revealed changes.
                    val random = Random(47)
                    repeat(600) {
                        // Alpha is intensity × 0.09, capped at 0.30: intensity 2 gives 0.18, and
                        // intensity 5 (0.45) is clipped to 0.30. The dot radius is half the grain
                        // size.
                        drawCircle(
                            Color(0xFF4C4638).copy(alpha = (config.paperGrainIntensity * 0.09f).coerceIn(0f, 0.30f)),
                            radius = config.paperGrainSize * 0.5f,
                            center = Offset(
                                insetRect.left + random.nextFloat() * insetRect.width,
                                insetRect.top + random.nextFloat() * insetRect.height,
                            ),
                        )
                    }
                }
                // The divider is drawn outside the clip so it stays visible, at the same x as the
                // clip's left edge.
                val divider = insetRect.left + insetRect.width * split
                drawLine(Color.White, Offset(divider, insetRect.top), Offset(divider, insetRect.bottom), 3f)
                // A 19 px white knob sits on the divider. The four lines below form two grey
                // chevrons, each built from two lines, pointing left and right.
                drawCircle(Color.White, 19f, Offset(divider, insetRect.center.y))
                drawLine(Color(0xFF626D7D), Offset(divider - 4, insetRect.center.y - 5), Offset(divider - 9, insetRect.center.y), 2f)
                drawLine(Color(0xFF626D7D), Offset(divider - 9, insetRect.center.y), Offset(divider - 4, insetRect.center.y + 5), 2f)
                drawLine(Color(0xFF626D7D), Offset(divider + 4, insetRect.center.y - 5), Offset(divider + 9, insetRect.center.y), 2f)
                drawLine(Color(0xFF626D7D), Offset(divider + 9, insetRect.center.y), Offset(divider + 4, insetRect.center.y + 5), 2f)
            }
            // Slider's default 0..1 range matches split as a fraction, so its value maps straight
            // onto the divider position.
            Slider(
                value = split,
                onValueChange = { touched = true; target = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .semantics { contentDescription = "Compare before and after" },
            )
            Text(
                "Your paper style · slide to compare",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
    }
}

/**
 * The tile is active when selected equals its mode, which adds a primary border, a check badge and
 * selected semantics. A tap passes change a transform that copies the config with this tile's
 * visualMode. The caller decides how to apply it.
 */
@Composable
fun DisplayTile(
    label: String,
    mode: VisualMode,
    selected: VisualMode,
    modifier: Modifier,
    change: (EInkConfig.() -> EInkConfig) -> Unit,
) {
    val active = selected == mode
    Surface(
        shape = RoundedCornerShape(26.dp),
        color = MaterialTheme.colorScheme.surface,
        border = if (active) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary) else null,
        onClick = { change { copy(visualMode = mode) } },
        modifier = modifier.semantics {
            this.selected = active
            contentDescription = "$label display style"
        },
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.TopStart) {
                // The 0.73 aspect ratio keeps the preview portrait. drawPhone's default saturation
                // of 0.50 makes a MUTED_COLOR tile half-saturated.
                Canvas(Modifier.fillMaxWidth().aspectRatio(0.73f)) { drawPhone(Rect(0f, 0f, size.width, size.height), mode) }
                if (active) {
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                    ) {
                        Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.padding(4.dp).size(11.dp))
                    }
                }
            }
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Draws the phone screen inside rect, with every shape sized as a fraction of its width and height
 * and clipped to rounded corners. Only palette colours pass through the local color helper. The
 * white icon glyphs and the status-bar items keep fixed colours in every mode.
 */
private fun DrawScope.drawPhone(rect: Rect, mode: VisualMode, saturation: Float = 0.50f) {
    // WARM_SEPIA is rendered fully grey here too; its tint is added only at the end.
    val grayscale = mode == VisualMode.MONOCHROME || mode == VisualMode.WARM_SEPIA
    val soft = mode == VisualMode.MUTED_COLOR
    // With grayscale off and soft off, as in OFF, a colour passes through unchanged.
    fun color(rgb: Long): Color {
        val c = Color(rgb)
        // These are luma weights (0.299, 0.587, 0.114); in grayscale every palette colour becomes
        // the grey of equal brightness.
        val y = c.red * 0.299f + c.green * 0.587f + c.blue * 0.114f
        if (grayscale) return Color(y, y, y)
        // For 0xFF30B98E the luma is about 0.545. At saturation 0.5 the result lies halfway
        // between that grey and the original green.
        return if (soft) lerp(Color(y, y, y), c, saturation) else c
    }
    val w = rect.width
    val h = rect.height
    // The clip's corner radius is 13 % of the width, so the ovals that spill past the rect are cut
    // at the rounded screen edge.
    val clip = Path().apply { addRoundRect(RoundRect(rect, CornerRadius(w * 0.13f, w * 0.13f))) }
    clipPath(clip) {
        drawRect(
            Brush.linearGradient(listOf(color(0xFF9ED6EC), color(0xFFADB4EE)), rect.topLeft, rect.bottomRight),
            rect.topLeft,
            rect.size,
        )
        // The ovals are offset partly outside the rect, so only their curved edges show as
        // background swirls.
        drawOval(color(0xFF8587DC), Offset(rect.left + 0.48f * w, rect.top - h * 0.30f), Size(w * 1.20f, h * 1.50f))
        drawOval(color(0xFFFFC59B), Offset(rect.left - w * 0.60f, rect.top + h * 0.25f), Size(w * 1.25f, h * 0.72f))
        drawOval(color(0xFFDD9FDB), Offset(rect.left - w * 0.45f, rect.top + h * 0.62f), Size(w * 1.60f, h * 0.67f))
        // Columns start at 0.13w and sit 0.28w apart, and rows start at 0.67h and sit 0.15h apart.
        // With a side of 0.19w, the third column ends at 0.88w.
        repeat(2) { row ->
            repeat(3) { col ->
                val side = w * 0.19f
                val x = rect.left + w * 0.13f + col * w * 0.28f
                val y = rect.top + h * 0.67f + row * h * 0.15f
                drawRoundRect(
                    when (col) { 0 -> color(0xFF30B98E); 1 -> color(0xFFFFBF55); else -> color(0xFFE95E9A) },
                    Offset(x, y),
                    Size(side, side),
                    CornerRadius(side * 0.30f),
                )
                // The middle column gets a small white rounded-rect glyph, and the other two a
                // white dot.
                if (col == 1) {
                    drawRoundRect(Color.White, Offset(x + side * 0.22f, y + side * 0.25f), Size(side * 0.56f, side * 0.40f), CornerRadius(side * 0.12f))
                } else {
                    drawCircle(Color.White, side * 0.24f, Offset(x + side * 0.50f, y + side * 0.50f))
                }
            }
        }
        drawRoundRect(Color(0xFF25323C).copy(alpha = 0.65f), Offset(rect.left + w * 0.12f, rect.top + h * 0.075f), Size(w * 0.18f, h * 0.015f), CornerRadius(2f))
        // Three status blocks are laid out leftward from 0.12w inside the right edge, 0.045w
        // apart.
        repeat(3) { i -> drawRect(Color.White.copy(alpha = 0.80f), Offset(rect.right - w * 0.12f - i * w * 0.045f, rect.top + h * 0.070f), Size(w * 0.025f, h * 0.018f)) }
        // The sepia wash goes last, at 28 % alpha over the already grey scene.
        if (mode == VisualMode.WARM_SEPIA) drawRect(Color(0xFFF2D79D).copy(alpha = 0.28f), rect.topLeft, rect.size)
    }
}

/**
 * A leaf shape rises from the bottom edge at x. With flip 1 it bends left, and -1 mirrors it
 * right. Horizontal offsets are fixed pixel amounts, while heights scale with the canvas.
 */
private fun DrawScope.drawPlant(dark: Boolean, x: Float, flip: Float) {
    val green = Color(if (dark) 0xFF5D8A74 else 0xFFBFDCC6)
    val path = Path().apply {
        moveTo(x, size.height)
        cubicTo(x - 60 * flip, size.height * 0.78f, x - 100 * flip, size.height * 0.38f, x - 67 * flip, size.height * 0.40f)
        cubicTo(x + 6 * flip, size.height * 0.55f, x + 20 * flip, size.height * 0.90f, x, size.height)
        close()
    }
    drawPath(path, green)
    // The stem line reuses the leaf green at 70 % alpha and runs from the base to half the canvas
    // height.
    drawLine(green.copy(alpha = 0.70f), Offset(x, size.height), Offset(x - 55 * flip, size.height * 0.50f), 3f)
}
