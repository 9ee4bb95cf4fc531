/*
 * Lists the scratchpad background choices, each with a display label.
 */
package com.syrifen.app.data

enum class ScratchpadPaperStyle(val label: String) {
    GRID("5mm Dot Grid"),
    RULED("Ruled Lines"),
    BLANK("Clean Blank Paper")
}
