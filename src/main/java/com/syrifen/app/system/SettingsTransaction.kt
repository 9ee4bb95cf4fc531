/*
 * Applies desired setting values as a journaled transaction over SettingsAccess. Keys that are no
 * longer desired are restored first; then each new key's current value is journaled before the key
 * is written. The journal is saved after every step, so it lists what still needs restoring, and
 * any failure rolls back every journaled key.
 */
package com.syrifen.app.system

import kotlin.math.abs

/**
 * Stores a key's original value on first modification. Keys that are no longer
 * desired stay in the journal until they have been restored.
 */
class SettingsTransaction(
    private val access: SettingsAccess,
    private val journal: SettingsJournal,
) {
    fun hasPending(): Boolean = journal.load().isNotEmpty()

    @Synchronized
    fun apply(desired: Map<SettingKey, String?>): SettingsResult {
        val originals = journal.load().toMutableMap()
        val errors = mutableListOf<String>()
        try {
            originals.keys.filter { it !in desired }.forEach { key ->
                restoreKey(key, originals.getValue(key))
                originals.remove(key)
                journal.save(originals)
            }
            desired.forEach { (key, value) ->
                if (key !in originals) {
                    // Only the first change captures the original value; later applies keep it.
                    originals[key] = access.read(key)
                    journal.save(originals)
                }
                val written = access.write(key, value)
                // If this check fails it throws, and the catch below restores every journaled key.
                check(written && equivalent(access.read(key), value)) {
                    "${key.name}: change was rejected or did not read back"
                }
            }
        } catch (exception: Exception) {
            errors += exception.message ?: "Settings change failed"
            // Revert every tracked key before reporting the error.
            errors += restore().errors
        }
        return SettingsResult(errors)
    }

    @Synchronized
    fun restore(keepJournal: Boolean = false): SettingsResult {
        val remaining = journal.load().toMutableMap()
        val errors = mutableListOf<String>()
        remaining.entries.toList().forEach { (key, original) ->
            try {
                restoreKey(key, original)
                // With keepJournal the entries stay after restoring, so hasPending stays true and
                // the originals remain available.
                if (!keepJournal) {
                    remaining.remove(key)
                    journal.save(remaining)
                }
            } catch (exception: Exception) {
                // A failing key is reported and stays journaled while the loop continues with the
                // rest.
                errors += "${key.name}: ${exception.message ?: "restore failed"}"
            }
        }
        return SettingsResult(errors)
    }

    private fun restoreKey(key: SettingKey, value: String?) {
        // Skips the write when the setting already holds the original value.
        if (equivalent(access.read(key), value)) return
        check(access.write(key, value) && equivalent(access.read(key), value)) {
            "could not restore original value"
        }
    }

    companion object {
        /**
         * Example: "1" and "1.0" are equivalent because both parse to 1.0, within 0.00001 of each
         * other. "1" and null are not equivalent, and neither are "abc" and "ABC".
         */
        fun equivalent(actual: String?, expected: String?): Boolean {
            if (actual == expected) return true
            if (actual == null || expected == null) return false
            val actualNumber = actual.toDoubleOrNull() ?: return false
            val expectedNumber = expected.toDoubleOrNull() ?: return false
            return actualNumber.isFinite() && expectedNumber.isFinite() &&
                abs(actualNumber - expectedNumber) < 0.00001
        }
    }
}
