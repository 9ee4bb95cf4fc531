/*
 * Checks EInkWidgets.layout at its size thresholds: any width below 230 gives the compact layout
 * whatever the height, and from 230 up a height below 150 gives wide while 150 or more gives
 * large.
 */
package com.syrifen.app.widget

import com.syrifen.app.R
import com.syrifen.app.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetLayoutTest {
    @Before fun setUp() = AndroidHost.reset()

    @Test fun widthDecidesCompactThenHeightDecidesWideOrLarge() {
        assertEquals(R.layout.widget_compact, EInkWidgets.layout(229, 500))
        assertEquals(R.layout.widget_wide, EInkWidgets.layout(230, 149))
        assertEquals(R.layout.widget_large, EInkWidgets.layout(230, 150))
    }
}
