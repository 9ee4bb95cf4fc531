package com.syrifen.app.system

import android.os.Binder
import android.os.IBinder
import android.view.accessibility.AccessibilityEvent
import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.VisualMode
import com.syrifen.app.host.AndroidHost
import com.syrifen.app.stubs.ShizukuStandIn
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorServiceTest {
    private val app get() = AndroidHost.app
    private val reader = "com.example.reader"

    @Before fun setUp() = AndroidHost.reset()

    /** Shizuku running: 1-tap Write Secure Settings, colour controls, muted colours on the reader. */
    private fun muteReaderThroughShizuku() {
        ShizukuStandIn.install(app)
        var granted: String? = null
        // The grant reports back through the callback asynchronously, so the test waits until a
        // message arrives.
        ShizukuManager.grantSecureSettingsViaShizuku(app) { _, message -> granted = message }
        AndroidHost.await { granted != null }
        assertEquals("Write Secure Settings granted and verified.", granted)
        AndroidHost.grant("notifications", "overlay", "accessibility")
        SaturationControl.connect(app)
        AndroidHost.await { SaturationControl.isReady() }
        // The reader must be in front before activation so that muted colour targets its layer.
        AndroidHost.accessibility!!.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            .apply { packageName = reader; className = "$reader.Main" })
        assertTrue(EInkController.activate(app, EInkConfig(visualMode = VisualMode.MUTED_COLOR, saturationPercent = 40)))
        AndroidHost.await { ShizukuStandIn.layerSaturation(reader) == 40 }
    }

    @Test fun shizukuGrantsAccessAndMutesAppThenDisplayThenRestores() {
        muteReaderThroughShizuku()
        AndroidHost.await { "com.syrifen.app: 40" in SaturationControl.diagnostics() }

        // Display-wide muting moves the 40 from the reader's layer to the global level; the longer
        // timeout allows for that switch.
        EInkController.update(app) { it.copy(displayWideMuted = true) }
        AndroidHost.await(timeoutMs = 10_000) { ShizukuStandIn.globalSaturation() == 40 }
        assertEquals(100, ShizukuStandIn.layerSaturation(reader))

        // The reset restores global saturation and reports that app colours were restored as well.
        EInkController.reset(app)
        AndroidHost.await { EInkController.message.value == "Original settings and app colors restored. Reading mode is off." }
        assertEquals(100, ShizukuStandIn.globalSaturation())
    }

    @Test fun shizukuRestartRestoresJournaledAppColors() {
        muteReaderThroughShizuku()
        ShizukuStandIn.stop() // Shizuku stops with the reader still muted
        AndroidHost.settle()
        assertEquals("Color controls disconnected. Reading mode stopped.", EInkController.message.value)
        assertEquals(40, ShizukuStandIn.layerSaturation(reader))

        ShizukuStandIn.install(app) // a new server and colour service that know nothing of the reader
        SaturationControl.connect(app)
        AndroidHost.await { SaturationControl.isReady() }
        // Reconnecting alone sets the reader back to 100 and clears the pending recovery, so the
        // package must come from the app's own stored record.
        assertEquals(100, ShizukuStandIn.layerSaturation(reader))
        assertFalse(SaturationControl.hasPendingRecovery(app))
    }

    @Test fun shizukuStoppingWhileColorSessionOpensLeavesControlsDisconnected() {
        // Blocking the worker with a latch holds the session opening behind it, so the status
        // stays at Connecting while Shizuku stops.
        val worker = CountDownLatch(1)
        SaturationControl.worker.execute { worker.await() }
        ShizukuStandIn.install(app)
        SaturationControl.connect(app)
        AndroidHost.await { SaturationControl.status.value == "Connecting color controls…" }
        ShizukuStandIn.stop()
        AndroidHost.settle()
        worker.countDown()
        // Waits until a no-op task submitted after the blocked one has run.
        SaturationControl.worker.submit {}.get()
        AndroidHost.settle()
        assertFalse(SaturationControl.isReady())
        assertEquals("Shizuku disconnected. Reconnect to recover any outstanding app colors.", SaturationControl.status.value)
    }

    @Test fun serviceRefusesWithoutOwnerOrOverForeignColorAndRestoresWhenClientDies() {
        // This Binder collects death recipients instead of linking them, so the test can fire
        // binderDied by hand.
        val deaths = mutableListOf<IBinder.DeathRecipient>()
        val client = object : Binder() {
            override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) { deaths += recipient }
        }
        val service = SettingsGrantService()
        // Before any colour session is open, the service refuses with -2.
        assertEquals(-2, service.setAppSaturation(reader, 40))
        assertTrue(service.openColorSession(client))
        // A display saturation of 70 set by someone else makes setDisplaySaturation refuse with -3
        // and leave the 70 in place.
        val foreign = File(ShizukuStandIn.deviceDir().apply { mkdirs() }, "saturation").apply { writeText("70") }
        assertEquals(-3, service.setDisplaySaturation(40))
        assertEquals(70, ShizukuStandIn.globalSaturation())
        foreign.delete()

        // Once that foreign level is gone, both calls succeed with 0.
        assertEquals(0, service.setAppSaturation(reader, 40))
        assertEquals(0, service.setDisplaySaturation(60))
        // The client's death restores both the reader's layer and the global level to 100.
        deaths.single().binderDied()
        AndroidHost.await { ShizukuStandIn.layerSaturation(reader) == 100 && ShizukuStandIn.globalSaturation() == 100 }
    }
}
