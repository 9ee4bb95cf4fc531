// Stand-in for the Android device's own part of running the app (Robolectric is the device here):
// what the user grants in system settings, starting and stopping the services that the app asks
// Android for, binding the enabled accessibility service, and reading the screen. Used by the
// start launcher and the tests; not part of the app.
package com.syrifen.app.host

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.syrifen.app.data.EInkPreferences
import com.syrifen.app.service.EInkAccessibilityService
import com.syrifen.app.service.EInkOverlayService
import com.syrifen.app.stubs.ShizukuStandIn
import com.syrifen.app.system.EInkController
import com.syrifen.app.system.SaturationControl
import com.syrifen.app.system.ShizukuManager
import com.syrifen.app.system.SystemSettingsManager
import com.syrifen.app.widget.EInkWidgets
import com.syrifen.app.widget.WidgetActions
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

object AndroidHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val running = mutableMapOf<Class<*>, Service>()
    private var startId = 0
    private val latestStart = mutableMapOf<Class<*>, Int>()
    var accessibility: EInkAccessibilityService? = null
        private set

    /**
     * A device starts each app in a new process; Robolectric keeps one class loader for many
     * tests, so the app's process-wide state is put back to a fresh start here.
     */
    fun reset() {
        ShizukuStandIn.reset()
        // Modify system settings starts ungranted, as on a device (Robolectric allows it).
        setWriteSettings(AppOpsManager.MODE_ERRORED)
        running.clear()
        startId = 0
        accessibility = null
        fresh(EInkPreferences::class.java, "instance" to null)
        fresh(EInkController::class.java, "deadline" to null, "pendingApply" to null, "pendingStart" to null,
            "preserveFailure" to false, "_message" to "", "_preview" to false)
        fresh(SystemSettingsManager::class.java, "isSuspended" to false)
        SaturationControl.installTestBackend(null)
        fresh(SaturationControl::class.java, "pending" to false, "args" to null, "connection" to null,
            "_status" to "Connect Shizuku for real muted colors across apps.")
        fresh(ShizukuManager::class.java, "busy" to false)
        fresh(EInkOverlayService::class.java, "instance" to null, "_residueCount" to 0)
        fresh(EInkAccessibilityService::class.java, "connected" to false, "currentPackage" to "")
        fresh(EInkWidgets::class.java, "pending" to false, "pulseUntil" to 0L)
        fresh(WidgetActions::class.java, "startJob" to null, "connecting" to false, "setupNeeded" to false)
    }

    @Suppress("UNCHECKED_CAST")
    private fun fresh(type: Class<*>, vararg values: Pair<String, Any?>) = values.forEach { (name, value) ->
        val field = type.getDeclaredField(name).apply { isAccessible = true }
        val current = field.get(null)
        if (current is MutableStateFlow<*>) (current as MutableStateFlow<Any?>).value = value
        else field.set(null, value)
    }

    /** What the user grants when asked: secure, notifications, overlay, accessibility, system. */
    fun grant(vararg what: String) = what.forEach {
        when (it) {
            "secure" -> shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
            "notifications" -> shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            "overlay" -> ShadowSettings.setCanDrawOverlays(true)
            "system" -> setWriteSettings(AppOpsManager.MODE_ALLOWED)
            "accessibility" -> {
                Settings.Secure.putString(
                    app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    ComponentName(app, EInkAccessibilityService::class.java).flattenToString()
                )
                // Android binds an enabled accessibility service and then reports it connected.
                accessibility = Robolectric.setupService(EInkAccessibilityService::class.java).also {
                    EInkAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                        .apply { isAccessible = true }.invoke(it)
                }
            }
            else -> error("Unknown grant: $it")
        }
    }

    private fun setWriteSettings(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, mode)

    /** Runs the main looper, then starts the services the app asked for and ends stopped ones. */
    fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            var changed = false
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                val service = running.getOrPut(type) { Robolectric.buildService(type, intent).create().get() }
                service.onStartCommand(intent, 0, ++startId)
                latestStart[type] = startId
                changed = true
            }
            while (true) {
                val intent = shadowOf(app).nextStoppedService ?: break
                running.remove(Class.forName(intent.component!!.className))?.onDestroy()
                changed = true
            }
            // As on a device, stopSelfResult(id) stops a service only when id is its latest start.
            running.entries.filter { shadowOf(it.value).run { isStoppedBySelf && stopSelfResultId in setOf(0, latestStart[it.key]) } }.forEach {
                running.remove(it.key)
                it.value.onDestroy()
                changed = true
            }
            if (!changed) return
        }
    }

    /** Waits for work on the app's background threads, running the main looper meanwhile. */
    fun await(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(20)
        }
    }

    fun <T : Service> service(type: Class<T>): T? = type.cast(running[type])

    /** Every text in a Compose semantics tree, in order. */
    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)

    fun screenshot(view: View, file: File): File {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
