/*
 * Renders a rounded card with a title and a subtitle that depends on whether the paper overlay is
 * on. When the overlay is off, a canvas the size of the card paints a warmth tint and then the
 * PaperTexture grain into one translucent layer. Both Paint objects persist across recompositions
 * and are reconfigured before each draw.
 */
package com.syrifen.app.ui.components

import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import com.syrifen.app.ui.overlay.PaperTexture

/** Live preview canvas showing the current tint + grain at the chosen strength. */
@Composable
fun GrainPreview(
    intensity: Float,
    warmth: Float = 0f,
    grainSize: Float = 1f,
    overlayActive: Boolean = false,
) {
    // Reused across recompositions instead of being allocated on every draw.
    val paint = remember { PaperTexture.paint() }
    val tint = remember { Paint() }
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Your paper finish", style = MaterialTheme.typography.bodyLarge)
                Text(
                    if (overlayActive) "Live paper overlay on this page" else "Live warmth and grain preview",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (!overlayActive) {
                // Keyed on the three settings, so changing any of them yields a new lambda and
                // Canvas redraws; paint and tint keep their identity, so they never trigger a
                // rebuild on their own.
                val drawPreview: DrawScope.() -> Unit = remember(paint, intensity, grainSize, warmth, tint) {
                    { PaperTexture.configure(paint, intensity, grainSize, warmth)
                      tint.color = PaperTexture.tintColor(warmth)
                      drawIntoCanvas { canvas ->
                          val n = canvas.nativeCanvas
                          // Tint and grain share one offscreen layer bounded by the draw size,
                          // composited at alpha 91 of 255 on restore, so their combined result is
                          // faded once rather than each pass separately.
                          val layer = n.saveLayerAlpha(RectF(0f, 0f, size.width, size.height), 91)
                          // Tint goes first so grain lands over it; a value of zero or below skips
                          // that pass.
                          if (warmth > 0f) n.drawRect(0f, 0f, size.width, size.height, tint)
                          if (intensity > 0f) n.drawRect(0f, 0f, size.width, size.height, paint)
                          n.restoreToCount(layer)
                      }
                    }
                }
                // Added after the Column inside the Box, so it draws over the text, and
                // matchParentSize fits it to the Box as measured by the Column.
                Canvas(modifier = Modifier.matchParentSize(), onDraw = drawPreview)
            }
        }
    }
}
