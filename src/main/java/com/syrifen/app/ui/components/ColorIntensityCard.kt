/*
 * Renders a settings card for desaturation: a slider and a details section send single-field edits
 * back through the change callback, while the Shizuku connection state and status text come from
 * SaturationControl's flows and update live. The card only reads config; every edit is a
 * copy-based transform handed to change, and a connect request can be started from the details
 * section only while SaturationControl reports not ready.
 */
package com.syrifen.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.system.SaturationControl

@Composable
fun ColorIntensityCard(config: EInkConfig, change: (transform: (EInkConfig) -> EInkConfig) -> Unit) {
    val context = LocalContext.current
    // Both flows are collected only while the lifecycle is at least started, so the card
    // recomposes whenever the connection flag or status message changes.
    val shizukuReady by SaturationControl.ready.collectAsStateWithLifecycle()
    val saturationStatus by SaturationControl.status.collectAsStateWithLifecycle()
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Desaturation", style = MaterialTheme.typography.titleMedium)

            // The slider shows desaturation; the config stores the inverse as saturation.
            Text("${100 - config.saturationPercent}%", style = MaterialTheme.typography.headlineSmall)
            // Because toInt truncates, a drag to 30.7 stores saturationPercent 70 (100 - 30);
            // position 0 stores 100 and position 100 stores 0.
            Slider(100 - config.saturationPercent.toFloat(), { v -> change { it.copy(saturationPercent = 100 - v.toInt()) } }, valueRange = 0f..100f)

            // Expanded state lives only in this composition, not in EInkConfig, so it resets to
            // collapsed when the card leaves and re-enters composition.
            var saturationDetails by remember { mutableStateOf(false) }
            TextButton(onClick = { saturationDetails = !saturationDetails }) { DetailsButtonLabel(saturationDetails) }
            if (saturationDetails) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "Display-wide compatibility",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Toggling writes displayWideMuted through the same transform path as the
                    // slider.
                    Switch(checked = config.displayWideMuted, onCheckedChange = { enabled -> change { it.copy(displayWideMuted = enabled) } })
                }
                Text(
                    "Use display-wide compatibility on Samsung. Intermediate desaturation needs Shizuku; full grayscale works without it.",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    if (shizukuReady) "Shizuku color controls connected" else "Shizuku needed for intermediate levels",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(saturationStatus, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                // The button disappears as soon as ready emits true, because shizukuReady is
                // collected state; the context passed to connect comes from LocalContext.
                if (!shizukuReady) OutlinedButton({ SaturationControl.connect(context) }, modifier = Modifier.fillMaxWidth()) { ConnectButtonLabel() }
            }
        }
    }
}

/**
 * The label flips with the expanded flag, so the same button both opens and closes the details.
 */
@Composable
private fun DetailsButtonLabel(expanded: Boolean) {
    Text(if (expanded) "Hide details" else "Show details")
}

@Composable
private fun ConnectButtonLabel() {
    Text("Connect Shizuku color controls")
}
