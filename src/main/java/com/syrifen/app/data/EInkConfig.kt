/*
 * Holds one immutable snapshot of display and behaviour settings: visual mode and saturation,
 * animation speed, paper warmth and grain, waveform, dithering and ghosting options, gates for
 * listed app packages, a color whitelist and scratchpad styling. As a data class, a setting is
 * changed by building a new instance with copy. The defaults leave every Boolean flag off except
 * paperHapticsEnabled. The companion object supplies a second starting point beside the
 * constructor defaults.
 */
package com.syrifen.app.data

/**
 * Data class holding all configuration values.
 */
data class EInkConfig(
    val isEInkActive: Boolean = false,
    val visualMode: VisualMode = VisualMode.MONOCHROME,
    val speedPreset: SpeedPreset = SpeedPreset.NORMAL,
    val customSpeed: Float = 1.0f,
    val isRefreshRateCapped: Boolean = false,
    val isHighContrastText: Boolean = false,
    val saturationPercent: Int = 45,
    val displayWideMuted: Boolean = false,
    val paperWarmth: Float = 0f,
    val paperGrainIntensity: Float = 0f,
    val paperGrainSize: Float = 1.0f,
    val grainBuildupEnabled: Boolean = false,
    val grainClearAfter: Int = 12,
    val waveformEnabled: Boolean = false,
    val waveformScrollThreshold: Int = 8,
    val waveformOnAppSwitch: Boolean = false,
    val waveformStyle: WaveformStyle = WaveformStyle.REGAL,
    val doomscrollBreakerEnabled: Boolean = false,
    val doomscrollVelocityThreshold: Int = 4,
    val ditheringEnabled: Boolean = false,
    val ditheringIntensity: Float = 0.2f,
    val ditherMatrixType: DitherMatrixType = DitherMatrixType.BAYER_4X4,
    val ghostingSimulationEnabled: Boolean = false,
    val ghostingIntensity: Float = 0.12f,
    val pageTurnModeEnabled: Boolean = false,
    val intentionalGateEnabled: Boolean = false,
    val gateCountdownSeconds: Int = 5,
    val distractingAppPackages: Set<String> = setOf(
        "com.instagram.android",
        "com.zhiliaoapp.musically",   // TikTok
        "com.google.android.youtube",
        "com.reddit.frontpage",
        "com.twitter.android",
        "com.facebook.katana"
    ),
    val smartWhitelistEnabled: Boolean = false,
    val colorWhitelistPackages: Set<String> = setOf(
        "com.sec.android.app.camera",
        "com.sec.android.gallery3d",
        "com.google.android.apps.photos",
        "com.google.android.apps.maps",
        "com.waze",
        "com.google.android.GoogleCamera"
    ),
    val spenScratchpadEnabled: Boolean = false,
    val scratchpadPaperStyle: ScratchpadPaperStyle = ScratchpadPaperStyle.GRID,
    val scratchpadPenStrokeWidth: Float = 3.5f,
    val sessionMinutes: Int = 0,
    val paperHapticsEnabled: Boolean = true
) {
    // Reads customSpeed only when speedPreset is CUSTOM; under any other preset the preset's own
    // scale wins. For example, NORMAL with customSpeed 0.5 still yields NORMAL.scale, so the
    // stored custom value is kept but has no effect.
    val effectiveAnimationScale: Float
        get() = if (speedPreset == SpeedPreset.CUSTOM) customSpeed else speedPreset.scale

    // recommended() overrides only six fields and leaves the rest at their defaults, so
    // isEInkActive is still false in the preset it returns.
    companion object {
        /** Preset with muted color, warmth and paper grain, and the color whitelist on. */
        fun recommended() = EInkConfig(
            visualMode = VisualMode.MUTED_COLOR,
            saturationPercent = 50,
            paperWarmth = 0.35f,
            paperGrainIntensity = 1.5f,
            paperGrainSize = 1.6f,
            smartWhitelistEnabled = true
        )
    }
}
