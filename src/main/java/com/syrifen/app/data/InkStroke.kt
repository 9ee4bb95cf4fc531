/*
 * Holds one pen stroke: its sampled points and line width.
 */
package com.syrifen.app.data

data class InkStroke(
    val points: List<InkPoint> = mutableListOf(),
    val width: Float = 3.5f
)
