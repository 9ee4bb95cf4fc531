/*
 * Holds one pen point: x and y coordinates plus pressure.
 */
package com.syrifen.app.data

data class InkPoint(val x: Float, val y: Float, val pressure: Float)
