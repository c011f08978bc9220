/*
 * Decides when to ask the user for a review and shows that prompt. Each call to evaluatePrompt
 * advances a counter kept in shared preferences, and the pending flag is armed when the counter
 * reads 3. checkAndShow then posts the prompt dialog 15 seconds later. Accepting runs the review
 * and moves the counter past 3, while declining leaves it at 3. The two flags live in the
 * companion object, so every instance shares them.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zennerel.common.Commons
import com.zennerel.music_player.R
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

class InAppReview(private val context: Context) {
    private val tag = "InAppReview"

    companion object {
        /**
         * promptShown stays true from the moment a prompt is scheduled until it is answered or
         * found impossible to show, which stops checkAndShow from scheduling a second one.
         * reviewPending is set only by evaluatePrompt and consumed by checkAndShow.
         */
        private var promptShown = false
        private var reviewPending = false

        private fun showReviewDialog(inAppReview: InAppReview) {
            // The cast requires the instance to have been built with an Activity as its context.
            val activity = inAppReview.context as Activity
            if (!activity.isDestroyed) {
                val inAppReviewMessage =
                    SpannableString(activity.getString(R.string.inAppReviewMessage))
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(inAppReviewMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.inAppReviewWriteMessage) { dialog, which ->
                        requestReview(inAppReview, activity, dialog, which)
                    }
                    .setNegativeButton(R.string.watchRewardAdInPlayingNegative) { dialog, which ->
                        dismissReviewDialog(dialog, which)
                    }
                val dialog = builder.create()
                dialog.setTitle(R.string.inAppReviewTitle)
                dialog.setIcon(R.drawable.ic_baseline_auto_awesome_24)
                dialog.show()

                val dataText = dialog.findViewById<TextView>(android.R.id.message) as TextView
                dataText.textSize = 14f
            } else {
                // The prompt was never shown, so a later checkAndShow may offer it again.
                promptShown = false
            }
        }

        private fun requestReview(
            inAppReview: InAppReview,
            activity: Activity,
            dialog: DialogInterface,
            which: Int
        ) {
            // On a TV the store page opens instead of the Play review flow.
            if (Commons.isTv(inAppReview.context)) {
                AppLinks.openStorePage(activity)
            } else {
                val manager = ReviewManagerFactory.create(activity)
                val request = manager.requestReviewFlow()
                // requestReviewFlow is asynchronous, so the review UI can be launched only once
                // its task completes with a ReviewInfo.
                request.addOnCompleteListener { task ->
                    launchReviewFlow(manager, activity, inAppReview, task)
                }
            }
            // The counter moves whichever branch ran, so after acceptance a stored 3 becomes 4 and
            // evaluatePrompt no longer arms the prompt until resetPromptCount.
            inAppReview.incrementPromptCount(inAppReview.context)
            promptShown = false
        }

        private fun launchReviewFlow(
            manager: ReviewManager,
            activity: Activity,
            inAppReview: InAppReview,
            task: Task<ReviewInfo>
        ) {
            // A failed request or a launch error is only logged. Nothing is retried and no counter
            // changes here.
            try {
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(activity, reviewInfo)
                    flow.addOnCompleteListener { result ->
                        logReviewResult(
                            inAppReview,
                            reviewInfo,
                            result
                        )
                    }
                } else {
                    Log.d(inAppReview.tag, "There was problem with in app review!")
                }
            } catch (rte: Exception) {
                Log.d(inAppReview.tag, "Error: ", rte)
            }
        }

        private fun logReviewResult(
            inAppReview: InAppReview,
            reviewInfo: ReviewInfo,
            flow: Task<Void>
        ) {
            Log.d(inAppReview.tag, "InApp review returned ... $reviewInfo")
        }

        private fun dismissReviewDialog(dialog: DialogInterface, which: Int) {
            // Declining does not touch the stored counter, so it stays at 3 and the next
            // evaluatePrompt arms the prompt again.
            promptShown = false
        }
    }

    private fun getPromptCount(context: Context): Int {
        try {
            val sharedPref = context.getSharedPreferences("didInAppReview", Context.MODE_PRIVATE)
            // -1 means no count has been stored yet; the same value is returned when reading
            // fails.
            return sharedPref.getInt("didInAppReview", -1)
        } catch (_: Exception) {
            return -1
        }
    }

    private fun incrementPromptCount(context: Context, amount: Int = 1) {
        val sharedPref = context.getSharedPreferences("didInAppReview", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            // The new value is read and then written, so with nothing stored the first increment
            // stores -1 + 1 = 0.
            putInt("didInAppReview", getPromptCount(context) + amount)
            apply()
        }
    }

    fun checkAndShow() {
        if (reviewPending && !promptShown) {
            // Both flags change before the delay so that repeated calls during the 15 second wait
            // schedule nothing more.
            promptShown = true
            reviewPending = false

            try {
                Handler(Looper.getMainLooper())
                    .postDelayed({
                        showReviewDialog(this)
                    }, 15000)
            } catch (ex: Exception) {
                promptShown = false
                Log.e(tag, "Failed to checkAndShowInAppReview!", ex)
            }
        }
    }

    fun resetPromptCount(context: Context) {
        val sharedPref = context.getSharedPreferences("didInAppReview", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            // Clearing the whole preferences file makes getPromptCount return -1 again, so the
            // counting in evaluatePrompt starts over.
            clear()
            apply()
        }
    }

    // Counts up on each call; the review prompt becomes pending once the count reaches 3
    fun evaluatePrompt() {
        val promptCount = getPromptCount(context)
        // Starting with nothing stored, the first four calls read -1, 0, 1 and 2 and increment
        // each time. The fifth call reads 3, leaves the count alone and arms the prompt, while a
        // stored 4 or more arms nothing.
        if (promptCount < 3) {
            incrementPromptCount(context)
        }
        reviewPending = promptCount == 3
    }
}
