/*
 * Wide widget provider, with all behavior inherited from EInkWidget.
 */
package com.syrifen.app.widget

class WideWidget : EInkWidget()
