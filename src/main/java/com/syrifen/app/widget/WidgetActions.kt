package com.syrifen.app.widget

import android.content.Context
import android.os.SystemClock
import android.widget.Toast
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.service.EInkAccessibilityService
import com.syrifen.app.service.EInkOverlayService
import com.syrifen.app.system.EInkController
import com.syrifen.app.system.SaturationControl
import com.syrifen.app.system.SaturationPolicy
import com.syrifen.app.system.ShizukuManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield

/**
 * WidgetActions — shared execution layer for the home widget controls.
 *
 * Threading: [dispatch] runs on the main thread and returns immediately. The
 * slow part of a start (waiting for Shizuku and color controls) continues on
 * the internal main-thread scope; the finished callback is invoked from that
 * scope's finally block once the start has either finished or failed.
 */
object WidgetActions {

    /** True while [scope] has an in-flight start action (main thread only). */
    val busy: Boolean get() = startJob?.isActive == true
    /** True while latency-bounded Shizuku readiness is still in progress. */
    var connecting: Boolean = false
        private set
    /** True when the last start failed with an instruction to check Setup. */
    var setupNeeded: Boolean = false
        private set

    private var startJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Cancel any pending start activation and refresh the widgets.
     */
    fun cancelPending(context: Context) {
        startJob?.cancel()
        startJob = null
        connecting = false
        EInkWidgets.updateAll(context)
    }

    /**
     * @param action one of "enable", "clear" or "restore".
     * @param finished runs on the main thread after the action settles,
     *   whether it succeeded, bailed out or was not applicable.
     */
    fun dispatch(context: Context, action: String, finished: () -> Unit) {
        when (action) {
            // Restoration is synchronous and cancels any in-flight start.
            "restore" -> {
                cancelPending(context)
                setupNeeded = false
                EInkController.reset(context)
                EInkWidgets.updateAll(context)
                finished()
            }
            // CLEAR needs the running overlay; without it there is nothing to wipe.
            "clear" -> {
                val overlay = EInkOverlayService.instance
                if (overlay != null) {
                    overlay.clearPaper()
                } else {
                    Toast.makeText(
                        context,
                        "Turn on E Ink Mode to clear paper",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                EInkWidgets.updateAll(context)
                finished()
            }
            "enable" ->
                if (!EInkPreferences.getInstance(context).config.isEInkActive &&
                    startJob?.isActive != true
                ) {
                    setupNeeded = false
                    // The job is created lazily and assigned to startJob before it runs. On
                    // Main.immediate an eager launch could run the body at once, before that
                    // assignment, so the identity check in finally would miss it.
                    val startup = scope.launch(start = CoroutineStart.LAZY) {
                        try {
                            val config = EInkPreferences.getInstance(context).config
                            // A pending recovery needs the color controls even when the current
                            // config alone would not.
                            val colorRequired = SaturationPolicy.requiresShizuku(config) ||
                                SaturationControl.hasPendingRecovery(context)
                            if (colorRequired && !SaturationControl.isReady()) {
                                connecting = true
                                EInkWidgets.updateAll(context)
                                // Bounded wait for Shizuku and the color controls.
                                withTimeout(15_000L) {
                                    val binderDeadline =
                                        SystemClock.elapsedRealtime() + 1_500L
                                    while (!ShizukuManager.isShizukuAvailable() &&
                                        SystemClock.elapsedRealtime() < binderDeadline
                                    ) delay(75L)
                                    // check throws IllegalStateException, so the generic Exception
                                    // handler shows this message.
                                    check(ShizukuManager.hasShizukuPermission()) {
                                        "Start and authorize Shizuku in Setup, then try the widget again."
                                    }
                                    SaturationControl.connect(context)
                                    // This loop has no deadline of its own and ends only through
                                    // the surrounding 15 s timeout.
                                    while (!SaturationControl.isReady()) delay(75L)
                                }
                            }

                            EInkAccessibilityService
                                .noteHomeWidgetInteraction(context)

                            if (!EInkController.activate(context)) {
                                throw IllegalStateException(EInkController.message.value)
                            }

                            // Let activation settle, then re-read the saved state.
                            yield()
                            if (!EInkPreferences.getInstance(context).config.isEInkActive) {
                                throw IllegalStateException(EInkController.message.value)
                            }
                        } catch (_: TimeoutCancellationException) {
                            showSetup(
                                context,
                                "Color controls could not connect. Check Shizuku in Setup."
                            )
                        } catch (error: CancellationException) {
                            // A real cancellation keeps propagating; only the
                            // timeout is mapped to a Setup message above.
                            throw error
                        } catch (error: Exception) {
                            showSetup(
                                context,
                                error.message ?: "Check permissions in Setup."
                            )
                        } finally {
                            // Only the job that is still current may clear the shared state. An
                            // older start's finally can run after cancelPending or a newer start
                            // has replaced startJob, and it must not reset the newer job's flags.
                            if (startJob === coroutineContext[Job]) {
                                connecting = false
                                startJob = null
                                EInkWidgets.updateAll(context)
                            }
                            // Runs for every dispatched start, current or superseded, so each
                            // caller's callback fires once.
                            finished()
                        }
                    }

                    startJob = startup
                    startup.start()
                } else {
                    finished()
                }
            else -> finished()
        }
    }

    /**
     * Widgets are refreshed by the caller's finally, not here.
     */
    private fun showSetup(context: Context, message: String) {
        setupNeeded = true
        Toast.makeText(
            context,
            message,
            Toast.LENGTH_LONG
        ).show()
    }
}
