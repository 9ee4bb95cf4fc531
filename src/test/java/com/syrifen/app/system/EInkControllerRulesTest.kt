/*
 * Tests EInkController.activate's requirement order and its session timer. Each requirement is
 * withheld in turn to show that activation fails with only the first missing one, and that it
 * changes nothing until all are present. A second test checks that a timed session turns the mode
 * off and restores settings, and that a session without a limit does not expire.
 */
package com.syrifen.app.system

import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.data.VisualMode
import com.syrifen.app.host.AndroidHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EInkControllerRulesTest {
    @Before fun setUp() = AndroidHost.reset()

    private val app get() = AndroidHost.app
    private val daltonizer = "accessibility_display_daltonizer_enabled"
    private fun secure(name: String) = Settings.Secure.getString(app.contentResolver, name)
    private val active get() = EInkPreferences.getInstance(app).config.isEInkActive

    @Test fun activateReportsOnlyTheFirstMissingRequirementAndChangesNothing() {
        Settings.System.putString(app.contentResolver, "peak_refresh_rate", "120.0")
        val config = EInkConfig(visualMode = VisualMode.MUTED_COLOR, saturationPercent = 50, isRefreshRateCapped = true)
        val recovery = app.getSharedPreferences("app_saturation_recovery", Context.MODE_PRIVATE)
        // The steps are in check order: each message is expected while its requirement is missing,
        // and the lambda then supplies that requirement.
        val steps = listOf<Pair<String, () -> Unit>>(
            "Grayscale needs system-color access" to { AndroidHost.grant("secure") },
            "Allow notifications" to { AndroidHost.grant("notifications"); recovery.edit().putBoolean("display_pending", true).commit() },
            "Reconnect Shizuku color controls to finish" to { recovery.edit().clear().commit() },
            "Connect Shizuku color controls for intermediate" to {
                // A backend that accepts every level counts as a Shizuku colour connection for the
                // 50 % muted setting.
                SaturationControl.installTestBackend(object : SaturationBackend { override fun apply(target: String, level: Int) = true })
            },
            "Allow Display over other apps" to { AndroidHost.grant("overlay") },
            "Enable Scroll & Pacing Engine" to { AndroidHost.grant("accessibility") },
            "60Hz requires Modify system settings" to { AndroidHost.grant("system") },
        )
        for ((message, grant) in steps) {
            assertFalse(message, EInkController.activate(app, config))
            assertTrue(EInkController.message.value, EInkController.message.value.startsWith(message))
            assertTrue(EInkController.hasFailure && !active)
            // The daltonizer key stays unset, showing that a failed activation writes no setting.
            assertNull(secure(daltonizer))
            grant()
        }
        assertTrue(EInkController.activate(app, config))
        assertTrue(active)
        // Muted colour leaves the daltonizer at 0, and the 120.0 peak refresh rate is capped to
        // 60.0.
        assertEquals("0", secure(daltonizer))
        assertEquals("60.0", Settings.System.getString(app.contentResolver, "peak_refresh_rate"))
    }

    @Test fun sessionExpiryTurnsTheModeOffAndRestoresSettings() {
        AndroidHost.grant("secure", "notifications")
        // The daltonizer starts at 0, so restoring it after expiry must give back that value.
        Settings.Secure.putString(app.contentResolver, daltonizer, "0")
        val looper = shadowOf(Looper.getMainLooper())
        assertTrue(EInkController.activate(app, EInkConfig(sessionMinutes = 30)))
        assertEquals("1", secure(daltonizer))
        // At 29 of 30 minutes the mode is still on; one more minute ends it.
        looper.idleFor(Duration.ofMinutes(29))
        assertTrue(active)
        looper.idleFor(Duration.ofMinutes(1))
        assertFalse(active)
        assertEquals("0", secure(daltonizer))
        assertEquals("Original settings restored. Reading mode is off.", EInkController.message.value)
        assertTrue(EInkController.activate(app, EInkConfig()))
        // A default config sets no session limit, so a full day passes without expiry.
        looper.idleFor(Duration.ofDays(1))
        assertTrue(active)
    }
}
