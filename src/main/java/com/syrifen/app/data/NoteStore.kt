/*
 * Persists scratchpad strokes as one JSON array in the app's private files directory, written
 * through AtomicFile so that a failed save does not leave a half-written file in place. Each
 * stroke becomes an object with a width and a points array of [x, y, pressure] triples, and load
 * reads back exactly that layout.
 */
package com.syrifen.app.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class NoteStore(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "scratchpad.json"))

    fun load(): List<InkStroke> {
        // When nothing has been saved yet, an empty list is returned rather than an error.
        if (!file.baseFile.exists()) return mutableListOf()

        val rawJson = file.openRead().use { input ->
            input.readBytes().toString(Charsets.UTF_8)
        }

        // Malformed JSON or missing keys throw JSONException from here, and nothing in this class
        // catches it.
        val array = JSONArray(rawJson)
        return List(array.length()) { index ->
            val strokeJson = array.getJSONObject(index)
            val pointsArray = strokeJson.getJSONArray("points")
            InkStroke(
                points = List(pointsArray.length()) { pointIndex ->
                    val point = pointsArray.getJSONArray(pointIndex)
                    InkPoint(
                        x = point.getDouble(0).toFloat(),
                        y = point.getDouble(1).toFloat(),
                        pressure = point.getDouble(2).toFloat()
                    )
                },
                width = strokeJson.getDouble("width").toFloat()
            )
        }
    }

    fun save(strokes: List<InkStroke>) {
        val array = JSONArray()
        strokes.forEach { stroke ->
            val pointsArray = JSONArray()
            stroke.points.forEach { point ->
                pointsArray.put(JSONArray().put(point.x).put(point.y).put(point.pressure))
            }
            array.put(
                JSONObject()
                    .put("width", stroke.width)
                    .put("points", pointsArray)
            )
        }

        // finishWrite commits the new content; on any exception, failWrite discards the partial
        // write so the earlier file stays readable, and the error is rethrown.
        val output = file.startWrite()
        try {
            output.write(array.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }
}
