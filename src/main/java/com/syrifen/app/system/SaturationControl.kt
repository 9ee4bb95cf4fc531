/*
 * Drives per-app and display-wide color saturation through a Shizuku user service and keeps a
 * recovery journal in shared preferences so changed colors can be put back. connect binds the
 * service; a single worker thread then resets every journaled app and the display before the
 * backend is published on the main thread. request turns the foreground package and config into a
 * ColorRequest, skips duplicates, and on the worker restores other apps, applies the display and
 * app levels, and records log and evidence text for diagnostics. A revision counter shared by the
 * worker and the main thread makes results from an older request or a dropped connection be
 * ignored.
 */
package com.syrifen.app.system

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.syrifen.app.data.EInkConfig
import com.syrifen.app.data.EInkPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import rikka.shizuku.Shizuku

object SaturationControl {
    /**
     * Value equality of this class lets request skip work when the newly computed target, levels
     * and native flag match the last accepted request.
     */
    data class ColorRequest(
        val target: String?,
        val level: Int,
        val displayLevel: Int,
        val native: Boolean,
    )

    internal val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs color jobs one at a time in submission order, so a restore and a later
     * apply never overlap.
     */
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor()

    private var args: Shizuku.UserServiceArgs? = null

    @Volatile
    internal var backend: SaturationBackend? = null

    private var connection: ServiceConnection? = null

    /**
     * Passed to openColorSession as the token of this process's color session.
     */
    internal val owner: IBinder = Binder()

    @Volatile
    internal var revision = 0L

    /**
     * Cleared on connect, disconnect, failure and test install so the next request is always sent
     * again, even if it equals the previous one.
     */
    internal var lastDesired: ColorRequest? = null

    /**
     * True only between the start of a bind and its result, timeout or bind error; it keeps
     * connect from starting a second bind.
     */
    internal var pending = false

    @Volatile
    private var recentRequests: List<String> = emptyList()

    @Volatile
    private var evidenceByPackage: Map<String, String> = emptyMap()

    internal val _ready = MutableStateFlow(false)

    /** Whether a verified Shizuku user-service exposes real app-color control. */
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    internal val _status =
        MutableStateFlow("Connect Shizuku for real muted colors across apps.")

    val status: StateFlow<String> = _status.asStateFlow()

    /** Reports the color state captured by this session. */
    fun diagnostics(): String =
        "Color status: ${_status.value}\nRecent app-color requests (latest last):\n" +
            recentRequests.joinToString("\n") +
            "\nLast captured Android color entries (at command time):\n" +
            evidenceByPackage.values.joinToString("\n\n")

    @Synchronized
    private fun logRequest(message: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // Keeps only the newest 12 lines: with 12 already stored, adding one drops the oldest.
        recentRequests = (recentRequests + "$time $message").takeLast(12)
    }

    internal fun journal(context: Context) =
        context.getSharedPreferences("app_saturation_recovery", Context.MODE_PRIVATE)

    /** Records an app color mutation before Shizuku is asked to apply it. */
    private fun rememberTarget(context: Context, pkg: String) {
        val storage = journal(context)
        val targets = storage.getStringSet("targets", emptySet())!!.toMutableSet()
        targets += pkg
        // commit is synchronous, so a failed write throws here, before the caller asks the service
        // to change any color.
        check(storage.edit().putStringSet("targets", targets).commit()) {
            "Cannot save color recovery record"
        }
    }

    internal fun forgetTarget(context: Context, pkg: String) {
        val storage = journal(context)
        val targets = storage.getStringSet("targets", emptySet())!!.toMutableSet()
        targets -= pkg
        check(storage.edit().putStringSet("targets", targets).commit()) {
            "Cannot update color recovery record"
        }
    }

