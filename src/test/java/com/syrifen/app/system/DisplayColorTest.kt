/*
 * Tests DisplayColorTransaction against an in-memory fake display and journal, and tests its
 * parsing of the display-colour dump. AppColorEvidence.excerpt is also tested on small dumps. Each
 * set call is recorded in levels and must find the journal already marked pending.
 */
package com.syrifen.app.system

import android.os.RemoteException
import com.syrifen.app.system.DisplayColorState.ACTIVE
import com.syrifen.app.system.DisplayColorState.INACTIVE
import com.syrifen.app.system.DisplayColorState.UNAVAILABLE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DisplayColorTest {
    private var state = INACTIVE
    private var pending = false
    private val levels = mutableListOf<Int>()
    /**
     * Maps a requested level to the state the fake reports next: below 100 it is active, at 100
     * inactive.
     */
    private var after: (Int) -> DisplayColorState = { if (it < 100) ACTIVE else INACTIVE }
    private val tx = DisplayColorTransaction(object : DisplayColorAccess {
        override fun state() = state
        override fun set(level: Int): Boolean {
            levels += level
            // Every display write must come after the journal is marked pending.
            assertTrue(pending)
            state = after(level)
            return true
        }
    }, object : DisplayColorJournal {
        override fun pending() = pending
        override fun save(pending: Boolean) { this@DisplayColorTest.pending = pending }
    })

    @Test fun applyOnlyTakesOverAnInactiveDisplay() {
        // Neither 100 nor 0 is accepted as a level.
        assertThrows(IllegalArgumentException::class.java) { tx.apply(100) }
        assertThrows(IllegalArgumentException::class.java) { tx.apply(0) }
        for (other in listOf(UNAVAILABLE, ACTIVE)) {
            state = other
            assertFalse(tx.apply(40).success)
        }
        // Refusing an unavailable or already active display writes nothing and marks nothing
        // pending.
        assertTrue(levels.isEmpty() && !pending)
        state = INACTIVE
        // The second apply succeeds on a display this transaction already owns.
        assertTrue(tx.apply(40).success && tx.apply(30).success && pending)
        assertTrue(tx.restore().success)
        // The second restore succeeds without writing, so levels holds a single 100.
        assertTrue(tx.restore().success)
        assertEquals(listOf(40, 30, 100), levels)
        assertFalse(pending)
    }

    @Test fun unconfirmedChangesRollBackOrStayOwed() {
        after = { INACTIVE }
        // When the display stays inactive, the change is rolled back with 100 and the journal is
        // cleared.
        assertEquals(listOf("Display-wide color command was not confirmed by Android."), tx.apply(40).errors)
        assertEquals(listOf(40, 100), levels)
        assertFalse(pending)
        // When the write throws, the error is returned, followed by a reconnect notice, and the
        // journal stays pending.
        after = { if (it < 100) throw RemoteException("gone") else ACTIVE }
        assertEquals(listOf("gone", "Reconnect Shizuku to finish display-color recovery."), tx.apply(40).errors)
        assertTrue(pending)
    }

    @Test fun parseReadsFirstLineAfterHeader() {
        val h = "Other:\n  Activated: true\nGlobal saturation:\n\n"
        assertEquals(UNAVAILABLE, DisplayColorTransaction.parse("Activated: true"))
        assertEquals(ACTIVE, DisplayColorTransaction.parse("$h  Activated: true"))
        // Only the first line after the Global saturation header counts; blank lines are skipped.
        assertEquals(INACTIVE, DisplayColorTransaction.parse("$h Activated: false\nActivated: true"))
        // A first line that is not an Activated line yields UNAVAILABLE, even if one follows
        // later.
        assertEquals(UNAVAILABLE, DisplayColorTransaction.parse("${h}Level: 5\nActivated: true"))
    }

    @Test fun excerptTakesTheTargetsIndentedBlockWithCaps() {
        assertThrows(IllegalArgumentException::class.java) { AppColorEvidence.excerpt("", "bad") }
        // A header for com.a.bc does not match the target com.a.b.
        assertTrue(AppColorEvidence.excerpt("com.a.bc:\n  x", "com.a.b").startsWith("Android exposed no app-color entry for com.a.b."))
        val dump = "  com.a.bc:\n    no\n  com.a.b:\n    level 40\n\n      deep\n  com.c.d:\n    no"
        // The block runs from the target's header through deeper-indented and blank lines, and
        // stops at the next header of the same indent.
        assertEquals("  com.a.b:\n    level 40\n\n      deep", AppColorEvidence.excerpt(dump, "com.a.b"))
        val long = "com.a.b:\n" + List(30) { " " + "x".repeat(200) }.joinToString("\n")
        // Long lines are cut so the excerpt is at most 2500 characters.
        assertEquals(2500, AppColorEvidence.excerpt(long, "com.a.b").length)
        // Many short lines are cut to 18 lines.
        assertEquals(18, AppColorEvidence.excerpt("com.a.b:\n" + " x\n".repeat(30), "com.a.b").lines().size)
    }
}
