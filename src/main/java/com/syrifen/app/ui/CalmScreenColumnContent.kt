/*
 * Draws the calm screen's bottom control column: a full-width toggle that either calls
 * EInkController.reset or starts the mode through startCalmScreen, plus optional keep and settings
 * buttons. Every branch reads config.value or preview.value during composition, so the layout
 * recomposes whenever those states change. The launcher, preferences and both mutable states are
 * passed straight through to startCalmScreen, and only the preview flag differs between the
 * plain start and the settings path.
 */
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.system.EInkController

/**
 * Private, so it is reachable only from this file; callers own every state object, and this
 * function only reads or forwards them.
 */
@Composable
private fun CalmScreenColumnContent(
    context: Context,
    config: State<EInkConfig>,
    previewRequested: MutableState<Boolean>,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    prefs: EInkPreferences,
    preview: State<Boolean>,
    activationError: MutableState<String?>,
) {
    // Navigation-bar padding is applied first, so the 20dp by 8dp inset is added inside the system
    // inset rather than replacing it.
    Column(
        modifier = Modifier
            .navigationBarsPadding()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The keep button exists only while preview is true; when preview becomes false, the
        // button and its remembered lambda leave composition.
        if (preview.value) {
            // Remembered per context, so the Button gets the same lambda instance across
            // recompositions.
            val keepCurrent = remember(context) { { EInkController.keepPreview(context) } }
            Button(
                onClick = keepCurrent,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                shape = RoundedCornerShape(28.dp),
            ) {
                Text("Keep eco mode")
            }
        }
        // Rebuilt only when a key changes; because config.value is read at click time rather than
        // when the lambda is created, a later config change still picks the right branch.
        val toggle: () -> Unit = remember(config, context, previewRequested, notifications, prefs) {
            {
                if (config.value.isEInkActive) {
                    EInkController.reset(context)
                } else {
                    // preview is false here, which is the only difference from the settings
                    // button below.
                    startCalmScreen(
                        context = context,
                        notifications = notifications,
                        previewRequested = previewRequested,
                        prefs = prefs,
                        activationError = activationError,
                        preview = false,
                    )
                }
            }
        }
        Button(
            onClick = toggle,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp),
            shape = RoundedCornerShape(28.dp),
        ) {
            Text(if (config.value.isEInkActive) "Stop" else "Eco mode")
        }
        // The duration hint is shown only while the mode is off: a sessionMinutes of 0 shows
        // "Stays on until you turn it off", and 15 shows "Turns off after 15 minutes".
        if (!config.value.isEInkActive) {
            Text(
                text = if (config.value.sessionMinutes == 0) {
                    "Stays on until you turn it off"
                } else {
                    "Turns off after ${config.value.sessionMinutes} minutes"
                },
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            if (!config.value.isEInkActive) {
                // Same call as the main toggle, but with preview set to true, and it is
                // offered only while the mode is off.
                val startPreview = remember(previewRequested, context, notifications, prefs) {
                    {
                        startCalmScreen(
                            context = context,
                            notifications = notifications,
                            previewRequested = previewRequested,
                            prefs = prefs,
                            activationError = activationError,
                            preview = true,
                        )
                    }
                }
                TextButton(onClick = startPreview) {
                    Text("Change settings")
                }
            }
            // Unlike the toggle, Reset stays visible in both states, so EInkController.reset can
            // be called even when the mode is already off.
            val reset: () -> Unit = remember(context) { { EInkController.reset(context) } }
            TextButton(onClick = reset) {
                Text("Reset")
            }
        }
    }
}
