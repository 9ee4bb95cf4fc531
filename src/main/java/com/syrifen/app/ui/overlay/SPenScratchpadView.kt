/*
 * Shows a bottom-sheet overlay where a stylus draws ink on a paper background, and keeps the
 * strokes in NoteStore. The outer FrameLayout builds a toolbar and a stylus-only toggle around a
 * PaperCanvasView. That canvas owns the committed strokes, the redo stack and the stroke in
 * progress. Touch events add points, scaled to the view size, to the current stroke, and the
 * canvas saves after each edit, at most every 400 ms while drawing, and again on close or detach.
 * The companion drawStrokes scales stored points back to pixels for a canvas of any size.
 */
package com.syrifen.app.ui.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import com.syrifen.app.NoteExportActivity
import com.syrifen.app.data.InkPoint
import com.syrifen.app.data.InkStroke
import com.syrifen.app.data.NoteStore
import com.syrifen.app.data.ScratchpadPaperStyle

class SPenScratchpadView(
    context: Context,
    private var paperStyle: ScratchpadPaperStyle,
    strokeWidthDefault: Float,
    private val onClose: () -> Unit,
) : FrameLayout(context) {
    private val canvasView = PaperCanvasView(context, paperStyle, strokeWidthDefault)

    init {
        setBackgroundColor(Color.argb(100, 20, 20, 20))
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(245, 239, 235))
        }
        val toolbar = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        button(toolbar, context, "Paper") {
            // Cycles through the paper styles and wraps with modulo: with three styles, ordinal 2
            // becomes (2+1)%3 = 0.
            paperStyle = ScratchpadPaperStyle.entries[(paperStyle.ordinal + 1) % ScratchpadPaperStyle.entries.size]
            canvasView.style = paperStyle; canvasView.invalidate()
        }
        button(toolbar, context, "Undo") { canvasView.undo() }
        button(toolbar, context, "Redo") { canvasView.redo() }
        button(toolbar, context, "Clear") { canvasView.clear() }
        button(toolbar, context, "Export") {
            // The overlay closes and the export screen opens only when the save succeeded.
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
            if (canvasView.save()) {
                onClose(); context.startActivity(Intent(context, NoteExportActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        button(toolbar, context, "✕", "Close saved scratchpad") { save(); onClose() }
        val toolMode = CheckBox(context).apply {
            text = "S-Pen only (ignore fingers and palms)"; textSize = 13f; setTextColor(Color.BLACK)
            // The box starts checked to match the canvas default, where stylusOnly is true.
            isChecked = true; setOnCheckedChangeListener { _, v -> canvasView.stylusOnly = v }
        }
        container.addView(toolbar); container.addView(toolMode)
        container.addView(canvasView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // The sheet is pinned to the bottom and takes 72% of the screen height, so a 2400 px tall
        // display gives 1728 px.
        addView(container, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.72).toInt()).apply { gravity = Gravity.BOTTOM })
    }
    private fun button(layout: LinearLayout, context: Context, label: String, description: String = label, action: () -> Unit) {
        // Zeroing the minimum width and padding, plus zero width with weight 1, lets the six
        // buttons share the toolbar width equally.
        Button(context).apply { text = label; textSize = 12f; contentDescription = description; minWidth = 0; minimumWidth = 0; setPadding(0, 0, 0, 0); setOnClickListener { action() } }
            .also { layout.addView(it, LinearLayout.LayoutParams(0, dp(48), 1f)) }
    }
    fun save() {
        canvasView.save()
    }
    /**
     * Saving here keeps the strokes even when the view is removed without the close button.
     */
    override fun onDetachedFromWindow() { save(); super.onDetachedFromWindow() }
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    class PaperCanvasView(context: Context, var style: ScratchpadPaperStyle, private val baseWidth: Float) : View(context) {
        private val store = NoteStore(context)
        private var loadFailed = false
        // If loading throws, loadFailed blocks both touch and save, so the unreadable file is
        // never replaced by an empty list.
        private val strokes = try { store.load().toMutableList() } catch (error: Exception) { loadFailed = true; Toast.makeText(context, "Saved note could not be loaded. Export or recover scratchpad.json before editing.", Toast.LENGTH_LONG).show(); mutableListOf() }
        private val undone = mutableListOf<InkStroke>()
        private var current: InkStroke? = null
        private var lastSaved = 0L
        var stylusOnly = true
        private var pointerId = -1
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 20, 20); strokeCap = Paint.Cap.ROUND }
        private val grid = Paint().apply { color = Color.rgb(210, 208, 200) }
        fun save(): Boolean = try {
            if (loadFailed) throw IllegalStateException("Original note is unreadable; it was preserved for recovery.")
            // Includes the unfinished stroke, so a stroke still being drawn is persisted too.
            store.save(strokes + listOfNotNull(current)); true
        } catch (error: Exception) { Toast.makeText(context, "Note not saved: ${error.message}", Toast.LENGTH_LONG).show(); false }
        fun undo() { if (strokes.isNotEmpty()) { undone += strokes.removeAt(strokes.lastIndex); save(); invalidate() } }
        fun redo() { if (undone.isNotEmpty()) { strokes += undone.removeAt(undone.lastIndex); save(); invalidate() } }
        // Strokes go onto the stack reversed, and redo pops from the end, so [A,B,C] becomes
        // undone [C,B,A] and redo restores A, then B, then C.
        fun clear() { undone += strokes.asReversed(); strokes.clear(); current = null; save(); invalidate() }

        override fun onDraw(c: Canvas) {
            // The pixel spacing for 5 mm is xdpi / 25.4 * 5, so an xdpi of 254 gives 50 px. Styles
            // other than GRID and RULED draw no pattern.
            c.drawColor(Color.rgb(250, 248, 242)); val d = resources.displayMetrics.xdpi / 25.4f * 5f // 5mm grid
            if (style == ScratchpadPaperStyle.GRID) { var x = d; while (x < width) { var y = d; while (y < height) { c.drawCircle(x, y, 1.5f, grid); y += d }; x += d } }
            else if (style == ScratchpadPaperStyle.RULED) { var y = d; while (y < height) { c.drawLine(0f, y, width.toFloat(), y, grid); y += d } }
            drawStrokes(c, strokes + listOfNotNull(current), width, height, paint)
        }
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (loadFailed) return false
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                val tool = event.getToolType(0)
                // Returning false on ACTION_DOWN means this view receives none of the rest of that
                // gesture, so finger and palm touches are dropped here.
                if (stylusOnly && tool != MotionEvent.TOOL_TYPE_STYLUS && tool != MotionEvent.TOOL_TYPE_ERASER) return false
                // Starting a stroke clears the redo stack. The width is scaled by density, and an
                // immediate save records the stroke's first point.
                pointerId = event.getPointerId(0); current=InkStroke(width = baseWidth * resources.displayMetrics.density); undone.clear(); append(event, 0); save(); invalidate(); return true
            }
            // Only the pointer that started the current stroke is tracked
            val idx = event.findPointerIndex(pointerId); if (idx < 0 || current==null) return false
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // Adds the batched historical samples before the latest position, so fast
                    // strokes keep every point. The coerceAtLeast(1) avoids dividing by zero
                    // before layout. Pressure is clamped to 0.1 through 2.
                    repeat(event.historySize) { (current?.points as? MutableList<InkPoint>)?.add(InkPoint(event.getHistoricalX(idx, it) / width.coerceAtLeast(1), event.getHistoricalY(idx, it) / height.coerceAtLeast(1), event.getHistoricalPressure(idx, it).coerceIn(0.1f, 2f))) }
                    append(event, idx); invalidate()
                    // Throttles saves by event time: one save and then no other until more than
                    // 400 ms have passed.
                    if (event.eventTime - lastSaved > 400) { save(); lastSaved = event.eventTime }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                    // A palm or second finger lifting leaves the stroke open; the drawing pointer's
                    // own lift commits it, even while another touch stays down.
                    if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex != idx) return true
                    append(event, idx)
                    // Commits the stroke and resets pointerId to -1, so later move events find no
                    // pointer index and are ignored until the next ACTION_DOWN.
                    current?.let { strokes += it }; current = null; pointerId = -1; save(); invalidate()
                }
            }
            return true
        }
        // Points are stored normalized to the view size
        private fun append(event: MotionEvent, idx: Int) { (current?.points as? MutableList<InkPoint>)?.add(InkPoint(event.getX(idx) / width.coerceAtLeast(1), event.getY(idx) / height.coerceAtLeast(1), event.getPressure(idx).coerceIn(0.1f, 2f))) }
    }
    /**
     * The first point of each stroke is drawn as a dot and each later point as a segment from the
     * one before. The line width is the stroke width times pressure, so a width of 6 at pressure
     * 0.5 draws 3 px.
     */
    companion object { fun drawStrokes(canvas: Canvas, strokes: List<InkStroke>, width: Int, height: Int, paint: Paint) { strokes.forEach { s -> s.points.forEachIndexed { i,p -> paint.strokeWidth = s.width * p.pressure; if (i==0) canvas.drawPoint(p.x*width,p.y*height,paint) else canvas.drawLine(s.points[i-1].x*width,s.points[i-1].y*height,p.x*width,p.y*height,paint) } } } }
}
