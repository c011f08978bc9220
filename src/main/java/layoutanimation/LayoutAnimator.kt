package layoutanimation

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

/**
 * Shows and hides a layout with a fade. The layout counts as hidden until the first
 * setAnimating(false), which fades it in over showSpeed ms; setAnimating(true) fades it out over
 * hideSpeed ms, for as long as its content is loading or animating.
 * When enabled and a base view is given, touching the base view hides the layout and lifting the
 * touch shows it again.
 */
class LayoutAnimator(
    context: Context,
    private var base: View?,
    private var layout: LinearLayout?,
    private val hideSpeed: Int = 0,
    private val showSpeed: Int = 350
) {

    private var animating = true

    fun setEnabled(enabled: Boolean) {
        setBaseTouchListener(enabled)
    }

    fun setAnimating(isAnimating: Boolean) {
        if (isAnimating == animating) return
        animating = isAnimating
        if (isAnimating) hide() else show()
    }

    fun release() {
        layout?.animate()?.cancel()
        setBaseTouchListener(false)
        base = null
        layout = null
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setBaseTouchListener(enabled: Boolean) {
        if (!enabled) {
            base?.setOnTouchListener(null)
            return
        }
        base?.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> hide()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!animating) show()
            }
            // The touch is only watched, so the base view still handles it.
            false
        }
    }

    private fun hide() {
        val view = layout ?: return
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(hideSpeed.toLong())
            .withEndAction { view.visibility = View.INVISIBLE }
    }

    private fun show() {
        val view = layout ?: return
        view.animate().cancel()
        // A layout that is still fully shown starts from transparent, so it fades in too.
        if (view.visibility != View.VISIBLE || view.alpha == 1f) view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(showSpeed.toLong())
    }
}
