/*
 * Lists the refresh pulse styles, each with a descriptive title.
 */
package com.syrifen.app.data

enum class WaveformStyle(val title: String) {
    REGAL("Brief translucent pulse"),
    FAST_A2("Quick translucent pulse"),
    GHOST_CLEAR("Longer translucent pulse")
}
