/*
 * Display-wide color adjustment: unavailable, switched off, or already switched on.
 */
package com.syrifen.app.system

enum class DisplayColorState { UNAVAILABLE, INACTIVE, ACTIVE }
