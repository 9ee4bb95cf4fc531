/*
 * Handles automation broadcasts that flash the e-ink overlay, turn the e-ink state on or off,
 * toggle it, or set the visual mode. Each action maps to a single call into EInkOverlayService or
 * EInkController. Unknown actions and null intents do nothing.
 */
package com.syrifen.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.data.VisualMode
import com.syrifen.app.service.EInkOverlayService
import com.syrifen.app.system.EInkController

class ModesReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_TRIGGER_FLASH = "com.syrifen.app.action.TRIGGER_FLASH"
        const val ACTION_SET_ACTIVE = "com.syrifen.app.action.SET_EINK_ACTIVE"
        const val ACTION_SET_PROFILE = "com.syrifen.app.action.SET_VISUAL_PROFILE"
        const val ACTION_TOGGLE = "com.syrifen.app.action.TOGGLE_EINK"
        const val EXTRA_ACTIVE = "active"
        const val EXTRA_PROFILE = "profile"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action returns here, before preferences are read.
        val action = intent?.action ?: return
        val prefs = EInkPreferences.getInstance(context)
        Log.d("ModesReceiver", "Received automation action: $action")

        when (action) {
            ACTION_TRIGGER_FLASH -> {
                // When getInstance returns null, the flash request is silently dropped.
                EInkOverlayService.getInstance()?.triggerWaveformClear()
            }
            ACTION_SET_ACTIVE -> {
                // A missing active extra defaults to false, so the broadcast resets instead of
                // activating.
                if (intent.getBooleanExtra(EXTRA_ACTIVE, false)) {
                    EInkController.activate(context)
                } else {
                    EInkController.reset(context)
                }
            }
            ACTION_SET_PROFILE -> {
                // A missing profile becomes an empty string, which valueOf rejects; that case and
                // any unknown name leave the config unchanged.
                val mode = runCatching { VisualMode.valueOf(intent.getStringExtra(EXTRA_PROFILE).orEmpty()) }
                if (mode.isSuccess) {
                    EInkController.update(context) { it.copy(visualMode = mode.getOrThrow()) }
                }
            }
            ACTION_TOGGLE -> {
                // The stored active flag decides which of the two opposite calls the toggle makes.
                if (prefs.config.isEInkActive) {
                    EInkController.reset(context)
                } else {
                    EInkController.activate(context)
                }
            }
        }
    }
}
