/*
 * Large widget provider, with all behavior inherited from EInkWidget.
 */
package com.syrifen.app.widget

class LargeWidget : EInkWidget()
