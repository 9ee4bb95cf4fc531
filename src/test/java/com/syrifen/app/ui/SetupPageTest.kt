/*
 * Compose UI tests of the Setup page. They cover the guide's buttons, the list of what the chosen
 * display style still needs, and grants made through Shizuku or adb. opened() takes the next
 * activity the app started from Robolectric's queue, so each call checks one button's intent in
 * the order of the taps. Tests that use Shizuku install ShizukuStandIn before launch, and with
 * allow = false its permission request fails, as the last test shows.
 */
package com.syrifen.app.ui

import android.content.ClipboardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import com.syrifen.app.data.VisualMode
import com.syrifen.app.host.AndroidHost
import com.syrifen.app.stubs.ShizukuStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupPageTest : ScreenTest() {
    /**
     * Pops the next started activity, so this fails for a button that started nothing.
     */
    private fun opened(action: String, data: String?) = shadowOf(app).nextStartedActivity.let {
        assertEquals(action, it.action)
        assertEquals(data, it.dataString)
    }

    @Test
    fun shizukuGuideOpensLinksPicksGrayscaleAndConnects() {
        ShizukuStandIn.install(app)
        launch("Setup").use {
            tap("Download")
            opened(Intent.ACTION_VIEW, "https://shizuku.rikka.app/download/")
            tap("Open setup")
            opened(Intent.ACTION_VIEW, "https://shizuku.rikka.app/guide/setup/")
            tap("View setup steps")
            tap("Setup guide")
            opened(Intent.ACTION_VIEW, "https://shizuku.rikka.app/guide/setup/")
            tap("Use full grayscale")
            assertEquals(VisualMode.MONOCHROME, config.visualMode)
            tap("Connect Shizuku")
            // Connecting runs in the background, and on success the button is relabelled Reconnect
            // Shizuku.
            awaitText("Reconnect Shizuku")
            shows("Connected")
        }
    }

    @Test
    fun setupListsWhatTheStyleNeedsAndGrantsSecureSettingsByShizuku() {
        ShizukuStandIn.install(app)
        launch("Setup").use {
            shows("Muted colors still needs")
            shows("SETUP NEEDED")
            // With nothing granted, Muted colors needs all five items, each shown as a bullet.
            val needs = listOf("System display access", "Notifications", "Shizuku color connection", "Display over other apps", "Scroll & Pacing Engine")
            needs.forEach { shows("• $it") }
            tap("1-Tap Shizuku")
            awaitText("Write Secure Settings granted and verified.")
            // Granting Write Secure Settings through Shizuku removes only the System display
            // access item.
            compose.onNodeWithText("• System display access").assertDoesNotExist()
            // Back from Android's settings screens, where the user granted the rest.
            AndroidHost.grant("notifications", "overlay", "accessibility")
            // Stopping and resuming the activity makes the page check permissions again, as when
            // the user returns from Android's settings.
            it.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            needs.minus("Shizuku color connection").forEach { compose.onNodeWithText("• $it").assertDoesNotExist() }
            // The Shizuku color connection was never made, so it is still listed even though the
            // header says ALL GRANTED.
            shows("• Shizuku color connection")
            shows("ALL GRANTED")
            tap("View setup steps")
            tap("Use full grayscale")
            shows("Grayscale still needs")
            // Grayscale does not list the Shizuku color connection, so nothing remains.
            shows("Nothing. It is ready to turn on.")
        }
    }

    @Test
    fun setupButtonsOpenSettingsShowAdbCommandAndCopyDiagnostics() {
        launch("Setup").use {
            shows("adb shell pm grant com.syrifen.app android.permission.WRITE_SECURE_SETTINGS")
            tap("Grant")
            opened(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "package:com.syrifen.app")
            tap("Enable")
            opened(Settings.ACTION_ACCESSIBILITY_SETTINGS, null)
            tap("Open App Info")
            opened(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.syrifen.app")
            // Index 1 is the second Grant button, which opens the system-settings write
            // permission.
            tap("Grant", 1)
            opened(Settings.ACTION_MANAGE_WRITE_SETTINGS, "package:com.syrifen.app")
            tap("Copy diagnostics to share")
            val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
            // No secure-settings grant was made in this test, so the copied diagnostics report it
            // as false.
            assertTrue(clip.contains("Secure settings: false"))
            tap("ADB Setup")
            // ADB Setup toggles its section, hiding the command that was shown at launch.
            compose.onNodeWithText("adb shell pm grant com.syrifen.app android.permission.WRITE_SECURE_SETTINGS").assertDoesNotExist()
        }
    }

    @Test
    fun refusedShizukuGrantIsShownAndStillNeeded() {
        ShizukuStandIn.install(app, allow = false)
        launch("Setup").use {
            tap("1-Tap Shizuku")
            awaitText("Shizuku permission was denied.")
            shows("• System display access")
        }
    }
}
