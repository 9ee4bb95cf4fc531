/*
 * Compose UI tests of the main screen as a user meets it, sharing the ScreenTest helpers with the
 * other screen tests. Each helper performs one gesture, then settles AndroidHost and waits for
 * Compose to go idle, so the assertions see state after the app has reacted. MainScreenTest covers
 * recovery at start-up and the widget refresh, the notifications request before turning on, the
 * timed preview, reset to originals, the style tiles, widget pinning, and how a refused permission
 * message is shown.
 */
package com.syrifen.app.ui

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertRangeInfoEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.syrifen.app.EInkApplication
import com.syrifen.app.MainActivity
import com.syrifen.app.R
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.data.VisualMode
import com.syrifen.app.host.AndroidHost
import com.syrifen.app.service.EInkOverlayService
import com.syrifen.app.widget.EInkWidgets
import com.syrifen.app.widget.WideWidget
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The user's side of the main screen, shared by the three screen test classes of this package. */
abstract class ScreenTest {
    /**
     * The rule is empty because each test starts its own MainActivity through launch() and
     * ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = AndroidHost.reset()

    val app get() = AndroidHost.app
    /**
     * This is a getter, so each read fetches the configuration as currently saved.
     */
    val config get() = EInkPreferences.getInstance(app).config

    /**
     * page is sent as the "page" extra to open a given page, such as "Display Style" or "Setup".
     */
    fun launch(page: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(app, MainActivity::class.java).apply { page?.let { putExtra("page", it) } })

    /** Taps the index-th node showing text, scrolled into view first when it is in the page. */
    fun tap(text: String, index: Int = 0) {
        // performScrollTo fails for a node outside a scrollable container, so runCatching lets
        // such nodes be tapped where they are.
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
        AndroidHost.settle()
        compose.waitForIdle()
    }

    /** Flips the index-th switch beside the text label. */
    fun switch(label: String, index: Int = 0) {
        // Matches any toggleable node with a sibling that carries the label, so index picks among
        // several switches beside the same text.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText(label)))[index].performScrollTo().performClick()
        AndroidHost.settle()
    }

    /** Drags the index-th slider on the page to value. */
    fun slide(index: Int, value: Float) {
        // Sliders are found by their SetProgress action, and value is given in the slider's own
        // units, such as 70 for a percentage or 0.5 for a fraction.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index].performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        AndroidHost.settle()
    }

    fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    /** Waits for background work (Shizuku) until text is on screen. */
    fun awaitText(text: String) = AndroidHost.await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun secure(key: String): String? = Settings.Secure.getString(app.contentResolver, key)
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : ScreenTest() {
    private val enabled = "accessibility_display_daltonizer_enabled"

    /** Answers the notifications request the screen made, as the user does in Android's dialog. */
    private fun answer(scenario: ActivityScenario<MainActivity>, allow: Boolean) = scenario.onActivity {
        // Robolectric keeps the last permission request, and the only permission in it may be
        // POST_NOTIFICATIONS.
        val request = shadowOf(it).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The grant comes before the callback so that the app's own permission check agrees with
        // the result it receives.
        if (allow) AndroidHost.grant("notifications")
        @Suppress("DEPRECATION")
        it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (allow) 0 else -1))
    }.also { AndroidHost.settle(); compose.waitForIdle() }

    private fun pass(seconds: Long) {
        // Advances the main looper's clock so that delayed work, such as the preview timer, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        AndroidHost.settle()
        compose.waitForIdle()
    }

    @Test
    fun startRecoversRefreshesWidgetsAndOpensTheAskedPage() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WideWidget::class.java, R.layout.widget_wide)
        // Saved as active with saturation 20, as if the process had died while the mode was on.
        EInkPreferences.getInstance(app).update { it.copy(isEInkActive = true, saturationPercent = 20) }
        // Robolectric ran onCreate before reset() freshened the app's singletons; it runs again as at
        // a process start after the app died while on.
        (app as EInkApplication).onCreate()
        pass(1)
        assertFalse(config.isEInkActive)
        // Recovery turned the mode off and refreshed the bound widget, whose stats show 100 - 20 =
        // 80% muted.
        assertEquals("80% muted  ·  Grain 150%", widgets.getViewFor(id).findViewById<TextView>(R.id.widget_stats).text)
        launch().use { shows("Turn on Calm Screen"); shows("Your calm, one tap away.") }
        launch("Setup").use { shows("Permissions & setup") }
    }

    @Test
    fun turnOnAsksForNotificationsThenTurnOffRestores() {
        AndroidHost.grant("secure", "overlay", "accessibility")
        launch().use {
            tap("Grayscale")
            tap("Turn on Calm Screen")
            // Turning on first asks for notifications, and nothing is written until the answer
            // comes.
            assertNull(secure(enabled))
            answer(it, allow = true)
            assertEquals("1", secure(enabled))
            assertEquals("0", secure("accessibility_display_daltonizer"))
            assertNotNull(AndroidHost.service(EInkOverlayService::class.java))
            shows("Android display-wide grayscale settings enabled. Brightness remains under your control.")
            tap("Turn Calm Screen off")
            // The key was absent before turning on, so the restore leaves it absent.
            assertNull(secure(enabled))
            shows("Original settings restored. Reading mode is off.")
            shows("Turn on Calm Screen")
        }
    }

    @Test
    fun previewRestoresAfter15SecondsUnlessKept() {
        AndroidHost.grant("secure", "overlay", "accessibility")
        launch().use {
            tap("Grayscale")
            // The asked preview goes on once notifications are allowed.
            tap("Preview")
            answer(it, allow = true)
            assertEquals("1", secure(enabled))
            shows("15-second preview. Tap Keep to continue, or settings restore automatically.")
            // After 15 seconds without Keep, the preview restores the settings and leaves the mode
            // off.
            pass(15)
            assertNull(secure(enabled))
            assertFalse(config.isEInkActive)
            tap("Preview")
            tap("Keep before/after")
            pass(15)
            // Keep before/after makes the preview permanent, so the same 15 seconds change
            // nothing.
            assertTrue(config.isEInkActive)
            assertEquals("1", secure(enabled))
            shows("Reading mode kept. Emergency Reset remains in your notification.")
        }
    }

    @Test
    fun resetRestoresTheOriginalSettings() {
        // The originals are not defaults, so reset must bring back these exact values.
        Settings.Secure.putString(app.contentResolver, enabled, "0")
        Settings.Secure.putString(app.contentResolver, "accessibility_display_daltonizer", "12")
        AndroidHost.grant("secure", "notifications", "overlay", "accessibility")
        launch().use {
            tap("Grayscale")
            tap("Turn on Calm Screen")
            assertEquals("1", secure(enabled))
            tap("Reset")
            assertEquals("0", secure(enabled))
            assertEquals("12", secure("accessibility_display_daltonizer"))
            assertFalse(config.isEInkActive)
        }
    }

    @Test
    fun displayTilesSaveTheStyleAndThePreviewCompares() {
        launch().use {
            VisualMode.values().forEach { mode ->
                tap(mode.title)
                assertEquals(mode, config.visualMode)
                // Each tile is saved to the configuration and also marked selected for
                // accessibility.
                compose.onNodeWithContentDescription("${mode.title} display style").assertIsSelected()
            }
            compose.onNodeWithContentDescription("Illustration of the same phone before and after your paper settings").assertExists()
            // The compare slider runs from 0 to 1, and setting 0.9 must show in its range info.
            compose.onNodeWithContentDescription("Compare before and after")
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.9f) }
                .assertRangeInfoEquals(ProgressBarRangeInfo(0.9f, 0f..1f))
        }
    }

    @Test
    fun widgetGalleryPinsEachSizeOrPointsToThePicker() {
        val manager = AppWidgetManager.getInstance(app)
        launch().use {
            tap("Add this widget")
            // Pinning is unsupported by default, so the button sends the user to the launcher's
            // picker with a toast.
            assertEquals("Open your launcher’s widget picker and choose E Ink Mode.", ShadowToast.getTextOfLatestToast())
            shadowOf(manager).setRequestPinAppWidgetSupported(true)
            // With pinning supported, the index-th Add this widget button pins exactly one widget
            // of the matching provider, so the buttons follow the provider order.
            EInkWidgets.providers.forEachIndexed { index, provider ->
                tap("Add this widget", index)
                assertEquals(1, manager.getAppWidgetIds(ComponentName(app, provider)).size)
            }
        }
    }

    @Test
    fun refusedNotificationsShowValidatesMessageOnce() {
        AndroidHost.grant("secure", "overlay", "accessibility")
        launch().use {
            tap("Grayscale")
            tap("Turn on Calm Screen")
            answer(it, allow = false)
            val refused = "Allow notifications so Emergency Reset stays accessible."
            // The refusal message appears once, and nothing is applied.
            compose.onAllNodesWithText(refused).assertCountEquals(1)
            assertFalse(config.isEInkActive)
            assertNull(secure(enabled))
            // A later message shows the earlier refusal apart, as an error.
            tap("Reset")
            shows("Original settings restored. Reading mode is off.")
            // The reset message appears while the refusal stays on screen exactly once.
            compose.onAllNodesWithText(refused).assertCountEquals(1)
        }
    }
}
