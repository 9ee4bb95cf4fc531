package com.syrifen.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.system.EInkController

/**
 * Every branch reads config.value or preview.value, so the controls redraw when either state
 * changes.
 */
@Composable
private fun CalmScreenContent(
    context: Context,
    config: State<EInkConfig>,
    previewRequested: MutableState<Boolean>,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    prefs: EInkPreferences,
    preview: State<Boolean>,
    activationError: MutableState<String?>,
) {
        // navigationBarsPadding keeps the buttons clear of the system navigation bar.
        Column(
                        modifier = Modifier
                            .navigationBarsPadding()
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The keep button exists only while preview.value is true, so it is only
                        // reachable during a preview.
                        if (preview.value) Button(
                            onClick = { EInkController.keepPreview(context) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            shape = RoundedCornerShape(28.dp)
                        ) { Text("Keep before/after") }
                        // Toggles Calm Screen: resets when active, otherwise starts a full session
                        Button(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                            shape = RoundedCornerShape(28.dp), onClick = {
                                if (config.value.isEInkActive) {
                                    EInkController.reset(context)
                                } else {
                                    startCalmScreen(context, notifications, previewRequested, prefs, activationError, preview = false)
                                }
                            }
                        ) { Text(if (config.value.isEInkActive) "Turn Calm Screen off" else "Turn on Calm Screen") }
                        // The duration hint appears only while inactive. A sessionMinutes of 0
                        // means no time limit; 30 reads "Turns off after 30 minutes".
                        if (!config.value.isEInkActive) {
                            Text(
                                if (config.value.sessionMinutes == 0) "Stays on until you turn it off"
                                else "Turns off after ${config.value.sessionMinutes} minutes",
                                Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Preview goes through the same startCalmScreen path as turning on,
                            // differing only in preview = true, and is offered only while Calm
                            // Screen is off.
                            if (!config.value.isEInkActive) TextButton(onClick = {
                                startCalmScreen(context, notifications, previewRequested, prefs, activationError, preview = true)
                            }) { Text("Preview") }
                            // Reset shows in every state and calls the same EInkController.reset
                            // as the toggle's off branch, so it works even when Calm Screen is not
                            // active.
                            TextButton(onClick = { EInkController.reset(context) }) { Text("Reset") }
                        }
                    }
}
