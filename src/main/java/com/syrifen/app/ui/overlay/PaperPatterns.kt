/*
 * Builds repeating pattern paints for each DitherMatrixType. The first request for a type draws a
 * 48×48 tile and stores it in a map, and later requests reuse that bitmap. Each call returns a new
 * Paint whose shader repeats the tile in both directions.
 */
package com.syrifen.app.ui.overlay

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import com.syrifen.app.data.DitherMatrixType
import kotlin.random.Random

/**
 * Paper patterns: one 48 px bitmap per matrix type is created once, then reused.
 */
object PaperPatterns {
    /**
     * Cache filled lazily by paint(); a tile is drawn at most once per type and is never freed.
     */
    private val tiles = mutableMapOf<DitherMatrixType, Bitmap>()

    fun paint(type: DitherMatrixType): Paint {
        val tile = tiles.getOrPut(type) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap)
                val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(30, 30, 25); strokeWidth = 1.5f }
                when (type) {
                    // Offsets run from -48 to 96 in 24 px steps, and each line spans one tile
                    // width, so both diagonal families reach every edge of the tile.
                    DitherMatrixType.BAYER_4X4 -> for (i in -2..4) {
                        val s = i * 24f
                        canvas.drawLine(s, 0f, s + 48f, 48f, ink)
                        canvas.drawLine(s, 48f, s + 48f, 0f, ink)
                    }
                    DitherMatrixType.ORDERED_DOTS -> for (x in 0 until 3) for (y in 0 until 3) {
                        // Draws a 3×3 grid of dots centred at 6, 24 and 42 px on each axis.
                        canvas.drawCircle(x * 18f + 6f, y * 18f + 6f, 2.4f, ink)
                    }
                    DitherMatrixType.SUBTLE_GRAIN -> {
                        // The fixed seed yields the same 90 short strokes every time, each 1 to 4
                        // px long and dropping 1 px.
                        val r = Random(73)
                        repeat(90) {
                            val x = r.nextFloat() * 48f
                            val y = r.nextFloat() * 48f
                            canvas.drawLine(x, y, x + r.nextFloat() * 3 + 1, y + 1f, ink)
                        }
                    }
                }
            }
        }
        return Paint().apply {
            shader = BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }
}