    /**
     * Wraps the backend's display calls and a persisted display_pending flag so
     * DisplayColorTransaction can apply or restore display saturation and record what still needs
     * undoing.
     */
    internal fun displayTransaction(context: Context, adapter: SaturationBackend): DisplayColorTransaction =
        DisplayColorTransaction(object : DisplayColorAccess {
            override fun state(): DisplayColorState = adapter.displayState()

            override fun set(level: Int): Boolean = adapter.setDisplay(level)
        }, object : DisplayColorJournal {
            override fun pending(): Boolean = journal(context).getBoolean("display_pending", false)

            override fun save(pending: Boolean) {
                check(journal(context).edit().putBoolean("display_pending", pending).commit()) {
                    "Cannot persist display-color recovery"
                }
            }
        })

    /**
     * Binds the Shizuku color service. The backend is published only after the color
     * session is opened and any recovery journal has been restored.
     */
    fun connect(context: Context) {
        val app = context.applicationContext
        // Ready and in-flight connections are both left alone, so repeated calls do not stack
        // bindings.
        if (_ready.value || pending) return
        if (!ShizukuManager.isShizukuAvailable()) {
            _status.value = "Start Shizuku, then connect color controls. Ordinary ADB permission setup alone cannot provide partial desaturation."
            return
        }
        if (!ShizukuManager.hasShizukuPermission()) {
            // Without permission, the grant result is shown as status and connect retries itself
            // only when the grant succeeds.
            ShizukuManager.grantSecureSettingsViaShizuku(app) { success, message ->
                _status.value = message
                if (success) connect(app)
            }
            return
        }
        pending = true
        _status.value = "Connecting color controls…"
        val serviceArgs = Shizuku.UserServiceArgs(
            ComponentName(app.packageName, SettingsGrantService::class.java.name),
        ).tag("app-color-controls")
            .daemon(false)
            .processNameSuffix("color_controls")
            .version(6)
        args = serviceArgs
        // After 10 seconds without a result, this clears pending so connect can be tried again. A
        // service that connects later is then unbound by the check below.
        val timeout = Runnable {
            if (pending) {
                pending = false
                _status.value = "Color controls timed out. Retry when Shizuku is running."
            }
        }
        main.postDelayed(timeout, 10_000L)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                // Reached after the timeout or a bind error cleared pending; the late binding is
                // released instead of used.
                if (!pending) {
                    runCatching { Shizuku.unbindUserService(serviceArgs, this, true) }
                    return
                }
                // Captured before the worker job so a disconnect that bumps revision while
                // recovery runs makes the main-thread post discard this adapter.
                val serial = revision
                worker.execute {
                    val result = runCatching {
                        val remote = ISettingsGrant.Stub.asInterface(binder)
                        // Recovery and publishing happen only when the remote opens a session;
                        // otherwise the check throws and connection fails with that message.
                        check(remote.openColorSession(owner)) { "Color session unavailable" }
                        val adapter = object : SaturationBackend {
                            override fun apply(target: String, level: Int): Boolean =
                                remote.setAppSaturation(target, level) == 0

                            override fun inspect(target: String): String = remote.inspectAppColor(target)

                            // Any failure, including a name that is not a DisplayColorState
                            // constant, is reported as UNAVAILABLE instead of throwing.
                            override fun displayState(): DisplayColorState =
                                runCatching { DisplayColorState.valueOf(remote.displaySaturationState()) }
                                    .getOrDefault(DisplayColorState.UNAVAILABLE)

                            override fun setDisplay(level: Int): Boolean =
                                remote.setDisplaySaturation(level) == 0
                        }
                        // Restore every app in the recovery journal before the backend is used.
                        val storage = journal(app)
                        for (pkg in storage.getStringSet("targets", emptySet())!!.toList()) {
                            // Each journaled app is reset to 100 and removed from the journal one
                            // by one, so a failure part way leaves the rest recorded for the next
                            // connect.
                            check(adapter.apply(pkg, 100)) {
                                "Cannot recover colors for $pkg"
                            }
                            forgetTarget(app, pkg)
                        }
                        val display = displayTransaction(app, adapter).restore()
                        check(display.success) { display.errors.joinToString() }
                        adapter
                    }
                    // Results are published on the main thread, where pending, backend and the
                    // flows are updated together. A disconnect while the worker ran bumps revision,
                    // so the dead adapter is not published.
                    main.post {
                        // A disconnect or test install since serial was taken means this result is
                        // stale, so it is dropped and the timeout is left as is.
                        if (serial != revision) return@post
                        main.removeCallbacks(timeout)
                        pending = false
                        result.onSuccess { adapter ->
                            backend = adapter
                            // Cleared so the first request after connecting is always sent, even
                            // if it matches one made before.
                            lastDesired = null
                            _ready.value = true
                            _status.value = "Color controls connected. Select Muted colors, then start reading mode."
                            EInkController.onAppColorsRestored(app)
                        }.onFailure {
                            _ready.value = false
                            _status.value = "Color controls unavailable: ${it.message}"
                        }
                    }
                }
            }

