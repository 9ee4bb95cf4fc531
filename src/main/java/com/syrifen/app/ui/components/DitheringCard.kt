/*
 * Renders a settings card for the paper texture (dithering) and residual shadow (ghosting)
 * settings of an EInkConfig. Each control passes a copy-based transform to onConfigChange instead
 * of building a new config itself. The caller applies the transform, and the card redraws from the
 * config passed back in. Pattern chips and strength sliders show only while their switch is on,
 * and a local toggle reveals a help note.
 */
package com.syrifen.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrifen.app.data.DitherMatrixType
import com.syrifen.app.data.EInkConfig

/**
 * Each edit is sent as a function that changes one field via copy, so every other field comes from
 * whatever config the caller applies it to.
 */
@Composable
fun DitheringCard(
    config: EInkConfig,
    onConfigChange: (transform: (EInkConfig) -> EInkConfig) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Paper effects", style = MaterialTheme.typography.titleMedium)

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Texture", modifier = Modifier.weight(1f))
                Switch(
                    checked = config.ditheringEnabled,
                    onCheckedChange = { v -> onConfigChange { it.copy(ditheringEnabled = v) } },
                )
            }

            // Turning texture off only flips the flag, so the chosen pattern and intensity stay in
            // the config and return unchanged when it is switched back on.
            if (config.ditheringEnabled) {
                // Lays out every DitherMatrixType value two per row, and an odd count leaves one
                // chip in the last row. For example, five values give rows of 2, 2 and 1. A chip
                // is selected when its value equals config.ditherMatrixType, so exactly one chip
                // is marked.
                DitherMatrixType.values().toList().chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { pattern ->
                            FilterChip(
                                selected = config.ditherMatrixType == pattern,
                                onClick = { onConfigChange { it.copy(ditherMatrixType = pattern) } },
                                label = { Text(pattern.label) },
                            )
                        }
                    }
                }

                // toInt truncates rather than rounds, so an intensity of 0.456 shows as 45%.
                Text("Texture strength · ${(config.ditheringIntensity * 100).toInt()}%")
                // The range 0..1 matches the percent label, and each value change during a drag
                // goes to onConfigChange.
                Slider(
                    value = config.ditheringIntensity,
                    onValueChange = { v -> onConfigChange { it.copy(ditheringIntensity = v) } },
                    valueRange = 0f..1f,
                )
            }

            HorizontalDivider()

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Residual shadows", modifier = Modifier.weight(1f))
                Switch(
                    checked = config.ghostingSimulationEnabled,
                    onCheckedChange = { v -> onConfigChange { it.copy(ghostingSimulationEnabled = v) } },
                )
            }

            // As with texture, hiding these controls keeps ghostingIntensity in the config.
            if (config.ghostingSimulationEnabled) {
                Text("Shadow strength · ${(config.ghostingIntensity * 100).toInt()}%")
                Slider(
                    value = config.ghostingIntensity,
                    onValueChange = { v -> onConfigChange { it.copy(ghostingIntensity = v) } },
                    valueRange = 0f..1f,
                )
            }

            // remember keeps this flag across recompositions only. It is not stored in EInkConfig
            // and resets when the card leaves composition.
            var help by remember { mutableStateOf(false) }
            TextButton(onClick = { help = !help }) {
                Text("Fidelity notes")
            }
            if (help) {
                Text(
                    "These are simulated paper patterns and shadows. " +
                        "They never capture another app’s screen. " +
                        "Use paper buildup for residue that grows as you browse, " +
                        "then clear it with a refresh.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
