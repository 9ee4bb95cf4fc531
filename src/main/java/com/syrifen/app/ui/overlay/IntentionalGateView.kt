/*
 * Shows a full-screen pause overlay that holds back a Continue action until a countdown ends. The
 * constructor builds a centred card of text, a pulsing circle and two buttons, then starts two
 * things that run on their own: a looping scale animator for the circle and a one-second
 * CountDownTimer. Each timer tick updates the label and fires a haptic beat, and the finish
 * callback enables and restyles Continue. Both buttons and detachment from the window go through
 * cleanup, which cancels the animator and the timer so neither keeps touching views after the
 * overlay is gone.
 */
package com.syrifen.app.ui.overlay

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syrifen.app.system.HapticManager

/**
 * Mindful pause view shown before an app opens.
 * The user has to wait a few seconds, with guided breathing, before being able to continue.
 */
class IntentionalGateView(
    context: Context,
    val appPackage: String,
    val appLabel: String,
    val countdownSeconds: Int,
    val onProceed: () -> Unit,
    val onCancel: () -> Unit
) : FrameLayout(context) {

    /**
     * Kept as fields only so cleanup can cancel them; both are set in init and cleared to null
     * once cancelled.
     */
    private var countdownTimer: CountDownTimer? = null
    private var breathAnimator: ValueAnimator? = null

    init {
        // Semi-opaque dark backdrop that catches touches
        setBackgroundColor(Color.argb(225, 18, 18, 18))
        isClickable = true
        isFocusable = true

        // Paper-style central card
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(50, 60, 50, 60)
            
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#F5EFEB")) // Ivory white
                setStroke(3, Color.parseColor("#1B1B1B"))
                cornerRadius = 24f
            }
            elevation = 30f
        }

        // The card takes 88% of the screen width, truncated to whole pixels, so a 1080 px wide
        // display gives a 950 px card; its height wraps its content.
        val cardParams = FrameLayout.LayoutParams((resources.displayMetrics.widthPixels * 0.88).toInt(), LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }

        // 1. Title
        val title = TextView(context).apply {
            text = "✦ INTENTIONAL PAUSE ✦"
            textSize = 15f
            setTextColor(Color.parseColor("#111111"))
            paint.isFakeBoldText = true
            letterSpacing = 0.15f
            gravity = Gravity.CENTER
        }

        // 2. Label of the app being opened
        val subtitle = TextView(context).apply {
            text = "Opening $appLabel"
            textSize = 18f
            setTextColor(Color.parseColor("#222222"))
            paint.isFakeBoldText = true
            setPadding(0, 16, 0, 8)
            gravity = Gravity.CENTER
        }

        // 3. Prompt to reflect
        val prompt = TextView(context).apply {
            text = "Take a slow, deep breath.\nIs this a conscious choice or a reflex?"
            textSize = 13f
            setTextColor(Color.parseColor("#555555"))
            setPadding(0, 0, 0, 24)
            gravity = Gravity.CENTER
            setLineSpacing(0f, 1.25f)
        }

        // 4. Animated breathing area on screen
        val breathCircle = View(context).apply {
            val size = 120
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER
            }
            
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#E0DDD5")) // Light grey ink
                setStroke(2, Color.parseColor("#333333"))
            }
        }

        // Circle animation: it grows, then shrinks, in a loop
        breathAnimator = ValueAnimator.ofFloat(0.85f, 1.25f).apply {
            // With REVERSE and INFINITE repeat, 2500 ms is one direction only, so a full
            // grow-and-shrink cycle takes 5 s.
            duration = 2500L // Length of one breathing phase
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animator ->
                val scale = animator.animatedValue as Float
                breathCircle.scaleX = scale
                breathCircle.scaleY = scale
            }
            // The animation starts during construction, before the view is attached, and runs
            // until cleanup cancels it.
            start()
        }

        // 5. Countdown / time progress label
        val timerText = TextView(context).apply {
            text = "Pause for $countdownSeconds s"
            textSize = 13f
            setTextColor(Color.parseColor("#333333"))
            paint.isFakeBoldText = true
            setPadding(0, 24, 0, 24)
            gravity = Gravity.CENTER
        }

        // 6. Action buttons (Cancel / Continue)
        val buttonsRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        // Close App button
        val btnCancel = Button(context).apply {
            text = "Close App"
            textSize = 13f
            setTextColor(Color.parseColor("#FFFFFF"))
            
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1B1B1B"))
                cornerRadius = 12f
            }
            
            // Zero width with weight 1 makes both buttons share the row equally, each 130 px tall.
            layoutParams = LinearLayout.LayoutParams(0, 130, 1f).apply {
                marginEnd = 12
            }
            
            setOnClickListener {
                // Stops the timer and animation first, so no tick or finish callback can run
                // against a view that is being dismissed.
                cleanup()
                
                val homeIntent = Intent(Intent.ACTION_MAIN)
                homeIntent.addCategory(Intent.CATEGORY_HOME)
                // NEW_TASK lets startActivity be called from a context that is not an Activity.
                homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(homeIntent)
                
                onCancel()
            }
        }

        // Continue button (locked until the time runs out)
        val btnProceed = Button(context).apply {
            text = "Continue"
            // Starts disabled and half transparent; only onFinish enables it.
            isEnabled = false
            alpha = 0.5f
            textSize = 13f
            setTextColor(Color.parseColor("#222222"))
            
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#E6E4DC"))
                setStroke(2, Color.parseColor("#666666"))
                cornerRadius = 12f
            }
            
            layoutParams = LinearLayout.LayoutParams(0, 130, 1f).apply {
                marginStart = 12
            }
            
            setOnClickListener {
                // Proceeds only once the countdown has enabled the button.
                if (isEnabled) {
                    cleanup()
                    onProceed()
                }
            }
        }

        buttonsRow.addView(btnCancel)
        buttonsRow.addView(btnProceed)

        // Assembling the card
        card.addView(title)
        card.addView(subtitle)
        card.addView(prompt)
        card.addView(breathCircle)
        card.addView(timerText)
        card.addView(buttonsRow)

        addView(card, cardParams)

        // Starting the timer
        val totalMillis = countdownSeconds.coerceIn(3, 12) * 1000L
        countdownTimer = object : CountDownTimer(totalMillis, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // millisUntilFinished rounds down, so adding 1 shows the current second: 4999 ms
                // left gives 4 + 1 = 5.
                val secRemaining = (millisUntilFinished / 1000) + 1
                timerText.text = "Inhale & Exhale... ($secRemaining s)"
                
                // Haptic beat every second
                HapticManager.performGateHeartbeat(context)
            }

            // Runs once when the clamped time has elapsed, unless cleanup has cancelled the timer
            // first.
            override fun onFinish() {
                // Unlocking the Continue button
                btnProceed.isEnabled = true
                btnProceed.alpha = 1.0f
                timerText.text = "Ready to continue."
                
                HapticManager.performGateSuccess(context)
                
                // Highlighting the unlocked button
                btnProceed.background = GradientDrawable().apply {
                    setColor(Color.parseColor("#333333"))
                    cornerRadius = 12f
                }
                btnProceed.setTextColor(Color.WHITE)
            }
        }.start()
    }

    override fun onDetachedFromWindow() {
        // Cleanup runs here as well, so an overlay removed without a button press does not leave
        // the timer or animator running.
        cleanup()
        super.onDetachedFromWindow()
    }

    /**
     * Safe to call more than once, because both fields are nulled after cancelling and a later
     * call finds nothing to cancel.
     */
    fun cleanup() {
        countdownTimer?.cancel()
        countdownTimer = null
        breathAnimator?.cancel()
        breathAnimator = null
    }
}
