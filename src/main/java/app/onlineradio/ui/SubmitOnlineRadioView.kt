/*
 * Runs the form for submitting a new radio station: setupClickListeners wires the two buttons, and
 * submit checks every field before sending a RadioStationSubmitV2 through OnlineRadiosApi on a
 * background coroutine. The reply is turned into an error, already-exists or success message back
 * on the main thread. isSubmitting blocks repeat submits until a reply arrives or cancelSubmit
 * runs. Cancel fades its button and returns to the online radio menu after a short delay.
 */
package app.onlineradio.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.zennerel.common.Commons
import com.zennerel.common.animation.Animations
import app.menu.MenuControls
import app.radio.api.OnlineRadiosApi
import com.zennerel.core.online_radio_manager.models.RadioStationSubmitV2
import com.zennerel.music_player.R
import com.hbb20.CountryCodePicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubmitOnlineRadioView(
    private val context: Context,
    private val nameEditText: EditText,
    private val urlEditText: EditText,
    private val tagsEditText: EditText,
    private val faviconEditText: EditText,
    private val countryCodePicker: CountryCodePicker,
    private val cancelButton: Button,
    private val submitButton: Button,
    private val waitingProgressBar: ProgressBar,
    private val messageTextView: TextView
) {

    private val logTag = "SubmitOnlineRadioUI"
    /**
     * Network calls run on Dispatchers.Default; view updates are switched to Main.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val radiosApi = OnlineRadiosApi()

    private var submitJob: Job? = null
    /**
     * Guards against a second submission while one is in flight; only read and written on the main
     * thread.
     */
    private var isSubmitting = false

    fun setupClickListeners() {
        cancelButton.setOnClickListener { onCancelClicked(it) }
        submitButton.setOnClickListener { onSubmitClicked(it) }
    }

    private fun onCancelClicked(view: View) {
        // Navigation is posted 250 ms later so the 350 ms fade is mostly seen before the screen
        // changes.
        Animations().alphaAnimation(0, 1, 350, cancelButton)
        Handler(Looper.getMainLooper()).postDelayed({ navigateToMenu() }, 250)
    }

    private fun navigateToMenu() {
        MenuControls.handleMenuItemClick(context, R.id.onlineRadioMenu, true)
    }

    private fun onSubmitClicked(view: View) {
        Animations().alphaAnimation(0, 1, 350, submitButton)

        // The button fade runs even when a submission is already pending and the click is ignored.
        if (isSubmitting) return

        val name = nameEditText.text.toString()
        val url = urlEditText.text.toString()
        val tags = tagsEditText.text.toString()
        val favicon = faviconEditText.text.toString()
        val countryCode = countryCodePicker.selectedCountryNameCode.toString()
        val countryName = countryCodePicker.selectedCountryName.toString()

        // Every field must be non-empty and both the stream and favicon addresses must pass
        // URLUtil.isValidUrl; otherwise a toast is shown and nothing is sent.
        if (name.isEmpty() || url.isEmpty() || !URLUtil.isValidUrl(url) ||
            tags.isEmpty() || favicon.isEmpty() || !URLUtil.isValidUrl(favicon) ||
            countryCode.isEmpty() || countryName.isEmpty()
        ) {
            Commons.showToast(
                context,
                context.getString(R.string.errorSubmitOnlineRadioStation),
                duration = 4000
            )
            return
        }

        waitingProgressBar.visibility = View.VISIBLE
        messageTextView.visibility = View.GONE
        isSubmitting = true

        // Positional arguments; the zeros and false are fixed for every submission.
        val radioToSubmit = RadioStationSubmitV2(
            name, url, tags, 0, countryName, countryCode, 0, 0, false, favicon
        )

        Log.d(logTag, "radioToSubmit: $radioToSubmit")

        submitJob = scope.launch {
            val result = radiosApi.submitRadioStation(context, radioToSubmit)
            Log.d(logTag, "result: $result")

            // isSubmitting is cleared here rather than in the coroutine's background part, so the
            // flag and the views change together on the main thread.
            withContext(Dispatchers.Main) {
                isSubmitting = false
                waitingProgressBar.visibility = View.GONE
                messageTextView.visibility = View.VISIBLE
                messageTextView.text = context.getString(
                    when {
                        // A null result counts as failure; a reply containing "already exists"
                        // shows the duplicate message, and any other reply counts as success.
                        result == null -> R.string.errorOnSubmitSubmitOnlineRadioStation
                        result.contains("already exists") -> R.string.existsOnSubmitSubmitOnlineRadioStation
                        else -> R.string.successfullyOnSubmitSubmitOnlineRadioStation
                    }
                )
            }
        }
    }

    fun cancelSubmit() {
        // Clears the flag first so a new submit is accepted even though the cancelled job never
        // reaches its main-thread block.
        isSubmitting = false
        submitJob?.cancel()
        submitJob = null
    }

}
