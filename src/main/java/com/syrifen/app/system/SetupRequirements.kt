/*
 * Works out from a config which grants its features need, and which of them a SetupAccess snapshot
 * still lacks. The overlay and accessibility rules here are the same ones EInkController.validate
 * uses.
 */
package com.syrifen.app.system

import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.VisualMode

object SetupRequirements {
    fun overlay(c: EInkConfig) = c.visualMode in setOf(VisualMode.MUTED_COLOR, VisualMode.WARM_SEPIA) ||
        c.grainBuildupEnabled || c.ditheringEnabled || c.ghostingSimulationEnabled || c.paperWarmth > 0f ||
        c.paperGrainIntensity > 0f || c.waveformEnabled || c.doomscrollBreakerEnabled ||
        c.intentionalGateEnabled || c.spenScratchpadEnabled

    /**
     * Needed whenever the overlay is needed, and also for two features of its own.
     */
    fun accessibility(c: EInkConfig) = overlay(c) || c.smartWhitelistEnabled || c.pageTurnModeEnabled

    fun missing(c: EInkConfig, a: SetupAccess): List<String> = buildList {
        if (!a.secure) add("System display access")
        if (!a.notifications) add("Notifications")
        // Also listed while an earlier color recovery is pending, even if the current config does
        // not need Shizuku.
        if ((SaturationPolicy.requiresShizuku(c) || a.colorRecovery) && !a.colors) add("Shizuku color connection")
        if (overlay(c) && !a.overlay) add("Display over other apps")
        if (accessibility(c) && !a.accessibility) add("Scroll & Pacing Engine")
        if (c.isRefreshRateCapped && !a.modifySystem) add("Modify system settings for the refresh cap")
    }
}