            // Invalidates in-flight work through revision and drops the backend. Reading mode is
            // stopped only when it is active and either the config needs Shizuku or journaled
            // colors are still outstanding.
            override fun onServiceDisconnected(name: ComponentName) {
                main.removeCallbacks(timeout)
                pending = false
                revision++
                backend = null
                lastDesired = null
                _ready.value = false
                _status.value = "Shizuku disconnected. Reconnect to recover any outstanding app colors."
                if (EInkPreferences.getInstance(app).config.isEInkActive &&
                    (SaturationPolicy.requiresShizuku(EInkPreferences.getInstance(app).config) || hasPendingRecovery(app))
                ) {
                    EInkController.reportFailure(app, listOf("Color controls disconnected. Reading mode stopped."))
                }
            }
        }
        this.connection = connection
        // Bind failures are caught so pending and the timeout are reset and the error message is
        // shown as status.
        val bindError = runCatching { Shizuku.bindUserService(serviceArgs, connection) }.exceptionOrNull()
        if (bindError != null) {
            pending = false
            main.removeCallbacks(timeout)
            _status.value = "Could not connect: ${bindError.message}"
        }
    }

    /** Reconnects so that the Shizuku service can recover prior color state. */
    fun prepareRecovery(context: Context) {
        // Does nothing when neither app targets nor a display change are journaled.
        if (!hasPendingRecovery(context)) return
        _status.value = "App color recovery is pending. Reconnect Shizuku color controls to restore original colors."
        if (ShizukuManager.hasShizukuPermission()) connect(context)
    }

    fun isReady(): Boolean = _ready.value

    /**
     * Requests saturation for the foreground app. When policy yields no target,
     * every recorded app is restored.
     */
    fun request(context: Context, pkg: String, config: EInkConfig, suspended: Boolean) {
        val app = context.applicationContext
        val target = SaturationPolicy.target(pkg, config, suspended)
        // Out-of-range settings are clamped: 130 becomes 100 and -5 becomes 0. With no target the
        // level is 100, meaning original colors.
        val level = if (target != null) config.saturationPercent.coerceIn(0, 100) else 100
        val displayLevel = SaturationPolicy.displayLevel(pkg, config, suspended)
        val nativeDisplay = config.isEInkActive && SaturationPolicy.nativeGrayscale(config)
        val adapter = backend
        // Without a backend nothing is sent. For native grayscale only the status changes; every
        // other request is dropped, and since lastDesired is not set, it is sent in full once a
        // backend exists.
        if (adapter == null) {
            if (nativeDisplay) {
                _status.value = "100% desaturation uses Android display-wide grayscale; Shizuku is not required."
            }
            return
        }
        val request = ColorRequest(target, level, displayLevel, nativeDisplay)
        if (lastDesired == request) return
        lastDesired = request
        // Incremented on the main thread before queueing; a newer request queued before this job
        // starts makes the job skip entirely.
        val serial = ++revision
        worker.execute {
            if (serial != revision) return@execute
            val result = runCatching {
                // Restore previously changed apps; the current target keeps its recovery record.
                for (pkg in journal(app).getStringSet("targets", emptySet())!!.toList().filter { it != target }) {
                    check(adapter.apply(pkg, 100)) { "Could not restore $pkg" }
                    forgetTarget(app, pkg)
                }
                val displayColor = displayTransaction(app, adapter)
                // A display level below 100 applies display-wide desaturation; 100 restores
                // through the same transaction, clearing any pending display change.
                val displayResult = if (displayLevel < 100) displayColor.apply(displayLevel)
                else displayColor.restore()
                check(displayResult.success) { displayResult.errors.joinToString() }
                if (displayLevel < 100) {
                    // The logged figure is desaturation, 100 minus level: a display level of 40 is
                    // logged as 60%.
                    logRequest("Accepted display-wide ${100 - displayLevel}% desaturation for foreground $pkg")
                    evidenceByPackage = evidenceByPackage + ("display" to
                        "Display-wide state: ${adapter.displayState()}; requested desaturation: ${100 - displayLevel}%")
                }
                if (target != null) {
                    // Journaled before apply, so if the process dies mid-change the next connect
                    // still restores this app.
                    rememberTarget(app, target)
                    check(adapter.apply(target, level)) {
                        "This device rejected app saturation. Original colors will be restored."
                    }
                    logRequest("Accepted $level% for $target")
                    val evidence = runCatching { adapter.inspect(target) }
                        .getOrElse { "Color-state inspection failed: ${it.javaClass.simpleName}" }
                    // Removing the target first moves its entry to the end, then only the last
                    // four entries are kept, so the newest inspections survive.
                    evidenceByPackage = (evidenceByPackage.filterKeys { it != target } + (target to
                        "$target at $level%:\n$evidence"))
                        .entries.toList().takeLast(4).associate { it.key to it.value }
                    // A target at level 100 already has its original colors, so its recovery
                    // record is removed.
                    if (level == 100) forgetTarget(app, target)
                }
            }
            main.post {
                // A newer request or a connection change since queueing means this outcome no
                // longer reflects the wanted state, so it is not shown.
                if (serial != revision) return@post
                result.onSuccess {
                    _status.value =
                        if (displayLevel < 100)
                            "Display-wide ${100 - displayLevel}% desaturation requested. Please verify the visible result."
                        else if (target != null)
                            "Android accepted ${100 - level}% desaturation for $target. Rendering is not verified."
                        else if (config.isEInkActive && SaturationPolicy.nativeGrayscale(config))
                            "100% desaturation uses Android display-wide grayscale."
                        else
                            "Original app colors restored."
                    // Tell reading mode that app colors are back to normal.
                    if (target == null) EInkController.onAppColorsRestored(app)
                }.onFailure {
                    // Cleared so a repeat of the same request is retried instead of skipped as a
                    // duplicate.
                    lastDesired = null
                    logRequest("Failed request for $target at $level%: ${it.message}")
                    _status.value = it.message ?: "Color change failed"
                    // Only active reading mode is told about the failure; otherwise the message
                    // just stays as status.
                    if (config.isEInkActive) EInkController.reportFailure(app, listOf(_status.value))
                }
            }
        }
    }

    fun hasPendingRecovery(context: Context): Boolean =
        journal(context).getStringSet("targets", emptySet())!!.isNotEmpty() ||
            journal(context).getBoolean("display_pending", false)

    /**
     * Routes through request with an empty package, a default config and suspended true, so it
     * uses the same duplicate check and restore path as a normal request.
     */
    fun restore(context: Context) = request(context, "", EInkConfig(), true)

    fun installTestBackend(adapter: SaturationBackend?) {
        // Bumping revision makes results from any in-flight worker job be ignored once the new
        // adapter is in place; logs and evidence are reset too.
        revision++
        backend = adapter
        lastDesired = null
        _ready.value = adapter != null
        recentRequests = emptyList()
        evidenceByPackage = emptyMap()
    }
}
