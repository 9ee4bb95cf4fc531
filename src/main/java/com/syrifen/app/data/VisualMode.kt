/*
 * Lists the display color modes, each with a short title and a subtitle describing its effect.
 */
package com.syrifen.app.data

enum class VisualMode(val title: String, val subtitle: String) {
    MONOCHROME("Grayscale", "System color correction, with your brightness unchanged."),
    MUTED_COLOR("Muted colors", "Real app desaturation via Shizuku color controls."),
    WARM_SEPIA("Warm grayscale", "Grayscale with a translucent warm paper tint."),
    OFF("Standard OLED", "Default vibrant display settings.")
}
