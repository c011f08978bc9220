package dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.zennerel.common.animation.Animations
import com.zennerel.music_player.R

/**
 * Shows the setup steps one at a time inside the given parent. Each step is a layout whose
 * setupDialogNextButton moves on to the next step.
 */
class SetupDialog(private val context: Context, private val parent: LinearLayout) {
    private var currentStepView: View? = null

    /**
     * Replaces the shown step with the layout, runs onStartShowAction on its view and wires its
     * next button to onNext. The new step fades in unless closeCurrentAndSkipAnimate is true.
     */
    fun show(layoutId: Int, closeCurrentAndSkipAnimate: Boolean, onStartShowAction: (View) -> Unit, onNext: () -> Unit) {
        currentStepView?.let { parent.removeView(it) }
        val stepView = LayoutInflater.from(context).inflate(layoutId, parent, false)
        parent.addView(stepView)
        currentStepView = stepView

        onStartShowAction(stepView)
        stepView.findViewById<View>(R.id.setupDialogNextButton)?.setOnClickListener { onNext() }

        if (!closeCurrentAndSkipAnimate) {
            Animations().alphaAnimation(0, 1, 500L, stepView)
        }
    }

    /** Removes the shown step. */
    fun dismiss() {
        currentStepView?.let { parent.removeView(it) }
        currentStepView = null
    }
}
