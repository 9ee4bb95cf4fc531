/*
 * Runs privileged shell commands for the app: granting WRITE_SECURE_SETTINGS, lowering saturation
 * for the whole display or for single app layers through color_display, and reading dumpsys
 * color_display. A client binder passed to openColorSession acts as the session. Lowering
 * saturation needs that binder alive, and its death triggers restoreAppColors. targets and
 * ownsDisplayColor record what this service changed, so restoreAppColors and destroy can reset it
 * to 100.
 */
package com.syrifen.app.system

import android.os.IBinder
import android.os.SystemClock
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Privileged service that exposes named grant and color methods, never an
 * arbitrary command channel.
 */
class SettingsGrantService : ISettingsGrant.Stub() {
    override fun grantSecureSettings(): Int =
        command("pm", "grant", "com.syrifen.app", "android.permission.WRITE_SECURE_SETTINGS")

    /**
     * A package is added before its command runs and removed only after a reset to 100 exits 0, so
     * failed calls stay tracked for restore.
     */
    private val targets = mutableSetOf<String>()
    private var ownsDisplayColor = false
    private var owner: IBinder? = null
    private var death: IBinder.DeathRecipient? = null

    @Synchronized
    override fun openColorSession(client: IBinder): Boolean {
        val existing = owner
        val existingRecipient = death
        // Unlinks the previous client so its later death cannot reset colors for the new session.
        if (existing != null && existingRecipient != null) {
            runCatching { existing.unlinkToDeath(existingRecipient, 0) }
        }
        owner = client
        val recipient = IBinder.DeathRecipient {
            // Runs the restore on a separate thread rather than inside the death callback, since
            // it is synchronized and waits on shell commands.
            Thread { restoreAppColors() }.start()
        }
        client.linkToDeath(recipient, 0)
        death = recipient
        return client.isBinderAlive
    }

    @Synchronized
    override fun setAppSaturation(targetPackage: String, level: Int): Int {
        require(SaturationPolicy.validPackage(targetPackage) && level in 0..100)
        // Resetting to 100 works without a live session; any lower level returns -2 when there is
        // none.
        if (level < 100 && owner?.isBinderAlive != true) return -2
        targets += targetPackage
        val result = command(
            "cmd",
            "color_display",
            "set-layer-saturation",
            level.toString(),
            "com.syrifen.app",
            targetPackage,
        )
        if (result == 0 && level == 100) targets -= targetPackage
        return result
    }

    override fun displaySaturationState(): String =
        DisplayColorTransaction.parse(readColorDump()).name

    @Synchronized
    override fun setDisplaySaturation(level: Int): Int {
        require(level in 1..100)
        if (owner?.isBinderAlive != true) return -2
        if (level < 100 && !ownsDisplayColor &&
            displaySaturationState() != "INACTIVE"
        ) {
            return -3
        }
        // Ownership is set before the command, so a failure or timeout still leaves the display on
        // the restore path.
        if (level < 100) ownsDisplayColor = true
        val result = command("cmd", "color_display", "set-saturation", level.toString())
        if (result != 0) return result
        val expected = if (level == 100) "INACTIVE" else "ACTIVE"
        // Polls every 40 ms for up to 1.5 seconds until the dump shows the expected state, and
        // returns -4 otherwise.
        val deadline = SystemClock.elapsedRealtime() + 1_500L
        while (displaySaturationState() != expected) {
            if (SystemClock.elapsedRealtime() >= deadline) return -4
            Thread.sleep(40L)
        }
        if (level == 100) ownsDisplayColor = false
        return 0
    }

    @Synchronized
    override fun restoreAppColors() {
        if (ownsDisplayColor &&
            command("cmd", "color_display", "set-saturation", "100") == 0
        ) {
            ownsDisplayColor = false
        }
        // Iterates over a copy because successful resets remove entries from targets.
        targets.toList().forEach { pkg ->
            if (command(
                    "cmd",
                    "color_display",
                    "set-layer-saturation",
                    "100",
                    "com.syrifen.app",
                    pkg,
                ) == 0
            ) {
                targets -= pkg
            }
        }
    }

    override fun inspectAppColor(targetPackage: String): String {
        require(SaturationPolicy.validPackage(targetPackage))
        return AppColorEvidence.excerpt(readColorDump(), targetPackage)
    }

    /**
     * Collected output is capped at 64,000 characters; reading continues past
     * the cap so the pipe keeps draining.
     */
    private fun readColorDump(): String = runCatching {
            val process = ProcessBuilder("dumpsys", "color_display").redirectErrorStream(true).start()
            val output = StringBuffer()
            // A daemon thread drains the output so that waitFor can enforce the 3-second limit
            // while the pipe is still open.
            val reader = Thread {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (output.length < 64_000) output.append(line).append('\n')
                    }
                }
            }
            reader.isDaemon = true
            reader.start()
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return@runCatching "Color-state query timed out"
            }
            // Output not read within 500 ms is dropped.
            reader.join(500)
            output.toString()
        }.getOrElse { "Color state unavailable: ${it.javaClass.simpleName}" }

    override fun destroy() {
        // targets and ownsDisplayColor exist only in this process, so colors are reset before it
        // exits.
        restoreAppColors()
        exitProcess(0)
    }

    /**
     * Output goes to /dev/null so a chatty command cannot stall on a full pipe; -1 means the
     * command was killed after 5 seconds.
     */
    private fun command(vararg args: String): Int {
        val process = ProcessBuilder(*args).redirectErrorStream(true)
            .redirectOutput(File("/dev/null")).start()
        return if (process.waitFor(5, TimeUnit.SECONDS)) process.exitValue() else {
            process.destroyForcibly()
            -1
        }
    }
}
