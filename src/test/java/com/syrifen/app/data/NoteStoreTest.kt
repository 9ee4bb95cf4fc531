/*
 * Checks that NoteStore writes ink strokes to scratchpad.json in app storage and that a fresh
 * NoteStore reads back an equal list. It also checks that load throws JSONException, rather than
 * returning partial data, for three bad files: one cut off mid-object, one whose stroke has no
 * points, and one whose point has two numbers instead of three.
 */
package com.syrifen.app.data

import com.syrifen.app.host.AndroidHost
import java.io.File
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteStoreTest {
    @Before fun setUp() = AndroidHost.reset()

    @Test fun strokesRoundTrip() {
        val store = NoteStore(AndroidHost.app)
        assertEquals(emptyList<InkStroke>(), store.load())
        val strokes = listOf(InkStroke(listOf(InkPoint(1.5f, 2.25f, 0.5f), InkPoint(3f, 4f, 1f)), 6f), InkStroke(width = 2f))
        store.save(strokes)
        // The second NoteStore has no state in memory, so equality proves the strokes came back
        // from the file, including a stroke built with only a width.
        assertEquals(strokes, NoteStore(AndroidHost.app).load())
    }

    @Test fun corruptOrIncompleteFileThrows() {
        val file = File(AndroidHost.app.filesDir, "scratchpad.json")
        for (text in listOf("[{\"width\":1", "[{\"width\":1}]", "[{\"width\":1,\"points\":[[1,2]]}]")) {
            file.writeText(text)
            assertThrows(JSONException::class.java) { NoteStore(AndroidHost.app).load() }
        }
    }
}
