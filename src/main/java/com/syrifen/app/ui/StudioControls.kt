/*
 * Builds three settings cards with Jetpack Compose: e-paper buildup controls, guidance for
 * connecting Shizuku, and a gallery of home-screen widgets. Each card reads an EInkConfig it is
 * given and never changes it directly. Edits go out through `change` as a copy-based transform,
 * and the caller applies that transform to its current config. Live values come from two shared
 * flows, EInkOverlayService.residueCount and SaturationControl.ready, which are collected with
 * lifecycle awareness. Small private composables at the end supply the fixed button and chip
 * labels.
 */
package com.syrifen.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.syrifen.app.data.VisualMode
import com.syrifen.app.service.EInkOverlayService
import com.syrifen.app.system.PaperBuildup
import com.syrifen.app.system.SaturationControl
import com.syrifen.app.widget.EInkWidgets

/**
 * Shows a toggle for buildup and, while it is on, a threshold picker, a progress bar of residue
 * against that threshold, and a manual clear button.
 */
@Composable
fun PaperBuildupCard(
    config: EInkConfig,
    change: (transform: (EInkConfig) -> EInkConfig) -> Unit
) {
    // Each new count recomposes both the progress bar and the number on the clear button.
    val residue by EInkOverlayService.residueCount.collectAsStateWithLifecycle()
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "E-paper buildup",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                Switch(
                    checked = config.grainBuildupEnabled,
                    onCheckedChange = { v -> change { it.copy(grainBuildupEnabled = v) } }
                )
            }
            // When buildup is off, only the title row and switch are drawn, so the residue value
            // goes unshown.
            if (config.grainBuildupEnabled) {
                Text(
                    "Residue builds with scrolling and app changes.",
                    style = MaterialTheme.typography.bodySmall
                )
                Text("Clear after", style = MaterialTheme.typography.labelLarge)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A chip is selected only on exact equality, so a stored threshold outside
                    // this fixed list leaves no chip highlighted. The value 0 is shown as "Never"
                    // by PaperBuildupChipLabel.
                    for (option in listOf(0, 12, 32, 100, 250, 500, 1000)) {
                        FilterChip(
                            selected = config.grainClearAfter == option,
                            onClick = { change { it.copy(grainClearAfter = option) } },
                            label = { PaperBuildupChipLabel(option) }
                        )
                    }
                }
                // With a threshold of 32, a residue of 16 gives 0.5. A residue of 40 gives 1.25,
                // which coerceIn clamps to a full bar.
                LinearProgressIndicator(
                    progress = {
                        // A threshold of 0 means "never clear"; progress is then measured against the
                        // buildup's cap of MAX_CHANGES.
                        (residue.toFloat() / (config.grainClearAfter.takeIf { it > 0 } ?: PaperBuildup.MAX_CHANGES))
                            .coerceIn(0f, 1f)
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                // This does nothing while EInkOverlayService.instance is null. The button is also
                // disabled unless config.isEInkActive.
                OutlinedButton(
                    onClick = { EInkOverlayService.instance?.clearPaper() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = config.isEInkActive
                ) { PaperBuildupClearLabel(residue) }
                Text(
                    "A visual simulation of e-paper refresh; grain gently shifts during use. No screen capture.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Explains Shizuku, shows its connection state, and offers download, setup, a grayscale fallback
 * and a connect action.
 */
@Composable
fun ShizukuGuide(
    config: EInkConfig,
    change: (transform: (EInkConfig) -> EInkConfig) -> Unit
) {
    val context = LocalContext.current
    // This one flag drives both the status text and the connect button's label.
    val ready by SaturationControl.ready.collectAsStateWithLifecycle()
    // Opens the URL with an ACTION_VIEW intent through the composition's context.
    fun open(url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ShizukuTitle()
            Text(
                "Shizuku is a separate, free app that lets E Ink Mode use Android’s display controls without rooting your phone. It enables muted colors between full color and grayscale.",
                style = MaterialTheme.typography.bodyMedium
            )
            // Both states use the primary colour, so only the wording tells them apart.
            Text(if (ready) "Connected" else "Not connected", color = MaterialTheme.colorScheme.primary)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { open("https://shizuku.rikka.app/download/") }) { DownloadLabel() }
                // getLaunchIntentForPackage returns null when that package has no launchable
                // activity on the device. In that case the setup guide page opens instead.
                OutlinedButton(
                    onClick = {
                        val intent = context.packageManager
                            .getLaunchIntentForPackage("moe.shizuku.privileged.api")
                        if (intent != null) context.startActivity(intent)
                        else open("https://shizuku.rikka.app/guide/setup/")
                    }
                ) { OpenSetupLabel() }
            }
            // Uses remember rather than rememberSaveable, so the steps collapse again whenever the
            // composition is recreated.
            var expanded by remember { mutableStateOf(false) }
            TextButton(onClick = { expanded = !expanded }) { SetupStepsLabel() }
            if (expanded) {
                Text(
                    "1. Install Shizuku from its official download page.\n" +
                        "2. Follow its Wireless debugging instructions to pair and start it. Keep the phone on Wi-Fi during setup.\n" +
                        "3. Return here, tap Connect and allow E Ink Mode.\n" +
                        "4. Start Shizuku again after restarting your phone.",
                    style = MaterialTheme.typography.bodyMedium
                )
                TextButton(onClick = { open("https://shizuku.rikka.app/guide/setup/") }) {
                    SetupGuideLabel()
                }
                Text(
                    "Prefer no Shizuku? Full grayscale uses Android’s native color correction after the required setup permission is granted. Intermediate muted colors need Shizuku.",
                    style = MaterialTheme.typography.bodySmall
                )
                // This only sets visualMode to MONOCHROME through `change`; nothing here asks for
                // the permission the text mentions.
                OutlinedButton(
                    onClick = { change { it.copy(visualMode = VisualMode.MONOCHROME) } }
                ) { FullGrayscaleLabel() }
            }
            // connect is called on every tap, including when already ready, which is why the label
            // then reads "Reconnect".
            Button(onClick = { SaturationControl.connect(context) }, modifier = Modifier.fillMaxWidth()) {
                ConnectLabel(ready)
            }
        }
    }
}

/**
 * Draws one preview card per widget size and pins the chosen size through EInkWidgets.pin with the
 * card's index. The order of `sizes` therefore has to match the indexes that pin expects.
 */
@Composable
fun WidgetGallery(config: EInkConfig) {
    val context = LocalContext.current
    Text("Your calm, one tap away.", style = MaterialTheme.typography.titleLarge)
    val sizes = listOf("Pocket · 2 × 2", "Everyday · 4 × 2", "Paper studio · 4 × 3")
    // Each size adds detail to the last: index 0 shows only the badge and status, index 1 adds the
    // stats line, and index 2 also lists the actions.
    sizes.forEachIndexed { index, title ->
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    LeafBadge(Modifier.size(44.dp))
                    Column {
                        Text("E Ink Mode", style = MaterialTheme.typography.titleLarge)
                        Text(
                            if (config.isEInkActive) "Mode is on" else "Ready when you are",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                if (index > 0) {
                    // A saturationPercent of 30 shows "70% muted". A paperGrainIntensity of 0.357
                    // becomes 35.7, which toInt truncates to 35%.
                    Text("${100 - config.saturationPercent}% muted · Grain ${(config.paperGrainIntensity * 100).toInt()}%")
                }
                if (index == 2) {
                    Text(
                        "Turn on / off   ·   Clear paper   ·   Restore",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // When pin returns false, a long toast sends the user to the launcher's own widget
                // picker.
                Button(
                    onClick = {
                        val pinned = EInkWidgets.pin(context, index)
                        if (!pinned) {
                            Toast.makeText(
                                context,
                                "Open your launcher’s widget picker and choose E Ink Mode.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { AddWidgetLabel() }
            }
        }
    }
    Text(
        "Resize to fit. The leaf blooms when mode changes and turns through a paper refresh when tapped. Animation support depends on your launcher.",
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Showing 0 as "Never" matches the progress bar, which treats 0 as having no threshold.
 */
@Composable
private fun PaperBuildupChipLabel(option: Int) {
    Text(if (option == 0) "Never" else option.toString())
}

/**
 * Shows the residue count as it is, without the clamping the progress bar applies.
 */
@Composable
private fun PaperBuildupClearLabel(residue: Int) {
    Text("Clear paper ($residue)")
}

/**
 * Depends only on the `ready` flag, not on whether Shizuku is installed.
 */
@Composable
private fun ConnectLabel(ready: Boolean) {
    Text(if (ready) "Reconnect Shizuku" else "Connect Shizuku")
}

@Composable
private fun ShizukuTitle() {
    Text("Meet Shizuku", style = MaterialTheme.typography.titleLarge)
}

@Composable
private fun DownloadLabel() {
    Text("Download")
}

@Composable
private fun OpenSetupLabel() {
    Text("Open setup")
}

/**
 * Label for the toggle that shows or hides the numbered setup steps and the grayscale fallback.
 */
@Composable
private fun SetupStepsLabel() {
    Text("View setup steps")
}

@Composable
private fun SetupGuideLabel() {
    Text("Setup guide")
}

/**
 * Label for the button that switches visualMode to MONOCHROME in ShizukuGuide.
 */
@Composable
private fun FullGrayscaleLabel() {
    Text("Use full grayscale")
}

/**
 * The same label appears on all three gallery cards, whatever their size.
 */
@Composable
private fun AddWidgetLabel() {
    Text("Add this widget")
}
