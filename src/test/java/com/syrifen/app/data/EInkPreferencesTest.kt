package com.syrifen.app.data

import android.content.Context
import com.syrifen.app.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class EInkPreferencesTest {
    @Before fun setUp() = AndroidHost.reset()

    private val prefs get() = AndroidHost.app.getSharedPreferences("eink_ultra_prefs", Context.MODE_PRIVATE)

    /** The application already loaded once at start; this storage is a fresh install's. */
    private fun install() = prefs.edit().clear()

    /** A fresh process: the singleton loads again from storage. */
    private fun load(): EInkConfig {
        AndroidHost.reset()
        return EInkPreferences.getInstance(AndroidHost.app).config
    }

    @Test fun firstRunGetsRecommendedConfig() {
        ShadowBuild.setManufacturer("samsung")
        install().commit()
        assertEquals(EInkConfig.recommended().copy(displayWideMuted = true), load())
    }

    @Test fun migrationsResetFeaturesOnceAndForceWhitelistOnce() {
        install().putString("visual_mode", "WARM_SEPIA").putInt("saturation_percent", 30).putBoolean("active", true)
            .putBoolean("waveform_enabled", true).putFloat("paper_grain", 2f).putBoolean("smart_whitelist", false).commit()
        val migrated = load()
        assertEquals(EInkConfig(visualMode = VisualMode.WARM_SEPIA, saturationPercent = 30, smartWhitelistEnabled = true), migrated)
        val changed = migrated.copy(isEInkActive = true, waveformEnabled = true, paperGrainIntensity = 2f, smartWhitelistEnabled = false)
        EInkPreferences.getInstance(AndroidHost.app).setConfig(changed)
        assertEquals(changed, load())
    }

    @Test fun everyFieldRoundTrips() {
        load()
        val saved = EInkConfig(true, VisualMode.OFF, SpeedPreset.CUSTOM, 0.5f, true, true, 30, true, 0.5f, 2f, 3f, true, 40,
            true, 3, true, WaveformStyle.GHOST_CLEAR, true, 9, true, 0.4f, DitherMatrixType.SUBTLE_GRAIN, true, 0.3f, true,
            true, 9, setOf("a.b"), true, emptySet(), true, ScratchpadPaperStyle.RULED, 5f, 30, false)
        EInkPreferences.getInstance(AndroidHost.app).setConfig(saved)
        assertEquals(saved, load())
    }

    @Test fun loadClampsRangesAndFallsBackOnUnknownNames() {
        load()
        prefs.edit().putInt("saturation_percent", 150).putFloat("paper_warmth", 2f).putFloat("paper_grain", 5f)
            .putFloat("paper_grain_size", 0.5f).putInt("grain_clear_after", 5000).putString("visual_mode", "BOGUS")
            .putString("dither_type", "BOGUS").putInt("gate_countdown", -1).commit()
        val high = load()
        assertEquals(listOf(100, 1f, 3f, 1f, 1000, VisualMode.MONOCHROME, DitherMatrixType.BAYER_4X4, -1),
            with(high) { listOf(saturationPercent, paperWarmth, paperGrainIntensity, paperGrainSize, grainClearAfter, visualMode, ditherMatrixType, gateCountdownSeconds) })
        prefs.edit().putInt("saturation_percent", -5).putFloat("paper_warmth", -1f).putFloat("paper_grain", -1f)
            .putFloat("paper_grain_size", 9f).putInt("grain_clear_after", -3).commit()
        assertEquals(listOf(0, 0f, 0f, 8f, 0), with(load()) { listOf(saturationPercent, paperWarmth, paperGrainIntensity, paperGrainSize, grainClearAfter) })
    }
}
