/*
 * Robolectric tests of the path from EInkController and SystemSettingsManager down to the real
 * Settings tables. keys lists the eight values a mode may touch, and read() snapshots them in that
 * order, so one list comparison checks every write and every restore. seed() fills in a device's
 * originals before each scenario, and AndroidHost grants decide which permissions are present. The
 * cases check that a refusal writes nothing, the exact values a mode writes, a restore back to the
 * snapshot, and recovery at app start from a journal left behind.
 */
package com.syrifen.app.system

import android.provider.Settings
import com.syrifen.app.EInkApplication
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.data.SpeedPreset
import com.syrifen.app.data.VisualMode
import com.syrifen.app.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemSettingsTest {
    private val app get() = AndroidHost.app
    private val keys = listOf(
        "secure" to "accessibility_display_daltonizer", "secure" to "accessibility_display_daltonizer_enabled",
        "secure" to "high_text_contrast_enabled", "global" to "window_animation_scale",
        "global" to "transition_animation_scale", "global" to "animator_duration_scale",
        "system" to "peak_refresh_rate", "system" to "min_refresh_rate",
    )

    @Before fun setUp() = AndroidHost.reset()

    private fun read() = keys.map { (table, name) ->
        val resolver = app.contentResolver
        when (table) {
            "secure" -> Settings.Secure.getString(resolver, name)
            "global" -> Settings.Global.getString(resolver, name)
            else -> Settings.System.getString(resolver, name)
        }
    }

    /** A device's values; the daltonizer mode is absent, as on a phone that never used it. */
    private fun seed(refreshKeys: Int = 2) {
        val resolver = app.contentResolver
        Settings.Secure.putString(resolver, "accessibility_display_daltonizer_enabled", "0")
        Settings.Secure.putString(resolver, "high_text_contrast_enabled", "0")
        keys.filter { it.first == "global" }.forEach { Settings.Global.putString(resolver, it.second, "1.0") }
        // refreshKeys takes 0, 1 or 2 of these pairs, so a device can lack both refresh keys or
        // have only peak_refresh_rate.
        listOf("peak_refresh_rate" to "120.0", "min_refresh_rate" to "0.0").take(refreshKeys)
            .forEach { Settings.System.putString(resolver, it.first, it.second) }
    }

    /**
     * The mode under test: high-contrast text, the CALM preset (the animation scales become "2.0"
     * below) and a capped refresh rate ("60.0").
     */
    private val mode = EInkConfig(isHighContrastText = true, speedPreset = SpeedPreset.CALM, isRefreshRateCapped = true)

    @Test fun appliesModeVerifiedAndRestoresOriginalsExactly() {
        seed()
        val before = read()
        AndroidHost.grant("secure", "system")
        // Secure and system access alone are not enough: activation is refused because
        // notifications are missing, and the snapshot shows nothing was written.
        assertFalse(EInkController.activate(app, mode))
        assertEquals("Allow notifications so Emergency Reset stays accessible.", EInkController.message.value)
        assertEquals(before, read())

        AndroidHost.grant("notifications")
        assertTrue(EInkController.activate(app, mode))
        AndroidHost.settle()
        // Daltonizer mode "0" and enabled "1", high contrast on, all three animation scales "2.0"
        // and both refresh keys "60.0".
        assertEquals(listOf("0", "1", "1", "2.0", "2.0", "2.0", "60.0", "60.0"), read())
        assertTrue(SystemSettingsManager.hasPendingRecovery(app))

        EInkController.reset(app)
        // The daltonizer mode was absent before and reads as absent again, so the restore brings
        // back its absence, not a default value.
        assertEquals(before, read())
        assertFalse(SystemSettingsManager.hasPendingRecovery(app))
        assertEquals("Original settings restored. Reading mode is off.", EInkController.message.value)
    }

    @Test fun appStartRestoresJournalLeftByDeadProcess() {
        seed()
        val before = read()
        AndroidHost.grant("secure", "notifications")
        // Without the refresh cap no system-table access is needed, so secure and notifications
        // grants are enough.
        assertTrue(EInkController.activate(app, mode.copy(isRefreshRateCapped = false)))
        AndroidHost.reset() // the process dies without a reset

        (app as EInkApplication).onCreate()
        assertEquals(before, read())
        assertEquals("Recovered your original display settings.", EInkController.message.value)
        assertFalse(EInkPreferences.getInstance(app).config.isEInkActive)
    }

    @Test fun applyWritesOnlyWhatTheModeNeedsAndRefusesBeforeWriting() {
        AndroidHost.grant("secure", "system")
        seed(refreshKeys = 0)
        val before = read()
        assertEquals(listOf("This device does not expose a supported refresh-rate setting."),
            SystemSettingsManager.applyVerified(app, mode.copy(isEInkActive = true)).errors)
        // A CUSTOM speed of 12 is outside the 0 to 10 animation-scale range, so it is refused
        // before any write.
        assertEquals(listOf("Animation scale must be between 0 and 10."), SystemSettingsManager.applyVerified(app,
            EInkConfig(isEInkActive = true, speedPreset = SpeedPreset.CUSTOM, customSpeed = 12f)).errors)
        assertEquals(before, read())
        assertFalse(SystemSettingsManager.hasPendingRecovery(app))

        // Full colour turns the daltonizer off without a mode; NORMAL leaves animations alone;
        // only an existing refresh key is capped.
        seed(refreshKeys = 1)
        assertTrue(SystemSettingsManager.applyVerified(app, EInkConfig(isEInkActive = true,
            visualMode = VisualMode.MUTED_COLOR, saturationPercent = 100, isRefreshRateCapped = true)).success)
        // The daltonizer mode stays absent, enabled and high contrast are "0", the animation
        // scales keep "1.0", and only the seeded peak rate is capped while min_refresh_rate stays
        // absent.
        assertEquals(listOf(null, "0", "0", "1.0", "1.0", "1.0", "60.0", null), read())
    }
}
