/*
 * Applies a display-wide desaturation level of 1 to 99. Before the first change it records a
 * pending flag in the journal, so restore knows there is something to undo. Restore sets level 100
 * and clears the flag only once the state reads INACTIVE, so a failed recovery stays pending for a
 * retry. parse turns a text dump into a DisplayColorState.
 */
package com.syrifen.app.system

class DisplayColorTransaction(private val access: DisplayColorAccess, private val journal: DisplayColorJournal) {
    fun apply(level: Int): SettingsResult {
        require(level in 1..99)
        // While a change is pending, the state check is skipped; otherwise this transaction's own
        // ACTIVE adjustment would block re-applying a level.
        if (!journal.pending()) when (access.state()) {
            DisplayColorState.UNAVAILABLE -> return SettingsResult(listOf("This device does not expose Android display-wide desaturation. Use 100% desaturation (Grayscale)."))
            DisplayColorState.ACTIVE -> return SettingsResult(listOf("Another display-wide color adjustment is active. Its original intensity cannot be read, so it was left unchanged. Use Grayscale instead."))
            DisplayColorState.INACTIVE -> journal.save(true)
        }
        return try {
            val accepted = access.set(level)
            // An unconfirmed set throws into the catch, which appends restore's errors to the
            // failure message.
            if (!accepted || access.state() != DisplayColorState.ACTIVE) error("Display-wide color command was not confirmed by Android.")
            SettingsResult()
        } catch (error: Exception) {
            SettingsResult(listOf(error.message ?: "Display color failed") + restore().errors)
        }
    }

    fun restore(): SettingsResult {
        if (!journal.pending()) return SettingsResult()
        return try {
            // Level 100 is used as the off setting; the journal stays pending unless Android
            // confirms INACTIVE.
            if (!access.set(100) || access.state() != DisplayColorState.INACTIVE) error("Reconnect Shizuku to finish display-color recovery.")
            journal.save(false)
            SettingsResult()
        } catch (error: Exception) {
            SettingsResult(listOf(error.message ?: "Display color recovery failed"))
        }
    }

    companion object {
        fun parse(dump: String): DisplayColorState {
            val lines = dump.lineSequence().toList()
            val index = lines.indexOfFirst { it.trim() == "Global saturation:" }
            if (index < 0) return DisplayColorState.UNAVAILABLE
            // The status is the first non-blank line after "Global saturation:". For example, "
            // Activated: true" gives ACTIVE, and any other text gives UNAVAILABLE.
            return when (lines.drop(index + 1).firstOrNull { it.isNotBlank() }?.trim()) {
                "Activated: false" -> DisplayColorState.INACTIVE
                "Activated: true" -> DisplayColorState.ACTIVE
                else -> DisplayColorState.UNAVAILABLE
            }
        }
    }
}
