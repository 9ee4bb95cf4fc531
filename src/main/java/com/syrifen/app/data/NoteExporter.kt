/*
 * Renders the saved scratchpad strokes onto a fixed 1080 by 1600 bitmap with an off-white
 * background, then writes it as a PNG to the caller's output stream.
 */
package com.syrifen.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.syrifen.app.ui.overlay.SPenScratchpadView
import java.io.OutputStream

object NoteExporter {
    fun writePng(context: Context, output: OutputStream) {
        val width = 1080
        val height = 1600
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap).apply {
                drawColor(Color.rgb(250, 248, 242))
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                strokeCap = Paint.Cap.ROUND
            }
            // Strokes come from a fresh NoteStore load on each call, so the image reflects what
            // was last saved.
            SPenScratchpadView.drawStrokes(
                canvas = canvas,
                strokes = NoteStore(context).load(),
                width = width,
                height = height,
                paint = paint
            )
            // compress returns false when encoding fails, and check turns that into an
            // IllegalStateException.
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                "PNG encoder failed"
            }
        } finally {
            // The bitmap is recycled even when loading or encoding throws; the output stream is
            // left open for the caller.
            bitmap.recycle()
        }
    }
}
