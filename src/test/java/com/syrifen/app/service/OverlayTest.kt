/*
 * Drives EInkOverlayService end to end under Robolectric. Each test activates reading mode through
 * EInkController with a chosen EInkConfig, then feeds synthetic accessibility events to the app's
 * accessibility service as if apps were opened or scrolled. It then inspects the windows added
 * through WindowManager, the vibrator, Secure settings, notifications and saved notes. The main
 * looper clock is advanced by hand, so countdowns, pulse lengths and scroll windows are checked at
 * exact times. AndroidHost.reset before each test and AndroidHost.settle after each step keep the
 * tests independent and let queued work finish.
 */
package com.syrifen.app.service

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.VibratorManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.core.view.children
import com.syrifen.app.NoteExportActivity
import com.syrifen.app.R
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.data.NoteStore
import com.syrifen.app.data.VisualMode
import com.syrifen.app.host.AndroidHost
import com.syrifen.app.receiver.ModesReceiver
import com.syrifen.app.stubs.ShizukuStandIn
import com.syrifen.app.system.EInkController
import com.syrifen.app.system.SaturationControl
import com.syrifen.app.ui.overlay.IntentionalGateView
import com.syrifen.app.ui.overlay.SPenScratchpadView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app get() = AndroidHost.app
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val vibrator get() = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
    private val reader = "com.example.reader"
    private val camera = "com.google.android.GoogleCamera"
    /**
     * Every overlay the service adds through WindowManager is one entry here, so views().size
     * counts overlay windows.
     */
    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private fun gates() = views().count { it is IntentionalGateView }
    private fun secure(key: String) = Settings.Secure.getString(app.contentResolver, key)
    private fun service() = AndroidHost.service(EInkOverlayService::class.java)
    /**
     * Flattens a view tree depth-first with the parent before its children, so text can be found
     * in any nested child.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() } ?: emptySequence())
    /**
     * Clicks the first view whose text equals the given string exactly, and throws if there is
     * none.
     */
    private fun View.tap(text: String) = all().first { (it as? TextView)?.text == text }.performClick()

    @Before fun setUp() = AndroidHost.reset()

    /**
     * Grants every permission the overlay features check, stores the config and requires
     * activation to succeed. It then settles so the service is running before the test goes on.
     */
    private fun on(config: EInkConfig) {
        AndroidHost.grant("secure", "notifications", "overlay", "accessibility")
        EInkPreferences.getInstance(app).setConfig(config)
        assertTrue(EInkController.activate(app))
        AndroidHost.settle()
    }

    /**
     * Delivers the event straight to the accessibility service as if pkg had come to the front.
     * The class name pkg.Main is a plain activity-style name rather than a transient window name.
     */
    private fun event(pkg: String, type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, settle: Boolean = true) {
        AndroidHost.accessibility!!.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg; className = "$pkg.Main" })
        // Idling while the gate's endless animation runs moves Robolectric's clock on by 5 s.
        if (settle) AndroidHost.settle()
    }

    /**
     * Waits gapMs before each scroll event, so n scrolls span n × gapMs of clock time; at the
     * default, 3 scrolls take 1.2 s.
     */
    private fun scroll(pkg: String, times: Int, gapMs: Long = 400) = repeat(times) {
        looper.idleFor(Duration.ofMillis(gapMs))
        event(pkg, AccessibilityEvent.TYPE_VIEW_SCROLLED)
    }

    /**
     * Skips settling so the clock jump cannot run out the countdown. It waits 5 s and then taps
     * Continue; single() also asserts that exactly one gate is up, so calling unlock on an app
     * that is already unlocked fails. Switching to the reader afterwards leaves the unlocked app.
     */
    private fun unlock(pkg: String) {
        event(pkg, settle = false)
        looper.idleFor(Duration.ofSeconds(5))
        views().filterIsInstance<IntentionalGateView>().single().tap("Continue")
        event(reader)
    }

    /**
     * Fires the Scratchpad action of the only notification, then asserts that exactly one
     * scratchpad window opened.
     */
    private fun openScratchpad(): SPenScratchpadView {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        notification.actions.single { it.title == "Scratchpad" }.actionIntent.send()
        AndroidHost.settle()
        return views().filterIsInstance<SPenScratchpadView>().single()
    }

    /**
     * Sends DOWN, MOVE and UP at x = 32 + action × 32, which gives 32, 96 and 64 because the
     * action constants are 0, 2 and 1. It returns true only if every event is consumed; all stops
     * at the first refused event.
     */
    private fun SPenScratchpadView.draw(tool: Int = MotionEvent.TOOL_TYPE_STYLUS): Boolean {
        val paper = all().filterIsInstance<SPenScratchpadView.PaperCanvasView>().single()
        return listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).all { action ->
            paper.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1,
                arrayOf(MotionEvent.PointerProperties().apply { toolType = tool }),
                arrayOf(MotionEvent.PointerCoords().apply { x = 32f + action * 32; y = 80f; pressure = 1f }),
                0, 0, 1f, 1f, 0, 0, 0, 0))
        }
    }

    @Test fun emergencyResetRestoresSettings() {
        // The value before activation, which the reset must put back, whatever it was.
        val before = secure("accessibility_display_daltonizer_enabled")
        on(EInkConfig())
        assertEquals("1", secure("accessibility_display_daltonizer_enabled"))
        val notification = shadowOf(service()).lastForegroundNotification
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.notification_channel_name), channel.name)
        // With the default config the foreground notification carries exactly one action.
        assertEquals(listOf("Emergency Reset"), notification.actions.map { it.title })
        notification.actions.single().actionIntent.send()
        AndroidHost.settle()
        assertFalse(EInkPreferences.getInstance(app).config.isEInkActive)
        assertEquals(before, secure("accessibility_display_daltonizer_enabled"))
        // Emergency Reset also stops the service, not only the mode.
        assertNull(service())
    }

    /**
     * Native graphics mode is needed so drawing the overlay produces real pixels to measure.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun paperOverlayPausesForProtectedAndWhitelistedApps() {
        on(EInkConfig(paperWarmth = 0.5f, paperGrainIntensity = 0.75f, smartWhitelistEnabled = true))
        event(reader)
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The single window is the paper overlay; it is laid out at 8 × 8 so it can be drawn into
        // the bitmap.
        views().single().apply { layout(0, 0, 8, 8) }.draw(Canvas(bitmap))
        val pixels = IntArray(64).also { bitmap.getPixels(it, 0, 8, 0, 0, 8, 8) }
        // Warmth alone gives alpha 127 and grain alone 63; together they give about 158, unevenly.
        assertTrue(pixels.all { Color.alpha(it) > 140 && Color.red(it) > Color.blue(it) } && pixels.distinct().size > 1)
        // The camera is whitelisted, so the overlay is removed; it returns for the reader; the
        // settings app, a protected package, removes it again.
        for ((pkg, shown) in listOf(camera to 0, reader to 1, "com.android.settings" to 0)) {
            event(pkg)
            assertEquals(shown, views().size)
        }
    }

    @Test fun waveformPulseWithHaptic() {
        on(EInkConfig(waveformEnabled = true, waveformScrollThreshold = 3, waveformOnAppSwitch = true))
        // A pulse adds a second window and starts the pattern vibration; after 300 ms only the
        // standing window is left.
        fun pulsed() {
            assertEquals(2, views().size)
            assertTrue(vibrator.isVibrating && longArrayOf(0, 18, 30, 22).contentEquals(vibrator.pattern))
            looper.idleFor(Duration.ofMillis(300))
            assertEquals(1, views().size)
        }
        // The app switch alone pulses because waveformOnAppSwitch is set.
        event(reader)
        pulsed()
        // With threshold 3, two scrolls leave one window, and the third pulses.
        scroll(reader, 2)
        assertEquals(1, views().size)
        scroll(reader, 1)
        pulsed()
        // The flash broadcast is limited to this package and triggers the same pulse and haptic.
        app.sendBroadcast(Intent(ModesReceiver.ACTION_TRIGGER_FLASH).setPackage(app.packageName))
        AndroidHost.settle()
        pulsed()
    }

    @Test fun paperBuildupAutoClears() {
        on(EInkConfig(grainBuildupEnabled = true, grainClearAfter = 5))
        event(reader)
        scroll(reader, 3)
        // The window change plus three scrolls gives a count of 4. The next change reaches
        // grainClearAfter = 5, which resets the count to 0 and adds a clearing window.
        assertEquals(4, EInkOverlayService.residueCount.value)
        scroll(reader, 1)
        assertEquals(0, EInkOverlayService.residueCount.value)
        assertEquals(2, views().size)
    }

    @Test fun intentionalGate() {
        on(EInkConfig(intentionalGateEnabled = true, gateCountdownSeconds = 3))
        // Settle is skipped here because its 5 s clock jump would outrun the 3 s countdown.
        event("com.instagram.android", settle = false)
        val gate = views().filterIsInstance<IntentionalGateView>().single()
        // Before the countdown ends, Continue leaves the gate up.
        gate.tap("Continue")
        assertTrue(gate in views())
        looper.idleFor(Duration.ofSeconds(3))
        gate.tap("Continue")
        assertFalse(gate in views())
        // After leaving and coming back in the same session, the unlocked app is not gated again.
        event(reader)
        event("com.instagram.android")
        assertEquals(0, gates())
        // Reddit is gated without being listed in this config, so the default distracting list
        // applies.
        event("com.reddit.frontpage")
        views().filterIsInstance<IntentionalGateView>().single().tap("Close App")
        val home = shadowOf(app).nextStartedActivity
        // Close App sends the user to the home screen and removes the gate.
        assertTrue(home.action == Intent.ACTION_MAIN && home.hasCategory(Intent.CATEGORY_HOME))
        assertEquals(0, gates())
    }

    @Test fun doomscrollBreak() {
        on(EInkConfig(doomscrollBreakerEnabled = true, doomscrollVelocityThreshold = 4))
        fun breaks() = views().count { (it as? TextView)?.text?.startsWith("Pause for a breath") == true }
        // Only scrolls of the last 2.5 s count.
        scroll(reader, 4, gapMs = 2_000)
        // With 2 s between scrolls, no 2.5 s window ever holds more than two of them.
        assertEquals(0, breaks())
        looper.idleFor(Duration.ofSeconds(3))
        // Four scrolls 400 ms apart span 1.6 s, so all four count and reach the threshold of 4.
        scroll(reader, 4)
        assertEquals(1, breaks())
        // The break notice removes itself within 4 s.
        looper.idleFor(Duration.ofSeconds(4))
        assertEquals(0, breaks())
    }

    @Test fun whitelistedAppSuspendsSettingsAndColors() {
        ShizukuStandIn.install(app)
        SaturationControl.connect(app)
        AndroidHost.await { SaturationControl.isReady() }
        // The original values, which the whitelisted app must get back.
        val contrast = secure("high_text_contrast_enabled")
        val dalt = secure("accessibility_display_daltonizer_enabled")
        on(EInkConfig(visualMode = VisualMode.MUTED_COLOR, saturationPercent = 50, smartWhitelistEnabled = true, isHighContrastText = true))
        event(reader)
        AndroidHost.await { ShizukuStandIn.layerSaturation(reader) == 50 }
        // The reader gets high-contrast text and a layer saturation of 50, while the daltonizer
        // stays off because muted colour does not use native grayscale.
        assertEquals(listOf("1", "0"), listOf(secure("high_text_contrast_enabled"), secure("accessibility_display_daltonizer_enabled")))
        // Switching to the whitelisted camera restores the original settings, sets the reader's
        // layer back to 100 and leaves the camera at 100.
        event(camera)
        AndroidHost.await { ShizukuStandIn.layerSaturation(reader) == 100 }
        assertEquals(listOf(contrast, dalt), listOf(secure("high_text_contrast_enabled"), secure("accessibility_display_daltonizer_enabled")))
        assertEquals(100, ShizukuStandIn.layerSaturation(camera))
        // Returning to the reader reapplies the muted layer and the high-contrast text.
        event(reader)
        AndroidHost.await { ShizukuStandIn.layerSaturation(reader) == 50 }
        assertEquals("1", secure("high_text_contrast_enabled"))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun scratchpadDrawCloseExport() {
        on(EInkConfig())
        // The scratchpad is enabled on a mode that is already active, so the notification gains
        // its Scratchpad action.
        EInkController.update(app) { it.copy(spenScratchpadEnabled = true) }
        AndroidHost.settle()
        val pad = openScratchpad()
        assertTrue(pad.draw())
        // Closing with ✕ removes the window and saves the stroke.
        pad.tap("✕")
        assertFalse(pad in views())
        // One stroke holds all three points sent by draw.
        val point = NoteStore(app).load().single().points.also { assertEquals(3, it.size) }.last()
        openScratchpad().tap("Export")
        val file = File(app.filesDir, "note.png")
        // NoteExportActivity asks for a target with ACTION_CREATE_DOCUMENT; the test answers with
        // a file URI and expects the PNG to be written there.
        Robolectric.buildActivity(NoteExportActivity::class.java, shadowOf(app).nextStartedActivity).setup().use {
            val picker = shadowOf(it.get()).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
            shadowOf(it.get()).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        assertEquals("Note exported", ShadowToast.getTextOfLatestToast())
        val bytes = file.readBytes()
        assertEquals("PNG", String(bytes, 1, 3))
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(1080, png.width)
        // The stored coordinates are scaled by 1080 and 1600 here, and the pixel at the last point
        // must be inked black.
        assertEquals(Color.BLACK, png.getPixel((point.x * 1080).toInt(), (point.y * 1600).toInt()))
    }

    @Test fun overlaysNeedDisplayOverOtherApps() {
        on(EInkConfig(paperWarmth = 0.5f, intentionalGateEnabled = true))
        // Overlay permission is revoked after activation, so the following app switches and the
        // pulse must add no windows.
        ShadowSettings.setCanDrawOverlays(false)
        event("com.android.settings")
        event("com.instagram.android")
        service()!!.triggerWaveformClear()
        assertEquals(0, views().size)
        // The haptic part of the pulse still runs without overlay permission.
        assertTrue(vibrator.isVibrating)
    }

    @Test fun gateSkipsOwnAndWhitelistedAppsAndClosesOnSwitch() {
        on(EInkConfig(intentionalGateEnabled = true, smartWhitelistEnabled = true,
            distractingAppPackages = setOf("com.instagram.android", camera, app.packageName)))
        // The camera is on the distracting list but whitelisted, and the app's own package is
        // listed too; neither gets a gate.
        event(camera)
        AndroidHost.accessibility!!.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            .apply { packageName = app.packageName; className = "com.syrifen.app.MainActivity" })
        assertEquals(0, gates())
        event("com.instagram.android", settle = false)
        assertEquals(1, gates())
        // Switching away closes an open gate.
        event(reader)
        assertEquals(0, gates())
    }

    @Test fun unlockLastsTenMinutesAndOneSession() {
        on(EInkConfig(intentionalGateEnabled = true))
        unlock("com.instagram.android")
        looper.idleFor(Duration.ofMinutes(10))
        // After 10 minutes the unlock has lapsed; unlock itself asserts that a gate shows again.
        unlock("com.instagram.android")
        // A reset and a fresh activation start a new session, so the earlier unlock no longer
        // applies.
        EInkController.reset(app)
        event(reader)
        assertTrue(EInkController.activate(app))
        AndroidHost.settle()
        event("com.instagram.android", settle = false)
        assertEquals(1, gates())
    }

    @Test fun flingCountsOnceAndWhitelistedScrollsDoNot() {
        on(EInkConfig(waveformEnabled = true, waveformScrollThreshold = 2, smartWhitelistEnabled = true))
        scroll(reader, 1)
        // The second scroll comes 100 ms after the first and counts as the same fling, so the
        // count stays at 1.
        scroll(reader, 1, gapMs = 100)
        // Scrolls in the whitelisted camera do not count.
        scroll(camera, 2)
        assertEquals(1, views().size)
        // This reader scroll brings the count to 2, the threshold, and the pulse window appears.
        scroll(reader, 1)
        assertEquals(2, views().size)
    }

    @Test fun failedResumeStopsMode() {
        on(EInkConfig(smartWhitelistEnabled = true))
        // Pausing for the whitelisted camera lifts the settings; revoking the permission makes the
        // resume on the reader fail.
        event(camera)
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        event(reader)
        // A failed resume turns the mode off, reports the missing permission and stops the
        // service.
        assertFalse(EInkPreferences.getInstance(app).config.isEInkActive)
        assertEquals("Grant Write Secure Settings before activation.", EInkController.message.value)
        assertNull(service())
    }

    @Test fun scratchpadStylusOnlyUndoRedoClear() {
        on(EInkConfig(spenScratchpadEnabled = true))
        val pad = openScratchpad()
        // Finger input is refused, so the first DOWN is not consumed and nothing is saved.
        assertFalse(pad.draw(MotionEvent.TOOL_TYPE_FINGER))
        assertTrue(pad.draw())
        // Each tap saves at once: Undo gives 0, Redo 1, Clear 0, and Redo 1 again, so Clear is
        // itself undoable.
        assertEquals(listOf(0, 1, 0, 1), listOf("Undo", "Redo", "Clear", "Redo").map { pad.tap(it); NoteStore(app).load().size })
        // A palm lands while the pen draws, and the pen lifts first: the stroke is kept.
        val paper = pad.all().filterIsInstance<SPenScratchpadView.PaperCanvasView>().single()
        // Pointer 0 is the stylus at x 40 and pointer 1 the palm at x 240, each with its own id.
        val pointers = listOf(MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.TOOL_TYPE_PALM).mapIndexed { i, tool ->
            MotionEvent.PointerProperties().apply { id = i; toolType = tool } to MotionEvent.PointerCoords().apply { x = 40f + i * 200; y = 80f; pressure = 1f }
        }
        // POINTER_DOWN carries index 1 for the palm. POINTER_UP has index bits of zero, so pointer
        // 0, the stylus, lifts first. The final UP holds only the palm.
        listOf(MotionEvent.ACTION_DOWN to 0..0, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) to 0..1,
            MotionEvent.ACTION_POINTER_UP to 0..1, MotionEvent.ACTION_UP to 1..1).forEach { (action, range) ->
            val touches = pointers.slice(range)
            paper.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, touches.size, touches.map { it.first }.toTypedArray(),
                touches.map { it.second }.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        assertTrue(pad.draw())
        // Three strokes: the one brought back by Redo, the one from the palm sequence and the last
        // draw.
        assertEquals(3, NoteStore(app).load().size)
    }
}
