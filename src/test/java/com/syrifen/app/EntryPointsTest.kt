package com.syrifen.app

import android.content.Intent
import android.os.Looper
import android.os.VibrationEffect
import android.os.VibratorManager
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.data.VisualMode
import com.syrifen.app.host.AndroidHost
import com.syrifen.app.receiver.ModesReceiver
import com.syrifen.app.service.EInkAccessibilityService
import com.syrifen.app.service.EInkOverlayService
import com.syrifen.app.service.EInkQuickTileService
import com.syrifen.app.system.EInkController
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    private val app get() = AndroidHost.app
    private val config get() = EInkPreferences.getInstance(app).config
    private val gray get() = Settings.Secure.getString(app.contentResolver, "accessibility_display_daltonizer_enabled")

    @Before fun setUp() {
        AndroidHost.reset()
        EInkPreferences.getInstance(app).setConfig(EInkConfig())
    }

    private fun event(type: Int, pkg: String) = AccessibilityEvent(type).apply { packageName = pkg; className = "$pkg.Main" }

    @Test fun scrollEngineTracksAppGivesPageTurnHapticsAndStopsModeWhenDisabled() {
        AndroidHost.grant("secure", "notifications", "accessibility")
        val engine = AndroidHost.accessibility!!
        engine.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.reader"))
        assertEquals("com.example.reader", EInkAccessibilityService.currentPackage)

        assertTrue(EInkController.activate(app, EInkConfig(pageTurnModeEnabled = true)))
        AndroidHost.settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        engine.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_SCROLLED, "com.example.reader"))
        val vibrator = app.getSystemService(VibratorManager::class.java).defaultVibrator
        assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(vibrator).effectId)

        engine.onUnbind(null)
        AndroidHost.settle()
        assertEquals("Scroll & Pacing Engine was disabled. Reading mode stopped.", EInkController.message.value)
        assertEquals(false, config.isEInkActive)
        assertNull(gray)
        assertNull(AndroidHost.service(EInkOverlayService::class.java))
    }

    @Test fun quickTileTogglesModeAndShowsState() {
        AndroidHost.grant("secure", "notifications")
        val tile = Robolectric.buildService(EInkQuickTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE to "E-Ink Mode", tile.qsTile.state to tile.qsTile.label)

        tile.onClick()
        AndroidHost.settle()
        assertEquals(Tile.STATE_ACTIVE to "E-Ink (MONO)", tile.qsTile.state to tile.qsTile.label)
        assertEquals("1", gray)

        tile.onClick()
        AndroidHost.settle()
        assertEquals(Tile.STATE_INACTIVE to "E-Ink Mode", tile.qsTile.state to tile.qsTile.label)
        assertNull(gray)
    }

    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(action).setPackage(app.packageName).apply(extras))
        AndroidHost.settle()
    }

    @Test fun automationBroadcastsDriveTheMode() {
        AndroidHost.grant("secure", "notifications", "overlay")
        send(ModesReceiver.ACTION_SET_ACTIVE) { putExtra(ModesReceiver.EXTRA_ACTIVE, true) }
        assertEquals(true to "1", config.isEInkActive to gray)

        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val shown = windows.views.size
        send(ModesReceiver.ACTION_TRIGGER_FLASH)
        assertEquals(shown + 1, windows.views.size)

        send(ModesReceiver.ACTION_SET_PROFILE) { putExtra(ModesReceiver.EXTRA_PROFILE, "OFF") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(VisualMode.OFF to null, config.visualMode to gray)

        send(ModesReceiver.ACTION_TOGGLE)
        assertEquals(false, config.isEInkActive)
        assertEquals("Original settings restored. Reading mode is off.", EInkController.message.value)
    }
}
