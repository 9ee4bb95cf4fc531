/*
 * Lists the dither patterns, each with a display label and a short description.
 */
package com.syrifen.app.data

enum class DitherMatrixType(val label: String, val desc: String) {
    BAYER_4X4(
        "Bayer 4x4", "Classic crosshatch e-paper matrix"
    ),
    ORDERED_DOTS(
        "Newsprint Dots", "Stippled offset halftone pattern"
    ),
    SUBTLE_GRAIN(
        "Matte Paper", "Etched glass micro-texture"
    )
}
