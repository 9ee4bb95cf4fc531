/*
 * Unit-tests SettingsTransaction against an in-memory SettingsAccess and SettingsJournal, so every
 * write, read-back and journal save is visible as a plain field. The cases check four things:
 * first originals are journaled, a failing key rolls back the whole call, restore skips equivalent
 * values and keeps failed keys, and numbers compare as equivalent within a tolerance.
 */
package com.syrifen.app.system

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTransactionTest {
    private val a = SettingKey("secure", "a")
    private val b = SettingKey("global", "b")
    private val values = mutableMapOf<SettingKey, String?>(a to "0", b to null)
    private val rejected = mutableSetOf<SettingKey>()
    /**
     * A key whose write reports success but leaves the stored value unchanged, so only the
     * read-back can catch it; keys in rejected instead report failure.
     */
    private var ignored: SettingKey? = null
    private var writes = 0
    private var saved = mapOf<SettingKey, String?>()
    private val access = object : SettingsAccess {
        override fun read(key: SettingKey) = values[key]
        override fun write(key: SettingKey, value: String?): Boolean {
            writes++
            if (key != ignored && key !in rejected) values[key] = value
            return key !in rejected
        }
    }
    private val tx = SettingsTransaction(access, object : SettingsJournal {
        override fun load() = saved
        override fun save(values: Map<SettingKey, String?>) { saved = values.toMap() }
    })

    @Test fun applyJournalsFirstOriginalsAndRestoresDroppedKeys() {
        assertTrue(tx.apply(mapOf(a to "1", b to "2")).success)
        assertTrue(tx.apply(mapOf(a to "1.5")).success)
        // The second apply drops b, so b is written back to its original null and leaves the
        // journal, while a keeps its first original "0" rather than "1".
        assertEquals(mapOf(a to "0"), saved)
        assertEquals(mapOf(a to "1.5", b to null), values)
        assertTrue(tx.restore(keepJournal = true).success)
        assertEquals("0", values[a])
        assertTrue(tx.hasPending())
        values[a] = "1"
        assertTrue(tx.restore().success)
        assertEquals("0", values[a])
        assertFalse(tx.hasPending())
    }

    @Test fun failedApplyRevertsEveryKeyWrittenInTheCall() {
        rejected += b
        val result = tx.apply(mapOf(a to "1", b to "2"))
        assertEquals(listOf("b: change was rejected or did not read back"), result.errors)
        assertEquals(mapOf(a to "0", b to null), values)
        assertTrue(saved.isEmpty())
        rejected.clear()
        ignored = a
        assertEquals(listOf("a: change was rejected or did not read back"), tx.apply(mapOf(a to "1")).errors)
    }

    @Test fun restoreSkipsMatchingValuesAndKeepsFailedKeys() {
        tx.apply(mapOf(a to "1", b to "2"))
        values[a] = "0.0"
        rejected += b
        writes = 0
        assertEquals(listOf("b: could not restore original value"), tx.restore().errors)
        // a now reads "0.0", equivalent to its original "0", so restore skips it and the only
        // write is the rejected one to b, which stays journaled.
        assertEquals(1, writes)
        assertEquals(mapOf(b to null), saved)
    }

    @Test fun equivalentComparesFiniteNumbersWithTolerance() {
        val eq = SettingsTransaction.Companion::equivalent
        assertTrue(eq("1", "1.0") && eq("0.5", "0.500001") && eq(null, null) && eq("NaN", "NaN"))
        assertFalse(eq("0.5", "0.5001") || eq(null, "0") || eq("0", null) || eq("x", "1"))
        // 1e999 overflows to infinity, but only finite numbers get the tolerance, so it does not
        // match the text "Infinity".
        assertFalse(eq("Infinity", "1e999"))
    }
}
