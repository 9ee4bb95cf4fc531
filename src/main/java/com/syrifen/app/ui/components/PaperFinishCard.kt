/*
 * Shows a Compose card for editing the paper-finish settings of an EInkConfig: warmth, grain
 * strength, grain size and high-contrast text. The card keeps no state of its own. Each control
 * reads its value from config and reports a change by handing onConfigChange a lambda that copies
 * the config it receives with one field replaced. The caller must apply that lambda and pass the
 * result back in, or the sliders, labels and preview will not move.
 */
package com.syrifen.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.system.SaturationPolicy
import com.syrifen.app.ui.overlay.PaperTexture
import java.util.Locale

/**
 * onConfigChange receives a transform rather than a finished config, so each edit is applied to
 * whatever config the caller passes into the lambda, not to the config captured when this card was
 * last composed.
 */
@Composable
fun PaperFinishCard(
    config: EInkConfig,
    onConfigChange: (transform: (EInkConfig) -> EInkConfig) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "Paper finish",
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                letterSpacing = 0.sp,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(12.dp))

            // Warmth
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Warmth", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                // The label truncates rather than rounds, so a warmth of 0.456 shows "45%".
                Text("${(config.paperWarmth * 100).toInt()}%", fontWeight = FontWeight.Bold, fontSize = 12.sp)
            }
            Slider(
                value = config.paperWarmth,
                onValueChange = { onConfigChange { c -> c.copy(paperWarmth = it) } },
                valueRange = 0f..1f,
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.primary,
                    activeTrackColor = MaterialTheme.colorScheme.primary
                )
            )

            // Grain intensity
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Grain", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                // The percentage is taken against 1.0, not against the slider's upper bound, so a
                // grain strength of 0.3 shows "30%" whatever PaperTexture.MAX_STRENGTH is.
                Text("${(config.paperGrainIntensity * 100).toInt()}%", fontWeight = FontWeight.Bold, fontSize = 12.sp)
            }
            // The upper bound comes from PaperTexture.MAX_STRENGTH, so the slider cannot produce a
            // strength outside the range that constant allows.
            Slider(
                value = config.paperGrainIntensity,
                onValueChange = { onConfigChange { c -> c.copy(paperGrainIntensity = it) } },
                valueRange = 0f..PaperTexture.MAX_STRENGTH,
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.primary,
                    activeTrackColor = MaterialTheme.colorScheme.primary
                )
            )

            // Grain size
            Text(
                "Grain size · ${"%.1f".format(Locale.US, config.paperGrainSize)}×",
                style = MaterialTheme.typography.labelLarge
            )
            // Grain size runs from 1 to 8. Its label above formats the value with one decimal in
            // Locale.US, so 3.14 shows "3.1×" with a dot on every device locale.
            Slider(
                value = config.paperGrainSize,
                onValueChange = { onConfigChange { c -> c.copy(paperGrainSize = it) } },
                valueRange = 1f..8f
            )
            // The two labels sit under the ends of the size slider: low values are marked fine and
            // high values coarse.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Fine", style = MaterialTheme.typography.bodySmall)
                Text("Coarse", style = MaterialTheme.typography.bodySmall)
            }

            // The note appears only while SaturationPolicy.nativeGrayscale returns true for the
            // current config. It tells the user that warmth may show as gray while texture still
            // applies.
            if (SaturationPolicy.nativeGrayscale(config)) {
                Text(
                    "Full display-wide grayscale also removes color from overlays. Warm tint may appear gray in this mode; texture still applies.",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The preview gets the same three values as the sliders, plus whether the E-Ink
            // overlay is active, so it redraws on every slider change.
            GrainPreview(
                intensity = config.paperGrainIntensity,
                warmth = config.paperWarmth,
                grainSize = config.paperGrainSize,
                overlayActive = config.isEInkActive
            )

            Spacer(modifier = Modifier.height(12.dp))

            // High contrast text
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the two labels all the width the switch leaves, which keeps the
                // switch at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text("High Contrast Text", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Text("Android high-contrast text", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                }
                // Flipping the switch changes only isHighContrastText, through the same transform
                // path as the sliders.
                Switch(
                    checked = config.isHighContrastText,
                    onCheckedChange = { onConfigChange { c -> c.copy(isHighContrastText = it) } },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                        checkedTrackColor = MaterialTheme.colorScheme.primary
                    )
                )
            }
        }
    }
}
