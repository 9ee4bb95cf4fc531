/*
 * Supplies a procedural grey noise texture and helpers for tuning it. A lazily built 128×128 tile,
 * filled from a fixed-seed random source, backs a repeating BitmapShader returned by paint().
 * configure then adjusts that paint's transparency from an intensity, its scale and offset through
 * the shader's local matrix, and its warmth through a colour filter. alpha and tintColor map the
 * same slider ranges to plain values.
 */
package com.syrifen.app.ui.overlay

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import kotlin.random.Random

/**
 * Procedural paper texture: a 128 px noise tile repeated by a shader.
 */
object PaperTexture {
    const val WINDOW_ALPHA = 0.36f
    const val MAX_STRENGTH = 3f

    /**
     * Seed 42 makes every pixel, and so the texture, the same on each run; DENSITY_NONE stops the
     * 128 px tile from being rescaled for screen density.
     */
    private val tile: Bitmap by lazy {
        val side = 128
        val random = Random(42)
        val pixels = IntArray(side * side)
        for (index in pixels.indices) {
            val value = random.nextInt(256)
            pixels[index] = Color.rgb(value, value, value)
        }
        Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888).apply {
            setDensity(Bitmap.DENSITY_NONE)
        }
    }

    fun paint(): Paint = Paint().apply {
        shader = BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }

    /** Intensity 0-3 converted to alpha 0-255. */
    fun alpha(intensity: Float): Int = (intensity.coerceIn(0f, MAX_STRENGTH) / MAX_STRENGTH * 255).toInt()

    /** Warmth 0-1 converted to an amber tint whose alpha follows the warmth. */
    fun tintColor(warmth: Float): Int {
        // A warmth of 0.5 gives alpha 127 over the fixed amber RGB.
        val amount = (warmth.coerceIn(0f, 1f) * 255).toInt()
        return Color.argb(amount, 255, 202, 110)
    }

    /**
     * Expects a Paint from paint(), because it changes the existing shader's local matrix and
     * needs that shader to be set.
     */
    fun configure(
        paint: Paint,
        intensity: Float,
        size: Float,
        warmth: Float,
        offsetX: Float = 0f,
        offsetY: Float = 0f
    ) {
        paint.alpha = alpha(intensity)
        paint.shader.setLocalMatrix(Matrix().apply {
            // Scale is applied before the translate, so the offsets are in screen pixels; a size
            // of 2 draws each noise pixel as 2×2 and repeats the tile every 256 px.
            setScale(size.coerceIn(1f, 8f), size.coerceIn(1f, 8f))
            postTranslate(offsetX, offsetY)
        })
        // At full warmth green is multiplied by 0.79 and blue by 0.43, so a grey of 200 becomes
        // (200, 158, 86).
        val amount = warmth.coerceIn(0f, 1f)
        // Reduces green and blue with the warmth; no filter at zero warmth
        paint.colorFilter = if (amount == 0f) null else ColorMatrixColorFilter(
            floatArrayOf(
                1f, 0f, 0f, 0f, 0f,
                0f, 1f - 0.21f * amount, 0f, 0f, 0f,
                0f, 0f, 1f - 0.57f * amount, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
        )
    }
}
