/*
 * Compact widget provider, with all behavior inherited from EInkWidget.
 */
package com.syrifen.app.widget

class CompactWidget : EInkWidget()
